/*
 * Builds sub-portfolio and whole-portfolio theoretical price sets from per-contract pricescans,
 * and derives value-at-risk figures from them. The constructor creates one PricescanAggregation
 * per entry of PSCANTYPES. Each is backed by a PriceSource that fetches a contract's
 * TheoreticalPriceSet through PscanEnvironment and picks the scan of that type, and every branch
 * of the hierarchy is marked dirty at construction. Sub-portfolio sets read the four aggregated
 * scans and re-centre them on a market price, optionally as percentage change. The portfolio set
 * resamples every sub-portfolio onto their common x range, scales it by its conversion rate and
 * sums the results. The worst-case, perfect-correlation and least-squares methods search 51
 * scenarios for the lowest value change, and a debug dump compares direct per-position sums
 * against the aggregated scans.
 */
package sollerex;

import com.ib.jolt.ref.contract.Contract;
import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;
import com.ib.jolt.util.LogWriter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Set;

import sollerex.PricescanAggregation.PriceSource;
import calvarel.Directory;
import calvarel.ia.PriceScan;
import calvarel.ia.PriceScanIf.PriceScanType;
import calvarel.ia.TheoreticalPriceSet;
import calvarel.ia.TheoreticalPriceSet.UnderDomainType;

public class TPSAggregation
{
   /**
    * Owner that supplies conversion rates, the base currency, the portfolio name, scenarios and
    * the dynamic flag; it is also handed to every PricescanAggregation and to
    * PscanEnvironment.getTPS.
    */
   private final TPSManagerIf parent_;
   /**
    * Order matters: getSubPortfolioTPS sizes its extended-scan array as this length minus one and
    * fills slots 0, 1 and 2 with PVU, PVD and PVT, so PS must stay the one base entry and those
    * three must follow it.
    */
   public  static  PriceScanType[]                                         PSCANTYPES          = new PriceScanType[]
                                                                                               {
         PriceScanType.PS_TYPE_PS,
         PriceScanType.PS_TYPE_PVU,
         PriceScanType.PS_TYPE_PVD,
         PriceScanType.PS_TYPE_PVT
                                                                                               };
   /**
    * Filled once in the constructor with one aggregation per PSCANTYPES entry; later lookups by
    * type rely on every entry being present.
    */
   private final HashMap<PriceScanType, PricescanAggregation>              m_pscanAggByType    = new HashMap<PriceScanType, PricescanAggregation>();
   private final PositionHierarchy                                         m_hierarchy;
   /**
    * Number of points that createVirtualPS resamples each sub-portfolio scan to before the scans
    * are summed in getPortfolioTps.
    */
   public  final static int                                                VAR_PLOT_NUM_POINTS       = 21;
   /**
    * Number of scenarios each VaR search evaluates; with 51 points the middle index 25 is the
    * zero-change scenario that getLeastSqareVar uses as the current portfolio value.
    */
   public  final static int                                                VAR_SEARCH_NUM_POIONTS    = 51;
   /**
    * Cleared after the first non-overlap warning, so that warning is logged once per instance
    * while later failures still throw.
    */
   private  boolean   notReportedPfOverlapProblem_     = true;


   /**
    * Exposes the hierarchy that all aggregations in this instance share.
    */
   public PositionHierarchy hierarchy() { return m_hierarchy; }

   /**
    * Each iteration builds its own anonymous PriceSource that captures the loop's type, so the
    * four aggregations differ only in which scan they read from a contract's set.
    */
   public TPSAggregation(PositionHierarchy hierarchy, TPSManagerIf parent)
   {
      m_hierarchy = hierarchy;
      parent_ = parent;
      for (final PriceScanType type: PSCANTYPES)
      {
         final PricescanAggregation.PriceSource tpsPriceSource = new PricescanAggregation.PriceSource()
         {
            @Override
            public TheoreticalPriceSet getTPS(final ContractID conid)
            {
               // Every lookup goes through the owner, so the contract set comes from the same
               // environment the owner uses.
               return PscanEnvironment.getTPS(parent_, conid);
            }

            @Override
            public double getUnderlyingPscanPrice(final ContractID conid)
            {
               final TheoreticalPriceSet tps = getTPS(conid);
               // MAX_VALUE stands for "no price" when the contract has no set; callers compare
               // against it rather than against NaN.
               return tps == null ? Double.MAX_VALUE : tps.getUnderlyingMidPrice();
            }

            @Override
            public PriceScan getPriceScan(final ContractID conid)
            {
               final TheoreticalPriceSet tps = getTPS(conid);
               final PriceScan pscan = tps == null ? null : tps.getPriceScan(type);
               // Falls back to the set's default scan when it holds no scan of the captured type,
               // so null is returned only when the contract has no set at all.
               return tps == null ? null : pscan != null ? pscan : tps.getPriceScanImpl();
            }
         };

         // All aggregations share the owner and the hierarchy; only the price source differs
         // between them.
         final PricescanAggregation pscanAgg = new PricescanAggregation(parent,
                                                                        hierarchy,
                                                                        tpsPriceSource);
         m_pscanAggByType.put(type, pscanAgg);

      }
      // Marks every conid's branch dirty in all four aggregations, so the first read of any scan
      // computes it from scratch.
      for (final ContractID conid: hierarchy.getAllHierachyConids())
      {
         resetAggregation(conid);
      }
   }

   /**
    * For a virtual ultimate node, each child's branch is dirtied in place of the virtual node's
    * own conid; real nodes are dirtied directly.
    */
   public void resetAggregation()
   {
      for (final PortfolioHierarchyTreeNode node: m_hierarchy.getUltimateUnderNodes())
      {
         if (node.isVirtual())
         {
            for (final PortfolioHierarchyTreeNode subNode: node.getChildren())
            {
               resetAggregation(subNode.getConid());
            }
         }
         else
            resetAggregation(node.getConid());
      }
   }

   /**
    * Dirties the branch in all four aggregations together, so the base and extended scans for the
    * branch are rebuilt from the same inputs on the next read.
    */
   public void resetAggregation(final ContractID undConid)
   {
      for (final PriceScanType type: PSCANTYPES)
      {
         final PricescanAggregation pscanAgg = m_pscanAggByType.get(type);
         pscanAgg.setDirtyBranch(undConid);
      }
   }

   /**
    * Delegates with underlying-order correction on; any missing rate, invalid sub-portfolio set or
    * empty common range is reported through the declared exceptions rather than an invalid set.
    */
   public TheoreticalPriceSet getPortfolioTPS() throws NotOverlappingException,
                                                       MissingConversionRateException,
                                                       TPSAggregation.InvalidTPSException
   {

      final Set<PortfolioHierarchyTreeNode> ultimateNodes = m_hierarchy.getUltimateUnderNodes();
      return getPortfolioTps(ultimateNodes, true);

   }

   /**
    * A conid outside the hierarchy yields an invalid set, not null. No-price nodes are read as
    * percentage change and every other node keeps its absolute x axis.
    */
   public TheoreticalPriceSet getSubPortfolioTPS(final ContractID undConid)
   {
      final PortfolioHierarchyTreeNode node = m_hierarchy.getNode(undConid);

      return node != null ?           node.isNoPrice() ?   getSubPortfolioTPS(node, true) :
                                                           getSubPortfolioTPS(node, false)
                          :           TheoreticalPriceSet.INVALID_TPS(undConid);
   }

