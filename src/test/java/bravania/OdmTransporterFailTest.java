/*
 * Starts a local HttpServer on a free port as the margin endpoint, points the Directory's adapter
 * at it, and sends two queries through the OdmTransporter singleton whose request bodies choose
 * how the handler fails; each outcome must arrive as an onRequestRejected reason.
 */
package bravania;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import calvarel.Directory;
import standin.IaAdapter;

/** The margin server failing: a dropped connection and a 401 on every retry reach the observers. */
public class OdmTransporterFailTest {
   @Test
   public void failuresAreRejected() throws Exception {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/margin", exchange -> {
         if (!"drop".equals(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII))) {
            // Length -1 sends the status with no body; any body other than 'drop' gets this 401.
            exchange.sendResponseHeaders(401, -1);
         }
         // For 'drop' no status is sent before closing, so the client sees the connection cut.
         exchange.close();
      });
      server.start();
      try {
         Directory.getInstance().setIaAdapter(new IaAdapter("http://127.0.0.1:" + server.getAddress().getPort(),
               Files.createTempDirectory("env").toString()));
         BlockingQueue<String> answers = new LinkedBlockingQueue<>();
         OdmTransporter.getInstance().addOdmTransporterObserver(new OdmTransporterObserverITF() {
            @Override public void onURLReady(int requestID, String url) { answers.add("url " + url); }
            @Override public void onRequestRejected(int requestID, String reason) { answers.add("rejected " + reason); }
         });
         OdmTransporter.getInstance().requestOnDemand(id -> "drop");
         // Only the text before the first colon is compared, so the exception's message may vary;
         // a null from poll after the timeout fails the test by NullPointerException.
         assertEquals("rejected java.net.SocketException", answers.poll(10, TimeUnit.SECONDS).split(":")[0]);
         OdmTransporter.getInstance().requestOnDemand(id -> "acct=U1");
         assertEquals("rejected response code = 401", answers.poll(10, TimeUnit.SECONDS));
      } finally {
         server.stop(0);
      }
   }
}
