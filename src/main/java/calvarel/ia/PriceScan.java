package calvarel.ia;

import com.ib.jolt.util.LogWriter;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A list of (underlying, value) points. The static helpers below mostly expect points sorted by
 * underlying, and several of them reorder or change the points in place.
 */
public class PriceScan extends ArrayList<Point2D.Double> implements PriceScanIf{

    // offset for extended pscans
	public static final int EXT_PSCAN_NUM = 3;


	// Convenience entity defining an invalid pricescan 
	public static final PriceScan INVALID_PRICESCAN = new PriceScan();
    private final PriceScanType type_;
    private long timestamp_ = 0;
    
    private boolean isPercentized_ = false;
    /**
     * This is only meaningful once isPercentized_ is true. It holds the factor passed to
     * percentize, so percentized borders can be computed in the same units.
     */
    private double scale_;
    
    private static final DecimalFormat s_df = new DecimalFormat("0.##");
    
    public PriceScan(){
        type_ = PriceScanType.PS_TYPE_UNKNOWN;
    }
    
    public PriceScan(PriceScanType type){
        type_ = type;
    }
    
    public PriceScanType getType(){
        return type_;
    }

    public long getTimestamp() { return timestamp_; }
    
    public void setTimestamp(long timestamp) { timestamp_ = timestamp; }

    /** 
     * Compute value in price scan by interpolation.
     * 
     * The price scan may be in ascending or descending order of
     * underlying price.  Returns the function value at undPrice by
     * linear interpolation.  Requires the price scan to already be 
     * sorted by underlying price.
     * @pre pscan != null
     * @return function evaluation, interpolated between success points of price scan, or 
     * Double.NaN if undPrice is outside the range.
     */
    public static double interp(PriceScanIf pscan, double undPrice) {
        int sz = pscan.size();
        if (sz <= 1) return Double.NaN; // too few points to interp from
        int left = 0;
        int right = sz-1;
        int mid = (left + right) / 2;
        Point2D pt0 = pscan.get(left);
        Point2D pt1 = pscan.get(right);
        double xLeft = pt0.getX();
        double xRight = pt1.getX();
        double xMid = pscan.get(mid).getX();
        
        // isLeftExt and isRightExt hold at or beyond an end, for both ascending and descending
        // scans. For example, with x running 1..4, undPrice 0.99995 is left-extended.
        boolean isLeftExt = (xLeft <= xRight && undPrice <= xLeft) ||
        		(xLeft >= xRight && undPrice >= xLeft); 
        
        boolean isRightExt = (undPrice >= xRight && xRight >= xLeft) ||
        		(undPrice <= xRight && xRight <= xLeft); 
        
        // A price within INTERP_TOLERANCE of an end is extrapolated from the edge segment instead
        // of returning NaN. This absorbs rounding error in percentized or scaled x values.
        boolean allowExtrap = (isLeftExt && (Math.abs(undPrice - xLeft) < INTERP_TOLERANCE)) ||
        		(isRightExt && (Math.abs(undPrice - xRight) < INTERP_TOLERANCE));
        
        if (allowExtrap){
        	return eval(pscan, undPrice);
        } else if ((xLeft <= xRight && undPrice < xLeft) || (xLeft <= xRight && undPrice > xRight) ||
        		      (xLeft >= xRight && undPrice > xLeft) || (xLeft >= xRight && undPrice < xRight)) 
            return Double.NaN;   // outside of segment
        // This is a bisection that keeps undPrice between x[left] and x[right] whatever the
        // direction of the scan. It runs in O(log n), and only finishes correctly if x is
        // monotonic.
        while (right-left > 1) {
            if ((xLeft <= undPrice && undPrice <= xMid) || (xLeft >= undPrice && undPrice >= xMid))
                right = mid;
            else
                left = mid;
            mid = (left+right)/2;
            xLeft = pscan.get(left).getX();
            xRight = pscan.get(right).getX();
            xMid = pscan.get(mid).getX();
        }
        // Exact hits return the stored y, so a zero-width segment never divides by zero here.
        if (undPrice == xLeft) return pscan.get(left).getY();
        if (undPrice == xRight) return pscan.get(right).getY();
        pt0 = pscan.get(left);
        pt1 = pscan.get(right);
        // If two neighbouring points share an x, the slope becomes infinite or NaN.
        double slope = (pt1.getY() - pt0.getY()) / (pt1.getX() - pt0.getX());
        double y = pt0.getY() + slope * (undPrice - pt0.getX());
        return y;
    }

