// A host's whole flow against the stand-ins, run with Java's source launcher while
// standin.Servers runs on PORT:
//   java -cp target/classes example/PortfolioRisk.java http://127.0.0.1:PORT stubs/portfolio.csv
import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import bravania.OdmTransporter;
import bravania.OdmTransporterObserverITF;
import calvarel.Directory;
import calvarel.ia.TheoreticalPriceSet;
import jalvatra.api.RiskMeasureITF;
import jalvatra.api.RiskScenarioITF;
import sollerex.CorrVar;
import sollerex.PositionHierarchy;
import sollerex.PscanEnvironment;
import sollerex.TPSAggregation;
import sollerex.WorstCaseVar;
import standin.ContractRow;
import standin.IaAdapter;
import standin.Portfolio;
import zenlavan.RiskTransporter;
import zenlavan.RiskTransporterITF;
import zenlavan.RiskTransporterObserverITF;
import zentalix.PscanTransporter;
import zentalix.PscanTransporterITF;
import zentalix.PscanTransporterITF.PscanServerType;
import zentalix.PscanTransporterObserverITF;

/**
 * Each phase registers its observers before sending its request, then blocks on a latch or queue,
 * because results arrive only through callbacks on the transporters' observers.
 */
public class PortfolioRisk {
   /**
    * Upper bound in seconds for every wait in await and take; a wait that runs out ends the
    * process through fail with exit status 1.
    */
   private static final long WAIT_SECONDS = 20;

