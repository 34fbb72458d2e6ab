/*
 * Checks that requests sent through the PscanTransporter singleton to servers started by
 * ServersFixture reach an observer: closing, bond-closing and dynamic price sets, rejects, and
 * closing volatilities. The transporter is obtained once per class. JUnit 4 creates a new instance
 * for each test, and each instance's observer is added before the test and removed after it. Its
 * three callbacks push their arguments as Object[] into that instance's queues, so events go only
 * to the test that is running. next() polls for up to 10 seconds and fails on a timeout. One test
 * builds a DynPsSubscription command string directly, without any request.
 */
package zentalix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.time.Expiry;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import calvarel.ia.PriceScanIf.PriceScanType;
import calvarel.ia.TheoreticalPriceSet;
import standin.ServersFixture;
import zentalix.PscanTransporterITF.PscanServerType;

/** Price scans requested from the pscan server stand-in reach the observers. */
public class PscanTransporterTest {
   private static PscanTransporterITF transporter_;

   /**
    * Event layouts: ready is [type, sid, list of sets], rejected is [type, sid, conid, reason],
    * vols is [type, map].
    */
   private final BlockingQueue<Object[]> ready_ = new LinkedBlockingQueue<Object[]>();
   private final BlockingQueue<Object[]> rejected_ = new LinkedBlockingQueue<Object[]>();
   private final BlockingQueue<Object[]> vols_ = new LinkedBlockingQueue<Object[]>();
   private final PscanTransporterObserverITF observer_ = new PscanTransporterObserverITF() {
      @Override
      public void onTPSReady(PscanServerType type, String sid, List<TheoreticalPriceSet> tps) {
         ready_.add(new Object[] { type, sid, tps });
      }

      @Override
      public void onTPSRejected(PscanServerType type, String sid, ContractID conid, String reason) {
         rejected_.add(new Object[] { type, sid, conid, reason });
      }

      @Override
      public void onClosingVolReady(PscanServerType type, Map<ContractID, Double> vols) {
         vols_.add(new Object[] { type, vols });
      }
   };

   @BeforeClass
   public static void startServers() throws Exception {
      ServersFixture.start();
      transporter_ = PscanTransporter.getInstance("usr", "acct");
   }

   @Before
   public void observe() {
      transporter_.addPscanTransporterObserver(observer_);
   }

   @After
   public void forget() {
      // Paired with observe(); without it, earlier tests' observers would stay registered on the
      // shared transporter.
      transporter_.removePscanTransporterObserver(observer_);
   }

   private static Object[] next(BlockingQueue<Object[]> events) throws InterruptedException {
      Object[] event = events.poll(10, TimeUnit.SECONDS);
      assertNotNull("no callback", event);
      return event;
   }

   @SuppressWarnings("unchecked")
   private static TheoreticalPriceSet tps(Object[] ready, int conid) {
      for (TheoreticalPriceSet tps : (List<TheoreticalPriceSet>) ready[2]) {
         if (tps.getConid().getConid() == conid) {
            return tps;
         }
      }
      throw new AssertionError("no set for " + conid);
   }

   /**
    * A HashSet, so repeated conids collapse into one request entry.
    */
   private static Set<ContractID> conids(int... conids) {
      Set<ContractID> set = new HashSet<ContractID>();
      for (int conid : conids) {
         set.add(new ContractID(conid));
      }
      return set;
   }