    /**
     * Evaluates the given price scan on the specified point - ranges outside the
     * original price scan will result in extrapolation.
     */
    public static double eval(PriceScanIf pscan, double undPrice){
    	
    	// Unlike interp, this accepts null and returns NaN.
    	if (pscan == null)
    		return Double.NaN;
    	
        int sz = pscan.size();
        if (sz == 0) return Double.NaN;
        // A single point is treated as a constant function.
        if (sz == 1) return pscan.get(0).getY();
        int left = 0;
        int right = sz-1;
        double xLeft = pscan.get(left).getX();
        double xRight = pscan.get(right).getX();
        
        int i0 = -1;
        int i1 = -1;
        
        // Below the first end, the line through points 0 and 1 is extended. Beyond the last end,
        // the line through the last two points is used. Inside the range, the work is handed to
        // interp.
        if ((xLeft <= xRight && undPrice <= xLeft) ||
        		(xLeft >= xRight && undPrice >= xLeft)) { 
            i0 = 0;
            i1 = 1;
        }    
        else if ((undPrice >= xRight && xRight >= xLeft) ||
        		(undPrice <= xRight && xRight <= xLeft)) {
            i0 = sz-1;
            i1 = sz-2;
        }

        if (i0 >= 0){
        	Point2D pt0 = pscan.get(i0);
        	Point2D pt1 = pscan.get(i1);
            double slope = (pt1.getY() - pt0.getY()) / (pt1.getX() - pt0.getX());
            double y = pt0.getY() + slope * (undPrice - pt0.getX());
            return y;
        }
        return interp(pscan, undPrice);	
    }

    
    /**
     * Pads the given price scan to at least the requested number of points in the requested area by inserting 
     * new points into the area and mirroring them around the middle point of the price scan.  
     * @see #getDomainPoints(PriceScan)
     * @see #getAtLeastNDataPointsPreservingOriginalPoints(List, int)
     * @param original an existing price scan - the original points are preserved
     * @param n the total number of points requested
     * @param x0 the underlying value of the left side of area
     * @param x1 the underlying value of the right side of area
     * @return a new price scan with at least n points
     */
	public static PriceScan getPriceScanPaddedUpToNInSegment(PriceScan original, int n, double x0, double x1) {
        // make sure x0 >= x1
        if (x0 < x1){
            double xtemp = x0;
            x0 = x1;
            x1 = xtemp;
        }
		
        // This reorders the caller's scan in place into descending x, and the domain list taken
        // next depends on that order.
        correctUnderlyingOrder(original);
        
        List<Double> domainPoints = getDomainPoints(original);
        if (domainPoints.isEmpty()) {
            LogWriter.Warn(PriceScan.class, "We need at least 2 points to interpolate new points");
            return original;
        }
        
        // middle point of the scan, used as the mirror axis
        double zeroPoint = domainPoints.get(domainPoints.size() / 2);
        
        // the point from middle to the top is whats interesting to us
        List<Double> pointsInSegment = getPriceScanPointsInSegment(domainPoints, x0, x1);
        
        // we need at least 2 points to interpolate anything
        if (pointsInSegment.size() < 2) {
            LogWriter.Warn(PriceScan.class, "We need at least 2 points to interpolate new points");
            return original;
        }
        
        // the new n points
        SortedSet<Double> nPointsInSegment = new TreeSet<Double>(DescendingDoubleComparator);
        nPointsInSegment.addAll(getAtLeastNDataPointsPreservingOriginalPoints(pointsInSegment, n));
        
        // in order to map both sides of the curve (put zero in the middle) first collect and assign areas and add all points to a list
        // so we wont have to deal in the next steps with dependencies of this particular axis which we are intrested in
        SortedSet<Double> domainPointsSet = new TreeSet<Double>(DescendingDoubleComparator);
        domainPointsSet.addAll(domainPoints);
        
        // traverse through all the new n points from top to bottom, taking them to the new points list
        // fill the other side of the scan with the mirrored points
        for (Double point : nPointsInSegment){
            domainPointsSet.add(point);
            
            // mirror from the 0 on the x axis to calculate mirrored point on the other side
            Double mirroredPoint = (2 * zeroPoint - point);
            domainPointsSet.add(mirroredPoint);
        }
        
        // Mirrored points that fall outside the original range evaluate to NaN, except within
        // INTERP_TOLERANCE of an end.
        PriceScan result = original.eval0(domainPointsSet);
        return result;
	}
	
