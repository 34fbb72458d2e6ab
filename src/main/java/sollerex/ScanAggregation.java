/*
 * Builds profit-and-loss price scans for a position hierarchy. Per-underlying scans are built from
 * each position's scan, scaled by position size, multiplier and FX rate, and cached by underlying
 * contract. Primary (virtual) nodes combine their children's cached scans through a per-child
 * ratio. The portfolio scan sums every ultimate node's scan on a shared percent grid. A
 * synchronized dirty set records which cache entries must be rebuilt: setDirtyBranch adds marks,
 * and clearDirtyBranch consumes them and rebuilds when getAggregatedPricescan reads a node. Price
 * data comes from the injected ScanPriceSource; base currency and conversion rates come from the
 * parent manager.
 */
package sollerex;

import com.ib.jolt.ref.contract.Contract;
import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import calvarel.ia.PriceScan;
import calvarel.ia.PriceScanIf;
import calvarel.ia.TheoreticalPriceSet;

public class ScanAggregation {
	private ScanPriceSource priceSource_=null;
	protected PositionHierarchy m_hierarchy;
	/**
	 * Sentinel for an unset bound: getPortfolioPricescan starts its range at plus and minus this
	 * value, and isValueValid rejects it.
	 */
	protected static final  double INVALID_VALUE=Double.MAX_VALUE;
	/**
	 * Cache of aggregated scans keyed by underlying contract, filled by
	 * aggregateUnderNodePriceVariation and read by primary aggregation and getAggregatedPricescan.
	 */
	private final HashMap <ContractID, PriceScan> m_pscanByUndConid=new HashMap<>();
	/**
	 * Underlying and primary contracts whose scan must be rebuilt on the next read; each add and
	 * remove goes through the synchronized wrapper.
	 */
	private final Set <ContractID> m_dirtyBranch=Collections.synchronizedSet(new HashSet<>());
	/**
	 * Aggregated scans whose middle point has a NaN P&L, collected only by dumpDebugLog.
	 */
	private final HashMap <ContractID, PriceScan> m_badAggPscanByUndConid =new HashMap<>();
	/**
	 * Turns on the order-error printout in getPortfolioPricescan; it is set only while
	 * dumpDebugLog runs.
	 */
	private boolean m_isDebug=false;
	
	private TPSManagerIf parent_ =null;
	public PositionHierarchy hierarchy(){return m_hierarchy;}
	
	/**
	 * Supplies per-contract theoretical price sets and price scans; only getTPS and getPriceScan
	 * are called in this class.
	 */
	public interface ScanPriceSource{
		
		public TheoreticalPriceSet getTPS(ContractID conid);
		public PriceScan getPriceScan(ContractID conid);
		public double getPriceValue(ContractID conid, double percentPriceChange);
		public double getScanValue(ContractID conid, double percentPriceChange);
	}
	
	public 	ScanAggregation(TPSManagerIf parent, PositionHierarchy hierarchy, ScanPriceSource priceSource ) {
		m_hierarchy=hierarchy;
		priceSource_ = priceSource;
		parent_ =parent;
	}
	
	/**
	 * Marks every ultimate underlying for rebuild. For a virtual (primary) node the marks go on
	 * its children, because the primary scan is not cached and is recomputed from the children on
	 * each call.
	 */
	public void setDirtyBranch() {
		for (PortfolioHierarchyTreeNode node: m_hierarchy.getUltimateUnderNodes()) {
			if (node.isVirtual()) {
				
				Set <PortfolioHierarchyTreeNode> children =node.getChildren();
				for (PortfolioHierarchyTreeNode subNode: children) {
					this.setDirtyBranch( subNode.getConid());
				}
			}
			else this.setDirtyBranch(node.getConid());
		}
	}
	
	/**
	 * Marks the contract, and also marks its parent when that parent is a virtual node that is not
	 * the root.
	 */
	public void setDirtyBranch(ContractID undConid ) {
		PortfolioHierarchyTreeNode node = m_hierarchy.getNode(undConid);
		
		if (node!=null) {
			node = node.getParent();
			if (node!=null && !node.isRoot()) {
				if (node.isVirtual()) m_dirtyBranch.add(node.getConid());
			}
		}
		
		m_dirtyBranch.add(undConid);
	}
	