   @Test
   public void closingAndBondClosingSetsReachTheObservers() throws Exception {
      // Closing request for conids 1 and 2: conid 2 is a call on underlying 1 with mid price 100,
      // so at 130 it is worth 30 and at 85 it is worth 0, while underlying 1 maps 85 to 85.
      transporter_.requestTps(PscanServerType.CLS, "_C", conids(1, 2));
      Object[] ready = next(ready_);
      assertEquals(PscanServerType.CLS, ready[0]);
      assertEquals("_C", ready[1]);
      TheoreticalPriceSet call = tps(ready, 2);
      assertEquals(TheoreticalPriceSet.BasePriceType.Close, call.getBasePriceType());
      assertEquals(new ContractID(1), call.getUnderlyingConid());
      assertEquals(100, call.getUnderlyingMidPrice(), 1e-3);
      assertEquals(30, call.getPriceScan().eval0(130), 1e-3);
      assertEquals(0, call.getPriceScan().eval0(85), 1e-3);
      assertEquals(85, tps(ready, 1).getPriceScan().eval0(85), 1e-3);

      // The "_B" request returns a set with a valid PS_TYPE_FI_0 scan whose value at 260 is 260.
      transporter_.requestTps(PscanServerType.CLS, "_B", conids(7));
      TheoreticalPriceSet bond = tps(next(ready_), 7);
      assertTrue(bond.hasValidScan(PriceScanType.PS_TYPE_FI_0));
      assertEquals(260, bond.getPriceScan().eval0(260), 1e-3);
   }

   @Test
   public void dynamicSetIsCentredOnTheScenarioPrice() throws Exception {
      Map<ContractID, DynPscanParams> params = new HashMap<ContractID, DynPscanParams>();
      params.put(new ContractID(3), new DynPscanParams(0.3, 2.5));
      Expiry baseDate = new Expiry(new GregorianCalendar(2030, 0, 15));
      // Dynamic request with a base date and an underlying price of 110: the returned set's mid
      // price is that 110 rather than the close of 100, and its scan gives 18 at 77.
      transporter_.requestTps(PscanServerType.DYNAMIC, "scn1", baseDate, 110.0, params);
      Object[] ready = next(ready_);
      assertEquals(PscanServerType.DYNAMIC, ready[0]);
      assertEquals("scn1", ready[1]);
      TheoreticalPriceSet put = tps(ready, 3);
      assertEquals(TheoreticalPriceSet.BasePriceType.Dynamic, put.getBasePriceType());
      assertEquals(110, put.getUnderlyingMidPrice(), 1e-3);
      assertEquals(18, put.getPriceScan().eval0(77), 1e-3);
   }

   @Test
   public void scenarioCommandKeepsDecimalPointsInAnyLocale() {
      // The German locale writes decimals with a comma, so formatting with the default locale
      // would give "110,5"; the old locale is restored in finally so later tests are not affected.
      Locale locale = Locale.getDefault();
      Locale.setDefault(Locale.GERMANY);
      try {
         Map<ContractID, DynPscanParams> params = new HashMap<ContractID, DynPscanParams>();
         params.put(new ContractID(3), new DynPscanParams(0.3, 2.5));
         // Only the command text is built here, with a null base date and no transporter involved.
         String command = new DynPsSubscription(PscanServerType.DYNAMIC, "s", null, 110.5, params).getCommand();
         assertTrue(command, command.contains("undprc=110.5^") && command.contains("3@0.3@2.5^"));
      } finally {
         Locale.setDefault(locale);
      }
   }

   @Test
   public void unknownConidIsRejectedWithTheReason() throws Exception {
      // Conid 99 is unknown, so a reject callback must carry the sid, the conid and the reason
      // "unknown contract"; the server type in rejected[0] is not checked.
      transporter_.requestTps(PscanServerType.CLS, "_C", conids(99));
      Object[] rejected = next(rejected_);
      assertEquals("_C", rejected[1]);
      assertEquals(new ContractID(99), rejected[2]);
      assertEquals("unknown contract", rejected[3]);
   }

   @Test
   @SuppressWarnings("unchecked")
   public void closingVolatilitiesReachTheObservers() throws Exception {
      // One callback carries the volatilities of both conids, 0.3 and 0.28, compared within 1e-6.
      transporter_.requestClosingVols(PscanServerType.CLS, conids(2, 3));
      Map<ContractID, Double> vols = (Map<ContractID, Double>) next(vols_)[1];
      assertEquals(2, vols.size());
      assertEquals(0.3, vols.get(new ContractID(2)), 1e-6);
      assertEquals(0.28, vols.get(new ContractID(3)), 1e-6);
   }
}