    /**
     * Merges two lists into one descending list and drops equal values from padded. Both lists are
     * reversed in place if originalPoints is ascending. originalPoints needs at least two
     * elements.
     */
    static List<Double> mergeOriginalAndPadded(List<Double> originalPoints, List<Double> padded) {
        if (originalPoints.get(0) < originalPoints.get(1)){
            Collections.reverse(originalPoints);
            Collections.reverse(padded);
        }
        List<Double> merged = new ArrayList<Double>();

        int i = 0;
        int j = 0;
        
        while(i < originalPoints.size() || j < padded.size()){
            if (i == originalPoints.size()){
                merged.add(padded.get(j++));
                continue;
            }
            
            if (j == padded.size()){
                merged.add(originalPoints.get(i++));
                continue;
            }
            
            if (originalPoints.get(i) > padded.get(j)){
                merged.add(originalPoints.get(i++));
                continue;
            }
            
            if (originalPoints.get(i).doubleValue() == padded.get(j).doubleValue()){
                merged.add(originalPoints.get(i++));
                j++;
                continue;
            }
            
            merged.add(padded.get(j++));
        }
		return merged;
	}
	
    /**
     * Returns the domain points inside [x1, x0], with x0 and x1 clamped to the domain's range. The
     * clamped ends are inserted as boundary points when they are not already present. The input
     * must be descending.
     */
    static List<Double> getPriceScanPointsInSegment(List<Double> original, double x0, double x1){
        
        if (x0 < x1)
            return getPriceScanPointsInSegment(original, x1, x0);
        
        if (x0 > original.get(0))
            x0 = original.get(0);
        
        if (x1 < original.get(original.size() - 1))
            x1 = original.get(original.size() - 1);
        
        List<Double> result = new ArrayList<Double>();
        
        boolean beforeX0 = true;
        boolean beforeX1 = true;
        for (Double d : original){
            // These comparisons unbox the Double, so they compare numeric values, not object
            // references.
            if (d == x0){
                beforeX0 = false;
                result.add(d);
            }
            else if (x0 > d && d > x1){
                if (beforeX0){
                    result.add(x0);
                    beforeX0 = false;
                }
                result.add(d);
            }
            else if (d == x1){
                if (beforeX0){
                    result.add(x0);
                    beforeX0 = false;
                }
                beforeX1 = false;
                result.add(d);
            }
            else if (d < x1 && beforeX1){
                if (beforeX0){
                    result.add(x0);
                    beforeX0 = false;
                }
                beforeX1 = false;
                result.add(x1);
            }
        }
        return result;
    }
	
    /**
     * Pads the given price scan to at least the requested number of points by inserting new points
     * symmetrically around the middle point of the price scan. 
     * @see #getDomainPoints(PriceScan)
     * @see #getAtLeastNDataPointsPreservingOriginalPoints(List, int)
     * @param original an existing price scan - the original points are preserved
     * @param n the total number of points requested
     * @return a new price scan with at least n points
     */
	public static PriceScan getPriceScanPaddedUpToN(PriceScan original, int n) {
	    // If no padding happens, the same instance is returned, already reordered in place by
	    // correctUnderlyingOrder.
	    PriceScan result = original;
	    
        correctUnderlyingOrder(original);
        
        if (original.size() < 2)
            LogWriter.Debug(PriceScan.class, "We need at least 2 points to interpolate new points");
        else if (original.size() < n) {

            List<Double> originalPoints = getDomainPoints(original);

            List<Double> newPoints = getAtLeastNDataPointsSymmetricallyPreservingOriginalPoints(originalPoints, n);

            result = original.eval0(newPoints);
        }
		return result;
	}
	
	private static List<Double> getDomainPoints(PriceScan scan){
	    List<Double> result = new ArrayList<Double>(scan.size());
	    for (Point2D.Double pd : scan){
	        result.add(pd.x);
	    }
	    return result;
	}
	
