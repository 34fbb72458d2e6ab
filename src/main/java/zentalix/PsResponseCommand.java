/*
 * Parses a PSCAN response from a text header and, optionally, a binary payload. parseCommand
 * splits the header on ^, takes the command type from the first token and stores the remaining
 * tag=value fields in a map. For CLVOL it also sets up a conid-to-volatility map from the conids
 * field. Each constructor then finishes the work by type: PUBLISH builds a theoretical price set
 * from XML text or XDR bytes, REJECT reads the conid and the reason, and binary CLVOL adds
 * fixed-size records. id_ ties the response back to its request through the sid and the conid.
 */
package zentalix;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.util.LogWriter;

import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import calvarel.ia.TheoreticalPriceSet;

/**
 * Class that encapsulates a parsed PSCAN command.
 * Note it is not always successfully parsed.
 */
public class PsResponseCommand
{
  /**
   * Supported response commands
   */
  public enum PsResponseType
  {
    PUBLISH, REJECT, END, CLVOL, UNKNOWN
  };

  /**
   * Stays UNKNOWN when the first token does not exactly name a PsResponseType constant.
   */
  private PsResponseType type_ = PsResponseType.UNKNOWN;

  private String reason_ = null;

  private TheoreticalPriceSet tps_ = null;

  private ConidWithSid id_ = null;

  /**
   * Holds the tag=value fields after the command token; a key that is repeated later overwrites
   * the earlier value.
   */
  private HashMap<String, String> valueByKey_ = new HashMap<String, String>();

  /**
   * Created only in parseCommand for CLVOL, so it is null for every other type.
   */
  private HashMap<ContractID, Double> volByConid_;

  public PsResponseCommand(String command)
  {
    // An early return leaves type_ UNKNOWN and id_ null.
    if (!parseCommand(command))
      return;
    // else have an accurate type_ value

    if (type_ == PsResponseType.PUBLISH)
    {
      String sid = valueByKey_.get(DynPsConstants.FIELD_SESSION_ID);
      String xml = valueByKey_.get(DynPsConstants.FIELD_TPS_XML);
      ContractID conid = ContractID.INVALID_CONID;
      try
      {
        tps_ = new TheoreticalPriceSetXML(xml);
      }
      catch( ParseException e )
      {
        // An XML parse failure is reported as an IllegalArgumentException that carries the whole
        // command text.
        throw new IllegalArgumentException("Invalid XML in " + command);
      }
      conid = tps_.getConid();
      id_ = new ConidWithSid(conid, sid);
    }
    else if (type_ == PsResponseType.REJECT)
    {
      String sid = valueByKey_.get(DynPsConstants.FIELD_SESSION_ID);
      // A REJECT must carry conid as a decimal integer; otherwise Integer.parseInt throws and
      // construction fails.
      ContractID conid = new ContractID(Integer.parseInt(valueByKey_.get(DynPsConstants.FIELD_OPTION_COIND)));
      reason_ = valueByKey_.get(DynPsConstants.FIELD_REASON);
      id_ = new ConidWithSid(conid, sid);
    }
  }

  public PsResponseCommand(String prefix, byte[] binaryPscan)
  {
    if (!parseCommand(prefix))
      return;
    // else have an accurate type_ value

    if (type_ == PsResponseType.CLVOL)
    {
      // each record is a 4-byte conid followed by a 4-byte float volatility
      ByteBuffer byteBuffer = ByteBuffer.wrap(binaryPscan);
      // Reads whole 8-byte records in ByteBuffer's default big-endian order; 20 bytes give 2
      // records, and the last 4 bytes are ignored.
      for (int i = 0; i < binaryPscan.length / 8; i++)
      {
        int conid = byteBuffer.getInt();
        double vol = byteBuffer.getFloat();
        // The map already exists because parseCommand created it for CLVOL; a binary entry
        // replaces any text entry for the same conid.
        volByConid_.put(new ContractID(conid), vol);
      }
    }
    else if (type_ == PsResponseType.PUBLISH)
    {
      String sid = valueByKey_.get(DynPsConstants.FIELD_SESSION_ID);
      tps_ = new TheoreticalPriceSetXDR(binaryPscan);
      ContractID conid = tps_.getConid();
      id_ = new ConidWithSid(conid, sid);
    }
    else
    {
      // Any other type, including REJECT and END, is logged and downgraded to UNKNOWN, with the
      // prefix kept in the reason.
      LogWriter.Error(this, new Object[] { "Bad PUBLISH msg format", prefix });
      type_ = PsResponseType.UNKNOWN;
      reason_ = "Waited for PUBLISH, arrived: " + prefix;
    }
  }

