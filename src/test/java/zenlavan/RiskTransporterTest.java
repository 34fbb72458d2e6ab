/*
 * Checks that the risk transporter, once ServersFixture has started the servers, delivers
 * downloaded risk metrics and risk scenarios to its observers. start() registers one observer for
 * the whole class, and its callbacks push each payload into static blocking queues. Each test then
 * makes one download request and polls the matching queue with a timeout, so a callback that never
 * comes fails as a null assertion instead of hanging. The transporter is a shared singleton. A
 * volatile flag lets one test make the observer request scenarios from inside the metrics
 * callback.
 */
package zenlavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ib.jolt.ref.contract.ContractID;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import jalvatra.api.RiskMeasureITF;
import jalvatra.api.RiskScenarioITF;
import jalvatra.api.ScenarioRiskMeasureDescriptors;
import standin.ServersFixture;

/** Risk metrics and risk scenarios from the risk server stand-in. */
public class RiskTransporterTest {
   /**
    * Released by the observer's initDone callback; start() waits on it only when the transporter
    * does not already report ready.
    */
   static final CountDownLatch initDone_ = new CountDownLatch(1);
   /**
    * Unbounded queues filled on the thread that calls the observer and drained by the tests with
    * timed polls; every test shares them across the class.
    */
   static final BlockingQueue<Map<ContractID, RiskMeasureITF[]>> metrics_ = new LinkedBlockingQueue<>();
   static final BlockingQueue<List<RiskScenarioITF>> scenarios_ = new LinkedBlockingQueue<>();
   static RiskTransporterITF transporter_;
   /**
    * Volatile because the test thread writes it while the thread delivering
    * onRiskMetricsDownloaded reads it.
    */
   static volatile boolean askScenariosOnMetrics_;

   @BeforeClass
   public static void start() throws Exception {
      ServersFixture.start();
      transporter_ = RiskTransporter.getInstance();
      // initFailed does nothing, so a failed initialisation shows up only as the 10-second wait
      // below running out and the "initDone" assertion failing.
      transporter_.addRiskTransporterObserver(new RiskTransporterObserverITF() {
         public void initFailed(String errorMsg) { }
         public void initDone() { initDone_.countDown(); }
         public void onRiskScenarioDownloaded(List<RiskScenarioITF> scenarios) { scenarios_.add(scenarios); }
         public void onRiskMetricsDownloaded(Map<ContractID, RiskMeasureITF[]> metrics) {
            metrics_.add(metrics);
            if (askScenariosOnMetrics_) {
               transporter_.downloadRiskScenarios();
            }
         }
      });
      // The isReady() check comes first, so the class does not wait if initialisation finished
      // before this observer was added and its initDone call was missed; otherwise it waits up to
      // 10 seconds on the latch.
      assertTrue("initDone", transporter_.isReady() || initDone_.await(10, TimeUnit.SECONDS));
   }

   /**
    * Maps each measure, in array order, to one number: the ULT_UND_PRICE extended attribute when
    * ultUnd is true, else getValue() as a double; an empty array gives an empty result.
    */
   private static double[] values(RiskMeasureITF[] measures, boolean ultUnd) {
      double[] values = new double[measures.length];
      for (int i = 0; i < measures.length; i++) {
         values[i] = ultUnd ? measures[i].getExtendedAttribute(ScenarioRiskMeasureDescriptors.ULT_UND_PRICE)
               : measures[i].getValue().doubleValue();
      }
      return values;
   }

   @Test
   public void riskMetricsPerScenario() throws Exception {
      transporter_.downloadRiskMetrics(new ContractID[] { new ContractID(1), new ContractID(2) });
      Map<ContractID, RiskMeasureITF[]> metrics = metrics_.poll(10, TimeUnit.SECONDS);
      assertNotNull("metrics", metrics);
      // Conid 1 moves with the underlying, 80 to 120 across the five scenarios; the call struck at
      // 100 is worth max(0, u - 100), e.g. 110 gives 10 and 90 gives 0.
      assertArrayEquals(new double[] { 80, 90, 100, 110, 120 }, values(metrics.get(new ContractID(1)), false), 1e-4);
      // the 100 call on conid 1
      assertArrayEquals(new double[] { 0, 0, 0, 10, 20 }, values(metrics.get(new ContractID(2)), false), 1e-4);
      // The call's ULT_UND_PRICE attributes repeat conid 1's values, tying each call value to the
      // underlying price of its scenario.
      assertArrayEquals(new double[] { 80, 90, 100, 110, 120 }, values(metrics.get(new ContractID(2)), true), 1e-4);
   }

   @Test
   public void unknownConidMapsToNull() throws Exception {
      transporter_.downloadRiskMetrics(new ContractID[] { new ContractID(99) });
      Map<ContractID, RiskMeasureITF[]> metrics = metrics_.poll(10, TimeUnit.SECONDS);
      assertNotNull("metrics", metrics);
      // The key must be present with a null value; containsKey tells this apart from a missing
      // key, which get alone cannot.
      assertTrue(metrics.containsKey(new ContractID(99)));
      assertNull(metrics.get(new ContractID(99)));
   }

   @Test
   public void riskScenarios() throws Exception {
      transporter_.downloadRiskScenarios();
      List<RiskScenarioITF> scenarios = scenarios_.poll(10, TimeUnit.SECONDS);
      assertNotNull("scenarios", scenarios);
      assertEquals(5, scenarios.size());
      RiskScenarioITF first = scenarios.get(0);
      assertEquals("DOWN20", first.getScenarioId());
      assertEquals(-20, first.getExtendedAttribute(ScenarioRiskMeasureDescriptors.ULT_UND_PRICE), 1e-6);
      assertEquals(10, first.getExtendedAttribute(ScenarioRiskMeasureDescriptors.IMP_VOLATILITY), 1e-6);
      assertEquals("UP20", scenarios.get(4).getScenarioId());
   }

   @Test
   public void scenariosAskedBeforeTheTransporterSleepsArrive() throws Exception {
      // asked on the transporter's thread after its scenario check and before it sleeps
      askScenariosOnMetrics_ = true;
      // The finally block clears the flag so metrics callbacks in later tests do not start extra
      // scenario downloads that would leave stray lists in scenarios_.
      try {
         transporter_.downloadRiskMetrics(new ContractID[] { new ContractID(1) });
         assertNotNull("metrics", metrics_.poll(10, TimeUnit.SECONDS));
         // The scenarios come only from the request made inside the metrics callback; the test
         // makes no other request.
         assertNotNull("scenarios", scenarios_.poll(5, TimeUnit.SECONDS));
      } finally {
         askScenariosOnMetrics_ = false;
      }
   }
}
