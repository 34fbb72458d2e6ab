/*
 * Builds and caches aggregated price-variation scans for the portfolio hierarchy: one per
 * underlying node for options and other positions, and a separate one for futures, all converted
 * into the underlying's currency. setDirtyBranch drops cached scans and records conids in a dirty
 * set. The public getters call clearDirtyBranch, which rebuilds a node's scans through
 * aggregateUnderNodePriceVariation only if its conid was marked. The getters compute a virtual
 * node's scan afresh from its children's cached scans via aggregatePrimaryNode, which applies each
 * child's primary ratio. Per-contract scans and theoretical price sets come from the PriceSource
 * given to the constructor.
 */
package sollerex;

import com.ib.jolt.ref.contract.Contract;
import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;
import com.ib.jolt.util.LogWriter;

import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import calvarel.ia.PriceScan;
import calvarel.ia.PriceScanIf;
import calvarel.ia.TheoreticalPriceSet;

public class PricescanAggregation {

	// Number of points of the price variability profiles of the underlying.
	private static final int VAR_PLOT_NUM_POINTS = 21;

	private PriceSource priceSource_ = null;
	protected PortfolioHierarchy m_hierarchy;
	/**
	 * Sentinel that isValueValid rejects alongside NaN and infinities.
	 */
	protected static final double INVALID_VALUE = Double.MAX_VALUE;
	/**
	 * Aggregated scans keyed by underlying conid; setDirtyBranch removes an entry, and
	 * aggregateUnderNodePriceVariation writes one only when its y values are not all NaN.
	 */
	private final HashMap<ContractID, PriceScan> m_pscanByUndConid = new HashMap<ContractID, PriceScan>();
	/**
	 * Futures counterpart of m_pscanByUndConid, with the same removal and write rules.
	 */
	private final HashMap<ContractID, PriceScan> m_futPscanByUndConid = new HashMap<ContractID, PriceScan>();
	/**
	 * Conids whose scans must be rebuilt on next access; the set is synchronized, while the two
	 * maps above are plain HashMaps.
	 */
	private final Set<ContractID> m_dirtyBranch = Collections.synchronizedSet(new HashSet<ContractID>());

	public void setDebug(boolean b) {
		m_isDebug = b;
	}

	private boolean m_isDebug = false;

	protected boolean isDebug() {
		return m_isDebug;
	}

	private TPSManagerIf parent_ = null;

	public PricescanAggregation(TPSManagerIf parent, PortfolioHierarchy hierarchy, PriceSource priceSource) {
		m_hierarchy = hierarchy;
		priceSource_ = priceSource;
		parent_ = parent;
	}

	/**
	 * Invalidates undConid's cached scans and marks it dirty; a conid that is not a regular node
	 * is looked up as a primary node, and if neither exists only the maps and dirty set change.
	 * Children of a non-root noPrice node are invalidated recursively, and a non-root virtual
	 * parent is marked dirty too.
	 */
	public void setDirtyBranch(ContractID undConid) {
		PortfolioHierarchyTreeNode node = this.m_hierarchy.getNode(undConid);
		if (node == null) {
			node = this.m_hierarchy.getPrimNode(undConid);
		}
		m_pscanByUndConid.remove(undConid);
		m_futPscanByUndConid.remove(undConid);

		// Change children pscan dirtyness if there is noPrice.
		if (node != null && !node.isRoot() && node.isNoPrice()) {
			for (final PortfolioHierarchyTreeNode childNode : node.getChildren()) {
				final ContractID dervConid = childNode.getConid();
				setDirtyBranch(dervConid);
			}
		}

		// Always change dirtyness of this node.
		m_dirtyBranch.add(undConid);

		if (node != null) {
			final PortfolioHierarchyTreeNode parent = node.getParent();
			if ((parent != null) && !parent.isRoot() && parent.isVirtual()) {
				// mark the virtual parent dirty as well.
				m_dirtyBranch.add(parent.getConid());
			}
		}
	}

