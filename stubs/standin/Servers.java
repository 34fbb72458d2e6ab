// Stand-in for the servers the library talks to (pscan, risk, margin): one HTTP server on
// 127.0.0.1 that answers their requests from the contracts file. It is no rebuild of them.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.ib.jolt.ref.interest.Currency;

public class Servers {
   private final HttpServer server_;

   public Servers(int port, Path contractsFile, Path scenariosFile) throws IOException {
      Portfolio portfolio = new Portfolio("servers", contractsFile, new Currency("USD"), 1);
      server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      // the servers' parts: each adds its context here
      server_.createContext("/margin", new MarginServer(getBaseUrl()));
      server_.createContext("/pscan", new PscanServer(portfolio));
      RiskServer risk = new RiskServer(portfolio, scenariosFile);
      server_.createContext("/risk", risk::metrics);
      server_.createContext("/statics/", risk::statics);
      server_.start();
   }

   public int getPort() {
      return server_.getAddress().getPort();
   }

   public String getBaseUrl() {
      return "http://127.0.0.1:" + getPort();
   }

   public void stop() {
      server_.stop(0);
   }

   /** java -cp target/classes standin.Servers PORT stubs/portfolio.csv stubs/scenarios.csv */
   public static void main(String[] args) throws IOException {
      if (args.length < 3) {
         System.err.println("usage: standin.Servers PORT CONTRACTS.csv SCENARIOS.csv");
         System.exit(2);
      }
      Servers servers = new Servers(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]));
      System.out.println("servers stand-in listening on " + servers.getBaseUrl());
   }
}