   /**
    * Expects args[0] as the base URL handed to IaAdapter and args[1] as the path of the portfolio
    * CSV file read by Portfolio.
    */
   public static void main(String[] args) throws Exception {
      // the host's part: its adapter, its portfolio as contract source and pscan observer
      Directory.getInstance().setIaAdapter(new IaAdapter(args[0], Files.createTempDirectory("env").toString()));
      Portfolio portfolio = new Portfolio("example", Paths.get(args[1]), new Currency("USD"), 0.1);
      PscanEnvironment.getInstance().setContractSource(portfolio);

      // closing price scans for every contract
      Set<ContractID> conids = new HashSet<ContractID>();
      for (ContractRow row : portfolio.getRows()) {
         conids.add(row.getConid());
      }
      CountDownLatch scans = new CountDownLatch(conids.size());
      PscanTransporterITF pscan = PscanTransporter.getInstance("user", "account");
      pscan.addPscanTransporterObserver(portfolio);
      // Counts down once per delivered price set, while rejections only print, so a rejected
      // contract leaves the latch above zero until await gives up.
      pscan.addPscanTransporterObserver(new PscanTransporterObserverITF() {
         public void onTPSReady(PscanServerType type, String tag, List<TheoreticalPriceSet> tpsList) {
            for (TheoreticalPriceSet tps : tpsList) {
               scans.countDown();
            }
         }

         public void onTPSRejected(PscanServerType type, String sid, ContractID conid, String reason) {
            System.out.println("rejected " + conid + ": " + reason);
         }

         public void onClosingVolReady(PscanServerType type, Map<ContractID, Double> vols) {
         }
      });
      // Returns without results; the price sets reach the observers added above, which is why both
      // were registered before this call.
      pscan.requestTps(PscanServerType.CLS, "_C", conids);
      await(scans, "the closing price scans");

      // the position hierarchy and the aggregation
      PositionHierarchy hierarchy = new PositionHierarchy(portfolio.getPortfolioName());
      for (ContractRow row : portfolio.getPositions()) {
         hierarchy.addPosition(row);
      }
      TPSAggregation aggregation = new TPSAggregation(hierarchy, portfolio);
      System.out.println("portfolio set (underlying change in percent, value in USD): "
            + aggregation.getPortfolioTPS().getPriceScan());
      // The portfolio must hold at least one position here and two at the metrics step, or get
      // throws IndexOutOfBoundsException.
      ContractRow first = portfolio.getPositions().get(0);
      WorstCaseVar worstCase = aggregation.getWorstCaseVar(first.getConid(), first.getPrice(), portfolio);
      CorrVar perfect = aggregation.getPerfectCorVar(portfolio.getReferenceConfidence());
      CorrVar leastSquare = aggregation.getLeastSqareVar(portfolio);
      System.out.println("worst case VaR of " + first.getLabel() + ": " + worstCase.getVar());
      System.out.println("perfect correlation VaR: " + perfect.getVar());
      System.out.println("least squares VaR: " + leastSquare.getVar());

      // risk metrics and scenarios
      CountDownLatch riskReady = new CountDownLatch(1);
      // Hand each download result from the observer callback to this thread; take polls them with
      // the shared timeout.
      BlockingQueue<Map<ContractID, RiskMeasureITF[]>> metrics = new LinkedBlockingQueue<Map<ContractID, RiskMeasureITF[]>>();
      BlockingQueue<List<RiskScenarioITF>> scenarios = new LinkedBlockingQueue<List<RiskScenarioITF>>();
      RiskTransporterITF risk = RiskTransporter.getInstance();
      risk.addRiskTransporterObserver(new RiskTransporterObserverITF() {
         public void initFailed(String errorMsg) {
            System.out.println("risk transporter failed: " + errorMsg);
         }

         public void initDone() {
            riskReady.countDown();
         }

         public void onRiskScenarioDownloaded(List<RiskScenarioITF> list) {
            scenarios.add(list);
         }

         public void onRiskMetricsDownloaded(Map<ContractID, RiskMeasureITF[]> map) {
            metrics.add(map);
         }
      });
      // initFailed only prints, so a failed start shows up as await timing out rather than as an
      // exception.
      if (!risk.isReady()) {
         await(riskReady, "the risk transporter to start");
      }
      ContractID[] two = { portfolio.getPositions().get(0).getConid(), portfolio.getPositions().get(1).getConid() };
      risk.downloadRiskMetrics(two);
      Map<ContractID, RiskMeasureITF[]> metricsByConid = take(metrics, "the risk metrics");
      for (ContractID conid : two) {
         StringBuilder values = new StringBuilder();
         // Expects an array for each requested conid; a conid mapped to null, which the observer
         // contract allows, would throw NullPointerException in this loop.
         for (RiskMeasureITF measure : metricsByConid.get(conid)) {
            values.append(' ').append(measure.getValue().doubleValue());
         }
         System.out.println("risk metrics of " + portfolio.getRow(conid).getLabel() + ":" + values);
      }
      risk.downloadRiskScenarios();
      StringBuilder ids = new StringBuilder();
      for (RiskScenarioITF scenario : take(scenarios, "the risk scenarios")) {
         ids.append(' ').append(scenario.getScenarioId());
      }
      System.out.println("risk scenarios:" + ids);

      // one on-demand margin query
      BlockingQueue<String> answers = new LinkedBlockingQueue<String>();
      OdmTransporter.getInstance().addOdmTransporterObserver(new OdmTransporterObserverITF() {
         public void onURLReady(int requestID, String url) {
            answers.add(url);
         }

         public void onRequestRejected(int requestID, String reason) {
            answers.add("rejected: " + reason);
         }
      });
      // The lambda receives the number the transporter assigns and builds the query text from it.
      OdmTransporter.getInstance().requestOnDemand(id -> "id=" + id + "&acct=U1&pf=" + portfolio.getPortfolioName());
      System.out.println("margin report: " + take(answers, "the margin answer"));
      // Ends the process with status 0 even if other non-daemon threads are still running.
      System.exit(0);
   }

   private static void await(CountDownLatch latch, String what) throws InterruptedException {
      if (!latch.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
         fail(what);
      }
   }

   /**
    * LinkedBlockingQueue never holds null, so a null from poll can only mean the timeout passed.
    */
   private static <T> T take(BlockingQueue<T> queue, String what) throws InterruptedException {
      T item = queue.poll(WAIT_SECONDS, TimeUnit.SECONDS);
      if (item == null) {
         fail(what);
      }
      return item;
   }

   /**
    * Prints which wait ran out; System.exit does not return, so nothing after a call to fail runs.
    */
   private static void fail(String what) {
      System.out.println("waited " + WAIT_SECONDS + " s in vain for " + what);
      System.exit(1);
   }
}
