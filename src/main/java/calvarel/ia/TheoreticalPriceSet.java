package calvarel.ia;

import com.ib.jolt.ref.contract.ContractID;

import java.awt.geom.Point2D;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map.Entry;
import java.util.Set;

import calvarel.Directory;
import calvarel.ia.PriceScanIf.PriceScanType;

public class TheoreticalPriceSet
{

	public enum UnderDomainType {PercentageChange, AbsolutePrice, PriceChange};
	public enum BasePriceType {Close, Dynamic};
	 
	private ContractID conid_ = ContractID.INVALID_CONID;
	private ContractID underlyingConid_ = ContractID.INVALID_CONID;
	private UnderDomainType undDomainType_; // can indicate either price on x axis or change from some origin price
	private BasePriceType basePriceType_ = BasePriceType.Close;

	protected final HashMap<PriceScanType, PriceScan> psMap_;	// price scans keyed by their type

	private long timeStamp_ = 0;
	private double markedMarketValue_ = Double.NaN; // the last value passed to markToMarket

	public UnderDomainType undDomainType()
	{       return undDomainType_;    }

	public BasePriceType getBasePriceType()
	{       return basePriceType_;    }

	public ContractID getConid()
	{       return conid_;    }

	public ContractID getUnderlyingConid()
	{       return underlyingConid_;    }

	public double getMarkedMarketValue()
	{       return markedMarketValue_;    }

	public void setBasePriceType(BasePriceType aBasePriceType)
	{       basePriceType_ = aBasePriceType;    }

	public void conid(ContractID conid)
	{       conid_ = conid;    }

	public void underlyingConid(ContractID aConid)
	{       underlyingConid_ = aConid;    }

	/**
	 * Compares references, not conid values; two equal ContractID objects that are different
	 * instances count as a derivative.
	 */
	public boolean isDerivativeTPS()
	{       return (underlyingConid_ != conid_);    }

	public boolean hasValidUndConid()
	{       return (underlyingConid_.getConid() > 0);    }

	public static TheoreticalPriceSet INVALID_TPS(ContractID conid)
	{       TheoreticalPriceSet tps = new TheoreticalPriceSet();
			tps.conid(conid);
			return tps;}

	public TheoreticalPriceSet(UnderDomainType undDomainType, BasePriceType basePriceType)
	{
		undDomainType_ = undDomainType;
		basePriceType_ = basePriceType;
		psMap_ = new HashMap<>();
	}
	
	/** default tps contains empty PS */
	public TheoreticalPriceSet()
	{
		undDomainType_ = UnderDomainType.AbsolutePrice;
		basePriceType_ = BasePriceType.Close;
		psMap_ = new HashMap<>();
		// The no-argument set always has a main scan, so getPriceScan never returns null on it,
		// though the scan is empty and isEmpty stays true.
		psMap_.put(PriceScanType.PS_TYPE_PS, new PriceScan());
	}

	public TheoreticalPriceSet(TheoreticalPriceSet tps)
	{
		psMap_ = new HashMap<>();
		// The map must exist before cloneTo fills it; cloneTo copies all other fields from tps.
		tps.cloneTo(this);
	}

	/** 
	 * Returns a (deep) copy of the tpset given, where every scan is
	 * padded up to numberOfRequiredPoints points.
	*/
	public TheoreticalPriceSet(TheoreticalPriceSet tps, int numberOfRequiredPoints)
	{
		this(tps);
		// Replacing values of existing keys while iterating does not change the map structure, so
		// no ConcurrentModificationException is raised.
		for (Entry<PriceScanType, PriceScan> e : psMap_.entrySet()) {
			PriceScan paddedPriceScan = PriceScan.getPriceScanPaddedUpToN(e.getValue(), numberOfRequiredPoints);
			psMap_.put(e.getKey(), paddedPriceScan);
		}
	}

