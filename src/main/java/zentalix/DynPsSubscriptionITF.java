package zentalix;

import com.ib.jolt.ref.contract.ContractID;

import java.util.List;

public interface DynPsSubscriptionITF
{
  /**
   * Return the type of psp server associated with subscription
   * @return type
   */
  public abstract PscanTransporterITF.PscanServerType getType();

  /**
   * Return command used to generate a PSPCAN subscription.
   * @return non-null valid command
   */
  public abstract String getCommand();

  /**
   * Return sid used to generate a PSPCAN subscription.
   * @return value tying response to request
   */
  public abstract String getSid();

  /**
   * Return list of contract ids used in this subscription.
   *
   * @return non-null copy, but O(N)
   */
  public abstract List<ContractID> getConids();

}
