/*
 * Registers one observer on the OdmTransporter singleton for the whole class; each test sends
 * queries and blocks until every one is answered, with answers recorded by request number. Methods
 * run in name order, so the margin test runs first in this class and asserts numbers 1 and 2.
 */
package bravania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.ServersFixture;

/** On-demand queries through OdmTransporter to the margin server stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OdmTransporterTest {
   private static final Map<Integer, String> answers_ = new ConcurrentHashMap<>();
   /**
    * Replaced by each send before its requests go out; the observer counts down whichever latch is
    * current.
    */
   private static CountDownLatch latch_;

   @BeforeClass
   public static void setUp() throws Exception {
      ServersFixture.start();
      OdmTransporter.getInstance().addOdmTransporterObserver(new OdmTransporterObserverITF() {
         @Override public void onURLReady(int requestID, String url) {
            answers_.put(requestID, "url " + url);
            latch_.countDown();
         }

         @Override public void onRequestRejected(int requestID, String reason) {
            answers_.put(requestID, "rejected " + reason);
            latch_.countDown();
         }
      });
   }

   /** Sends the queries, waits for their answers and returns the number each query got. */
   private static int[] send(String... queries) throws InterruptedException {
      latch_ = new CountDownLatch(queries.length);
      int[] ids = new int[queries.length];
      for (int i = 0; i < queries.length; i++) {
         final int k = i;
         // The register callback gets the assigned number, stored in ids so the test can look
         // answers up by it.
         OdmTransporter.getInstance().requestOnDemand(id -> {
            ids[k] = id;
            return queries[k];
         });
      }
      assertTrue(latch_.await(10, TimeUnit.SECONDS));
      return ids;
   }

   @Test
   public void marginAndVarQueriesReachObservers() throws Exception {
      int[] ids = send("acct=U1&pf=test", "request=var&days=10");
      assertEquals(1, ids[0]);
      assertEquals(2, ids[1]);
      // The expected URL is this base plus /report? and the query with @U1 appended.
      String base = OdmTransporter.getInstance().usedURL().getProperty("URL");
      assertEquals("url " + base + "/report?acct=U1&pf=test@U1", answers_.get(1));
      assertEquals("url var: days=10", answers_.get(2));
   }

   @Test
   public void rejectionReachesObserverWithWholeReason() throws Exception {
      // The number depends on run order, so it is read from send instead of fixed.
      int id = send("")[0];
      assertEquals("rejected empty query", answers_.get(id));
   }
}