	/**
	 * Pads only the upper half, meaning the points from the top down to the middle, to (n+1)/2
	 * points and mirrors that half around the middle. For example, with 5 points and n=9, the
	 * upper half of 3 is padded to 5, then 4 mirrored points are added, giving 9.
	 */
	static List<Double> getAtLeastNDataPointsSymmetricallyPreservingOriginalPoints(List<Double> original, int n) {
	    if (original == null || original.size() < 2 || n < 2) {
            LogWriter.Debug(PriceScan.class, "We need at least 2 points to interpolate new points");
            return original;
        }
	    
        // Reversing a subList or a caller's list changes the caller's data.
        if (original.get(0) < original.get(1))
            Collections.reverse(original);
        
	    // An even count has no single middle point, so this falls back to unsymmetric padding.
	    if ((original.size() % 2 == 0)){
	        LogWriter.Debug(PriceScan.class, "Invalid price scan");
	        return getAtLeastNDataPointsPreservingOriginalPoints(original, n);
	    }

	    int halfListLength = (original.size() + 1) / 2;
	    
	    Double zeroPoint = original.get(halfListLength - 1);
	    List<Double> firstHalf = original.subList(0, halfListLength);
	    List<Double> firstHalfPadded = getAtLeastNDataPointsPreservingOriginalPoints(firstHalf, (n + 1) / 2);
        List<Double> result = new ArrayList<Double>(n);
        result.addAll(firstHalfPadded);
        
        // Starting at size-2 skips the middle point, so it is not duplicated.
        for (int i  = firstHalfPadded.size() - 2; i >= 0; --i){
            Double point = firstHalfPadded.get(i);
            
            // mirror from the 0 on x axis to calulate mirrored point on the other side
            Double mirroredPoint = (2 * zeroPoint - point);
            result.add(mirroredPoint);
        }
	    return result;
	}
	
    /**
     * Pads the given price scan list of points to at least the requested number of points by inserting new points
     * into the segments between consecutive points, in proportion to the length of each segment. No points will be
     * deleted, the original price scan after padding will contain minimum the given list's size's scan points.
     * 
     * The returned list will contain the items in descending order.
     * 
     * @param original an existing price scan - the original points are preserved
     * @param n the total number of points requested
     * @return the padded list of points with total at least of n points
     */
	static List<Double> getAtLeastNDataPointsPreservingOriginalPoints(List<Double> original, int n) {
        if (original == null || original.size() < 2 || n < 2) {
            LogWriter.Debug(PriceScan.class, "We need at least 2 points to interpolate new points");
            return original;
        }
        
        if (original.size() >= n) {
            return original;
        }
        
        if (original.get(0) < original.get(1))
            Collections.reverse(original);
        
        List<Double> result = new ArrayList<Double>();
        
        // New points are shared out by segment length and rounded. For example, 3 new points over
        // segments of length 2 and 1 (total 3) give 2 and 1.
        int numberOfNewPointsInAllSegments = n - original.size();
        double fullSegmentLength = Math.abs(original.get(original.size() -1) - original.get(0));
        
        int j = 0;
        for (int i = 0; i < original.size()-1; i++){
            result.add(original.get(i));
            ++j;
            
            int numOfRemainingOriginalPoints = original.size() - i - 1;
            
            double start = original.get(i);
            double end = original.get(i+1);
            
            double segmentLength = Math.abs(end - start);
            
            int numberOfNewPoints = (int) Math.round(numberOfNewPointsInAllSegments * segmentLength / fullSegmentLength);
            
            double[] priceScanNewPoints = getNewPointsInSegment(original.get(i), original.get(i+1), numberOfNewPoints);
            
            for (double point : priceScanNewPoints){
                int numOfRemainingPoints = n - j;
                // Each insertion leaves room for the remaining original points. Because rounding
                // can give fewer points overall, the result may be shorter than n; only the
                // original points are guaranteed.
                if (numOfRemainingPoints > numOfRemainingOriginalPoints){
                    result.add(point);
                    ++j;
                }
            }
        }
        
        double lastValue = original.get(original.size() -1);
        // If the list is already full, the last padded slot is overwritten so the original end
        // point is kept.
        if (result.size() == n)
            result.set(n - 1, lastValue);
        else
            result.add(lastValue);
        
        return result;
	}
	
