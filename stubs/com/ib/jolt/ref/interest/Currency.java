// Replacement for the outside package com.ib.jolt, which no registry serves: a three-letter currency code.
package com.ib.jolt.ref.interest;

public class Currency {
   private final String code_;

   public Currency(String code) {
      if (code == null || !code.matches("[A-Za-z]{3}")) {
         throw new IllegalArgumentException("Invalid currency code: " + code);
      }
      code_ = code.toUpperCase();
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof Currency && ((Currency) o).code_.equals(code_);
   }

   @Override
   public int hashCode() {
      return code_.hashCode();
   }

   @Override
   public String toString() {
      return code_;
   }
}
