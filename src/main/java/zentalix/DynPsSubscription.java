package zentalix;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.time.Expiry;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class holds all parameters needed to generate
 * a request for PSCAN market data.
 * Here, we abstract away various details and input needed
 * by PSCAN, conceptually, from the details of the protocol.
 */
public class DynPsSubscription implements DynPsSubscriptionITF
{
  private static final String DOUBLE_FORMAT = "0.########";
  /**
   * DecimalFormat is not thread-safe, so one instance shared by concurrent createCommand calls may
   * corrupt output. Its symbols are fixed so that the decimal separator is always a point.
   */
  private DecimalFormat format_ = new DecimalFormat(DOUBLE_FORMAT, DecimalFormatSymbols.getInstance(Locale.ROOT));
  /** _C or _B sid indicates closing instruments */
  private final String sid_;
  /** null indicates open instruments with no scenario */
  private Expiry baseDate_ = null;
  /** null indicates open instruments with no scenario */
  private Double undPrice_ = null;
  /**
   * Non-null, unmodifiable map of conids tagged with volatility parameters, if
   * any are specified (scenario subscriptions), otherwise the map will be empty
   * (closing instrument subscriptions).
   */
  private final Map<ContractID, DynPscanParams> conidsWithVolatility_;
  private final Set<ContractID> conidSet_;
  private String command_; // for caching only
  private final PscanTransporterITF.PscanServerType type_;

  /**
   * Constructor for closing data subscriptions, which do not provide
   * base date or underlying price in the request.
   *
   * @param sid _C or _B for closing subscriptions, otherwise an open instrument subscription is assumed.
   * @param conids contract ids associated with subscription
   */
  public DynPsSubscription(PscanTransporterITF.PscanServerType queryType, String sid, Set<ContractID> conids)
  {
    type_ = queryType;
    sid_ = sid;
    // The closing constructor leaves the volatility map empty, so no @ parameters are ever
    // written.
    conidSet_ = Collections.unmodifiableSet(conids);
    conidsWithVolatility_ = new HashMap<ContractID, DynPscanParams>();
  }

  /**
   * Constructor for a PSCAN scenario definition.
   *
   * @param queryType server type
   * @param sid subscription id, null is replaced by an empty string
   * @param baseDate aging date for option positions
   * @param undPrice underlying price, as specified in scenario
   * @param conidsWithVolatility map is unique for each sid
   */
  public DynPsSubscription(PscanTransporterITF.PscanServerType queryType, String sid, Expiry baseDate, Double undPrice, Map<ContractID, DynPscanParams> conidsWithVolatility)
  {
    type_ = queryType;
    // The empty sid still differs from null: it emits "SID=^" in the command.
    sid_ = (sid != null) ? sid : "";
    baseDate_ = baseDate;
    undPrice_ = undPrice;
    conidsWithVolatility_ = Collections.unmodifiableMap(conidsWithVolatility);
    // The conid set is the key view of the parameter map, so both always list the same conids.
    conidSet_ = conidsWithVolatility_.keySet();
  }

  public String getCommand()
  {
    // Built once and cached; later changes to the caller's collections are ignored afterwards.
    return (command_ == null) ? createCommand() : command_;
  }

  public String getSid()
  {
    return sid_;
  }

  /**
   * Return base date defining time requested scenario is to be aged to.
   *
   * @return non-null value for dated subscription, otherwise the base date is null (daily closing).
   */
  public Expiry getBaseDate()
  {
    return baseDate_;
  }

  /**
   * Return underlying price to be used.
   *
   * @return null underlying price unless a scenario is configured
   */
  public Double getUndPrice()
  {
    return undPrice_;
  }

  /**
   * Return parameter for conid.
   *
   * @return null if parameter not available
   */
  public DynPscanParams getParameter(ContractID conid)
  {
    return conidsWithVolatility_.get(conid);
  }

  /**
   * Convenience method for using a conid in a list, which has a O(N) time
   * cost.
   * @return non-null copy
   */
  public List<ContractID> getConids()
  {
    return new ArrayList<ContractID>(conidSet_);
  }

  public int getNumOptConids()
  {
    return conidSet_.size();
  }

