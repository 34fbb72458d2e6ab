/*
 * Collects the PSCAN protocol vocabulary as string constants and builds the fixed configure and
 * session-end messages from them. Each message uses the same shape: fields joined by ^, usually
 * written as tag=value, and closed by ^; followed by CR LF, for example cmd=CONFIGURE^encode=XDR^;
 * CR LF. PscanEncode and PscanEncodeFormat build their configure commands once, in their
 * constructors, and generateUserConfig builds the per-user variant. isClosingSubscriptionTag
 * classifies sids. Subscription and response classes in the package use these names both to write
 * requests and to read replies.
 */
package zentalix;

/**
 * This class makes the PSCAN protocol definitions explicit.
 * It defines a common vocabulary when the same concepts are used in PSCAN.
 */
public class DynPsConstants
{
  /* Symbols and constants used for incoming concepts */
  static public final String QUERY_PREFIX = "query=";

  /**
   * cmd is the first field of every request built in the package, as in cmd=SUBSCRIBE^.
   */
  static public final String COMMAND_TAG = "cmd";
    
  static public final String COMMAND_SUFFIX = "\r\n";

  static public final String FIELD_DELIMITER = "^";

  static public final String MESSAGE_DELIMITER = ";";

  static public final String COMMAND_SESSION_END = "END";

  static public final String COMMAND_CONFIGURE = "CONFIGURE";

  /**
   * Unlike most field names, this one and a few others (basedate=, undprc=, numBytes=) already end
   * in =, so callers append the value directly without FIELD_TAG_VALUE_DELIMITER.
   */
  static public final String FIELD_ENCODE = "encode=";

  static public final String FIELD_FORMAT = "psfmt";

  static public final String FIELD_ACCOUNT = "acct";
  
  static public final String FIELD_USER = "usr";

  static public final String VALUE_ENCODE_XML = "ASCII";

  static public final String VALUE_ENCODE_XDR = "XDR";

  static public final String COMMAND_SUBSCRIBE = "SUBSCRIBE";


  /**
   * SID is both the request field name and the key under which PsResponseCommand reads the sid
   * from a reply.
   */
  static public final String FIELD_SESSION_ID = "SID";

  /**
   * PsResponseCommand uses TPSXML as its own map key for the trailing XML token of a PUBLISH
   * reply, which carries no tag.
   */
  static public final String FIELD_TPS_XML = "TPSXML";

  static public final String FIELD_BASEDATE = "basedate=";

  static public final String FIELD_UNDERLYING_PRICE = "undprc=";

  static public final String FIELD_OPTION_COINDS = "conids";

  /**
   * Separates a conid from its volatility and option price in requests, as in conid@vol@price, and
   * a conid from its volatility in CLVOL replies.
   */
  static public final String FIELD_OPTION_VOLATILITY_DELIMITER = "@";

  static public final String FIELD_OPTION_COIND_DELIMITER = ",";

  static public final String FIELD_VOL = "vol";

  static public final String COMMAND_PUBLISH = "PUBLISH";

  static public final String FIELD_LENGTH = "numBytes=";

  static public final String COMMAND_REJECT = "REJECT";

  static public final String FIELD_OPTION_COIND = "conid";
  static public final String FIELD_REASON = "reason";

  static public final String XML_TAG_TPS          = "TPS";
  static public final String XML_TPS_ATTRIB_CONID = "cid";
  static public final String XML_TPS_ATTRIB_UNDERLYING_CONID = "ucid";
  static public final String XML_TPS_ATTRIB_TIME  = "timestamp";
  
  static public final String XML_TAG_PP              = "PP";
  static public final String XML_TAG_EXT             = "EXT";
  static public final String XML_PP_ATTRIB_UP        = "up";
  static public final String XML_PP_ATTRIB_IP        = "ip";


  /* Symbols and constants used for outgoing concepts */
  static public final String SESSION_END = DynPsConstants.COMMAND_SESSION_END + 
                                            DynPsConstants.FIELD_DELIMITER  + 
                                            DynPsConstants.MESSAGE_DELIMITER + 
                                            DynPsConstants.COMMAND_SUFFIX + 
                                            DynPsConstants.COMMAND_SUFFIX;

  
  /**
   * Each constant builds its configure command once; ASCII yields cmd=CONFIGURE^encode=ASCII^;
   * then CR LF.
   */
  static  public enum PscanEncode
  {
    ASCII(VALUE_ENCODE_XML),
    XDR(VALUE_ENCODE_XDR);

    private final String configureCommand_;

    PscanEncode(String encodeValue)
    {
      configureCommand_ = COMMAND_TAG + FIELD_TAG_VALUE_DELIMITER + COMMAND_CONFIGURE + FIELD_DELIMITER + FIELD_ENCODE + encodeValue + FIELD_DELIMITER + MESSAGE_DELIMITER + COMMAND_SUFFIX ;
    }

    public String getConfigureCommand()
    {
      return configureCommand_;
    }
  };