	/**
	 * Important method. Before using the price scan it is better to call it.
	 * Basically an operation that clears the dirty parts of the price scan
	 * cache after setDirty branch.
	 */
	public PriceScan getAggregatedPricescan(PortfolioHierarchyTreeNode node) {
		PriceScan ps = null;
		final ContractID conid = node.getConid();
		// A virtual node's children are refreshed first, and the combined result is not cached.
		if (node.isVirtual()) {
			for (final PortfolioHierarchyTreeNode underNode : node.getChildren()) {
				clearDirtyBranch(underNode);
			}
			ps = aggregatePrimaryNodePriceVariation(node);
		} else {
			clearDirtyBranch(node);
			ps = m_pscanByUndConid.get(conid);
			if (ps == null) {
				// On a cache miss the conid is forced dirty so the next call really rebuilds, even
				// after an earlier failed rebuild cleared its mark; null is returned if this
				// rebuild caches nothing either.
				setDirtyBranch(conid);
				clearDirtyBranch(m_hierarchy.getNode(conid));
				ps = m_pscanByUndConid.get(conid);
			}
		}
		return ps;
	}

	protected void clearDirtyBranch(final PortfolioHierarchyTreeNode underNode) {
		// The mark is removed first, so a mark set during the rebuild stays, and even when
		// aggregation returns null, so the failure is not retried until the branch is dirtied again.
		if (m_dirtyBranch.remove(underNode.getConid())) {
			aggregateUnderNodePriceVariation(underNode);

		}
	}

	/**
	 * Futures counterpart of getAggregatedPricescan; a missing entry is returned as null without a
	 * forced rebuild.
	 */
	public PriceScan getFutAggregatedPricescan(PortfolioHierarchyTreeNode node) {
		PriceScan ps = null;
		if (node.isVirtual()) {
			for (final PortfolioHierarchyTreeNode underNode : node.getChildren()) {
				clearDirtyBranch(underNode);
			}
			ps = aggregatePrimaryFutScan(node);
		} else {
			clearDirtyBranch(node);
			ps = m_futPscanByUndConid.get(node.getConid());
		}
		return ps;
	}

	/**
	 * Number of scenario points spread between the bounds in aggregatePrimaryNode; subclasses may
	 * override it.
	 */
	protected int getNumUnderlyingScenarios() {
		return VAR_PLOT_NUM_POINTS;
	}

