package sollerex;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import calvarel.Directory;
import calvarel.ia.PriceScan;
import calvarel.ia.PriceScanIf.PriceScanType;
import calvarel.ia.TheoreticalPriceSet;
import standin.ContractRow;
import standin.IaAdapter;
import standin.Portfolio;
import zentalix.PscanTransporterITF.PscanServerType;

/**
 * The host stand-in joined as the host joins it, with no server: its adapter in Directory, the
 * portfolio of stubs/portfolio.csv (base USD, reference confidence 0.1) as PscanEnvironment's
 * source, holding a theoretical price set for every contract handed to it through onTPSReady.
 */
final class PortfolioFixture {
   static final Path CONTRACTS = Paths.get("stubs/portfolio.csv");

   private PortfolioFixture() {
   }

   static Portfolio start() throws Exception {
      // No server is started. The adapter only has to be registered, with a fresh temporary
      // directory on each call.
      Directory.getInstance().setIaAdapter(new IaAdapter("http://127.0.0.1:1", Files.createTempDirectory("env").toString()));
      Portfolio pf = new Portfolio("test", CONTRACTS, new Currency("USD"), 0.1);
      // The hierarchies and price-set lookups of the tests reach the contracts through
      // PscanEnvironment.
      PscanEnvironment.getInstance().setContractSource(pf);
      List<TheoreticalPriceSet> sets = new ArrayList<TheoreticalPriceSet>();
      for (ContractRow row : pf.getRows()) {
         // 70 gives sets spanning 70..130 % of each underlying's price.
         sets.add(tps(pf, row, 70));
      }
      // All sets arrive in one call under the name "test". ScanAggregationTest looks them up under
      // that name.
      pf.onTPSReady(PscanServerType.CLS, "test", sets);
      return pf;
   }

   static PositionHierarchy hierarchy(Portfolio pf) {
      PositionHierarchy h = new PositionHierarchy(pf.getPortfolioName());
      // Only the rows with a position are added. A contract without one, like CCC, gets a node
      // only through its children.
      for (ContractRow row : pf.getPositions()) {
         h.addPosition(row);
      }
      return h;
   }

   static ContractID id(int conid) {
      return new ContractID(conid);
   }

   /**
    * A set in the form the XDR decoder gives: conid, underlying conid, time stamp, scans with x
    * falling (the wire order reversed). x = the underlying's price at 21 points from lowPercent
    * to lowPercent + 60 percent of its market price; PS: the row's value there (the pricing rule
    * of ContractRow.valueAt), DELTA: its slope to the right.
    */
   static TheoreticalPriceSet tps(Portfolio pf, ContractRow row, int lowPercent) {
      // A row with no underlying conid is its own underlying, so its grid is in its own price.
      ContractRow und = row.getUnderlyingConid() == null ? row : pf.getRow(row.getUnderlyingConid());
      // Step of the forward difference: 0.1 % of the price, e.g. 0.1 at price 100.
      double h = und.getPrice() / 1000;
      PriceScan ps = new PriceScan(PriceScanType.PS_TYPE_PS);
      PriceScan delta = new PriceScan(PriceScanType.PS_TYPE_DELTA);
      // i runs down so x falls. lowPercent 70 gives 130, 127, ..., 70 percent of the price.
      for (int i = 20; i >= 0; i--) {
         double u = und.getPrice() * (lowPercent + 3 * i) / 100;
         ps.addPricePoint(u, row.valueAt(u));
         delta.addPricePoint(u, (row.valueAt(u + h) - row.valueAt(u)) / h);
      }
      TheoreticalPriceSet tps = new TheoreticalPriceSet();
      // Fresh ContractID objects, as a decoded set carries, rather than the row's own.
      tps.conid(new ContractID(row.getConid().getConid()));
      tps.underlyingConid(new ContractID(und.getConid().getConid()));
      // A fixed time stamp keeps the sets the same on every run.
      tps.setTimeStamp(1_700_000_000_000L);
      tps.addScan(ps);
      tps.addScan(delta);
      return tps;
   }

   /** What the action prints to System.out. */
   static String out(Runnable action) {
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      // Autoflush pushes each println into the buffer before it is read.
      System.setOut(new PrintStream(printed, true));
      try {
         action.run();
      } finally {
         System.setOut(out);
      }
      return printed.toString();
   }
}
