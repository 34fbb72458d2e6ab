// Replacement for the outside package com.ib.jolt, which no registry serves: a contract's number.
package com.ib.jolt.ref.contract;

public class ContractID {
   public static final ContractID INVALID_CONID = new ContractID(-1);

   private final int conid_;

   public ContractID(int conid) {
      conid_ = conid;
   }

   public int getConid() {
      return conid_;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ContractID && ((ContractID) o).conid_ == conid_;
   }

   @Override
   public int hashCode() {
      return conid_;
   }

   @Override
   public String toString() {
      return String.valueOf(conid_);
   }
}
