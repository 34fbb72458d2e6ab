/*
 * Declares callbacks only, with no implementation here: each change method receives the affected
 * objects as a list, a single portfolio or a map keyed by ContractID, and every extended-attribute
 * callback also gets an EADSeqSet. onPortfolioRenamed takes the new name first and the previous
 * one second, and suspension passes portfolio objects while resumption passes only portfolio
 * names.
 */
package jalvatra.api;

import com.ib.jolt.ref.contract.ContractID;

import java.util.List;
import java.util.Map;

/**
 * Receives the changes of the risk positions, portfolios and contracts.
 */
public interface RiskPositionObserverITF
{
	public void startRefreshSession();

	public void endRefreshSession();

	public void onPortfolioRenamed(String newPfName, String prevPfName);

	public void onPositionSizesChanged(List<RiskPositionITF> riskPositions);

	public void onPositionExtendedAttributesChanged(List<RiskPositionITF> riskPositions, EADSeqSet extAttrDescSet);

	public void onCategoryPortfolioExtendedAttributesChanged(ProductPortfolioITF riskPf, EADSeqSet extAttrDescSet);

	public void onPortfolioExtendedAttributesChanged(RiskPortfolioITF riskPf, EADSeqSet extAttrDescSet);

	public void onContractParameterExtendedAttributesChanged(List<ContractParameterITF> contractParams, EADSeqSet extAttrDescSet);

	public void onContractRiskChanged(Map<ContractID, ContractRiskITF> contractRiskByConid);

	public void onPortfolioSuspended(List<RiskPortfolioITF> suspendedPortfolio);

	public void onPortfolioResumed(List<String> resumedPortfolioNames);
}
