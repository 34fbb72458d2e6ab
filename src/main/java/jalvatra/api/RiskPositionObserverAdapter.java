/*
 * Gives empty bodies for the observer callbacks shown, so a subclass overrides only the
 * notifications it needs and the rest do nothing. The class is abstract though it declares no
 * abstract method, so it has to be subclassed to be used.
 */
package jalvatra.api;

import com.ib.jolt.ref.contract.ContractID;

import java.util.List;
import java.util.Map;

public abstract class RiskPositionObserverAdapter implements RiskPositionObserverITF
{
	@Override
	public void startRefreshSession()
	{
	}

	@Override
	public void endRefreshSession()
	{
	}

	@Override
	public void onPortfolioRenamed(String newPfName, String prevPfName)
	{
	}

	@Override
	public void onPositionSizesChanged(List<RiskPositionITF> riskPositions)
	{
	}

	@Override
	public void onPositionExtendedAttributesChanged(List<RiskPositionITF> riskPositions, EADSeqSet extAttrDescSet)
	{
	}

	@Override
	public void onCategoryPortfolioExtendedAttributesChanged(ProductPortfolioITF riskPf, EADSeqSet extAttrDescSet)
	{
	}

	@Override
	public void onPortfolioExtendedAttributesChanged(RiskPortfolioITF riskPf, EADSeqSet extAttrDescSet)
	{
	}

	@Override
	public void onContractParameterExtendedAttributesChanged(List<ContractParameterITF> contractParams, EADSeqSet extAttrDescSet)
	{
	}

	@Override
	public void onContractRiskChanged(Map<ContractID, ContractRiskITF> contractRiskByConid)
	{
	}

	@Override
	public void onPortfolioSuspended(List<RiskPortfolioITF> suspendedPortfolio)
	{
		
	}

	@Override
	public void onPortfolioResumed(List<String> resumedPortfolioNames)
	{
		
	}

	public void onPositionsResolveFailed(Map<ContractID, String> failureReasonByConid, String portfolioName)
	{
	}

	public void onPositionsResolved(List<RiskPositionITF> riskPositions)
	{
	}

	public void onPositionsResolving(Map<ContractID, String> labelByConid, String portfolioName)
	{
	}

	public void onPositionsCannotResolve(List<RiskPositionITF> riskPositions)
	{
	}

	public void onPortfolioReset(List<String> portfolioNames)
	{
	}

	public void onQuickPortfolioAvailable(String portfolioName)
	{
	}

	/**
	 * Overloads the map-based onPositionsResolving, and the argument's static type picks which one
	 * runs.
	 */
	public void onPositionsResolving(List<RiskPositionITF> riskPositions)
	{
	}
}