	/**
	 * Each ultimate node's scan is cloned, converted to percent space around its middle price, put
	 * in descending-x order and scaled into base currency. The common x range is the intersection
	 * of every node's non-NaN span. A missing node scan, or an empty intersection, yields
	 * INVALID_PRICESCAN. The values are summed on a fresh grid, and the total is finally scaled by
	 * 0.01.
	 */
	public PriceScan getPortfolioPricescan()
	{
		Set <PortfolioHierarchyTreeNode> ultimateNodes=m_hierarchy.getUltimateUnderNodes();
		double maxX=INVALID_VALUE,minX=-INVALID_VALUE;
		HashMap <ContractID,PriceScan> 	subPfScanByConid=new HashMap <>(ultimateNodes.size());
		PortfolioHierarchyTreeNode []ultimateNodeList=ultimateNodes.toArray( new PortfolioHierarchyTreeNode[0]);
		Currency baseCurrency = this.parent_.getBaseCurrency();
		
		for ( PortfolioHierarchyTreeNode node: ultimateNodeList)
		{
			ContractID undConid=node.getConid();
			// Virtual nodes are aggregated directly from their children; ordinary nodes go through
			// the cache via getAggregatedPricescan.
			PriceScan scan=node.isVirtual() ?aggregatePrimaryNodePriceVariation(node):getAggregatedPricescan(node);
			if (scan==null || scan.size()==0) {
				// A missing scan on an ordinary underlying invalidates the whole portfolio scan.
				if (node.isVirtual()==false) return PriceScan.INVALID_PRICESCAN;
				
				//check if all the subnodes have pricescan. if they have , but the primary node 
				// doesn't have pscan, we need to recreate aggregated subnode scan.
				boolean allSubPscanisOK=true;
				for (PortfolioHierarchyTreeNode subNode:node.getChildren()) {
					PriceScan subScan=getAggregatedPricescan(subNode);
					if (subScan==null || subScan.size()==0) {
						allSubPscanisOK=false;
						break;
					}
				}
				// Marks the primary and retries through getAggregatedPricescan, which rebuilds any
				// marked child before it aggregates the primary again.
				if (allSubPscanisOK) {
					setDirtyBranch( undConid);
					scan=getAggregatedPricescan(node);
				}
				if (scan==null || scan.size()==0) return PriceScan.INVALID_PRICESCAN;
			}
			
			scan=scan.clone();  //need a clone since we're going to update the values
			// The middle point's x is the reference price passed to percentize.
			double midPrice=scan.get(scan.size()/2).x;
			PriceScan.percentize(midPrice, scan);  //convert to become percent space
			Point2D.Double point=scan.get(0);
			Point2D.Double lastPoint=scan.get(scan.size()-1);
			// Scans are expected in descending x, with the first point highest; an ascending scan
			// is reordered.
			if (point.x<lastPoint.x) {
				if (m_isDebug) System.out.println(">Error underlying pricescan order is wrong "+undConid);
				PriceScan.correctUnderlyingOrder(scan);
			}
			
			
			// The first point with a non-NaN P&L gives this node's upper x, and maxX keeps the
			// smallest upper x across nodes. Example: nodes reaching +30 and +20 leave maxX at
			// +20.
			int max_index=0;
			for(int i=0;i<scan.size()-1;i++){
				if(Double.isNaN(scan.getPoint(i).getY())==false){
					max_index=i;
					break;
				}
			}
			if(maxX>scan.getPoint(max_index).getX()){
				maxX=scan.getPoint(max_index).getX();
			}
			// Likewise, the last non-NaN point gives the lower x and minX keeps the largest of
			// these. If the two bounds cross, the nodes share no common range.
			int min_index=scan.size()-1;
			for(int i=scan.size()-1;i>0;i--){
				if(Double.isNaN(scan.getPoint(i).getY())==false){
					min_index=i;
					break;
				}
			}
			if(minX<scan.getPoint(min_index).getX()){
				minX=scan.getPoint(min_index).getX();
			}
			if(maxX<minX){
				return PriceScan.INVALID_PRICESCAN;
			}

			// Converts this node's P&L into the base currency before the values are summed.
			double fxRate=parent_.getConversionRate(undConid,baseCurrency);
			PriceScan.scale(fxRate, scan);
			
		// scan is now aggregation of scans of all the under id that belongs to a
			// particular under id
			subPfScanByConid.put(undConid,scan);
		}
		// no node narrowed the bounds
		if (!isValueValid(maxX)) return PriceScan.INVALID_PRICESCAN;
		
		PriceScan total=new PriceScan();
		// The grid holds VAR_PLOT_NUM_POINTS values from maxX down to minX, with 0 forced in when
		// the range straddles zero.
		int  n_points=TPSAggregation.VAR_PLOT_NUM_POINTS;
		double [] underlying = this.getUnderlyingPoints(n_points,maxX,minX);
		
		for (int i = 0; i < underlying.length; ++ i)
		{
			total.add(new Point2D.Double(underlying[i],0.0));
		}

		// for each price point, go through the PriceScan of each
		// subport and aggregate the value.
		for (final Map.Entry<ContractID, PriceScan> entry : subPfScanByConid.entrySet())
		{
			final ContractID conid = entry.getKey();
			PriceScan pscan = entry.getValue();
			// addNewPS evaluates each node scan at every grid x and adds the result into total in
			// place. The point where it evaluates depends on the contract's currency pair.
			addNewPS(total,conid, pscan);
		}
		PriceScan.scale(.01, total);
		return total;

	}

