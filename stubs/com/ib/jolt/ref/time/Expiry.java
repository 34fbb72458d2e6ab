// Replacement for the outside package com.ib.jolt, which no registry serves: a calendar day.
package com.ib.jolt.ref.time;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Expiry {
   private final int yyyymmdd_;

   public Expiry(GregorianCalendar calendar) {
      yyyymmdd_ = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
            + calendar.get(Calendar.DAY_OF_MONTH);
   }

   public String toYYYYMMDD() {
      return String.valueOf(yyyymmdd_);
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof Expiry && ((Expiry) o).yyyymmdd_ == yyyymmdd_;
   }

   @Override
   public int hashCode() {
      return yyyymmdd_;
   }

   @Override
   public String toString() {
      return toYYYYMMDD();
   }
}