	/**
	 * Create price variation for this node recursively. Returns null if any
	 * underlying is missing a ps.
	 */
	protected PriceScan aggregateUnderNodePriceVariation(PortfolioHierarchyTreeNode underNode) {
		// Every node below underNode is visited; those with a nonzero position are split into
		// options (whatever Contract.isLikeOpt accepts), futures and all other assets.
		final Set<PortfolioHierarchyTreeNode> subTreeNodes = m_hierarchy.getSubPortfolioNodes(underNode);
		final ArrayList<PortfolioHierarchyTreeNode> optionNodeList = new ArrayList<PortfolioHierarchyTreeNode>();
		final ArrayList<PortfolioHierarchyTreeNode> futNodeList = new ArrayList<PortfolioHierarchyTreeNode>();
		final ArrayList<PortfolioHierarchyTreeNode> undNodeList = new ArrayList<PortfolioHierarchyTreeNode>();
		final VarPortfolioIf portfolio = m_hierarchy.portfolio();

		final ContractID undConid = underNode.getConid();
		// The underlying's currency is the target of every conversion rate, so without it nothing
		// is built or cached.
		final ContractParameterIf undCon = PscanEnvironment.getInstance().getContractParam(undConid);
		final Currency undCurrency = undCon == null ? null : undCon.getCurrency();
		if (undCurrency == null) {
			if (isDebug()) {
				LogWriter.Warn(this, new Object[] { "Missing undCurrency", undConid });
			}
			return null;
		}
		for (final PortfolioHierarchyTreeNode node : subTreeNodes) {
			final ContractID conid = node.getConid();

			// Skip nodes without a position.
			final PositionIf position = portfolio.getPosition(conid);
			final double size = position == null ? 0 : position.getSize().doubleValue();
			if (size != 0.0) {
				final Contract.AssetType type = position.getAssetType();
				if (Contract.isLikeOpt(type)) {
					optionNodeList.add(node);
				} else if (Contract.AssetType.FUT.equals(type)) {
					futNodeList.add(node);
				} else {
					undNodeList.add(node);
				}

				// If descendant is missing a pscan return null.
				final TheoreticalPriceSet tps = getPriceSource().getTPS(node.getConid());
				// A single descendant with a position but no usable TPS aborts the aggregation
				// before any cache write.
				if (tps == null || tps.isEmpty()) {
					return null;
				}
			}
		}
		// Options seed aggScan with their strike-aware grid, other non-future positions are added
		// onto it (or seed it when there are no options), and futures get their own scan.
		final PriceScan futAggScan = new PriceScan();
		final PriceScan aggScan = aggOptionNodeList(optionNodeList, undCurrency);

		aggregateNodeList(undNodeList, aggScan, undCurrency);
		aggregateNodeList(futNodeList, futAggScan, undCurrency);
		if (!underNode.isNoPrice()) {
			final PriceScan underScan = priceSource_.getPriceScan(underNode.getConid());
			if (underScan != null && !underScan.isEmpty()) {
				// The middle point's x of the underlying's own scan serves as its price for
				// rescaling the x axis of both scans; a zero price leaves them unscaled.
				final double undPrice = underScan.getPoint(underScan.size() / 2).getX();
				if (undPrice != 0d) {
					PriceScan.scaleX(undPrice, aggScan);
					PriceScan.scaleX(undPrice, futAggScan);
				}
			}
		}
		// For under with no options, create 0 variation over future pscan.
		if (aggScan.size() == 0 && futAggScan.size() > 0) {
			for (int i = 0; i < futAggScan.size(); i++) {
				aggScan.addPricePoint(futAggScan.get(i).getX(), 0.0);
			}
		}

		// An all-NaN scan is not cached, so the next getAggregatedPricescan forces a rebuild; an
		// empty scan is cached because isPriceScanAllNan treats it as not all NaN.
		if (!isPriceScanAllNan(aggScan)) {
			m_pscanByUndConid.put(undConid, aggScan);
		}

		if (!isPriceScanAllNan(futAggScan)) {
			m_futPscanByUndConid.put(undConid, futAggScan);
		}
		// The option scan is returned even when it was not cached.
		return aggScan;
	}