	/**
	 * Returns a copy of the cached or rebuilt scan for one node, converted to percent space when
	 * the node has no price. A contract that is not in the hierarchy gets a single (0, 0) point. A
	 * node without a scan gets null, or its empty scan as is.
	 */
	public PriceScan getSubportfolioPricescan(final ContractID underid)
	{
		PriceScan result=null;
		PortfolioHierarchyTreeNode underNode=m_hierarchy.getNode(underid);
		if (underNode!=null) 
		{
			result = getAggregatedPricescan(underNode);
			if (result!=null && result.size() > 0)
			{
				result=result.clone(); // we don't want to change underlying scans
				for ( int i = 0; i < result.size(); ++ i)
				{
					final Point2D pt = result.getPoint(i); // percent change and $P&L
					final double x = pt.getX();
					final double y = pt.getY(); 
					pt.setLocation(x,y); 
				}
				
				// Priced nodes keep price-space x; only no-price nodes are rescaled around their
				// middle x.
				if (underNode.isNoPrice()) {
					double midX=result.getPoint(result.size()/2).getX();
					PriceScan.percentize( midX,result);  //convert to become percent space
				}
			}
		}
		else{
			result = new PriceScan();
			result.addPricePoint(0.0, 0.0);
		}
		
		
		
		return result;
	}

	/**
	 * Grid size for primary-node aggregation; being protected, it can be overridden by subclasses.
	 */
	protected  int getNumUnderlyingScenarios() {
		return TPSAggregation.VAR_PLOT_NUM_POINTS;
	}
	
	public ScanPriceSource getPriceSource(){
		return priceSource_;
	}

	
	/**
	 * Returns {maxX, minX} of the contract's theoretical price set, or two NaN values when none is
	 * loaded; aggregatePrimaryNode treats NaN as no range limit.
	 */
	protected double[] getPriceRange(final PortfolioHierarchyTreeNode node) {
		ContractID conid=node.getConid();
		TheoreticalPriceSet tps=priceSource_.getTPS(conid);
		double [] maxmin = new double[2];
		if (tps!=null)
		{
			maxmin[0]=tps.getMaxX();
			maxmin[1]=tps.getMinX();
		}
		else
		{
			maxmin[0]=Double.NaN;
			maxmin[1]=Double.NaN;
		}

		return maxmin;
	}

	/**
	 * A value is valid when it is finite, not NaN and not the INVALID_VALUE sentinel.
	 */
	protected static boolean isValueValid(double v) {
		return !Double.isInfinite(v) && !Double.isNaN(v) && INVALID_VALUE!=v;
	}
	