	/**
	 * Get k new points between x0 and x1.
	 * 
	 * The points will be evenly distributed on a line segment between the two points.
	 * @param x0 first point
	 * @param x1 second point
	 * @param k number of points
	 * @return an array of k's double values
	 */
	private static double[] getNewPointsInSegment(double x0, double x1, int k){
		double[] result = new double[k];
		
        if (k > 0) {
        	// The points are spaced evenly and placed going downward from x0. This assumes x0 >=
        	// x1, which holds for descending input. For example, 10 and 4 with k=2 give 8 and 6.
        	double distance = Math.abs(x0 - x1) / (k + 1);
        	for (int i = 0; i < k; ++i){
        		result[i] = x0 - (i+1) * distance;
        	}
        }
        
		return result;
	}
	
	public void addPricePoint(double underlying, double price) {
		this.add(new Point2D.Double(underlying, price));
	}
	
    /**
     * This widens visibility from protected to public.
     */
    @Override
	public void removeRange(int fromIndex, int toIndex) {
	    super.removeRange(fromIndex, toIndex);
	}
	
	public Point2D getPoint(int i){
	    return this.get(i);
	}
	
    // =========================================================
    // price scan methods
    // ========================================================
	
	/**
	 * Calculate the function value at a given underlying value.
	 * 
	 * Uses linear interpolation.
	 * @param undPrice the underlying value
	 * @return the value of the price scan function at the given underlying value
	 */
    public double eval0(double undPrice) {   
        return interp(this, undPrice);
    }

    
    /**	  
	 * Return the values of the price scan function with the given list elements as
     * underlying values.	  
	 * Uses linear interpolation to calculate the 
	 * function value for each input price.
	 */
    private PriceScan eval0(Iterable<Double> underPrice){
    	// The new scan keeps the type but does not keep the timestamp or the percentized state.
    	PriceScan pscan = new PriceScan(type_);
    	for (double undPrice : underPrice){
    		double newY = eval0(undPrice);
    		pscan.addPricePoint(undPrice, newY);
    	}
		 return pscan;
    }
    
    /**	  
	 * Return the values of the price scan function with the given array elements as
     * underlying values.	  
	 * Uses linear interpolation to calculate the 
	 * function value for each input price.
	 */
   public PriceScan eval0(double underPrice[]){
		 PriceScan pscan = new PriceScan(type_);
    
		for (int i = 0; i < underPrice.length; i++){
			double undPrice = underPrice[i];
			double newY = eval0(undPrice);
			pscan.addPricePoint(undPrice, newY);
		}
		return pscan;
   }
   
   /**
	 * Interpolate a price scan to a certain number of points.
	 * Returns an interpolated price with the same min/max, but different 
	 * step between points.
	 * @param nPoint the total number of data point in the result price scan
	 */
    public PriceScan interpolatePriceScan(int nPoint) {
        assert size() > 0;
        // This returns this itself rather than a copy, so later changes to the result affect the
        // original.
        if (size() == nPoint) return this;
        PriceScan pscan = new PriceScan(type_);
        // in case the scan is percentized, the x may be negative
        double minX = get(0).getX(); 
        double maxX = get(size()-1).getX();
        // nPoint must be at least 2, because nPoint of 1 divides by zero. The points are spaced
        // evenly from the first x to the last.
        double dx = (maxX - minX) / (nPoint-1);
        for (int i = 0; i < nPoint; i++){
            double x = minX + i * dx;
            double y = eval0(x);
            pscan.addPricePoint(x,y);
        }
        return pscan;
    }

    /**
     * Interpolate the given price scan to nPoint number of points, and calculate the derived
     * price scan, attributing the same underlying value to all its values.
     * @param derivTps function of total price
     * @param nPoint number of underlying values to interpolate to
     * @return the price scan containing the value of the derivative price scan at each underlying
     * value.
     */
    public PriceScan derive(PriceScan derivTps, int nPoint){
        PriceScan pscan = interpolatePriceScan(nPoint);
        return pscan.derive(derivTps);
    }