	// aggregate options on a common scan that has points at the strikes and
	// at their mirrors around the middle
	private PriceScan aggOptionNodeList(ArrayList<PortfolioHierarchyTreeNode> nodeList, Currency currency) {
		final PriceScan aggScan = new PriceScan();
		if (nodeList.isEmpty()) {
			return aggScan;
		}
		final TreeSet<BigDecimal> strikeSet = new TreeSet<BigDecimal>();
		PriceScan pscan = null;
		int pscanSize = 0;
		// First pass: collects the strikes of nonzero positions, sorted and deduplicated by the
		// TreeSet, and picks the longest option scan as the grid template.
		for (final Iterator<PortfolioHierarchyTreeNode> it = nodeList.iterator(); it.hasNext();) {
			final PortfolioHierarchyTreeNode node = it.next();
			final ContractID conid = node.getConid();
			final double positionSize = m_hierarchy.getPositionSize(conid);
			if (positionSize == 0d) {
				continue;
			}

			final BigDecimal strike = getStrike(node);
			if (strike != null) {
				strikeSet.add(strike);
			}
			final PriceScan scan = getPriceSource().getPriceScan(conid);

			final int scanSize = scan.size();
			if (scanSize > pscanSize) {
				pscanSize = scanSize;
				pscan = scan;
			}
		}

		// No nonzero position had any scan points, so the empty scan is returned.
		if (pscanSize == 0) {
			return aggScan;
		}

		if (pscan == null) {
			LogWriter.Error(this, new Object[] { "Missing Pscan" });
			return null;
		}

		// starting bounds at the option pscan
		final double maxX = pscan.getPoint(0).getX();
		// Point 0 is taken as the maximum and the last point as the minimum, so scans are expected
		// in descending x order.
		final double minX = pscan.getPoint(pscanSize - 1).getX();
		// assuming underlying price to be in the middle
		final double mid = pscan.getPoint(pscanSize / 2).getX();
		final TreeSet<BigDecimal> symmetricStrikeSet = new TreeSet<BigDecimal>();

		// Strikes outside the open range (minX, maxX), or exactly at mid, are dropped; each kept
		// strike adds itself and its mirror, e.g. mid 100 and strike 95 add 95 and 105.
		final Iterator<BigDecimal> it = strikeSet.iterator();
		while (it.hasNext()) {
			final BigDecimal s = it.next();
			final double strike = s.doubleValue();
			if ((strike >= maxX) || (strike <= minX) || (strike == mid)) {
				it.remove();
			} else {
				symmetricStrikeSet.add(s);
				symmetricStrikeSet.add(new BigDecimal(2d * mid - strike));
			}
		}

		final ArrayList<BigDecimal> strikeList = new ArrayList<BigDecimal>(symmetricStrikeSet);

		// Merge walk: strikes are popped from the largest end and each is inserted before the
		// first grid x it exceeds, keeping descending order; grid 120,110,100,90,80 with strikes
		// 95 and 105 gives 120,110,105,100,95,90,80. A mirror at or below the last grid x is never
		// inserted.
		BigDecimal biggerStrike = strikeList.size() > 0 ? strikeList.remove(strikeList.size() - 1) : null;
		for (int i = 0; i < pscan.size(); i++) {
			final Point2D point = pscan.getPoint(i);
			final double x = point.getX();
			while ((biggerStrike != null) && (biggerStrike.doubleValue() > x)) {
				aggScan.addPricePoint(biggerStrike.doubleValue(), 0.0);
				biggerStrike = strikeList.size() > 0 ? strikeList.remove(strikeList.size() - 1) : null;
			}
			aggScan.addPricePoint(x, 0.0);
		}

		// scale to unit
		aggScan.scaleXMid();
		final int aggScanSize = aggScan.size();
		// aggregate after scaling down individual pscans,
		// expand pscan if maps onto a strike
		for (final Iterator<PortfolioHierarchyTreeNode> it2 = nodeList.iterator(); it2.hasNext();) {
			final PortfolioHierarchyTreeNode node = it2.next();
			final ContractID conid = node.getConid();

			// Each option's scan is unit-scaled like the grid, read by index when the lengths
			// match and otherwise interpolated with PriceScan.eval, then weighted by position size
			// times multiplier and converted into the underlying currency.
			final double conversionRate = parent_.getConversionRate(conid, currency);
			final PriceScan scan = getPriceSource().getPriceScan(conid).clone();
			scan.scaleXMid();
			final int scanSize = scan.size();
			final boolean isSameSize = scanSize == aggScanSize;
			for (int i = 0; i < aggScan.size(); i++) {
				final Point2D pt = aggScan.getPoint(i);
				final double x = pt.getX();
				final double v = isSameSize ? scan.getPoint(i).getY() : PriceScan.eval(scan, x);
				final double m = m_hierarchy.getPositionSize(conid) * m_hierarchy.getMultiplier(conid);
				final double y = pt.getY() + v * m * conversionRate;
				pt.setLocation(x, y);
			}

		}
		return aggScan;
	}

	private BigDecimal getStrike(PortfolioHierarchyTreeNode node) {
		final ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(node.getConid());
		return (con == null) ? null : con.getStrike();
	}