	/**
	 * This calculates the points which the underlying in the range
	 * [min, max] will sampled over
	 */
	private double[] getUnderlyingPoints(int n_points, final double max,final double min)
	{
		double step=0;
		double [] underlying= new double[n_points];
		int k=0;
		if (min<0 && max>0) //if you want to add "0" into the range, it will increase the range a little bit.
			//But it is inevitable
			// we are wanting to not lossing any price for any stock since we're adding 0. 
			// it is better to increase range a little bit than losing the price specifically for
			//the stock price move that directly impact portfolio.
			{
				// One slot is reserved for the inserted 0, so n_points-1 evenly spaced values use
				// n_points-2 steps. Example: n_points 5, max 10 and min -5 give step 5 and the
				// array 10, 5, 0, 0, -5.
				step = (max-min)/ (n_points-2);
				boolean isMetNeg = false;
				for (int i=n_points-2;i>=0;i--)
				{
					double t=i*step+min;
					// The 0 is written once, just before the first negative value, which keeps the
					// array in descending order.
					if (isMetNeg == false && t < 0)
					{
						underlying[k++] = 0.0;
						isMetNeg = true;
					}
					underlying[k++] = t;
				}
			}
			else
			{
				// Without a sign change, all n_points values are evenly spaced from max down to
				// min.
				step = (max-min)/ (n_points-1);
				for (int i=n_points-1;i>=0;i--)
				{
					underlying[k++] = i*step+min;
				}
			}
		return underlying;
	}

	/**
	 * Chooses how a scan is read. A cash pair with neither currency equal to base adds its value
	 * at zero move. A cash pair whose foreign currency is base is read at the inverse move. Every
	 * other contract is read at the grid move itself.
	 */
	private void addNewPS(PriceScan totalPs, final ContractID conid, final PriceScan ps)
	{
		final ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(conid);
		if (con!=null && Contract.AssetType.CASH.equals(con.getAssetType()))
		{
			Currency baseCurrency = parent_.getBaseCurrency();
			final Currency currency = con.getCurrency();
			final Currency foreignCurrency = con.getForeignCurrency();
			if (currency!=null && foreignCurrency!=null && currency.equals(baseCurrency)==false && foreignCurrency.equals(baseCurrency)==false)
			{
				addNewPS(totalPs,ps, 0);
			}
			else
				if (currency!=null && foreignCurrency!=null && foreignCurrency.equals(baseCurrency)==true && currency.equals(baseCurrency)==false)
				{
					addNewPS(totalPs,ps, -1);
				}
				else
				{
					addNewPS(totalPs,ps, 1);
				}
		}
		else
			addNewPS(totalPs,ps, 1);
	}

	/**
	 * Adds ps, evaluated at each grid x, to the running total in place. Option -1 maps a move of u
	 * percent in one price to the matching move of its reciprocal: u=25 gives -100*25/125 = -20,
	 * since 1/1.25 is 0.8.
	 */
	private void addNewPS(PriceScan totalPs, final PriceScan ps, int cashOption)
	{
		for (int i=0;i<totalPs.size();i++)
		{
			Point2D p = totalPs.getPoint(i);
			final double underPercent = p.getX();
			switch(cashOption)
			{
				case -1:{
					double invUnderPrice = -100*underPercent/(100+underPercent);
					p.setLocation(underPercent, p.getY()+ps.eval0(invUnderPrice));
					break;
				}
				
				case 0:{
					// Constant contribution: the pair's value at zero move is added to every grid
					// point.
					p.setLocation(underPercent, p.getY()+ps.eval0(0));
					break;
				}
				case 1:{
					p.setLocation(underPercent, p.getY()+ps.eval0(underPercent));
					break;
				}
				default : {
					p.setLocation(underPercent, p.getY()+ps.eval0(underPercent));
					break;
				}
			}
		}
	}
	
	/**
	 * Prints the delta scan of each node's theoretical price set, recursing first so that the
	 * deepest children print before their parent.
	 */
	private void dumpScan(final PortfolioHierarchyTreeNode node)
	{
		Set <PortfolioHierarchyTreeNode> children=node.getChildren();
		for (final PortfolioHierarchyTreeNode child:children) dumpScan( child);
		
		ContractID conid=node.getConid();
		TheoreticalPriceSet tps=this.priceSource_.getTPS(conid);
		
		System.out.println("NODESCAN "+node.getConid()+ ":"+((tps!=null)? tps.getPriceScan(PriceScanIf.PriceScanType.PS_TYPE_DELTA):"NULL"));
	}
	