   /**
    * Resolves a confidence for the conid and returns null when the node is unknown or no usable
    * confidence is found; otherwise it delegates to the node overload.
    */
   public WorstCaseVar getWorstCaseVar(final ContractID undConid,
                                       final double markPrice,
                                       final ConfidenceSourceIf confidenceSource)
   {
      final PortfolioHierarchyTreeNode node = m_hierarchy.getNode(undConid);
      if (node == null)
         return null;
      // The source signals a missing confidence with MAX_VALUE, which is why the fallback below
      // tests for that value and not NaN.
      double confidenceInterval = confidenceSource.getConfidence(undConid);
      // A missing confidence is replaced by the primary's confidence, if it has one, scaled by this
      // node's primary ratio. This only happens when the parent is a virtual, non-root node. If the value is
      // still MAX_VALUE, the result is null.
      if (confidenceInterval == Double.MAX_VALUE)
      {
         // for those underlying becomes primary after merge, just use primary confidenceInterval for worst case var
         final PortfolioHierarchyTreeNode primaryNode = node.getParent();
         if (!primaryNode.isRoot() && primaryNode.isVirtual())
         {
            final ContractID primaryConid = primaryNode.getConid();
            final double primaryConfidenceInterval = confidenceSource.getConfidence(primaryConid);
            // Example: a primary ratio of 0.5 and a primary confidence of 0.2 give this node a
            // confidence of 0.1.
            if (primaryConfidenceInterval != Double.MAX_VALUE)
               confidenceInterval = PscanEnvironment.getPrimaryRatio(parent_, node.getConid()) *
                                    primaryConfidenceInterval;
         }
         if (confidenceInterval == Double.MAX_VALUE)
            return null;
      }
      return getWorstCaseVar(node, markPrice, confidenceInterval);
   }

   /**
    * Scans 51 underlying scenarios spread evenly over plus and minus the confidence around a
    * reference point on the node's scan. It returns the largest loss relative to the reference
    * value, or null when the inputs, the set or any evaluated value are unusable.
    */
   public WorstCaseVar getWorstCaseVar(final PortfolioHierarchyTreeNode node,
                                       final double markPrice,
                                       final double confidenceInterval)
   {
      // MAX_VALUE, infinity and NaN are all rejected before any scan is read, so the scenario grid
      // below always has finite bounds.
      if (confidenceInterval == Double.MAX_VALUE ||
          Double.isInfinite(confidenceInterval) ||
          Double.isNaN(confidenceInterval))
         return null;
      // if the tps is wrong or missing, then all bets are off!
      final TheoreticalPriceSet tps = getSubPortfolioTPS(node, false);
      // getSubPortfolioTPS normally hands back an invalid set instead of null, so this null check
      // and the empty-scan check below both apply.
      if (tps == null)    // tps is not ready
         return null;
      final PriceScan ps = tps.getPriceScan();

      if (ps == null || ps.isEmpty())
         return null;

      double pfValue = Double.NaN;
      final boolean isPscanAbsolutePrice = tps.undDomainType() == TheoreticalPriceSet.UnderDomainType.AbsolutePrice;
      // Only a real node whose scan uses absolute prices is evaluated around the supplied mark
      // price; virtual nodes and percentage-domain scans use 1.0 as the reference.
      final double markPriceOnPscan = node.isVirtual() || !isPscanAbsolutePrice ? 1.0 : markPrice;
      double minVarPercent = 0.0;
      // Value at the reference point, against which each scenario's change is measured.
      pfValue = PriceScan.interp(ps, markPriceOnPscan);
      double minVar = 0.0;
      if (!Double.isNaN(pfValue))
      {
         final double[] underScenario = new double[VAR_SEARCH_NUM_POIONTS];
         // Example: a confidence of 0.1 gives a step of 0.2 / 50 = 0.004, so the scenarios run
         // from 0.9 to 1.1 times the reference, and i = 25 lands exactly on the reference.
         final double step = confidenceInterval * 2 / (VAR_SEARCH_NUM_POIONTS - 1);
         for (int i = 0; i < VAR_SEARCH_NUM_POIONTS; i++)
            underScenario[i] = (1 - confidenceInterval + step * i) * markPriceOnPscan;
         for (int i = 0; i < VAR_SEARCH_NUM_POIONTS; i++)
         {
            // hit.  look for the minimum case.
            final double y = PriceScan.eval(ps, underScenario[i]) - pfValue;
            // minVar starts at 0, so only losses are recorded; a NaN value is also taken and ends
            // the search, which makes the method return null.
            if (y < minVar || Double.isNaN(y))
            {
               minVar = y;
               // Stored as a fraction of the reference: a scenario at 0.9 times the reference
               // records -0.1.
               minVarPercent = underScenario[i] / markPriceOnPscan - 1; // take percentage in the end as x for each underlying is different
               if (Double.isNaN(minVar))
                  break;
            }
         }
      }
      else
         minVar = Double.NaN;
      // The result keeps the caller's mark price, not the reference value used on the scan.
      return Double.isNaN(minVar) ? null :
                                  new WorstCaseVar(node.getConid(), markPrice, minVarPercent, minVar, node.isVirtual());
   }