	/** 
	 * Returns a (deep) copy of the tpset given, where every scan is
	 * padded up to numberOfRequiredPoints points in the interval [x0, x1].
	 * 
	 * @param numberOfRequiredPoints
	 * @param x0 left edge of the interval
	 * @param x1 right edge of the interval
	*/
	public TheoreticalPriceSet(TheoreticalPriceSet tps, int numberOfRequiredPoints, double x0, double x1) {
		this(tps);
		for (Entry<PriceScanType, PriceScan> e : psMap_.entrySet()) {
			PriceScan paddedPriceScan = PriceScan.getPriceScanPaddedUpToNInSegment(e.getValue(), numberOfRequiredPoints, x0, x1);
			psMap_.put(e.getKey(), paddedPriceScan);
		}
	}

	public long getTimeStamp()
	{       return timeStamp_;    }

	public boolean hasValidScan(PriceScanType type)
	{
		final PriceScan pscan = psMap_.get(type);
		return pscan != null && pscan.size() > 0;
	}
	
	public PriceScan getPriceScan(PriceScanType type)
	{       return psMap_.get(type);    }

	public PriceScan getPriceScan()
	{		return psMap_.get(PriceScanType.PS_TYPE_PS);    }

	public PriceScan getPriceScanImpl()
	{       return psMap_.get(PriceScanType.PS_TYPE_PS);    }

	/**
	 * Whether the set holds any scan besides the main price scan.
	 */
	public boolean hasExtPscan()
	{       
		for (PriceScanType type : psMap_.keySet()) {
			if (!PriceScanType.PS_TYPE_PS.equals(type)) {
				return true;
			}
		}
		return false;
	}
	
	public void addScan(PriceScan ps)
	{
		// The scan takes this set's current timestamp, overwriting whatever it carried.
		ps.setTimestamp(timeStamp_);
		psMap_.put(ps.getType(), ps);
		// The FI_0 variants are also stored under the main and volatility keys, so the same scan
		// object is reachable through two keys and changes through one show through the other.
		if (PriceScanType.PS_TYPE_FI_0.equals(ps.getType())) {
			psMap_.put(PriceScanType.PS_TYPE_PS, ps);
		} else if (PriceScanType.PS_TYPE_FI_0_VUP.equals(ps.getType())) {
			psMap_.put(PriceScanType.PS_TYPE_PVU, ps);
		} else if (PriceScanType.PS_TYPE_FI_0_VDN.equals(ps.getType())) {
			psMap_.put(PriceScanType.PS_TYPE_PVD, ps);
		} 
	}
	
	public void addOldScan(PriceScan pscan, PriceScan[] extPscan)
	{
		psMap_.put(PriceScanType.PS_TYPE_PS, pscan);
		if (extPscan != null) {
			// extPscan must hold at least three entries in the order PVU, PVD, PVT; fewer throws
			// ArrayIndexOutOfBoundsException.
			psMap_.put(PriceScanType.PS_TYPE_PVU, extPscan[0]);
			psMap_.put(PriceScanType.PS_TYPE_PVD, extPscan[1]);
			psMap_.put(PriceScanType.PS_TYPE_PVT, extPscan[2]);
		}
	}

	/**
	 * Every scan held, each once: addScan keeps the FI_0 scans under two keys.
	 */
	private Set<PriceScan> scans()
	{
		final Set<PriceScan> scans = Collections.newSetFromMap(new IdentityHashMap<PriceScan, Boolean>());
		scans.addAll(psMap_.values());
		return scans;
	}

	public void setTimeStamp(long timeStamp)
	{
		timeStamp_ = timeStamp;
		for (PriceScan pscan : psMap_.values()) {
			pscan.setTimestamp(timeStamp);
		}
	}

	public boolean isEmpty()
	{
		final PriceScan pscan = getPriceScan();
		return pscan == null || pscan.isEmpty();
	}