	/**
	 * Builds and caches the scan for one underlying from every subtree position with a nonzero
	 * size. Returns null without touching the cache when such a position has no loaded TPS or the
	 * underlying has no currency. Option positions are summed before stock positions, on an x grid
	 * taken from the first scan added.
	 */
	protected PriceScan aggregateUnderNodePriceVariation(final PortfolioHierarchyTreeNode underNode)
	{
		Set <PortfolioHierarchyTreeNode> subTreeNodes=m_hierarchy.getSubPortfolioNodes(underNode);
		ArrayList <PortfolioHierarchyTreeNode> optionNodeList=new ArrayList<PortfolioHierarchyTreeNode>();
		ArrayList <PortfolioHierarchyTreeNode> undNodeList=new ArrayList<PortfolioHierarchyTreeNode>();
		VarPortfolioIf portfolio = m_hierarchy.portfolio();
		ContractID undConid=underNode.getConid();
		
		
		Iterator<PortfolioHierarchyTreeNode> iterator = subTreeNodes.iterator();
		while (iterator.hasNext())
		{
			PortfolioHierarchyTreeNode node = iterator.next();
			final ContractID conid = node.getConid();
			PositionIf position = portfolio.getPosition(conid);
			final double size = position==null?0:position.getSize().doubleValue();
			// Positions that are missing or flat are skipped entirely, so they cannot abort the
			// build.
			if (position==null || size==0) {
				continue;
			}

			final Contract.AssetType type = position.getAssetType();
			if (Contract.isLikeOpt(type))
				optionNodeList.add(node);
			else
				undNodeList.add(node);
			
			// check if the node has a TPS loaded
			TheoreticalPriceSet nodeTps = this.getPriceSource().getTPS(node.getConid());
			if ( nodeTps == null || nodeTps.isEmpty())
			{
				// A single missing TPS aborts the build; clearDirtyBranch then drops the stale
				// cache entry.
				return null;
			}
		}
	ContractParameterIf under=PscanEnvironment.getInstance().getContractParam(undConid);
	
	
	final Currency undCurrency =(under!=null)? under.getCurrency():null;
	if (undCurrency==null) return null;
	
	
	//aggregate by node: first option nodes
	
	PriceScan aggScan=new PriceScan();
	// Whichever list is processed first with any nodes sets the x grid for both lists.
	aggregateNodeList(optionNodeList, aggScan,undCurrency);
	
	// add stock nodes
	
	aggregateNodeList( undNodeList, aggScan,undCurrency);

	// After scaleXMid, a priced underlying has its x scaled by the middle x of its own scan.
	if (aggScan.isEmpty()==false) aggScan.scaleXMid();
	
	if (underNode.isNoPrice()==false) {
		
		PriceScan underScan=priceSource_.getPriceScan(underNode.getConid());
		if (underScan!=null && underScan.isEmpty()==false){
			double undPrice =underScan.getPoint(underScan.size()/2).getX();
			PriceScan.scaleX(undPrice, aggScan);
		}
	}

	// The scan is stored even when empty, so an underlying with no live positions caches an empty
	// scan.
	m_pscanByUndConid.put(undConid,aggScan);
	return aggScan;
   }
	
	
	/**
	 * Adds each node's scan, evaluated at the existing x grid, into aggScan in place. When aggScan
	 * is still empty, its grid is first copied from the first node's scan with zero P&L, and
	 * undPrice is then read from that grid.
	 */
	private void aggregateNodeList(ArrayList<PortfolioHierarchyTreeNode> nodeList, PriceScan aggScan, Currency currency) {
		double undPrice =aggScan.isEmpty()?0:aggScan.get(aggScan.size()/2).getX(); // not that the order
			//of the scan is [(0, 0]->[N(up),P&L)] down to[(-N,P&L)]
		if (nodeList.isEmpty()==false ) {
			if (aggScan.isEmpty())
			    {
				   PortfolioHierarchyTreeNode firstNode=nodeList.get(0);
				   ContractID conid=firstNode.getConid();
				   PriceScan firstScan =this.getPriceSource().getPriceScan(conid);
					if ( firstScan==null) 
					{
						System.out.println("> position pscan is null "+conid );
						firstScan =this.getPriceSource().getPriceScan(conid);
					}
					int size =firstScan.size();
					for (int i=0; i<size; i++) {
						double x= firstScan.get(i).x;
						aggScan.addPricePoint(x, 0);
					}
					undPrice =aggScan.get(aggScan.size()/2).getX(); // not that the order
			         //of the scan is [(0, 0]->[N(up),P&L)] down to[(-N,P&L)]
			    	
					
				}
		
		Iterator<PortfolioHierarchyTreeNode> iterator = nodeList.iterator();
		while (iterator.hasNext())
		{
			final PortfolioHierarchyTreeNode node = iterator.next();
			final ContractID conid = node.getConid();
			final PriceScan scan =this.getPriceSource().getPriceScan(conid);
			final double conversionRate=parent_.getConversionRate(conid, currency);
			for (int i=0;i < aggScan.size();i++)
			{
				final Point2D pt = aggScan.getPoint(i); // percent change and $P&L
				final double x = pt.getX();
		    	final double v = PriceScan.eval(scan,x);
		    	// Position size times multiplier turns a per-unit value into position P&L, and
		    	// undPrice and the FX rate scale it further. Example: v 0.02, size 100, multiplier
		    	// 1, undPrice 50 and rate 1 add 100.
		    	final double m = m_hierarchy.getPositionSize(conid)*m_hierarchy.getMultiplier(conid);
		    	final double y = pt.getY()+v*m*undPrice*conversionRate;
		    	pt.setLocation(x,y); 
			}
		}
		}
	}