   // 1) perfect correlation
   public CorrVar getPerfectCorVar(final double confidenceInterval)
   {
      // Perfect-correlation VaR: a single underlying is read from its own sub-portfolio set, and
      // otherwise the whole-portfolio set is used. Both are treated as having a percentage-change
      // x axis, and the method returns the loss and move of the worst scenario.
      TheoreticalPriceSet tps = null;
      PortfolioHierarchyTreeNode[] ultimateNodeList = null;
      final Set<PortfolioHierarchyTreeNode> ultimateNodes = m_hierarchy.getUltimateUnderNodes();
      // Only a single ultimate node can switch to the sub-portfolio path; with two or more nodes
      // the list stays null.
      if (ultimateNodes.size() == 1)
      {
         ultimateNodeList = ultimateNodes.toArray(new PortfolioHierarchyTreeNode[1]);
         // A lone virtual node is replaced by its children, and the sub-portfolio path is taken
         // only when exactly one child remains.
         if (ultimateNodeList[0] != null && ultimateNodeList[0].isVirtual())
         {
            // if the only underlying node is a primary node, then abandon the primary node and only get
            // the sub portfolio of its (valid) child node.
            ultimateNodeList = ultimateNodeList[0].getChildren().toArray(new PortfolioHierarchyTreeNode[1]);
         }
      }
      // True only when exactly one node remains after the virtual-node replacement above.
      final boolean usingSubPfTps = ultimateNodeList != null && ultimateNodeList.length == 1;
      if (usingSubPfTps)
         tps = getSubPortfolioTPS(ultimateNodeList[0],
                                  true);
      else
      {
         try
         {
            // Any of the three exceptions leaves tps null, and the method then returns null just
            // below.
            tps = getPortfolioTPS();
         }
         catch (NotOverlappingException e)
         {
            ;
         }
         catch (MissingConversionRateException e)
         {
            ;
         }
         catch (InvalidTPSException e)
         {
            ;
         }
      }
      if (tps == null)
         return null;

      final PriceScan ps = tps.getPriceScan();
      if (ps == null || ps.isEmpty())
         return null;

      // On a percentage-change axis, x = 0 is the unchanged underlying, so this is the current
      // value.
      final double pfValue = PriceScan.interp(ps, 0.0);
      double minVar = 0.0;
      double minVarPercent = 0.0;
      if (!Double.isNaN(pfValue))
      {
         final double[] underScenario = new double[VAR_SEARCH_NUM_POIONTS];
         // Example: a confidence of 0.1 gives a step of 0.004, so the scenarios run from -10 to
         // +10 percent in steps of 0.4.
         final double step = confidenceInterval * 2 / (VAR_SEARCH_NUM_POIONTS - 1);
         for (int i = 0; i < VAR_SEARCH_NUM_POIONTS; i++)
            underScenario[i] = (-confidenceInterval + step * i) * 100;
         for (int i = 0; i < VAR_SEARCH_NUM_POIONTS; i++)
         {
            // hit.  look for the minimum case.
            final double y = PriceScan.interp(ps, underScenario[i]) - pfValue;
            // minVar starts at 0, so only losses are kept; a NaN ends the search and yields null.
            if (y < minVar || Double.isNaN(y))
            {
               minVar = y;
               minVarPercent = underScenario[i];
               if (Double.isNaN(minVar))
                  break;
            }
         }
      }
      else
         minVar = Double.NaN;
      // The portfolio path has already scaled each sub-portfolio by its conversion rate in
      // getPortfolioTps, while the sub-portfolio set is unscaled, so only this path applies the
      // rate of the contract's currency here.
      if (usingSubPfTps)
      {
         final ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(ultimateNodeList[0].getConid());
         if (con != null)
            minVar *= parent_.getConversionRate(con.getCurrency());
      }

      // Converts the percent back to a fraction: a worst scenario at -10 percent is reported as
      // -0.1.
      return Double.isNaN(minVar) ? null : new CorrVar(minVarPercent / 100, minVar);
   }
   //2.Least square
   public CorrVar getLeastSqareVar(final ConfidenceSourceIf confidenceSource)
   {
      // Least-squares VaR: every non-empty ultimate node's percentage scan is evaluated along one
      // common factor move, scaled by that node's correlation times its confidence. The values are
      // converted to the base currency and summed per scenario, and the largest drop from the
      // zero-move sum is returned.
      final double[] underScenario = new double[VAR_SEARCH_NUM_POIONTS];
      final double[] var = new double[VAR_SEARCH_NUM_POIONTS];
      // With 51 points and a step of 1/25 the factor runs from -1 to +1, which becomes -100 to
      // +100 in steps of 4 after the multiplication by 100, and i = 25 is 0.
      final double step = 1/25.0;
      for (int i = 0; i < VAR_SEARCH_NUM_POIONTS; i++)
      {
         underScenario[i] = (-1 + step * i ) * 100;
      }

      final Set<PortfolioHierarchyTreeNode> ultimateNodes = m_hierarchy.getUltimateUnderNodes();
      double minVar = 0;
      double minVarPercent = 0;
      // Nodes with an empty sub-portfolio add nothing, so var keeps its zero start for their part
      // of the sum.
      for (final PortfolioHierarchyTreeNode node : ultimateNodes.toArray(new PortfolioHierarchyTreeNode[ultimateNodes.size()]))
      {
         final ContractID undConid = node.getConid();
         if (!m_hierarchy.isSubPortfolioEmpty(node))
         {
            final boolean isPercentized = true;
            // sub pf tps is percetaged already, for the other pf level pscan
            // their underlying domain is percentege as well.
            final TheoreticalPriceSet tps = getSubPortfolioTPS(node, isPercentized);
            // A single invalid node, missing scan, missing contract parameter, missing confidence
            // or NaN value makes the whole result null rather than dropping that node.
            if (!tps.isValid())
               return null;

            final PriceScan ps = tps.getPriceScan();
            if (ps == null || ps.isEmpty())
               return null;
            final ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(undConid);
            if (con == null)
               return null;
            final double corr     = con.getCorrelation();
            final double confidence = confidenceSource.getConfidence(undConid);
            final double conversionRate = parent_.getConversionRate(con.getCurrency());
            // Example: a correlation of 0.8 and a confidence of 0.1 give 0.08, so the factor
            // scenario -100 evaluates this node at an -8 percent move.
            final double covariance = corr * confidence;

            if (Double.MAX_VALUE == confidence
                || Double.isNaN(covariance))
            {
               return null;
            }
            for (int i = 0; i < var.length; i++)
            {
               final double x = underScenario[i] * covariance;
               // The per-scenario sums accumulate across nodes in the base currency, so var[i]
               // ends as the portfolio value under factor scenario i.
               var[i] += PriceScan.eval(ps, x) * conversionRate;
               if (Double.isNaN(var[i]))
               {
                  return null;
               }
            }
         }
      }

      // Index 25 of 51 is the zero-move scenario, the current portfolio value.
      final double pfValue = var[var.length/2];
      for (int i = 0; i < var.length; i++)
      {
         final double v = var[i] - pfValue;
         // A strict comparison keeps the earliest scenario on ties, and minVar stays 0 when no
         // scenario loses value.
         if (v < minVar)
         {
            minVar = v;
            minVarPercent = underScenario[i];
         }
      }
      // The factor move is re-expressed with the reference confidence: with a reference of 0.1 and
      // a worst factor of -100, the move is 0.1 * -100 / 100 = -0.1.
      return Double.isNaN(minVar) ? null : new CorrVar(confidenceSource.getReferenceConfidence() * minVarPercent/100, minVar);
   }

