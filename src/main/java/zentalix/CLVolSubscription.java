/*
 * Describes a closing-volatility subscription for a fixed set of contract ids and builds its PSCAN
 * request text on demand. The first getCommand call assembles the command and caches it in
 * command_, and later calls return the cached string. The sid is always the closing-volatility
 * tag, and the server type is only stored and reported back.
 */
package zentalix;

import com.ib.jolt.ref.contract.ContractID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class CLVolSubscription implements DynPsSubscriptionITF
{
  private final Set<ContractID> conidSet_;
  private String command_;
  private final PscanTransporterITF.PscanServerType type_;

  /**
   * @param conids contract ids associated with subscription
   */
  public CLVolSubscription(PscanTransporterITF.PscanServerType queryType, Set<ContractID> conids)
  {
    // Wraps the caller's set as a read-only view, so later changes to that set show up in
    // getConids but not in a command that is already cached.
    conidSet_ = Collections.unmodifiableSet(conids);
    type_ = queryType;
  }

  public String getCommand()
  {
    return (command_ == null) ? createCommand() : command_;
  }

  /**
   * Generate a PSCAN closing volatility request.
   */
  protected String createCommand()
  {
    // Two conids A and B give cmd=CLVOL^conids=A,B^; then CR LF, in set iteration order; an empty
    // set gives cmd=CLVOL^conids=^; because the trailing-comma trim is skipped.
    StringBuilder sb = new StringBuilder();

    sb.append(DynPsConstants.COMMAND_TAG).append(DynPsConstants.FIELD_TAG_VALUE_DELIMITER);
    sb.append(DynPsConstants.CLOSING_VOL_REQUEST_CMD).append(DynPsConstants.FIELD_DELIMITER);

    sb.append(DynPsConstants.FIELD_OPTION_COINDS).append(DynPsConstants.FIELD_TAG_VALUE_DELIMITER);
    for (ContractID conid : conidSet_)
    {
      sb.append(conid);
      sb.append(DynPsConstants.FIELD_OPTION_COIND_DELIMITER);
    }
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

  /**
   * Return list of contract ids used in this subscription.
   *
   * @return non-null copy, but O(N)
   */
  public List<ContractID> getConids()
  {
    return new ArrayList<ContractID>(conidSet_);
  }

  public String getSid()
  {
    return DynPsConstants.CLOSING_SCENARIO_VOL_TAG;
  }

  public PscanTransporterITF.PscanServerType getType()
  {
    return type_;
  }


}