	/**
	 * Rebuilds the cache entry only when the node is marked, clearing the mark first so that a
	 * mark set during the rebuild stays. A failed rebuild drops the cached scan.
	 */
	protected void clearDirtyBranch(final PortfolioHierarchyTreeNode underNode)
	{
		if (m_dirtyBranch.remove(underNode.getConid()))
		{
			// Dropping the entry keeps getAggregatedPricescan from returning a scan built before
			// the failed rebuild.
			if (aggregateUnderNodePriceVariation(underNode)==null) m_pscanByUndConid.remove(underNode.getConid());
		}
	}

	/**
	 * Primary scans are built from the shared cache on each call and are never stored.
	 */
	protected PriceScan aggregatePrimaryNodePriceVariation(final PortfolioHierarchyTreeNode primaryNode)
	{
		return aggregatePrimaryNode(primaryNode, m_pscanByUndConid);
	}

	/**
	 * Combines the cached scans of the primary's children on one grid of fractional primary moves.
	 * The bounds start from the primary TPS range, measured from its middle, and are narrowed by
	 * each child's span divided by its ratio. Returns null when the primary has no currency or a
	 * child has no cached scan. As the last step, x is shifted by +1.
	 */
	protected PriceScan aggregatePrimaryNode(final PortfolioHierarchyTreeNode primaryNode, HashMap<ContractID, PriceScan> pscanByUndConid)
	{
		final ContractID primaryConid = primaryNode.getConid();
		final ContractParameterIf primCon = PscanEnvironment.getInstance().getContractParam(primaryConid);
		final Currency primaryCurrency = (primCon == null) ?null :primCon.getCurrency();
		if ( primaryCurrency == null) return null;

		double [] maxmin=getPriceRange(primaryNode);
		maxmin=getPriceRange(primaryNode);  //check two times.
      
		//get min(max) of each underlying pricescan after converting to this primaryNode price range
		
		double max=Double.MAX_VALUE,min=Double.MIN_VALUE-max;
		
		double mid=0;
		if ( Double.isNaN(maxmin[0])==false && Double.isNaN(maxmin[1])==false)
		{
			// Example: a TPS range of 110 to 90 gives mid 100, max 0.10 and min -0.10.
			mid=0.5*(maxmin[0]+maxmin[1]);
			max=(maxmin[0]/mid)-1.0; 
			min=(maxmin[1]/mid)-1.0;
		}

		for ( PortfolioHierarchyTreeNode node:primaryNode.getChildren()) {
			
			// Rebuilds the child's cache entry first if it is marked, so the bounds below use
			// current scans.
			clearDirtyBranch(node);
			ContractID conid = node.getConid();
			
			
			PriceScan pscan =pscanByUndConid.get(conid);
			final double ratio = PscanEnvironment.getPrimaryRatio(parent_, node.getConid());
			if (pscan!=null && pscan.size()>0)
			{
				double nodeMid=pscan.getPoint(pscan.size()/2).getX();
				
				// Dividing by the ratio expresses the child's fractional span as a primary move; a
				// ratio of 2 halves it. The swap keeps nodeMax the larger bound when the scan
				// ascends or the ratio is negative.
				double nodeMax=(pscan.getPoint(0).getX()/nodeMid -1)/ratio;
				double nodeMin=(pscan.getPoint(pscan.size()-1).getX()/nodeMid -1)/ratio; 
				
				if (nodeMax<nodeMin) {double tmp=nodeMin;nodeMin=nodeMax; nodeMax=tmp;}
				if(max>nodeMax){
					max=nodeMax;
				}
				if(min<nodeMin){
					min=nodeMin;
				}
			}

			
		}	

		
		
		double [] undPercentChg= new double[this.getNumUnderlyingScenarios()];
		double step=(max-min)/(undPercentChg.length-1);
		for ( int i=0; i<undPercentChg.length; i++) 
		{
			// Points run from max down in equal steps, so the last point equals min.
			undPercentChg[i]=max-(step*i);
		}
		// percent space aggregation scan
		PriceScan scan=new PriceScan();

		{
			double lastX=(undPercentChg[0]/mid)-1.0;
			for (int i = 0; i < undPercentChg.length; ++ i)
			{
				double undPercent = undPercentChg[i];
				// Where the grid crosses from positive to negative, a 0 point is inserted, giving
				// the scan one more point than the grid.
				if (lastX>0 && undPercent<0) scan.addPricePoint(0,0); // add a point at 0 (percent margin)
				scan.addPricePoint(undPercent,0.0);
				lastX=undPercent;
			}
		}

		for (PortfolioHierarchyTreeNode node: primaryNode.getChildren()) {
			PriceScan pscan =pscanByUndConid.get(node.getConid());
			if ( pscan==null) 
			{
				// A child with no cached scan aborts the whole primary scan, whereas an empty
				// cached scan is simply skipped.
				return null;
			}
			if ( pscan.isEmpty()) continue;
			
			if (node.isNoPrice()==false) // stocks and opt
			{
				// The clone is needed because scaleXMid changes the scan, and the cached copy must
				// stay as stored.
				pscan=pscan.clone();
				pscan.scaleXMid();
			}

			// ratios determine how much the primary moves the underlying of the position
			final double ratio = PscanEnvironment.getPrimaryRatio(parent_, node.getConid());

			for (int i = 0; i < scan.size(); ++ i)
			{
				final Point2D pt = scan.getPoint(i); // percent change and $P&L
				final double x = pt.getX();
				final double y =pt.getY();
				// Since x is a fractional primary move, ratio*x+1 is the child's price as a
				// multiple of its middle, and the value is weighted by the ratio as well.
				pt.setLocation(x,y+PriceScan.interp(pscan, ratio*x+1)*ratio);
			}
		}
		
		// convert back to percent values
		for (int i = 0; i < scan.size(); ++ i)
		{
			final Point2D pt = scan.getPoint(i); 
			double x =pt.getX();
			double y = pt.getY();
			// Shifts x from a fractional change to a price relative to the middle; for example,
			// -0.05 becomes 0.95.
			pt.setLocation(x+1,y);
		}

		return scan;
	}