   private TheoreticalPriceSet getPortfolioTps(final Set<PortfolioHierarchyTreeNode> ultimateNodes,
                                               final boolean isCorrectOrder) throws NotOverlappingException,
                                                                                    MissingConversionRateException,
                                                                                    InvalidTPSException
   {
      // The total is always on a percentage-change axis; its base price type follows the owner's
      // dynamic flag.
      TheoreticalPriceSet theTotal = new TheoreticalPriceSet(TheoreticalPriceSet.UnderDomainType.PercentageChange,
                                                             parent_.isDynamic() ?
                                                                   TheoreticalPriceSet.BasePriceType.Dynamic :
                                                                   TheoreticalPriceSet.BasePriceType.Close);
      // An empty hierarchy produces a single point at (0, 0), a valid zero-valued portfolio rather
      // than an invalid set.
      if (ultimateNodes.size() == 0)
      {
         // Set one point at (0,0) on the portfolio pricescan
         final PriceScan zeroPscan = new PriceScan(PriceScanType.PS_TYPE_PS);
         zeroPscan.addPricePoint(0, 0);
         theTotal.addScan(zeroPscan);
         return theTotal;
      }

      // maxX starts at MAX_VALUE and minX at about -MAX_VALUE, so the first valid set narrows both
      // bounds to its own range.
      double maxX = Double.MAX_VALUE;    // this maxX and minX are the newly created range
      double minX = 1 - maxX;
      final boolean isTPSReady = true;
      final LinkedList<TheoreticalPriceSet> subPfTPSList = new LinkedList<TheoreticalPriceSet>();
      ContractID maxConid = ContractID.INVALID_CONID;
      ContractID minConid = ContractID.INVALID_CONID;
      final Currency baseCurrency = parent_.getBaseCurrency();
      for (final PortfolioHierarchyTreeNode node: ultimateNodes.toArray(new PortfolioHierarchyTreeNode[0]))
      {
         final ContractID undConid = node.getConid();
         if (!m_hierarchy.isSubPortfolioEmpty(node))
         {
            final boolean isPercentized = true;
            // sub pf tps is percetaged already, for the other pf level pscan
            // their underlying domain is percentege as well.
            final TheoreticalPriceSet tps = getSubPortfolioTPS(node, isPercentized);
            // The rate is checked before validity, so a node with both problems reports the
            // missing rate.
            final double conversionRate = parent_.getConversionRate(undConid, baseCurrency);
            if (Double.isNaN(conversionRate))
               throw new MissingConversionRateException(undConid + " to " + baseCurrency);
            if (!tps.isValid())
               throw new InvalidTPSException("invalid tps of " + undConid);
            // Order is corrected before the range is read, so the min and max compared below come
            // from the corrected scan.
            if (isCorrectOrder)
               tps.correctUnderlyingOrder();
            // narrow down to the smallest common range
            if (maxX > tps.getMaxX())
            {
               maxX = tps.getMaxX();
               maxConid = undConid;
            }
            if (minX < tps.getMinX())
            {
               minX = tps.getMinX();
               minConid = undConid;
            }
            // The ranges are intersected: [-20, 30] and [-10, 40] leave [-10, 30], while [-20, -5]
            // and [0, 10] leave maxX below minX, which means no common range.
            if (maxX < minX)
            {
               // The warning is logged once per instance, but the exception is thrown every time.
               if (notReportedPfOverlapProblem_)
               {
                  LogWriter.Warn(this,
                                 "Cannot get portfolio pricescan as pricescan range doesn't overlap.  " +
                                 "maxTps " + maxConid + "=" + maxX + " " +
                                 "minTps " + minConid + "=" + minX);
                  notReportedPfOverlapProblem_ = false;
               }
               throw new NotOverlappingException(" maxTps " + maxConid + "=" + maxX + " " +
                                                 "minTps " + minConid + "=" + minX);
            }
            // Scales the sub-portfolio set into the base currency before it is queued for summing;
            // the set itself is changed.
            tps.scale(conversionRate);
            subPfTPSList.add(tps);
         }
      }

      // maxX still at MAX_VALUE means no sub-portfolio was collected, so an invalid set is
      // returned instead of an empty sum.
      if (!isTPSReady ||
          maxX == Double.MAX_VALUE ||
          subPfTPSList.size() == 0)
         theTotal = TheoreticalPriceSet.INVALID_TPS(ContractID.INVALID_CONID);
      else
      {
         //  take sub pf one by one to add up
         for (final TheoreticalPriceSet subpfTps : subPfTPSList)
         {
            final ContractID conid = subpfTps.getConid();
            final ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(conid);
            // For cash pairs the mode passed to createVirtualPS depends on the currencies. A pair
            // with neither leg in the base currency uses 0, which evaluates each point at zero
            // change and so adds a flat scan. A pair whose foreign leg is the base currency uses
            // -1 to invert the move, and every other case uses 1.
            if (con != null && Contract.AssetType.CASH.equals(con.getAssetType()))
            {
               final Currency currency = con.getCurrency();
               final Currency foreignCurrency = con.getForeignCurrency();
               if (currency != null && foreignCurrency != null &&
                   !currency.equals(baseCurrency) && !foreignCurrency.equals(baseCurrency))
               {
                  theTotal.add(createVirtualPS(subpfTps,
                                               minX,
                                               maxX,
                                               VAR_PLOT_NUM_POINTS,
                                               0));
               }
               else if (currency != null && foreignCurrency != null &&
                        foreignCurrency.equals(baseCurrency) && !currency.equals(baseCurrency))
                  theTotal.add(createVirtualPS(subpfTps,
                                               minX,
                                               maxX,
                                               VAR_PLOT_NUM_POINTS,
                                               -1));
               else
                  theTotal.add(createVirtualPS(subpfTps,
                                               minX,
                                               maxX,
                                               VAR_PLOT_NUM_POINTS,
                                               1));
            }
            else
               // take sub pf percentagized pricescan
               theTotal.add(createVirtualPS(subpfTps,
                                            minX,
                                            maxX,
                                            VAR_PLOT_NUM_POINTS,
                                            1));
            if (theTotal.getMaxY() == 0.0 ||      // empty array or invalid pscan
                Double.isNaN(theTotal.getMaxY()))
            {
               theTotal.add(createVirtualPS(subpfTps,
                                            minX,
                                            maxX,
                                            VAR_PLOT_NUM_POINTS,
                                            1));
            }
         }
      }
      // May be the invalid set chosen above; the exceptions cover the other failures.
      return theTotal;
   }

   // get sub portfolio pscan
   private TheoreticalPriceSet getSubPortfolioTPS(
         final PortfolioHierarchyTreeNode node,
         boolean percentized)
   {
      // Starts as the invalid set, so an early return or a caught exception below still hands back
      // an invalid set for this conid.
      TheoreticalPriceSet tps = TheoreticalPriceSet.INVALID_TPS(node.getConid());

      try
      {
         // get the money-on-the-line of a sub portfolio and its pscan.
         final ContractParameterIf con = PscanEnvironment.getInstance().getContractParam(node.getConid());
         // A contract with no parameters is treated as not a bond.
         final boolean isBond = con == null ? false : Contract.AssetType.BOND.equals(con.getAssetType());
         // Sized to hold the three non-base types, in PSCANTYPES order after PS.
         final PriceScan[] extPscan = new PriceScan[PSCANTYPES.length - 1];
         // A node whose parent is a real, non-root contract is treated as a derivative leg of that
         // contract.
         final PortfolioHierarchyTreeNode parentNode = node.getParent();
         //potential issue:  derivatives will always use percentage change for each leg
         final boolean isDerv = parentNode != null &&
                                !parentNode.isRoot() &&
                                !parentNode.isVirtual();
         // MAX_VALUE until an underlying price is found; it also marks "no price" for derivative
         // legs and bonds.
         double marketPrice = Double.MAX_VALUE;
         if (!isDerv && !isBond)
         {
            // Market price input is only meaningful when all members in the
            // sub portfolio has the same currency.  It is also ONLY
            // necessary when the sub portfolio pricescan were created
            // based on absolute price.
            final Double underlyingMarketPrice = getUnderlyingMarketPrice(node.getConid());
            if (underlyingMarketPrice != null)
               marketPrice = underlyingMarketPrice;
         }
         final PricescanAggregation baseAgg = m_pscanAggByType.get(PriceScanType.PS_TYPE_PS);
         final PriceScan pscan = baseAgg.getAggregatedPricescan(node);
         final PriceScan futPscan = baseAgg.getFutAggregatedPricescan(node);
         extPscan[0] = m_pscanAggByType.get(PriceScanType.PS_TYPE_PVU).getAggregatedPricescan(node);
         extPscan[1] = m_pscanAggByType.get(PriceScanType.PS_TYPE_PVD).getAggregatedPricescan(node);
         extPscan[2] = m_pscanAggByType.get(PriceScanType.PS_TYPE_PVT).getAggregatedPricescan(node);
         // Missing base or future scans give an invalid set; missing extended scans only mark the
         // extended set incomplete later.
         if (pscan == null || futPscan == null)
            return TheoreticalPriceSet.INVALID_TPS(node.getConid());

         final boolean isTakenFromPscan = node.isVirtual() || node.isNoPrice() || isDerv || Double.isNaN(marketPrice);
         // The scan's middle point is used as the market price when the scan has points and the
         // node's own price is unsuitable or invalid, when the price is zero, or for bonds.
         // Example: a five-point scan uses point index 2.
         if ((pscan.size() > 0 &&
              (isTakenFromPscan ||
               !Directory.getInstance().getIaAdapter().sIsValidNonNegativeValue(marketPrice))) ||
             marketPrice == 0.0 ||
             isBond)
         {
            // if we got here, then either 1) this node represent one of the following:
            //    a) an empty position
            //    b) a derivative
            //    c) a primary
            //    d) one of non-primaries without underlying price
            //    or
            // 2) part of the underlyings are futures on some underlyings.
            // we are going to use the middle point of this pricescan as the marketPrice
            marketPrice = pscan.getPoint((pscan.size() / 2)).getX();
         }

         // Negative prices are rejected; zero is allowed but handled below.
         if (marketPrice < 0.0)
         {
            return TheoreticalPriceSet.INVALID_TPS(node.getConid());
         }
         final PriceScan newPscan = new PriceScan();
         final PriceScan[] newExtPscan = new PriceScan[extPscan.length];
         // A zero price cannot be a divisor in the percentage formula, so the scan keeps absolute
         // x in that case.
         if (marketPrice == 0.0)
            percentized = false;
         final boolean hasExtPscan = evaluatedPscan(newPscan,
                                                    newExtPscan,
                                                    pscan,
                                                    extPscan,
                                                    futPscan,
                                                    marketPrice,
                                                    percentized);
         // The domain label depends only on isNoPrice, not on whether the points were converted to
         // percentages.
         final UnderDomainType undDomainType = node.isNoPrice() ? UnderDomainType.PercentageChange : UnderDomainType.AbsolutePrice;
         tps = createTps(newPscan,
                         newExtPscan,
                         hasExtPscan,
                         undDomainType);
         // getPortfolioTps later reads the conid from the set to look up contract parameters, so
         // it must be stamped here.
         tps.conid(node.getConid());
      }
      catch (final Throwable e)
      {
         // Any failure is logged and the last value of tps is returned, normally the initial
         // invalid set.
         LogWriter.Error(this, e);
      }
      return tps;
   }

