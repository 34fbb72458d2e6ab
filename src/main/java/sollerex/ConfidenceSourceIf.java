package sollerex;

import com.ib.jolt.ref.contract.ContractID;

/**
 * Confidence intervals of the underlyings, for the value-at-risk figures.
 */
public interface ConfidenceSourceIf {

	/**
	 * Double.MAX_VALUE when the contract has none.
	 */
	public double getConfidence(ContractID conid);

	/**
	 * Portfolio-wide confidence; the example passes it to the perfect-correlation VaR.
	 */
	public double getReferenceConfidence();
}