    /**
     * Derive the given price scan, attributing the underlying values of
     * 'this' to the dependent price scan value.
     * @param derivTps function of price scan
     * @return a price scan, of the same underlying quantity as this price scan, 
     * to its value at each underlying value.
     */
    public PriceScan derive(PriceScan derivTps) {
        PriceScan pscan = new PriceScan(type_);
        Iterator it = this.iterator();
        while (it.hasNext()) {
            Point2D.Double pt = (Point2D.Double) it.next();
            double y = pt.getY();
            // Composition: each y of this scan becomes the x at which derivTps is evaluated.
            double newY = derivTps.eval0(y); 
            pscan.addPricePoint(pt.getX(), newY);
        }
        return pscan;
    }

    /**
     * Checks if the price scan is within a small range around a reference (usually the underlying price)
     * @param lowerRatioLimit - the lower limit as a ratio (e.g., -30% limit is 0.7)
     * @param upperRatioLimit - the upper limit as a ratio (e.g.,  30% limit is 1.3)
     * @param percentizedPlot - boolean indicating whether the price scan is percentized
     * @param reference - the reference price
     */
    public boolean isBetweenBorders(double lowerRatioLimit, double upperRatioLimit, boolean percentizedPlot, double reference) {
    	if (percentizedPlot == false){
    		// if the price scan is not percentized, fall back to the original implementation
    		return isBetweenBorders(lowerRatioLimit, upperRatioLimit, reference);
    	}
    	
    	if (isEmpty()){
    		return false;
    	}
    	
    	// These x values are percentages, so the ratio limits are converted the same way, in the
    	// scale percentize stored (100 if the scan was not percentized here). For example, 0.7
    	// becomes -30.
    	double upperXValue = get(0).x;
        double lowerXValue = get(size() - 1).x;

        if (upperXValue < lowerXValue){
        	double tmp = upperXValue;
        	upperXValue = lowerXValue;
        	lowerXValue = tmp;
        }
            
        double scale = isPercentized_ ? scale_ : 100;
        double lowerLimit = scale * (lowerRatioLimit - 1);
        double upperLimit = scale * (upperRatioLimit - 1);

        // The result is true when the scan fails to reach either limit. The name suggests
        // otherwise.
        return (lowerLimit < lowerXValue || upperXValue < upperLimit);
    }
    
    boolean isBetweenBorders(double lowerRatioLimit, double upperRatioLimit, double reference) {
		
    	if (isEmpty()){
    		LogWriter.Warn(this, "Invalid percentized PriceScan: no elements");
    		return false;
    	}
    	
        double upperXValue = get(0).x;
        double lowerXValue = get(size() - 1).x;
        
        if (upperXValue < lowerXValue){
        	double tmp = upperXValue;
        	upperXValue = lowerXValue;
        	lowerXValue = tmp;
        }

        // The scale stored by percentize is used, so the limits match the x units.
        if (isPercentized_) {
            double lowerLimit = scale_ * (lowerRatioLimit - 1);
            double upperLimit = scale_ * (upperRatioLimit - 1);
            return (lowerLimit < lowerXValue || upperXValue < upperLimit);
        } else {
            return (lowerRatioLimit * reference < lowerXValue || upperXValue < upperRatioLimit * reference);
        }
    }
    
    /**
     * Makes sure that the given price scan's underlyings are in descending order
     * @param pScan
     */
    public static void correctUnderlyingOrder(PriceScan pScan){
        // Reverses in place only when the first x is below the last. A scan that is not monotonic
        // is left as it is.
        if (pScan.size() > 1){
            Point2D.Double first = pScan.get(0);
            Point2D.Double last = pScan.get(pScan.size() - 1);
            if (first.x < last.x){
                Object[] arr = pScan.toArray();
                pScan.clear();
                for (int i = arr.length - 1; i >= 0; --i)
                    pScan.add((Point2D.Double) arr[i]);
            }
        }
    }

	/**
	 * Convert to a mark-to-market profit/loss curve by subtracting a single price.
	 * @param pscan price scan to convert to mark to market (change)
	 * @param mark price at which to mark to market (i.e. subtract in y-axis)
	 */
	public static void markToMarketPrice(PriceScan pscan, double mark) {
		Iterator<Point2D.Double> it = pscan.iterator();
		while (it.hasNext()) {
			Point2D.Double pt = it.next();
			// Changes the points in place, and every scan that shares these point objects sees the
			// change.
			pt.y -= mark;			
		}
	}

	/**
	 * Transform to a percentage-of-current-price x-axis.
	 * Subtracts the reference price, divides by it and scales up by 100. 
	 * A zero underlying price corresponds to -100% change.
	 */
	public static void percentize(double refpx, PriceScan pScan) {
		percentize(refpx, pScan, 100.0);
	}