  public boolean isClosingScenarioSubscription()
  {
    return DynPsConstants.CLOSING_SCENARIO_TPS_TAG.equals(sid_);
  }
  
  public boolean isClosingBondSubscription()
  {
    return DynPsConstants.CLOSING_BOND_TPS_TAG.equals(sid_);
  }

  public PscanTransporterITF.PscanServerType getType()
  {
    return type_;
  }

  /**
   * Generate a PSCAN subscribe request. Closing values are
   * requested when the sid is _C or _B, in which case no sid is sent.
   */
  protected String createCommand()
  {
    StringBuilder sb = new StringBuilder();
    String sid = sid_;
    String command = DynPsConstants.COMMAND_SUBSCRIBE;
    // Closing subscriptions swap the command and drop the SID field, since _C and _B are not sent.
    if (this.isClosingScenarioSubscription())
    {
      command = DynPsConstants.CLOSING_SCENARIO_REQUEST_CMD;
      sid = null;
    }
    else if (this.isClosingBondSubscription())
    {
      command = DynPsConstants.CLOSING_SCENARIO_BOND_REQUEST_CMD;
      sid = null;
    }
    
    sb.append(DynPsConstants.COMMAND_TAG).append(DynPsConstants.FIELD_TAG_VALUE_DELIMITER);
    sb.append(command).append(DynPsConstants.FIELD_DELIMITER);

    if(sid != null)
    {
      sb.append(DynPsConstants.FIELD_SESSION_ID).append(DynPsConstants.FIELD_TAG_VALUE_DELIMITER);
      sb.append(sid).append(DynPsConstants.FIELD_DELIMITER);
    }
    if (baseDate_ != null)
    {
      sb.append(DynPsConstants.FIELD_BASEDATE);
      sb.append(baseDate_.toYYYYMMDD()).append(DynPsConstants.FIELD_DELIMITER);
    }
    if (undPrice_ != null)
    {
      sb.append(DynPsConstants.FIELD_UNDERLYING_PRICE);
      sb.append(formatPrice(undPrice_)).append(DynPsConstants.FIELD_DELIMITER);
    }

    sb.append(DynPsConstants.FIELD_OPTION_COINDS).append(DynPsConstants.FIELD_TAG_VALUE_DELIMITER);
    for (ContractID conid : conidSet_)
    {
      sb.append(conid);
      if (conidsWithVolatility_ != null)
      {
        DynPscanParams param = conidsWithVolatility_.get(conid);
        if (param != null)
        {
          if (param.hasVolatility())
          {
            double vol = param.getVolatility();
            sb.append(DynPsConstants.FIELD_OPTION_VOLATILITY_DELIMITER);
            sb.append(formatPrice(vol));
          }
          if (param.hasOptionPrice())
          {
            if (!param.hasVolatility())
            {
              sb.append(DynPsConstants.FIELD_OPTION_VOLATILITY_DELIMITER);
              sb.append(-1.0);
            }
            double optPrice = param.getOptionPrice();
            sb.append(DynPsConstants.FIELD_OPTION_VOLATILITY_DELIMITER);
            sb.append(formatPrice(optPrice));
          }
        }
      }
      sb.append(DynPsConstants.FIELD_OPTION_COIND_DELIMITER);
    }
    // Trims only the last comma; an empty set leaves "conids=^".
    if (conidSet_.size() > 0)
    {
      // Eliminate trailing , delimiter char
      sb.setLength(sb.length() - DynPsConstants.FIELD_OPTION_COIND_DELIMITER.length());
    }
    sb.append(DynPsConstants.FIELD_DELIMITER);
    sb.append(DynPsConstants.MESSAGE_DELIMITER);
    sb.append(DynPsConstants.COMMAND_SUFFIX);
    command_ = sb.toString();
    return command_;
  }


  private String formatPrice(double t)
  {
    // Values below 0.01, including negatives, use Double.toString to avoid the eight-decimal
    // pattern rounding them to 0 or dropping scientific notation; 0.005 prints as "0.005",
    // 1.23456789012 as "1.23456789".
    return t >= 0.01 ? format_.format(t) : Double.toString(t);
  }
}
