/*
 * Keeps one lazily created shared instance that stores the two adapter implementations and a base
 * date, next to two regression-test flags read once from system properties. The adapter getters
 * return null until their setters run, so registration must come first; the base date defaults to
 * the current moment when the instance is built.
 */
package calvarel;

import com.ib.jolt.ref.time.Expiry;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Directory {
   public static String REGRESSIONTEST_DIR = System.getProperty("risknav.debug.regressiontest.path", null);

   /**
    * Only the exact text "true" turns recording on; a missing property gives null, which equals()
    * rejects, so the flag stays false.
    */
   public static boolean REGRESSIONTEST_RECORD = "true".equals(System.getProperty("risknav.debug.regressiontest.record", null));

   private static Directory me = null;

   /**
    * Synchronizing the whole method stops two racing threads from each building their own
    * instance.
    */
   public synchronized static Directory getInstance() {
      if (me == null) {
         me = new Directory();
      }
      return me;
   }

   private IaAdapterIf iaAdapter_ = null;
   private RiskNavAdapterIf riskNavAdapter_ = null;
   private Expiry baseDate_ = null;

   private Directory() {
      //set the default base date
      baseDate_ = new Expiry((GregorianCalendar) Calendar.getInstance());
   }

   public IaAdapterIf getIaAdapter() {
      return iaAdapter_;
   }

   public void setIaAdapter(IaAdapterIf iaAdapter) {
      iaAdapter_ = iaAdapter;
   }

   public RiskNavAdapterIf getRiskNavAdapter() {
      return riskNavAdapter_;
   }

   public void setRiskNavAdapter(RiskNavAdapterIf riskNavAdapter) {
      riskNavAdapter_ = riskNavAdapter;
   }

   public Expiry getBaseDate() {
      return baseDate_;
   }

   public void setBaseDate(Expiry baseDate) {
      baseDate_ = baseDate;
   }

}