	public TheoreticalPriceSet clone()
	{
		final TheoreticalPriceSet tps = new TheoreticalPriceSet();
		cloneTo(tps);
		// This stamps the current set, not the copy; the copy already got the timestamp from
		// cloneTo.
		setTimeStamp(timeStamp_);
		return tps;
	}
	
	protected void cloneTo(final TheoreticalPriceSet tps)
	{
        // copy fields
        tps.conid_ = conid_;
        tps.underlyingConid_ = underlyingConid_;
        tps.undDomainType_ = undDomainType_;
        tps.basePriceType_ = basePriceType_;
        tps.timeStamp_ = timeStamp_;
        tps.markedMarketValue_ = markedMarketValue_;
        
        // clone price scans
        for (Entry<PriceScanType, PriceScan> entry : psMap_.entrySet()) {
        	// Each scan is cloned per key, so two keys sharing one scan here end up holding two
        	// separate copies in the target.
        	tps.psMap_.put(entry.getKey(), entry.getValue().clone());
		}
	}

	public String toString()
	{
        StringBuilder sbuf = new StringBuilder();
        sbuf.append(
                   "conid: " + conid_ + ", undConid: " + underlyingConid_ + ", mult: "
                        + "\n");
        
        for (Entry<PriceScanType, PriceScan> entry : psMap_.entrySet()) {
        	sbuf.append(entry.getKey() + ":" + entry.getValue() + "\n");
        }
        
        return sbuf.toString();
	}

	/**
	 *  Re-orders the points of every scan on the underlying axis.
	 **/
	public void correctUnderlyingOrder()
	{               
		for (PriceScan pscan : psMap_.values()) {
			PriceScan.correctUnderlyingOrder(pscan);
		}
	}

	/**
	 * Relies on the main scan being sorted by falling x, so the first point is the largest. An
	 * empty set returns Double.MAX_VALUE.
	 */
	public double getMaxX()
	{
		if (!isEmpty()) {
			Point2D.Double aPoint = getPriceScan().get(0);
			return aPoint.getX();
		} else {
			return Double.MAX_VALUE;
		}
	}

	public double getMinX()
	{
		if (!isEmpty()) {
			PriceScan pscan = getPriceScan();
			Point2D.Double aPoint = pscan.get(pscan.size() - 1);
			return aPoint.getX();
		} else {
			// An empty set returns the most negative finite double, so range checks using min and
			// max stay open.
			return -Double.MAX_VALUE;
		}
	}

	public double getMaxY()
	{
		// Returns 0 for an empty set rather than a sentinel, unlike the x getters.
		if (isEmpty()) {
			return 0;
		}
		
		PriceScan priceScan = getPriceScan();
		double maxy = priceScan.get(0).y;
		for (int i = 1; i < priceScan.size(); i++)
		{
			Point2D.Double aPoint = priceScan.get(i);
			if (aPoint.y > maxy)
			{
				maxy = aPoint.y;
			}
		}
		return maxy;
	}

	/**
	 * Price axis of Theoretical Prices will now be expressed in percentages over *currentUnderlyingPrice*
	 */
	public void percentize(double currentUnderlyingPrice)
	{
		for (PriceScan pscan : scans()) {
			PriceScan.percentize(currentUnderlyingPrice, pscan);
		}
		undDomainType_ = UnderDomainType.PercentageChange;
	}

	/**
	 * Stores the given market value and marks every scan to it.
	 * @param artificialUndMktPrice
	 */    
	public void markToMarket(double artificialUndMktPrice)
	{
		markedMarketValue_ = artificialUndMktPrice;
		
		for (PriceScan pscan : scans()) {
			PriceScan.markToMarketPrice(pscan, artificialUndMktPrice);
		}
	}

	// Multiply all y values by some ratio    
	public void scale(double aQuantity)
	{
		for (PriceScan pscan : scans()) {
			PriceScan.scale(aQuantity, pscan);
		}
    }
	
	// Multiply all x values by some ratio
	public void scaleX(double aFactor)
	{
		for (PriceScan pscan : scans()) {
			PriceScan.scaleX(aFactor, pscan);
		}
	}
	
