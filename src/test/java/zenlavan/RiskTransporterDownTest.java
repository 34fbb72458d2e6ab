/*
 * Points the directory's adapter at a port nothing listens on, then waits, up to a bound, for the
 * transporter's first init callback on a queue.
 */
package zenlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ib.jolt.ref.contract.ContractID;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import calvarel.Directory;
import jalvatra.api.RiskMeasureITF;
import jalvatra.api.RiskScenarioITF;
import standin.IaAdapter;

/**
 * The risk server not running: initFailed with the reason after the init retries (about 30 s); a
 * later request, with an old scenario.dat at hand, leaves the transporter's thread alive.
 */
public class RiskTransporterDownTest {
   @Test
   public void initFailsWithTheReason() throws Exception {
      int closedPort;
      // Binding to port 0 and closing again yields a local port that was free and now refuses
      // connections.
      try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
         closedPort = socket.getLocalPort();
      }
      Path env = Files.createTempDirectory("env");
      // An existing but empty scenario.dat is placed in the environment directory before any
      // request.
      Files.write(env.resolve("scenario.dat"), new byte[0]);
      Directory.getInstance().setIaAdapter(new IaAdapter("http://127.0.0.1:" + closedPort, env.toString()));
      BlockingQueue<String> failed = new LinkedBlockingQueue<>();
      // Both callbacks feed the queue, so an unexpected initDone appears as a wrong message rather
      // than a timeout.
      RiskTransporter.getInstance().addRiskTransporterObserver(new RiskTransporterObserverITF() {
         public void initFailed(String errorMsg) { failed.add(errorMsg); }
         public void initDone() { failed.add("initDone"); }
         public void onRiskScenarioDownloaded(List<RiskScenarioITF> scenarios) { }
         public void onRiskMetricsDownloaded(Map<ContractID, RiskMeasureITF[]> metrics) { }
      });
      // The 50 s wait covers the init retries. A timeout yields null and fails the comparison.
      assertEquals("Abortive trying to download scenario's schema", failed.poll(50, TimeUnit.SECONDS));
      RiskTransporter.getInstance().downloadRiskScenarios();
      Thread transporter = (Thread) RiskTransporter.getInstance();
      // The transporter singleton is itself a Thread. join returns early only if the thread ends,
      // so isAlive afterwards shows the request did not stop it.
      transporter.join(2000);
      assertTrue(transporter.isAlive());
   }
}