  public PsResponseType getType()
  {
    return type_;
  }

  public String getSid()
  {
    // id_ is set only for PUBLISH, REJECT and CLVOL, so callers check getType before asking for
    // sid or conid.
    return id_.getSid();
  }

  public ContractID getConid()
  {
    return id_.getConId();
  }

  public String getReason()
  {
    return reason_;
  }

  /**
   * Processed TPS for market data records, maybe closing or requested scenario
   * 
   * @return tps, null if not originally well-specified message
   */
  public TheoreticalPriceSet getTps()
  {
    return tps_;
  }

  public Map<ContractID, Double> getVolByConid()
  {
    return volByConid_;
  }

  protected ConidWithSid getId()
  {
    return id_;
  }

  private boolean parseCommand(String command)
  {
    // expect cmd=XXX^ at front
    StringTokenizer tokenizer = new StringTokenizer(command, DynPsConstants.FIELD_DELIMITER, false);
    // The count is taken up front so that the last token can be recognised as the PUBLISH XML.
    int numTokens = tokenizer.countTokens();
    int tokenCount = 0;
    while (tokenizer.hasMoreTokens())
    {
      String s = tokenizer.nextToken();
      int keyIndex = s.indexOf(DynPsConstants.FIELD_TAG_VALUE_DELIMITER);
      if (++tokenCount == 1)
      {
        // if not what we expect
        try
        {
          // With no = present, keyIndex is -1 and the whole token is used, so cmd=PUBLISH and
          // PUBLISH both yield PUBLISH; valueOf is case-sensitive.
          String cmdStr = s.substring(keyIndex + 1);
          type_ = PsResponseType.valueOf(cmdStr);
          continue; // success for this try..
        }
        catch (Exception e)
        {
          type_ = PsResponseType.UNKNOWN;
          return false;
        }
      }
      // handle TPSXML: no generic parse capability, but proper output from the server
      // will have this value at the end of the string.
      if (tokenCount == numTokens &&
          type_ == PsResponseType.PUBLISH && s.startsWith("<" + DynPsConstants.XML_TAG_TPS)
      )
      {
        valueByKey_.put(DynPsConstants.FIELD_TPS_XML, s);
        continue;
      }
      // Stores only tokens with a non-empty key and a non-empty value, so reason= and =x are
      // dropped.
      if (keyIndex > 0 && keyIndex < s.length() - 1)
      {
        String key = s.substring(0, keyIndex);
        String value = s.substring(keyIndex + 1);
        valueByKey_.put(key, value);
      }
    }
    if (type_ == PsResponseType.CLVOL)
    {
      volByConid_ = new HashMap<ContractID, Double>();
      // A CLVOL reply covers many conids, so its id uses INVALID_CONID together with the _V sid.
      id_ = new ConidWithSid(ContractID.INVALID_CONID, DynPsConstants.CLOSING_SCENARIO_VOL_TAG);
      String vols = valueByKey_.get(DynPsConstants.FIELD_OPTION_COINDS);
      // very tolerant here to bad-formed input. parse for incoming CLVOL responses
      if (vols != null)
      {
        int count = 0;
        try
        {
          StringTokenizer st = new StringTokenizer(vols, DynPsConstants.FIELD_OPTION_COIND_DELIMITER);

          while (st.hasMoreTokens())
          {
            String conidToVol = st.nextToken();
            String[] values = conidToVol.split(DynPsConstants.FIELD_OPTION_VOLATILITY_DELIMITER);
            int conid = Integer.parseInt(values[0]);
            double vol = Double.parseDouble(values[1]);
            volByConid_.put(new ContractID(conid), vol);
            count++;
          }
        }
        catch (Exception e)
        {
          // A malformed entry stops the loop; entries parsed before it are kept, the count of good
          // ones is logged, and parseCommand still returns true.
          LogWriter.Error(this, new Object[] { "Error in parsing ", vols, count });
        }
      }

    }
    return true;
  }
}