	public boolean isValid()
	{return (!isEmpty());    }

	/** 
	* x value of the middle point of the main price scan.
	*/
	public double getUnderlyingMidPrice()
	{
		if (isEmpty()){
			return Double.MAX_VALUE;
		} else {
			PriceScan pscan = getPriceScan();
			// For an even number of points this takes the upper of the two middle indices, e.g.
			// index 2 of 4.
			Point2D.Double aPoint = pscan.get(pscan.size() / 2);
			return aPoint.x;
		}
	}

	public double getDervMidPrice()
	{
		if (isEmpty()) {
			return Double.MAX_VALUE;
		} else { 
			PriceScan pscan = getPriceScan();
			Point2D.Double aPoint = pscan.get(pscan.size() / 2);
			return aPoint.y;
		}
	}

	/** Creates a set with a scan for every type held here, each evaluated from the scan
	 *  of its type at stepCount points between min and max.
	 **/
	public TheoreticalPriceSet createVirtualPS(final double min, final double max, final int stepCount)
	{
		TheoreticalPriceSet tps = new TheoreticalPriceSet(undDomainType_, basePriceType_);
		
		for (Entry<PriceScanType, PriceScan> entry : psMap_.entrySet()) {
			PriceScanType type = entry.getKey();
			PriceScan ps = entry.getValue();
			PriceScan newPs = new PriceScan(type);
			setNewPS(ps, max, min, stepCount, newPs);
			// addScan also aliases FI_0 types onto PS, PVU and PVD, so the result can hold extra
			// keys beyond those in this set.
			tps.addScan(newPs);
		}

		return tps;
	}

	/**
	 * Produces the new PS.
	 * 
	 * @param ps the old price scan to take from
	 * @param max the max x value of the new scan
	 * @param min the min x value of the new scan
	 * @param stepCount -- number of the points in the new scan
	 * @param newPs -- the result is saved into this scan
	 */
	private void setNewPS(PriceScan ps, double max, double min, int stepCount, PriceScan newPs)
	{
		double step = 0;
		// When the range straddles zero, the loop adds stepCount - 1 points from max downward plus
		// one extra point at exactly zero, so the scan still holds stepCount points. A grid point
		// that lands on zero is that point, and the scan holds stepCount - 1. Example: min -1,
		// max 1, stepCount 4 gives step 1 and the points 1, 0, -1.
		if (min < 0 && max > 0) // interval containing zero
		{
			step = (max - min) / (stepCount - 2); // we want 3 points (-1, 0, 1) - 2 intervals
			boolean firstMetNeg = false;
			for (int i = 0; i < stepCount - 1; i++) {
				double underPrice = max - (i * step);
				if (underPrice < 0 && !firstMetNeg) {
					// hit zero: add a point at zero before the first negative one
					firstMetNeg = true;
					newPs.addPricePoint(0, ps.eval0(0));
				}
				// a grid point on zero is the zero point
				firstMetNeg = firstMetNeg || underPrice == 0;
				newPs.addPricePoint(underPrice, ps.eval0(underPrice));
			}
		} else { // NEG or POS interval not containing zero 
			// Points are added from max down to min, so the new scan is ordered by falling x,
			// matching getMaxX reading index 0 and getMinX reading the last index. Example: min 2,
			// max 4, stepCount 3 gives step 1 and x values 4, 3, 2. A stepCount of 1 divides by
			// zero here.
			step = (max - min) / (stepCount - 1); // we want stepCount points 
			for (int i = stepCount - 1; i >= 0; i--) {
				double underPrice = (i * step) + min;
				newPs.addPricePoint(underPrice, ps.eval0(underPrice));
			}
		}
	}

