package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.ib.jolt.ref.interest.Currency;

import calvarel.Directory;
import sollerex.PscanEnvironment;

/**
 * Starts the servers stand-in once for the test JVM on a free port of 127.0.0.1 and registers the
 * host stand-in as the host does: Directory's adapter and PscanEnvironment's contract source.
 */
public final class ServersFixture {
   private static Servers servers_;
   private static Portfolio portfolio_;

   private ServersFixture() {
   }

   public static synchronized Portfolio start() throws Exception {
      // Synchronized with a null check: one server set per JVM. Later calls reuse it and return
      // the same portfolio.
      if (servers_ == null) {
         Path contracts = Paths.get("stubs/portfolio.csv");
         // Port 0 lets the system pick a free port; getBaseUrl carries it to the adapter.
         servers_ = new Servers(0, contracts, Paths.get("stubs/scenarios.csv"));
         // The tests never stop the servers, so the hook stops them at JVM exit.
         Runtime.getRuntime().addShutdownHook(new Thread(servers_::stop));
         Path env = Files.createTempDirectory("env");
         Directory.getInstance().setIaAdapter(new IaAdapter(servers_.getBaseUrl(), env.toString()));
         portfolio_ = new Portfolio("test", contracts, new Currency("USD"), 0.1);
         PscanEnvironment.getInstance().setContractSource(portfolio_);
      }
      return portfolio_;
   }
}
