/*
 * Pairs a contract id with a subscription id so that responses can be keyed back to requests; both
 * fields can be changed through setters.
 */
package zentalix;

import com.ib.jolt.ref.contract.ContractID;

public class ConidWithSid
{
  private ContractID conId_ = null;
  private String sid_ = null;

  public ConidWithSid(ContractID conId, String sid)
  {
    conId_ = conId;
    sid_ = sid;
  }

  /**
   * @return the conId
   */
  public ContractID getConId()
  {
    return conId_;
  }

  /**
   * @param conId the conId to set
   */
  public void setConId(ContractID conId)
  {
    conId_ = conId;
  }

  /**
   * @return the sid
   */
  public String getSid()
  {
    return sid_;
  }

  /**
   * @param sid the sid to set
   */
  public void setSid(String sid)
  {
    sid_ = sid;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof ConidWithSid)
    {
      ConidWithSid cws = (ConidWithSid) obj;
      // Dereferences this object's fields directly, so both must be non-null here; a match needs
      // the contract id and the sid to be equal.
      return conId_.equals(cws.conId_) && sid_.equals(cws.sid_);
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // The hash comes from the sid/conid string that toString builds, so a setter call changes the
    // hash of an object that is already in a hashed collection.
    return this.toString().hashCode();
  }
  
  @Override
  public String toString()
  {
    return sid_+"/"+conId_;
  }
  
  
}