   // Create a TheoreticalPriceSet from the evaluated base pricescan and,
   // when complete, the extended pricescans.
   private TheoreticalPriceSet createTps(final PriceScan pscan,
                                         final PriceScan[] extPscan,
                                         final boolean hasExtPscan,
                                         final UnderDomainType undDomainType)
   {
      final TheoreticalPriceSet tps = new TheoreticalPriceSet(undDomainType,
                                                              parent_.isDynamic() ?
                                                                    TheoreticalPriceSet.BasePriceType.Dynamic :
                                                                    TheoreticalPriceSet.BasePriceType.Close
                                                              );

      // Extended scans are attached only when all three are complete; otherwise the set carries
      // just the base scan.
      if (hasExtPscan)
         tps.addOldScan(pscan,
                        extPscan);
      else
         tps.addOldScan(pscan,
                        null);
      return tps;
   }

   // Fills newPscan and newExtPscan from the aggregated pricescans; returns whether the extended pricescans are complete.
   private boolean evaluatedPscan(
         final PriceScan newPscan,
         final PriceScan[] newExtPscan,
         final PriceScan pscan,
         final PriceScan[] extPscan,
         final PriceScan futPscan,
         final double marketPrice,
         final boolean percentized)
   {
      // for a future on future case, we only consider correction coming from underlying
      // future, but not underlying underlying. prescan here is underlying underlying pricescan,
      // futPrice is underlying price, futPscan is underlying pricescan
      final double futMarket = futPscan.size() == 0 ?
                                     0.0 :
                                     futPscan.eval0(marketPrice);
      // One correction per base point: the future scan's value at that point's x minus its value
      // at the market price. Example: 7 at x = 110 and 5 at the market price 100 give 2. An empty
      // future scan gives zeros, so the base passes through unchanged.
      final double yFut[] = new double[pscan.size()];
      for (int i = 0; i < pscan.size(); i++)
         // future correction at each pricescan point, relative to the market price
         yFut[i] = futPscan.size() == 0 ?
                         0.0 :
                         PriceScan.eval(futPscan,
                                        pscan.getPoint(i).getX()) -
                         futMarket;
      //base pscan
      double lastX = pscan.size() == 0 ? 0 : pscan.getPoint(0).getX();
      // Each output point is the base point, possibly moved to percent, with its future correction
      // added.
      for (int i = 0; i < pscan.size(); i++)
      {
         final double currentX = pscan.getPoint(i).getX();
         // Example: a market price of 100 and an x of 110 give 10 when percentized.
         final double x = percentized ? (currentX - marketPrice) / marketPrice * 100.0 : currentX;
         final double y = pscan.getPoint(i).getY();
         // When the market price lies strictly between two consecutive x values, a point at the
         // market (0 when percentized) is inserted before the current one, so the output gains one
         // point. A market price equal to an x adds nothing.
         if (lastX < marketPrice && marketPrice < currentX ||
             lastX > marketPrice && marketPrice > currentX)
         {
            // interpolate creates a current market price point.
            final double x1 = (percentized ? 0.0 : marketPrice);
            newPscan.addPricePoint(
                                   x1,
                                   pscan.eval0(marketPrice));
         }
         newPscan.addPricePoint(x,
                                y + yFut[i]);
         lastX = currentX;
      }
      //ext pscan
      boolean hasExtPscan = true;
      // A null extended scan stops the work at once and returns false, leaving the later output
      // slots null.
      for (int i = 0; i < extPscan.length; i++)
      {
         if (extPscan[i] == null)
         {
            hasExtPscan = false;
            break;
         }
         if (newExtPscan[i] == null)
            newExtPscan[i] = new PriceScan();
         // An empty scan marks the result incomplete, but its output slot still exists.
         if (extPscan[i].size() == 0)
            hasExtPscan = false;            // none existing IV pscan;
         // Extended point j is placed at base point j's x and gets the base correction yFut[j], so
         // the extended scans are read on the base scan's grid.
         lastX = pscan.size() == 0 ? 0 : pscan.getPoint(0).getX();
         for (int j = 0; j < extPscan[i].size(); j++)
         {
            final double currentX = pscan.getPoint(j).getX();
            final double x = percentized ? (currentX - marketPrice) / marketPrice * 100.0 : currentX;
            final double y = extPscan[i].getPoint(j).getY();
            // A MAX_VALUE y marks a missing value; the scan is then incomplete and the loop stops.
            if (y == Double.MAX_VALUE)
            {
               hasExtPscan = false;
               break;
            }
            if (lastX < marketPrice && marketPrice < currentX ||
                lastX > marketPrice && marketPrice > currentX)
            {
               // interpolate creates a current market price point.
               final double x1 = (percentized ? 0.0 : marketPrice);
               newExtPscan[i].addPricePoint(
                                            x1,
                                            extPscan[i].eval0(marketPrice));
            }
            newExtPscan[i].addPricePoint(x,
                                         y + yFut[j]);
            lastX = currentX;
         }
         // Returns on the first incomplete scan, so later slots of newExtPscan may stay null.
         if (!hasExtPscan)
            return hasExtPscan;
      }
      return hasExtPscan;
   }