	/**
	 * Returns the PVU (0), PVD (1) or PVT (2) scan, falling back to the
	 * main price scan if that one is missing.
	 */
	public PriceScan getExtPriceScan(int n) {  
		PriceScan ret = null;
		switch (n) {
			case 0:
				ret = getPriceScan(PriceScanType.PS_TYPE_PVU);
				break;
			case 1:
				ret = getPriceScan(PriceScanType.PS_TYPE_PVD);
				break;
			case 2:
				ret = getPriceScan(PriceScanType.PS_TYPE_PVT);
				break;
			default:
				break;
		}
		
		// Unknown indices and missing extended scans both fall back to the main scan, which may
		// itself be null.
		if (ret == null) {
			ret = getPriceScan();
		}
		
		return ret;
	} 

	public void add(TheoreticalPriceSet other)
	{
		final HashMap<PriceScanType, PriceScan> otherPsMap = other.psMap_;
		// A scan held here under two keys takes the other's points once.
		final Set<PriceScan> added = Collections.newSetFromMap(new IdentityHashMap<PriceScan, Boolean>());
		for (Entry<PriceScanType, PriceScan> entry : otherPsMap.entrySet()) {
			PriceScanType type = entry.getKey();
			PriceScan scan = getPriceScan(type);
			// A type missing here gets a new empty scan, which the private add then fills with
			// copies of the other scan's points.
			if (scan == null) {
				scan = new PriceScan(type);
				psMap_.put(type, scan);
			}
			if (added.add(scan)) {
				add(scan, entry.getValue());
			}
		}
 	}

	/**
	 * Adds the points of otherpScan to pScan.
	 */
	private void add(PriceScan pScan, PriceScan otherpScan)
	{
		// if the second scan is empty, or the first scan is not empty AND has a different number of points, there is an error...
		if (otherpScan.size() == 0 || (pScan.size() != 0 && otherpScan.size() != pScan.size()))
		{
			Directory.getInstance().getIaAdapter().errMessage("Pricescan cannot be added");
			return;
		} 
		// OK: either the first scan (me) are not populated, or/and the numbers fit

		// first scan is empty - just populate with the second and we are done...
		if (pScan.size() == 0)
		{
			for ( int i = 0; i < otherpScan.size(); i++) {
				Point2D.Double aPoint = otherpScan.get(i);
				// Points are cloned so later changes to this set's y values do not write into the
				// other set.
				pScan.add((Point2D.Double)aPoint.clone());
			}
			return;
		}

		// anyway, both scans are populated and the array dimensions fit
		for (int i = 0; i < otherpScan.size(); i++) {
			Point2D.Double aPoint = otherpScan.get(i);
			Point2D.Double myPoint = pScan.get(i);
			myPoint.y += aPoint.y;
			
			/* in principle, this shouldnt be necessary
			 * ...unless I am multiplying a tp by a negative Size... */
			myPoint.x = aPoint.x;
		}
	}    
	
	// returns true as soon as one of the tps price scans is between the borders
	public boolean isBetweenBorders(double lowerRatioLimit, double upperRatioLimit, boolean percentizedPlot, double underlyingOrOriginPrice) {
		if (!percentizedPlot) {
			return isBetweenBorders(lowerRatioLimit, upperRatioLimit, underlyingOrOriginPrice);
		}
		
		// Walks every enum type rather than the map, so aliased scans stored under two keys are
		// checked twice.
		for (PriceScanType pType : PriceScanType.values()) {
			PriceScan ps = getPriceScan(pType);
			if (ps!= null && ps.isBetweenBorders(lowerRatioLimit, upperRatioLimit, percentizedPlot, underlyingOrOriginPrice)) {
				return true;
			}
		}
		return false;
	}

	boolean isBetweenBorders(double lowerRatioLimit, double upperRatioLimit, double underlyingOrOriginPrice) {
		for (PriceScan ps : psMap_.values()) {
			if (ps!= null && ps.isBetweenBorders(lowerRatioLimit, upperRatioLimit, underlyingOrOriginPrice)) {
				return true;
			}
		}
		return false;
	}
}
