package sollerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sollerex.PortfolioFixture.id;

import com.ib.jolt.ref.contract.ContractID;

import org.junit.Before;
import org.junit.Test;

import calvarel.ia.PriceScan;
import calvarel.ia.PriceScanIf.PriceScanType;
import calvarel.ia.TheoreticalPriceSet;
import standin.Portfolio;

/**
 * The delta scans of the host's sets aggregated over the hierarchy of its positions.
 *
 * By hand, from stubs/portfolio.csv and the rule (slope to the right: a call at its strike has 1):
 * AAA's sub-portfolio is delta * size * multiplier * AAA's price 100:
 * 100 * (100 + 2*100 [u >= 100] + 1*100 [u <= 94]): 30000 at 100 and above, 10000 at 97, 20000 at 70.
 * The portfolio scan is the change per 1 % move of each underlying in USD: AAA at 100: 100 + 200;
 * CCC FUT: 3*10*200 * 1 % * ratio 1.5 = 90; BBB: 200*50 EUR * 1 % * 1.1 = 110; EUR.USD: 1000*1.1 * 1 % = 11.
 * At 0 %: 511; at -20 % (AAA at 80: the put instead of the calls): 100 + 100 + 90 + 110 + 11 = 411.
 */
public class ScanAggregationTest {
   private ScanAggregation agg_;

   @Before
   public void setUp() throws Exception {
      Portfolio pf = PortfolioFixture.start();
      ScanAggregation.ScanPriceSource source = new ScanAggregation.ScanPriceSource() {
         @Override
         public TheoreticalPriceSet getTPS(ContractID conid) {
            // "test" is the name the fixture delivered the sets under.
            return PscanEnvironment.getInstance().getPriceScanHandle(conid, "test", false);
         }

         @Override
         public PriceScan getPriceScan(ContractID conid) {
            // Only the delta scans are aggregated here.
            return getTPS(conid).getPriceScan(PriceScanType.PS_TYPE_DELTA);
         }

         @Override
         public double getPriceValue(ContractID conid, double percentPriceChange) {
            // NaN makes any use of these values show up in the asserted results instead of a
            // plausible number.
            return Double.NaN;
         }

         @Override
         public double getScanValue(ContractID conid, double percentPriceChange) {
            return Double.NaN;
         }
      };
      agg_ = new ScanAggregation(pf, PortfolioFixture.hierarchy(pf), source);
      agg_.setDirtyBranch();
   }

   @Test
   public void aggregatesPortfolioAndSubPortfolioScans() {
      PriceScan aaa = agg_.getSubportfolioPricescan(id(1));
      // 100 * (100 + 200) at 100. At 97, only the stock: 100 * 100. At 70, stock plus put: 100 *
      // 200.
      assertEquals(30000, aaa.eval0(100), 1e-6);
      assertEquals(10000, aaa.eval0(97), 1e-6);
      assertEquals(20000, aaa.eval0(70), 1e-6);

      PriceScan pf = agg_.getPortfolioPricescan();
      // The portfolio scan's x is a percent move: 0 gives 511, -20 gives 411.
      assertEquals(511, pf.eval0(0), 1e-6);
      assertEquals(411, pf.eval0(-20), 1e-6);
   }

   @Test
   public void dumpsTheDebugLog() {
      // The first point is +20 %. AAA's delta there equals its delta at 100, so 511 as at 0 %.
      assertTrue(PortfolioFixture.out(agg_::dumpDebugLog).contains("Portfolio level scan =[(20,511)"));
   }
}