   // provides the market price of the underlying for the portfolio's scenario,
   // falling back to the underlying mid price of its TPS.
   public double getUnderlyingMarketPrice(final ContractID conid)
   {
      // The price is keyed by the conid's scenario when it has one, otherwise by the portfolio
      // name.
      final String scenario = parent_.getScenarioForConid(conid);
      double price = PscanEnvironment.getInstance().getPrice(
                                                             conid,
                                                             scenario == null ?
                                                                   parent_.getPortfolioName() :
                                                                   scenario);

      // NaN and zero both fall back to the contract set's underlying mid price, and a missing set
      // gives MAX_VALUE.
      if (Double.isNaN(price) ||
          price == 0)
      {
         final TheoreticalPriceSet tps = PscanEnvironment.getTPS(parent_, conid);
         price = (tps != null ?
                        tps.getUnderlyingMidPrice() :
                        Double.MAX_VALUE);
      }
      return price;
   }

   // returns MAX_VALUE when the underlying price or the tps is not available
   protected static double getVirtualPrice (
         final TheoreticalPriceSet tps,
         final double undPrice)
   {
      if (undPrice == Double.MAX_VALUE)
         return Double.MAX_VALUE;
      // Evaluates the set's default scan at the underlying price, giving the set's value at that
      // price.
      return tps != null && tps.isValid() ?
                   tps.getPriceScanImpl().eval0(undPrice) :
                   Double.MAX_VALUE;
   }

   /**
    * Resamples the sub portfolio pricescans of every type on the common [min, max] range.
    */
   private TheoreticalPriceSet createVirtualPS(
         final TheoreticalPriceSet subpfTps,
         final double min,
         final double max,
         final int nPoints,
         final int cashInversion)
   {
      // The new set is on a percentage-change axis and keeps the sub-portfolio's base price type.
      final TheoreticalPriceSet tps = new TheoreticalPriceSet(TheoreticalPriceSet.UnderDomainType.PercentageChange, subpfTps.getBasePriceType());
      for (final PriceScanType type: PSCANTYPES)
      {
         PriceScan ps = subpfTps.getPriceScan(type);
         if (ps == null)         // if varTPS does not have ps info, then use base TPS
            ps = subpfTps.getPriceScan();
         final PriceScan newPs = new PriceScan(type);
         // Every type is resampled over the same range with the same cash mode, so the summed
         // scans share one x grid.
         setNewPS(ps, max, min, nPoints, newPs, cashInversion);
         tps.addScan(newPs);
      }
      return tps;
   }

   /**
    * Fills newPs with nPoints values of ps, running from max down to min. When the range spans
    * zero, one of the points is placed exactly at zero.
    */
   private void setNewPS(
         final PriceScan ps,
         final double max,
         final double min,
         final int nPoints,
         final PriceScan newPs,
         final int cashInversion)
   {
      double step = 0;
      // Example: min -9, max 29 and 21 points give a step of 38 / 19 = 2, producing 29, 27, ...,
      // 1, then an inserted 0, then -1 down to -9, which is 21 points in all.
      if (min < 0 && max > 0)
      {
         step = (max - min) / (nPoints - 2);
         // if zero is in the middle, then put it on the graph
         // we extend one point to 0 for negative price to price range.
         boolean firstMetNeg = false;
         int i = 0;
         while (i < nPoints - 1)
         {
            double underPrice = max - i * step;
            // continue does not advance i, so the same negative price is added on the next pass,
            // right after the inserted zero.
            if (underPrice < 0 && !firstMetNeg)
            {
               firstMetNeg = true;
               underPrice = 0;
               addPricePoint(newPs,
                             ps,
                             underPrice,
                             cashInversion);
               continue;
            }
            addPricePoint(newPs,
                          ps,
                          underPrice,
                          cashInversion);
            i++;
         }
      }
      else
      {                              // strictly negative or positive domain
         // Example: min 0, max 20 and 21 points give a step of 1 and the points 20, 19, ..., 0.
         step = (max - min) / (nPoints - 1);
         for (int i = nPoints - 1; i >= 0; i--)
         {
            final double underPrice = i * step + min;
            addPricePoint(newPs,
                          ps,
                          underPrice,
                          cashInversion);
         }
      }
   }

   // cashInversion: -1 evaluates at the inverted percentage change, 0 at zero change, otherwise at the change itself
   private void addPricePoint(
         final PriceScan newPs,
         final PriceScan ps,
         final double underPrice,
         final int cashInversion)
   {
      switch (cashInversion)
      {
         case -1:
            // Converts a change in one quote to the change in its inverse: +25 percent becomes
            // -2500 / 125 = -20 percent, and -20 percent becomes 2000 / 80 = +25 percent.
            final double invUnderPrice = -100.0 * underPrice / (100.0 + underPrice);
            newPs.addPricePoint(underPrice,
                                ps.eval0(invUnderPrice));
            break;

         // Every point takes the value at zero change, so the resulting scan is flat.
         case 0:
            newPs.addPricePoint(underPrice,
                                ps.eval0(0));
         break;

         case 1:
         {
            newPs.addPricePoint(underPrice,
                                ps.eval0(underPrice));
         }
         break;
         // Any other mode behaves like 1.
         default:
            newPs.addPricePoint(underPrice,
                                ps.eval0(underPrice));
      }
   }

   /**
    * Thrown by getPortfolioTps when the sub-portfolio x ranges have no common interval; the
    * message names the conids that set the two bounds.
    */
   public static class NotOverlappingException extends Exception
   {
      public NotOverlappingException(final String msg)
      {
         super(msg);
      }
   }

   /**
    * Thrown by getPortfolioTps when a node's conversion rate to the base currency is NaN.
    */
   public static class MissingConversionRateException extends Exception
   {
      public MissingConversionRateException(final String msg)
      {
         super(msg);
      }
   }

   /**
    * Thrown by getPortfolioTps when a non-empty node's sub-portfolio set is invalid.
    */
   public static class InvalidTPSException extends Exception
   {
      public InvalidTPSException(final String msg) {super(msg);}
   }

