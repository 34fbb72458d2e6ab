// Replacement for the outside package com.ib.jolt, which no registry serves: contract kinds.
package com.ib.jolt.ref.contract;

public class Contract {
   public enum AssetType { STK, OPT, FUT, CASH, BOND }

   public static boolean isLikeOpt(AssetType type) {
      return type == AssetType.OPT;
   }
}