  /**
   * Each constant builds its configure command from its code, so ENCODE_FMT_GENERAL yields
   * cmd=CONFIGURE^psfmt=1^; then CR LF.
   */
  public enum PscanEncodeFormat
  {
    /** No format assigned, protocol does not allow this. */
    ENCODE_FMT_INVALID(0),
    /** Full PC Scenario specification. */
    ENCODE_FMT_GENERAL(1),
    /** Only report price-sensitive scenario P/L, for ShareUnderlier. */
    ENCODE_FMT_SHAREUNDER(2);

    private int code_;

    private final String configureCommand_;

    PscanEncodeFormat(int encodeFormat)
    {
      code_ = encodeFormat;
      configureCommand_ = COMMAND_TAG + FIELD_TAG_VALUE_DELIMITER + COMMAND_CONFIGURE + FIELD_DELIMITER + FIELD_FORMAT + FIELD_TAG_VALUE_DELIMITER + encodeFormat +  FIELD_DELIMITER + MESSAGE_DELIMITER + COMMAND_SUFFIX ;
    }

    public String getConfigureCommand()
    {
      return configureCommand_;
    }


    /**
     * @return the code_
     */
    public int getCode()
    {
      return code_;
    }

    /**
     * This is the inverse of getCode for 1 and 2; every other code, including 0 and negative
     * values, yields ENCODE_FMT_INVALID.
     */
    static public PscanEncodeFormat getEncodeFormat(int code)
    {
        switch (code)
        {
        case 1:
          return ENCODE_FMT_GENERAL;
        case 2:
          return ENCODE_FMT_SHAREUNDER;
        default:
          return ENCODE_FMT_INVALID;
        }
    }
  }
  /**
   * Builds the configure command carrying format, user and account.
   * @param encode selected format
   * @param user user name
   * @param account account
   * @return valid protocol-correct string
   */
  public static String generateUserConfig(PscanEncodeFormat encode, String user, String account)
  {
    // ENCODE_FMT_GENERAL with user u and account a gives cmd=CONFIGURE^psfmt=1^usr=u^acct=a^; then
    // CR LF.
    return COMMAND_TAG + FIELD_TAG_VALUE_DELIMITER + COMMAND_CONFIGURE + FIELD_DELIMITER + FIELD_FORMAT + FIELD_TAG_VALUE_DELIMITER + encode.code_ + FIELD_DELIMITER + FIELD_USER + FIELD_TAG_VALUE_DELIMITER + user + FIELD_DELIMITER + FIELD_ACCOUNT + FIELD_TAG_VALUE_DELIMITER + account + FIELD_DELIMITER + MESSAGE_DELIMITER + COMMAND_SUFFIX;
  }
  
  static public final String XML_TAG_PS_TYPE_PS     = "PS";
  
  static public final String XML_TAG_PS_TYPE_PVU    = "PVU";
  
  static public final String XML_TAG_PS_TYPE_PVD    = "PVD";
  
  static public final String XML_TAG_PS_TYPE_PVT    = "PVT";
  
  static public final String XML_TAG_PS_TYPE_PE     = "PE";
  
  static public final String XML_TAG_PS_TYPE_PC     = "PC";
  
  static public final String XML_TAG_PS_TYPE_DELTA  = "DELTA";
  
  static public final String XML_TAG_PS_TYPE_FI_0   = "FI_0";
  
  static public final String XML_TAG_PS_TYPE_FI_0_VUP   = "FI_0_VUP";
  
  static public final String XML_TAG_PS_TYPE_FI_0_VDN   = "FI_0_VDN";

  /**
   * DynPsSubscription turns the sids _C and _B into TPS and FI_0 requests and sends them without a
   * SID field.
   */
  static public final String CLOSING_SCENARIO_TPS_TAG = "_C";
  
  static public final String CLOSING_BOND_TPS_TAG = "_B";

  static public final String CLOSING_SCENARIO_REQUEST_CMD = "TPS";
  
  static public final String CLOSING_SCENARIO_BOND_REQUEST_CMD = "FI_0";

  /**
   * _V is the fixed sid of CLVolSubscription and of parsed CLVOL responses, and it pairs with the
   * CLVOL command.
   */
  static public final String CLOSING_SCENARIO_VOL_TAG = "_V";

  static public final String CLOSING_VOL_REQUEST_CMD = "CLVOL";



  /**
   * Check if a string is reserved for sid indicating
   * a closing instrument.
   *
   * @param s to test
   * @return true if string in list of reserved sid's
   */
  public static boolean isClosingSubscriptionTag(String s)
  {
    // Only _C and _B count, so _V returns false; null also returns false because equals is called
    // on the constant.
    return CLOSING_SCENARIO_TPS_TAG.equals(s) || CLOSING_BOND_TPS_TAG.equals(s);
  }

  /**
   * Because it is a compile-time constant, its value is inlined at the earlier uses, so declaring
   * it last changes none of the strings built above.
   */
  static public final String FIELD_TAG_VALUE_DELIMITER = "=";
}