	/**
	 * Aggregate price points in the node list into aggScan.
	 */
	private void aggregateNodeList(ArrayList<PortfolioHierarchyTreeNode> nodeList, PriceScan aggScan, Currency currency) {
		if (!nodeList.isEmpty()) {
			// With no option grid, the first node's x values become the grid with zero y,
			// unit-scaled unless the middle x is zero.
			if (aggScan.isEmpty()) {
				// Take the points of the first child.
				final PortfolioHierarchyTreeNode firstNode = nodeList.get(0);
				final ContractID conid = firstNode.getConid();
				final PriceScanIf firstScan = getPriceSource().getPriceScan(conid);
				final int size = firstScan.size();
				for (int i = 0; i < size; i++) {
					final double x = firstScan.get(i).x;
					aggScan.addPricePoint(x, 0.0);
				}
				final double mid = aggScan.getPoint((size / 2)).getX();
				if (mid != 0d) {
					aggScan.scaleXMid();
				}
			}
			for (final Iterator<PortfolioHierarchyTreeNode> it = nodeList.iterator(); it.hasNext();) {
				final PortfolioHierarchyTreeNode node = it.next();
				final ContractID conid = node.getConid();

				final double conversionRate = parent_.getConversionRate(conid, currency);
				final double m = m_hierarchy.getPositionSize(conid) * m_hierarchy.getMultiplier(conid);
				// A zero position or multiplier contributes nothing, so its scan is not fetched.
				if (m == 0d) {
					continue;
				}
				final PriceScan scan = getPriceSource().getPriceScan(conid).clone();
				scan.scaleXMid();
				final int scanSize = scan.size();
				final int aggScanSize = aggScan.size();
				// Index matching relies on equal-length scans sharing their x values; otherwise
				// the value is interpolated at the grid x.
				final boolean isSameSize = scanSize == aggScanSize;
				for (int i = 0; i < aggScan.size(); i++) {
					final Point2D pt = aggScan.getPoint(i);
					final double x = pt.getX();
					final double v = isSameSize ? scan.getPoint(i).getY() : PriceScan.eval(scan, x);
					final double y = pt.getY() + v * m * conversionRate;
					pt.setLocation(x, y);
				}

			}
		}
	}

	/**
	 * Aggregate children in pscanByUndConid input parameter on the basis of
	 * primary conid relations.
	 *
	 * @param primaryNode
	 *            Starting node. Children should have already updated price
	 *            scans.
	 * @param pscanByUndConid
	 *            map to other pscans. Could be the default pscans. Could be the
	 *            futures pscans.
	 */
	protected PriceScan aggregatePrimaryNode(final PortfolioHierarchyTreeNode primaryNode,
			final HashMap<ContractID, PriceScan> pscanByUndConid) {
		final ContractID primaryConid = primaryNode.getConid();
		final ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(primaryConid);
		final Currency primaryCurrency = (con == null) ? null : con.getCurrency();
		// Without the primary's currency no child can be converted, so null is returned.
		if (primaryCurrency == null) {
			return null;
		}

		double[] maxmin = getPriceRange(primaryNode);
		maxmin = getPriceRange(primaryNode);

		// These values should draw the intermediary scan not affecting the
		// final price scan.
		double max = 1.7976931348623158E307;
		double min = -max;
		double mid = 0d;

		// Pick bounds from primary node price scan, then narrow them to the
		// min and max values over all children
		// to make sure aggregation will fit everyone.
		if ((!Double.isNaN(maxmin[0])) && !Double.isNaN(maxmin[1])) {
			// Bounds become relative changes around the midpoint of the TPS range: max 120 and min
			// 80 give mid 100, max 0.2 and min -0.2.
			mid = 0.5 * (maxmin[0] + maxmin[1]);
			max = (maxmin[0] / mid - 1.0);
			min = (maxmin[1] / mid - 1.0);
		}

		for (final PortfolioHierarchyTreeNode node : primaryNode.getChildren()) {
			// Each child is rebuilt if dirty before its scan is read; a child with a missing or
			// empty scan does not narrow the bounds.
			clearDirtyBranch(node);
			final ContractID conid = node.getConid();
			final PriceScan pscan = pscanByUndConid.get(conid);
			final double ratio = PscanEnvironment.getPrimaryRatio(parent_, node.getConid());
			if (pscan == null || pscan.size() <= 0) {
				continue;
			}
			final double scanMid = pscan.getPoint(pscan.size() / 2).getX();
			// The child's range, relative to its own middle x and divided by its primary ratio, is
			// in the primary's terms: x from 130 to 70 around 100 with ratio 2 gives 0.15 and
			// -0.15, narrowing ±0.2 to ±0.15.
			double scanMax = (pscan.getPoint(0).getX() / scanMid - 1.0) / ratio;
			double scanMin = (pscan.getPoint(pscan.size() - 1).getX() / scanMid - 1.0) / ratio;

			if (scanMax < scanMin) {
				final double tmp = scanMin;
				scanMin = scanMax;
				scanMax = tmp;
			}

			if (max > scanMax) {
				max = scanMax;
			}

			if (min < scanMin) {
				min = scanMin;
			}
		}

		final double[] undPercentChg = new double[getNumUnderlyingScenarios()];
		// Scenarios descend evenly from max to min; with 21 points and ±0.15 the step is 0.015.
		final double step = (max - min) / (undPercentChg.length - 1);
		for (int i = 0; i < undPercentChg.length; i++) {
			undPercentChg[i] = max - step * i;
		}

		final PriceScan scan = new PriceScan();
		double lastX = undPercentChg[0] / mid - 1.0;
		// for each underlying pricepoint
		for (int i = 0; i < undPercentChg.length; i++) {
			final double undPercent = undPercentChg[i];

			// add 0 point
			if (lastX > 0d && undPercent < 0d) {
				scan.addPricePoint(0d, 0.0);
			}
			// add current scenario
			scan.addPricePoint(undPercent, 0.0);
			lastX = undPercent;
		}

		// The scale of scan is under(1).
		// For each child calculate derivative profile
		for (final PortfolioHierarchyTreeNode node : primaryNode.getChildren()) {
			PriceScan pscan = pscanByUndConid.get(node.getConid());
			final ContractID conid = node.getConid();

			// Unlike the bounds pass, a child with no cached scan makes the whole result null.
			if (pscan == null) {
				return null;
			}

			if (pscan.isEmpty()) {
				continue;
			}
			// Scale to one. Aggregated scan is scaled to unit.
			if (!node.isNoPrice()) {
				pscan = pscan.clone();
				pscan.scaleXMid();
			}
			// A primary change x is read on the child at ratio * x + 1, e.g. x 0.1 with ratio 2
			// reads the child at 1.2, and the value is converted into the primary's currency.
			final double ratio = PscanEnvironment.getPrimaryRatio(parent_, node.getConid());
			final double conversionRate = parent_.getConversionRate(conid, primaryCurrency);
			for (int i = 0; i < scan.size(); i++) {
				final Point2D point = scan.getPoint(i);
				final double x = point.getX();
				final double y = point.getY();
				point.setLocation(x, y + conversionRate * PriceScan.interp(pscan, ratio * x + 1.0));
			}
		}

		// Shifts x from a relative change to a multiple of the primary price, so 0 becomes 1.
		for (int i = 0; i < scan.size(); i++) {
			final Point2D point = scan.getPoint(i);
			final double x = point.getX() + 1d;
			final double y = point.getY();
			point.setLocation(x, y);
		}

		return scan;
	}