	/**
	 * For a virtual node, rebuilds each marked child and then aggregates the primary. For an
	 * ordinary node, rebuilds it if marked and reads the cache; on a miss it marks and rebuilds
	 * once more. The result can be null or empty when a rebuild fails.
	 */
	public PriceScan getAggregatedPricescan(PortfolioHierarchyTreeNode node)
	{
		PriceScan ps;
		final ContractID conid = node.getConid();
		
		if (node.isVirtual())
		{
			for (final PortfolioHierarchyTreeNode underNode : node.getChildren())
			{
				clearDirtyBranch(underNode);
			}
			ps =aggregatePrimaryNodePriceVariation(node);
		}
		else
		{
			clearDirtyBranch(node);
			ps =m_pscanByUndConid.get(conid);
			if (ps==null)
			{
				setDirtyBranch(conid); clearDirtyBranch(m_hierarchy.getNode(conid));
				ps =m_pscanByUndConid.get(conid);
			}
		}
		return ps;
	}

	/**
	 * Prints diagnostics: the portfolio scan, then, for a named scenario, a direct sum over every
	 * hierarchy contract, and finally each ultimate node's rebuilt scan. Scans with a NaN middle
	 * value are recorded in m_badAggPscanByUndConid. m_isDebug is on throughout and is reset in
	 * finally; exceptions are printed, not thrown.
	 */
	public void dumpDebugLog()
	{
		try
		{
			final VarPortfolioIf portfolio = m_hierarchy.portfolio();
			
			String scenarioID=portfolio.getScenarioId();
			this.m_isDebug=true;
			System.out.println(" >>>> ScanAggregation dump | scneario id: "+((scenarioID==null)? "real time scen." : scenarioID));

		    PriceScan pfScan=this.getPortfolioPricescan();
		    System.out.println("Portfolio level scan ="+pfScan);
		    
		    
		    if ( scenarioID==null) { 
		    	System.out.println(" > The realtime scenario doesn't have deltascan");
		    	return;
		    }

		    double mid =0;

		    int nPosition=0;
		    int k=0;
		    
		    for (ContractID conid: m_hierarchy.getAllHierachyConids())
			{
		    	final ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(conid);
		    	final double conversionRate =(con==null)?1: this.parent_.getConversionRate(con.getCurrency());
		    	final double multi =(con==null)?1: con.getMultiplier();
				final double mescan=m_hierarchy.getPositionSize(conid)*multi*conversionRate;
				PriceScan scan=this.priceSource_.getPriceScan(conid);
				
				
				if ( mescan!=0) {
					nPosition++;
					if (scan==null ||scan.isEmpty()) {
						System.out.println(" >> ERROR: Missing SCAN! "+conid);
						continue;
					}
					
					// Direct estimate from the middle point: value times size, multiplier, FX rate
					// and middle price, summed so it can be compared with the portfolio scan's
					// value at zero.
					double baseMid=scan.getPoint(scan.size()/2).getY()*mescan*scan.getPoint(scan.size()/2).getX();
					mid+=baseMid;
					k++;
				}
				
			}
		    
		    System.out.println("directAdd " +k+ " mid=" +mid +  "pfPscanMid=" +pfScan.eval0(0) );
		    
			Set <PortfolioHierarchyTreeNode> ultimateNodes=m_hierarchy.getUltimateUnderNodes();
			
			PortfolioHierarchyTreeNode []ultimateNodeList=ultimateNodes.toArray( new PortfolioHierarchyTreeNode[0]);
			m_badAggPscanByUndConid.clear();
			double scanMid=0.0;
			for ( final PortfolioHierarchyTreeNode node: ultimateNodeList)
			{
				final ContractID undConid=node.getConid();
				
				// Marking forces every ultimate node to be rebuilt, so the NaN check below sees
				// fresh scans rather than cached ones.
				if (node.isVirtual())
				{
					for (final PortfolioHierarchyTreeNode subnode : node.getChildren())
					{
						this.setDirtyBranch( subnode.getConid());
					}
				}
				else
				{
					this.setDirtyBranch( undConid);
				}
				
				PriceScan scan=this.getAggregatedPricescan(node);
				if (scan==null || scan.size()==0) {
					System.out.println("NULL subpf scan "+undConid);
				}
				else {
					if (Double.isNaN(scan.get(scan.size()/2).getY())) {
						m_badAggPscanByUndConid.put(undConid, scan);
						System.out.println("BAD subpf scan "+undConid+scan);
						dumpScan(node);
					}
				}
				
				
			}
			System.out.println("Scan mid = "+scanMid);
			
		}catch ( Exception e){
			e.printStackTrace();
		}
		finally {
			this.m_isDebug=false;
		}
	}

}