   // **********************************************************************
   // ****** TEST UTILITY ****************************
   // **********************************************************************
   public void dumpDebugLog()
   {
      // Prints diagnostics to standard output. It sums each position's middle scan value, builds
      // the portfolio set, then rebuilds every sub-portfolio and prints the common-range bounds.
      // Debug mode is on for all aggregations throughout and is switched off in the finally block.
      final String pfName = parent_.getPortfolioName();
      System.out.println(
            " TPSAggregation dump " + pfName);
      try
      {
         // Turned on for all four aggregations, and reset in finally even when a step throws.
         for (final PricescanAggregation pscanAgg: m_pscanAggByType.values())
            pscanAgg.setDebug(true);
         double mid = 0;
         double midVolUp = 0;
         double midVolDn = 0;
         double midTDown = 0;
         double mid1 = 0;
         double midVolUp1 = 0;
         double midVolDn1 = 0;
         double midTDown1 = 0;

         final PricescanAggregation baseAgg = m_pscanAggByType.get(PriceScanType.PS_TYPE_PS);
         final PriceSource priceSource = baseAgg.getPriceSource();
         int nPosition = 0;
         final VarPortfolioIf portfolio = m_hierarchy.portfolio();

         // For OSA, the conid alone does not identify a cached object.  The whole flow is not tested for OSA,
         // particularly the pricesource in following code, should specify the scenario thru PriceSource

         final String scenarioID = portfolio.getScenarioId();
         // A non-null scenario id switches off the missing-extended-scan reports below and enables
         // compareNode for each node.
         final boolean isOSA = scenarioID != null;
         for (final ContractID conid: m_hierarchy.getAllHierachyConids())
         {
            final double conversionRate = parent_.getConversionRate(PscanEnvironment.getInstance().getContractParam(conid).getCurrency());
            final double positionSize = m_hierarchy.getPositionSize(conid);
            // Scales a scan value to the position's money value in the base currency.
            final double m = positionSize *
                             m_hierarchy.getMultiplier(conid) *
                             conversionRate;
            final TheoreticalPriceSet tps = priceSource.getTPS(conid);
            // Zero-size positions are neither counted nor checked.
            if (positionSize != 0)
            {
               if (Double.isNaN(conversionRate))
               {
                  Currency currency = PscanEnvironment.getInstance().getContractParam(conid).getCurrency();
                  System.out.println(" >> ERROR: Missing Conversion Rate! " +
                                     conid +
                                     " Currency=" +
                                     currency);
               }
               nPosition++;
               if (tps == null ||
                   tps.isEmpty())
               {
                  System.out.println(" >> ERROR: Missing TPS! " + conid);
                  continue;
               }
               final PriceScan baseScan = tps.getPriceScan(PriceScanType.PS_TYPE_PS);
               if (baseScan == null ||
                   baseScan.isEmpty())
               {
                  System.out.println(" >> ERROR: Missing Basescan! " + conid);
                  continue;
               }
               final PositionIf position = portfolio.getPosition(conid);
               if (position == null)
               {
                  System.out.println(" >> Warning: there isn't any position for conid " + conid);
                  continue;
               }
               Contract.AssetType type = position.getAssetType();
               PriceScan volUpScan = null;
               PriceScan volDownScan = null;
               PriceScan tdScan = null;
               // Only option-like positions read extended scans; for the rest the three extended
               // sums receive the base value.
               if (Contract.isLikeOpt(  type ))
               {
                  volUpScan = tps.getPriceScan(PriceScanType.PS_TYPE_PVU);
                  if (!isOSA)
                  {
                     if (volUpScan == null ||
                         volUpScan.isEmpty())
                     {
                        System.out.println(" >> ERROR: Missing Volup! " + conid);
                     }
                  }
                  volDownScan = tps.getPriceScan(PriceScanType.PS_TYPE_PVD);
                  if (!isOSA)
                  {
                     if (volDownScan == null ||
                         volDownScan.isEmpty())
                     {
                        System.out.println(" >> ERROR: Missing Voldn! " + conid);
                     }
                  }
                  tdScan = tps.getPriceScan(PriceScanType.PS_TYPE_PVT);
                  if (!isOSA)
                  {
                     if (tdScan == null ||
                         tdScan.isEmpty())
                     {
                        System.out.println(" >> ERROR: Missing tdn! " + conid);
                     }
                  }
               }

               // Uses the point at index size / 2, for example index 2 of a five-point scan.
               final double baseMid = baseScan.getPoint(baseScan.size() / 2).getY() * m;
               mid += baseMid;
               midVolUp += volUpScan == null ? baseMid : volUpScan.getPoint(volUpScan.size() / 2).getY() * m;
               midVolDn += volDownScan == null ? baseMid : volDownScan.getPoint(volDownScan.size() / 2).getY() * m;
               midTDown += tdScan == null ? baseMid : tdScan.getPoint(tdScan.size() / 2).getY() * m;

               //To back out futures
               if (!Contract.AssetType.FUT.equals(type))
               {
                  mid1 += baseMid;
                  midVolUp1 += volUpScan == null ? baseMid : volUpScan.getPoint(volUpScan.size() / 2).getY() * m;
                  midVolDn1 += volDownScan == null ? baseMid : volDownScan.getPoint(volDownScan.size() / 2).getY() * m;
                  midTDown1 += tdScan == null ? baseMid : tdScan.getPoint(tdScan.size() / 2).getY() * m;
               }
            }
         }
         System.out.println(
               " >> PriceScan direct aggregation value:" + nPosition + " Non-Zero positions" + "(without Fut markToMarket)" + " base=" + mid + " volup=" + midVolUp + " voldown=" + midVolDn + " tDown=" + midTDown);
         System.out.println(
               " >> PriceScan direct aggregation value:" + nPosition + " Non-Zero positions" + "(Mark to Fut market)" + " base=" + mid1 + " volup=" + midVolUp1 + " voldown=" + midVolDn1 + " tDown=" + midTDown1);
         // Any exception leaves pfTps null after printing, which then reports that no scan was
         // produced.
         TheoreticalPriceSet pfTps = null;
         try
         {
            pfTps = getPortfolioTPS();
         }
         catch (final TPSAggregation.InvalidTPSException e)
         {
            System.out.println(">> Invalid TPS " + e.getMessage());
         }
         catch (final NotOverlappingException e)
         {
            System.out.println(">> Overlapping problem: " + e.getMessage());
         }
         catch (final MissingConversionRateException e)
         {
            System.out.println(">> Missing conversion rate: " + e.getMessage());
         }
         if (pfTps == null)
            System.out.println(">> No pricescan Produced");
         else
         {
            final PriceScan pscan = pfTps.getPriceScanImpl();
            System.out.println(" >> pfScan: " + pscan);
            final PriceScan volUpScan = pfTps.getPriceScan(PriceScanType.PS_TYPE_PVU);
            final PriceScan volDownScan = pfTps.getPriceScan(PriceScanType.PS_TYPE_PVD);
            final PriceScan tdScan = pfTps.getPriceScan(PriceScanType.PS_TYPE_PVT);
            // On the portfolio's percentage-change axis, x = 0 is the current value, comparable
            // with the sums above.
            final double baseMid = pscan.eval0(0.0);
            midVolUp = volUpScan == null ? baseMid : volUpScan.eval0(0.0);
            midVolDn = volDownScan == null ? baseMid : volDownScan.eval0(0.0);
            midTDown = tdScan == null ? baseMid : tdScan.eval0(0.0);

            System.out.println(
                  " >> Portfolio PriceScan(With Fut markToMarket)" + " mid point base=" + baseMid + " volup=" + midVolUp + " voldown=" + midVolDn + " tDown=" + midTDown);
         }
         // Repeats the range intersection of getPortfolioTps without throwing, also keeping the
         // sets that set each bound.
         double maxX = Double.MAX_VALUE;
         double minX = 1 - maxX;
         final LinkedList<TheoreticalPriceSet> subPfTPSList = new LinkedList<TheoreticalPriceSet>();
         ContractID maxConid = ContractID.INVALID_CONID;
         ContractID minConid = ContractID.INVALID_CONID;
         TheoreticalPriceSet maxTps = null;
         TheoreticalPriceSet minTps = null;
         // Dirties every branch first, so the sub-portfolio sets below are rebuilt rather than
         // read from earlier aggregation.
         resetAggregation();

         for (final PortfolioHierarchyTreeNode node: m_hierarchy.getUltimateUnderNodes())
         {
            final ContractID undConid = node.getConid();
            if (m_hierarchy.isSubPortfolioEmpty(node))
               continue;
            if (isOSA)
               compareNode(node);

            // The node's branch is dirtied again right before it is read.
            resetAggregation(node.getConid());
            TheoreticalPriceSet tps = getSubPortfolioTPS(node, true);
            if (tps == null ||
                !tps.isValid())
            {
               // For an invalid primary, each child is checked, and children with a missing or
               // empty set are dirtied before the primary is retried.
               if (node.isVirtual())
               {
                  System.out.println(" >> INVALID Primary TPS! " + node.getConid());
                  for (final PortfolioHierarchyTreeNode subNode: node.getChildren())
                  {
                     if (isOSA)
                        compareNode(subNode);
                     final TheoreticalPriceSet subTps = getSubPortfolioTPS(subNode, false);
                     if (subTps == null ||
                         subTps.isEmpty())
                     {
                        System.out.println(" >> INVALID TPS_! " + subNode.getConid());
                        resetAggregation(subNode.getConid());
                     }
                  }
               }
               else
               {
                  System.out.println(" >> INVALID TPS! " + node.getConid());
                  resetAggregation(node.getConid());
               }
               // Second attempt after dirtying; a now-valid set is reported as revived.
               tps = getSubPortfolioTPS(node, true);
               if (tps != null &&
                   tps.isValid())
               {
                  System.out.println(" >> REVIVE TPS! " + node.getConid());
               }
            }

            if (tps != null &&
                tps.isValid())
            {
               // Matches getPortfolioTps, which corrects the order before reading the range.
               tps.correctUnderlyingOrder();
               if (maxX > tps.getMaxX())
               {
                  maxX = tps.getMaxX();
                  maxConid = undConid;
                  maxTps = tps;
               }
               if (minX < tps.getMinX())
               {
                  minX = tps.getMinX();
                  minConid = undConid;
                  minTps = tps;
               }
               subPfTPSList.add(tps);
            }
         }
         // Without a common range, the children of any primary node behind either bound are also
         // printed.
         if (maxX < minX)
         {
            System.out.println(
                  "Cannot get portfolio pricescan as pricescan range doesn't overlap.  \n" + "maxTps " + maxConid + "=" + maxX + maxTps + " \n" + "minTps " + minConid + "=" + minX + minTps);
            if (m_hierarchy.getPrimNode(maxConid) != null)
            {
               System.out.print("maxTps is from primary node with alias: ");
               printPrimaryInfo(m_hierarchy.getPrimNode(maxConid));
            }
            if (m_hierarchy.getPrimNode(minConid) != null)
            {
               System.out.print("minTps is from primary node with alias: ");
               printPrimaryInfo(m_hierarchy.getPrimNode(minConid));
            }
         }
         else
            System.out.println(
                  " maxTps " + maxConid + "=" + maxX + maxTps + " \n" + "minTps " + minConid + "=" + minX + minTps);
      }
      catch (final Exception e)
      {
         // Exceptions are printed rather than propagated, and the finally block still resets debug
         // mode.
         e.printStackTrace();
      }
      finally
      {
         for (final PricescanAggregation pscanAgg: m_pscanAggByType.values())
            pscanAgg.setDebug(false);
      }

   }