	protected PriceScan aggregatePrimaryNodePriceVariation(final PortfolioHierarchyTreeNode primaryNode) {
		return aggregatePrimaryNode(primaryNode, m_pscanByUndConid);
	}

	protected PriceScan aggregatePrimaryFutScan(final PortfolioHierarchyTreeNode primaryNode) {
		return aggregatePrimaryNode(primaryNode, m_futPscanByUndConid);
	}

	public PriceSource getPriceSource() {
		return priceSource_;
	}

	/** Return NaN bounds if not found */
	protected double[] getPriceRange(final PortfolioHierarchyTreeNode node) {
		final ContractID conid = node.getConid();
		final TheoreticalPriceSet tps = priceSource_.getTPS(conid);
		double[] maxmin = new double[2];

		// Index 0 holds the TPS's largest x and index 1 its smallest.
		if (tps != null && !tps.isEmpty()) {
			maxmin[0] = tps.getMaxX();
			maxmin[1] = tps.getMinX();
		} else {
			maxmin = new double[] { Double.NaN, Double.NaN };
		}
		return maxmin;
	}

	protected static boolean isValueValid(double v) {
		return !(Double.isInfinite(v) || Double.isNaN(v) || INVALID_VALUE == v);
	}

	/**
	 * True only for a non-empty scan whose every y is NaN.
	 */
	private boolean isPriceScanAllNan(PriceScan ps) {
		if (ps.isEmpty()) {
			return false;
		}
		for (int i = 0; i < ps.size(); i++) {
			final Point2D point = ps.get(i);
			if (!Double.isNaN(point.getY())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A source of price scans and TPS.
	 */
	public static interface PriceSource {

		double getUnderlyingPscanPrice(ContractID conid);

		TheoreticalPriceSet getTPS(ContractID conid);

		PriceScan getPriceScan(ContractID conid);
	}
}
