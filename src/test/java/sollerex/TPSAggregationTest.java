package sollerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sollerex.PortfolioFixture.id;

import com.ib.jolt.ref.interest.Currency;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import calvarel.ia.PriceScan;
import standin.Portfolio;
import zentalix.PscanTransporterITF.PscanServerType;

/**
 * Theoretical price sets aggregated over the hierarchy of the host's positions.
 *
 * By hand, from stubs/portfolio.csv and the rule (sets at 70..130 % of each underlying's price):
 * AAA at u: V(u) = 100 u + 2*100 max(0, u-100) - 1*100 max(0, 95-u): V(100) = 10000,
 * V(130) = 19000, V(90) = 8500, V(80) = 6500. CCC FUT (3*10, ratio 1.5 to the primary AAA) is
 * marked to market: at a primary move p it adds 30*200*1.5p = 9000p; CCC's own range of +-30 %
 * is +-20 % of the primary, so the group spans +-20 %: group(p) = V(100(1+p)) + 9000p.
 * BBB: 200*50 EUR = 10000 EUR * (1+p), 11000 USD at rate 1.1; EUR.USD: 1000*1.1 = 1100 USD * (1+p).
 * Portfolio at 0 %: 10000 + 11000 + 1100 = 22100; at -10 %: (8500 - 900) + 9900 + 990 = 18490;
 * at +20 %: (12000 + 4000 + 1800) + 13200 + 1320 = 32320; at -20 %: (6500 - 1800) + 8800 + 880 = 14380.
 */
public class TPSAggregationTest {
   private Portfolio pf_;
   private TPSAggregation agg_;

   @Before
   public void setUp() throws Exception {
      pf_ = PortfolioFixture.start();
      agg_ = new TPSAggregation(PortfolioFixture.hierarchy(pf_), pf_);
   }

   @Test
   public void aggregatesSetsAndComputesVar() throws Exception {
      // A sub-portfolio set's x is the underlying's price; the portfolio set's x is a percent
      // move.
      PriceScan aaa = agg_.getSubPortfolioTPS(id(1)).getPriceScan();
      assertEquals(10000, aaa.eval0(100), 1e-6);
      assertEquals(19000, aaa.eval0(130), 1e-6);
      // BBB at its price 50: 200 * 50 = 10000, still in EUR.
      assertEquals(10000, agg_.getSubPortfolioTPS(id(4)).getPriceScan().eval0(50), 1e-6);

      PriceScan pf = agg_.getPortfolioTPS().getPriceScan();
      assertEquals(22100, pf.eval0(0), 1e-6);
      assertEquals(32320, pf.eval0(20), 1e-6);
      assertEquals(14380, pf.eval0(-20), 1e-6);

      // worst case within +-10 % of AAA at 100: V(90) - V(100)
      WorstCaseVar wc = agg_.getWorstCaseVar(id(1), 100, pf_);
      assertEquals(-1500, wc.getVar(), 1e-6);
      assertEquals(-0.1, wc.getUnderPricePercentChange(), 1e-9);
      // CCC has no confidence: the primary's 0.1 times its ratio 1.5; the future at 170: 30*(170-200)
      wc = agg_.getWorstCaseVar(id(6), 200, pf_);
      assertEquals(-900, wc.getVar(), 1e-6);
      assertEquals(-0.15, wc.getUnderPricePercentChange(), 1e-9);
      // a mark outside AAA's set (70..130) has no value there
      assertNull(agg_.getWorstCaseVar(id(1), 200, pf_));

      // all move together by 10 %: 18490 - 22100
      CorrVar perfect = agg_.getPerfectCorVar(0.1);
      assertEquals(-3610, perfect.getVar(), 1e-6);
      assertEquals(-0.1, perfect.getPercentageChange(), 1e-9);

      // the market down 100 %: each moves by correlation * confidence: AAA group -10 %: 7600,
      // BBB -2.5 %: 10725 USD, EUR.USD -2 %: 1078; 19403 - 22100; reported at the reference 0.1
      CorrVar leastSquare = agg_.getLeastSqareVar(pf_);
      assertEquals(-2697, leastSquare.getVar(), 1e-6);
      // The percentage reported is the reference confidence, not a computed move.
      assertEquals(-0.1, leastSquare.getPercentageChange(), 1e-9);
   }

   @Test(expected = TPSAggregation.NotOverlappingException.class)
   public void refusesSetsWhoseRangesDoNotOverlap() throws Exception {
      // BBB's set at 140..200 % of its price: +40..+100 %, apart from the group's +-20 %
      pf_.onTPSReady(PscanServerType.CLS, "test", Collections.singletonList(PortfolioFixture.tps(pf_, pf_.getRow(id(4)), 140)));
      // Reset BBB so the next aggregation works from the replaced set.
      agg_.resetAggregation(id(4));
      agg_.getPortfolioTPS();
   }

   @Test(expected = TPSAggregation.MissingConversionRateException.class)
   public void refusesAPortfolioWithoutConversionRate() throws Exception {
      // Base GBP: the portfolio has no rate into GBP, so aggregation throws.
      Portfolio gbp = new Portfolio("test", PortfolioFixture.CONTRACTS, new Currency("GBP"), 0.1);
      // It reuses the USD portfolio's hierarchy; only the base currency differs.
      new TPSAggregation(agg_.hierarchy(), gbp).getPortfolioTPS();
   }

   @Test
   public void dumpsTheDebugLog() {
      // The mid point base is the portfolio's value at 0 %, 22100.
      assertTrue(PortfolioFixture.out(agg_::dumpDebugLog).contains("PriceScan(With Fut markToMarket) mid point base=22100.0 "));
   }
}