   private void compareNode(
         final PortfolioHierarchyTreeNode underNode)
   {
      // Compares the money value of the node's non-future positions at their scan midpoints with
      // the aggregated sub-portfolio scan. It reads that scan both with absolute x at its middle
      // point and percentized at zero change, and prints when either gap reaches 100.
      final PricescanAggregation baseAgg = m_pscanAggByType.get(PriceScanType.PS_TYPE_PS);
      final PriceSource priceSource = baseAgg.getPriceSource();

      double mid = 0;
      final VarPortfolioIf portfolio = m_hierarchy.portfolio();
      final double underlyingPrice = getUnderlyingMarketPrice(underNode.getConid());
      final double queryUndprice = priceSource.getUnderlyingPscanPrice(underNode.getConid());
      for (final ContractID conid: m_hierarchy.getConidSubSet(underNode))
      {
         final double conversionRate = parent_.getConversionRate(PscanEnvironment.getInstance().getContractParam(conid).getCurrency());
         final double m = m_hierarchy.getPositionSize(conid) *
                          m_hierarchy.getMultiplier(conid) * conversionRate;
         // Positions with zero size, zero multiplier or zero rate are skipped; a NaN rate is not.
         if (m == 0)
            continue;
         final PositionIf position = portfolio.getPosition(conid);
         if (position == null)
         {
            System.out.println(" >> Warning! Missing position for conid " + conid);
            continue;
         }
         Contract.AssetType type = position.getAssetType();
         final TheoreticalPriceSet tps = priceSource.getTPS(conid);
         // A contract without a set adds nothing to mid.
         if (tps != null)      // skip empty tps
         {
            final PriceScan baseScan = tps.getPriceScanImpl();
            final double tpsY = baseScan.getPoint(baseScan.size() / 2).getY();
            final double baseMid = tpsY * m;

            if (!Contract.AssetType.FUT.equals(type))
               mid += baseMid;
         }
      }

      final String isPrimaryStr = underNode.isVirtual() ? "Primary " : "NonPrimary";
      // Only the base aggregation is dirtied, since only base scans are compared here.
      baseAgg.setDirtyBranch(underNode.getConid());
      // The false call keeps absolute x for the midpoint check, and the true call gives a
      // percentage axis read at zero change.
      final TheoreticalPriceSet tpsNoDrift = getSubPortfolioTPS(underNode, false);
      final TheoreticalPriceSet tpsDrift = getSubPortfolioTPS(underNode, true);
      final PriceScan scan = tpsNoDrift.getPriceScanImpl();
      if (scan.isEmpty())
      {
         System.out.println(">> Warning! pscan is empty " + tpsNoDrift.getConid());
         return;
      }

      double scanMid = scan.getPoint(scan.size() / 2).getY();
      if (scan.size() % 2 == 0)   // even size: take the lower middle point when the underlying price is at or below the middle x
      {
         final double pscanX = scan.getPoint(scan.size() / 2).getX();
         if (underlyingPrice <= pscanX)
            scanMid = scan.getPoint(scan.size() / 2 - 1).getY();
      }

      // Example: a direct sum of 1000 and a scan midpoint of 1080 differ by 80, below the
      // threshold of 100, so nothing is printed unless the drift reaches it.
      final double diff = scanMid - mid;
      final double drift = tpsDrift.getPriceScanImpl().eval0(0.0) - mid;
      if (Math.abs(diff) >= 100 ||
          Math.abs(drift) >= 100)
         System.out.println(
               " >> " + isPrimaryStr + underNode.getConid() + " undPrc= " + underlyingPrice + " pscanUndprc=" + queryUndprice + " futureCorr=" + diff + " totalChg=" + drift);
   }

   /**
    * Prints the conids of the primary's children on one line for the overlap report.
    */
   private void printPrimaryInfo(final PortfolioHierarchyTreeNode primaryNode)
   {

      for (final PortfolioHierarchyTreeNode node : primaryNode.getChildren()) {
         System.out.print(node.getConid() + " ");
      }
      System.out.println();
   }
}