	/**
	 * Transform to a percentage-of-current-price x-axis.
	 * Subtracts the reference price, divides by it and scales the result up.
	 * A zero underlying price corresponds to -scale.
	 */
	public static void percentize(double refpx, PriceScan pScan, double scale) {
		for (int i=0; i<pScan.size(); i++) {
			Point2D.Double aPoint = pScan.get(i);
			// refpx must not be zero. For example, with refpx 50 and x 55, the result is 10 when
			// scale is 100.
			aPoint.x = (aPoint.x - refpx) / refpx;
			aPoint.x *= scale;
		}
		pScan.scale_ = scale;
		pScan.isPercentized_ = true;
	} 

	/**
	 * Multiply y axis by the given quantity.
	 * Usually used to convert per-unit prices to values of total positions.
	 */
	public static void scale(double quantity, PriceScan pScan) {
		for(int i = 0; i < pScan.size(); i++) {
			Point2D.Double aPoint = pScan.get(i);
			aPoint.y *= quantity;
		}
	}	

	/**
	 * Multiply x axis by the given quantity.
	 * Used to scale x axis for delta equivalency.
	 */
	public static void scaleX(double quantity, PriceScan pScan) {
		for(int i = 0; i < pScan.size(); i++) {
			Point2D.Double aPoint = pScan.get(i);
			aPoint.x *= quantity;
		}
	}	

	/**
	 * Scale the x-axis of this PriceScan by multiplying by a factor chosen to make the "middle" value be 1.
	 */
	public void scaleXMid() {
		if (this.size() > 0) {
			// The element at index size/2 is the reference. A zero value there would make the
			// division infinite, so each x is set to 1.0 instead.
			double mid = this.getPoint(size()/2).getX();
			if (mid == 0) {
				// totally flat, so just make each x 1.0.
				for(int i = 0; i < this.size(); i++) {
					Point2D.Double aPoint = this.get(i);
					aPoint.x = 1.0;
				}
			} else {
				scaleX(1.0/mid, this);
			}
		}
	}

    @Override
    public PriceScan clone() {
        // The points are copied so that the in-place modifiers cannot reach the original scan. The
        // timestamp is not copied.
        PriceScan pscan = new PriceScan(type_);
        for (int i = 0; i < size(); ++i) {
            Point2D.Double src = get(i);
            Point2D.Double pt = new Point2D.Double(src.x, src.y);
            pscan.add(pt);
        }
        pscan.isPercentized_ = isPercentized_;
        pscan.scale_ = scale_;
        return pscan;
    }
    
    public String toString(){
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int i = 0; i < size(); ++i) {
            Point2D.Double pt = get(i);
            double x = pt.x;
            double y = pt.y;
            // Values below 0.01 are printed in full, because the two-decimal format would round
            // them to 0.
            sb.append("(").append((Math.abs(x) < .01) ? x : s_df.format(x));
            sb.append(",").append((Math.abs(y) < .01) ? y : s_df.format(y)).append(")");
        }
        sb.append("]");
        
        return sb.toString();
    }
    
    private static final Comparator<Double> DescendingDoubleComparator = new Comparator<Double>() {

        @Override
        public int compare(Double o1, Double o2) {
            // Treating null as equal to everything means a TreeSet using this comparator can drop
            // entries.
            if (o1 == null || o2 == null)
                return 0;
            return o2.compareTo(o1);
        }
    };
    private static final double INTERP_TOLERANCE = .0001;
    
    public static void main(String args[]) {
        PriceScan s = new PriceScan();
        s.addPricePoint(1, 2);
        s.addPricePoint(2, 3);
        s.addPricePoint(3, 4);
        s.addPricePoint(4, 5);
        
        for(double i = 0 ; i < 5 ; i += .5){
            System.out.println("int " + i + "=" + PriceScan.interp(s, i));
        }
        s.clear();
        s.addPricePoint(4, 2);
        s.addPricePoint(3, 3);
        s.addPricePoint(2, 4);
        s.addPricePoint(1, 5);
        
        for(double i = 0 ; i < 5 ; i += .5){
            System.out.println("int " + i + "=" + PriceScan.interp(s, i));
        }
    }
	
}
