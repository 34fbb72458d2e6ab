/*
 * Exercises PriceScan and TheoreticalPriceSet on small hand-built scans whose expected points
 * follow from simple lines: interpolation and its narrow extrapolation band, padding and
 * percentizing, virtual sets, summing, the chained transforms on an FI_0 scan, and border checks.
 */
package calvarel.ia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import calvarel.ia.PriceScanIf.PriceScanType;
import calvarel.ia.TheoreticalPriceSet.UnderDomainType;

public class PriceScanTest {

   /**
    * Takes x,y pairs in order; an odd count throws ArrayIndexOutOfBoundsException on the last x.
    */
   static PriceScan scan(PriceScanType type, double... xy) {
      PriceScan ps = new PriceScan(type);
      for (int i = 0; i < xy.length; i += 2)
         ps.addPricePoint(xy[i], xy[i + 1]);
      return ps;
   }

   static void assertPoints(PriceScan ps, double... xy) {
      assertEquals(ps.toString(), xy.length / 2, ps.size());
      for (int i = 0; i < ps.size(); i++) {
         assertEquals(ps.toString(), xy[2 * i], ps.get(i).x, 1e-9);
         assertEquals(ps.toString(), xy[2 * i + 1], ps.get(i).y, 1e-9);
      }
   }

   @Test
   public void interpolatesBothDirectionsAndExtrapolatesOnlyWithinTolerance() {
      PriceScan up = scan(PriceScanType.PS_TYPE_PS, 1, 2, 2, 3, 3, 4, 4, 5);
      PriceScan down = scan(PriceScanType.PS_TYPE_PS, 4, 2, 3, 3, 2, 4, 1, 5);
      assertEquals(3.5, PriceScan.interp(up, 2.5), 1e-12);
      assertEquals(3.5, PriceScan.interp(down, 2.5), 1e-12);
      assertEquals(3.0, PriceScan.interp(down, 3), 0);
      for (double outside : new double[] {0.5, 4.5}) {
         assertTrue(Double.isNaN(PriceScan.interp(up, outside)));
         assertTrue(Double.isNaN(PriceScan.interp(down, outside)));
      }
      // Both scans lie on lines, y = x + 1 and y = 6 - x, so points 0.00005 past either end
      // extrapolate linearly while 0.5 past gives NaN.
      assertEquals(1.99995, PriceScan.interp(up, 0.99995), 1e-12);
      assertEquals(5.00005, PriceScan.interp(up, 4.00005), 1e-12);
      assertEquals(1.99995, PriceScan.interp(down, 4.00005), 1e-12);
      assertEquals(5.00005, PriceScan.interp(down, 0.99995), 1e-12);
   }

   @Test
   public void padsAPaddedCopySymmetricallyThenPercentizes() {
      TheoreticalPriceSet tps = new TheoreticalPriceSet();
      tps.addScan(scan(PriceScanType.PS_TYPE_PS, 90, 0, 100, 0, 110, 10));
      TheoreticalPriceSet padded = new TheoreticalPriceSet(tps, 5);
      // The 10-wide steps get midpoints 105 and 95 interpolated on the scan (values 5 and 0), the
      // result runs from high x to low, and the source set stays unchanged.
      assertPoints(padded.getPriceScan(), 110, 10, 105, 5, 100, 0, 95, 0, 90, 0);
      assertPoints(tps.getPriceScan(), 90, 0, 100, 0, 110, 10);

      padded.percentize(100);
      assertEquals(UnderDomainType.PercentageChange, padded.undDomainType());
      // x becomes percent change from 100, so 110 becomes 10, and the values stay as they were.
      assertPoints(padded.getPriceScan(), 10, 10, 5, 5, 0, 0, -5, 0, -10, 0);
   }

   @Test
   public void virtualSetGetsAZeroPointForEveryScanType() {
      TheoreticalPriceSet tps = new TheoreticalPriceSet();
      tps.addScan(scan(PriceScanType.PS_TYPE_PS, 10, 21, -10, -19)); // 2x + 1
      tps.addScan(scan(PriceScanType.PS_TYPE_PVU, 10, 23, -10, -17)); // 2x + 3
      TheoreticalPriceSet virtual = tps.createVirtualPS(-10, 10, 5);
      double t = 10 / 3.0;
      // Expected x are the four evenly spaced points 10, 10/3, -10/3, -10 (step 20/3) plus an
      // inserted 0, with each y on its scan's line.
      assertPoints(virtual.getPriceScan(), 10, 21, t, 2 * t + 1, 0, 1, -t, 1 - 2 * t, -10, -19);
      assertPoints(virtual.getExtPriceScan(0), 10, 23, t, 2 * t + 3, 0, 3, -t, 3 - 2 * t, -10, -17);
      // no PVT scan: the main scan stands in
      assertSame(virtual.getPriceScan(), virtual.getExtPriceScan(2));
   }

   @Test
   public void addSumsMatchingScansAndCopiesMissingOnes() {
      TheoreticalPriceSet sum = new TheoreticalPriceSet();
      sum.addScan(scan(PriceScanType.PS_TYPE_PS, 2, 1, 1, 1));
      TheoreticalPriceSet other = new TheoreticalPriceSet();
      other.addScan(scan(PriceScanType.PS_TYPE_PS, 2, 10, 1, 20));
      other.addScan(scan(PriceScanType.PS_TYPE_PVD, 2, 5, 1, 6));
      sum.add(other);
      assertPoints(sum.getPriceScan(), 2, 11, 1, 21);
      assertPoints(sum.getExtPriceScan(1), 2, 5, 1, 6);
      sum.scale(2);
      // Scaling the sum leaves other's PVD scan as it was, so add copied it rather than sharing
      // it.
      assertPoints(other.getExtPriceScan(1), 2, 5, 1, 6);
   }

   @Test
   public void aFi0ScanHeldUnderTwoKeysChangesOnce() {
      TheoreticalPriceSet tps = new TheoreticalPriceSet();
      tps.addScan(scan(PriceScanType.PS_TYPE_FI_0, 110, 3, 90, 1));
      TheoreticalPriceSet other = new TheoreticalPriceSet();
      other.addScan(scan(PriceScanType.PS_TYPE_FI_0, 110, 1, 90, 1));
      tps.add(other);
      tps.scale(2);
      tps.markToMarket(1);
      tps.percentize(100);
      tps.scaleX(2);
      // Trace: y is 4 and 2 after add, 8 and 4 after scale(2), 7 and 3 after markToMarket(1); x
      // 110 and 90 become 10 and -10 after percentize(100), then 20 and -20 after scaleX(2).
      assertPoints(tps.getPriceScan(PriceScanType.PS_TYPE_FI_0), 20, 7, -20, 3);
   }

   @Test
   public void bordersAndPaddingOfPercentizedAndEmptyScans() {
      // x 150..50 percentized around 100 in fractions: 0.5..-0.5 reaches both 30 % borders
      PriceScan ps = scan(PriceScanType.PS_TYPE_PS, 150, 0, 100, 0, 50, 0);
      PriceScan.percentize(100, ps, 1);
      assertFalse(ps.isBetweenBorders(0.7, 1.3, true, 100));
      // Padding the invalid scan returns that same instance rather than a new scan.
      assertSame(PriceScan.INVALID_PRICESCAN, PriceScan.getPriceScanPaddedUpToNInSegment(PriceScan.INVALID_PRICESCAN, 5, 1, -1));
   }
}
