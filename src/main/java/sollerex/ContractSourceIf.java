/*
 * Declares lookups keyed by ContractID; every one except getContractParam also takes a scenario
 * id, so a contract can answer per scenario, and getPriceScanHandle further takes an isDynamic
 * flag.
 */
package sollerex;

import com.ib.jolt.ref.contract.ContractID;

import calvarel.ia.PriceVarianceRelation;
import calvarel.ia.TheoreticalPriceSet;

/**
 * Where the contracts' parameters, prices and theoretical price sets come from.
 */
public interface ContractSourceIf {

	public PriceVarianceRelation getPrimaryInfo(ContractID conid, String scenarioId);

	public String getDebugStringForContract(ContractID conid, String scenario);

	public boolean isPriceInvalidCategory(ContractID conid, String scenarioId);

	public ContractParameterIf getContractParam(ContractID conid);

	public Double getPrice(ContractID conid, String scenarioId);

	public TheoreticalPriceSet getPriceScanHandle(ContractID conid, String scenarioId, boolean isDynamic);
}
