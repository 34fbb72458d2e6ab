/*
 * Process-wide singleton that forwards contract lookups to a ContractSourceIf installed with
 * setContractSource, returning defaults while none is set: null info and parameters, false for the
 * invalid-price check, NaN prices, an invalid TPS and the conid's own text for debug strings. The
 * static helpers choose the conid's scenario from the TPSManagerIf, falling back to its portfolio
 * name, before asking the installed source.
 */
package sollerex;

import com.ib.jolt.ref.contract.ContractID;

import calvarel.ia.PriceVarianceRelation;
import calvarel.ia.TheoreticalPriceSet;

/**
 * Wraps a client defined contract source (i.e. in test case).
 */

public class PscanEnvironment implements ContractSourceIf {

	private static PscanEnvironment theInstance = null;
	/**
	 * Null until setContractSource is called; every delegating method checks it first.
	 */
	private ContractSourceIf source_;


	/**
	 * Created lazily under the class lock, so concurrent first calls share one instance.
	 */
	public static synchronized PscanEnvironment getInstance() {
		if (theInstance == null) {
			theInstance = new PscanEnvironment();
		}
		return theInstance;
	}

	public void setContractSource(ContractSourceIf source) {
		source_ = source;
	}

	public PriceVarianceRelation getPrimaryInfo(ContractID conid, String scenarioId) {
		return source_ == null ? null : source_.getPrimaryInfo(conid, scenarioId);
	}

	public String getDebugStringForContract(final ContractID conid, final String scenario) {
		final String debug = source_ == null ? null : source_.getDebugStringForContract(conid, scenario);
		// A source that returns null also falls back to conid.toString().
		return debug == null ? conid.toString() : debug;
	}

	public boolean isPriceInvalidCategory(ContractID conid, String scenarioId) {
		return source_ == null ? false : source_.isPriceInvalidCategory(conid, scenarioId);
	}

	public ContractParameterIf getContractParam(ContractID conid) {
		return source_ == null ? null : source_.getContractParam(conid);
	}

	public Double getPrice(ContractID conid, String scenarioId) {
		return source_ == null ? Double.NaN : source_.getPrice(conid, scenarioId).doubleValue();
	}

	public TheoreticalPriceSet getPriceScanHandle(final ContractID conid, final String scenarioId, final boolean isDynamic) {
		return source_ == null ? TheoreticalPriceSet.INVALID_TPS(ContractID.INVALID_CONID) : source_.getPriceScanHandle(conid, scenarioId, isDynamic);
	}

	protected static TheoreticalPriceSet getTPS(final TPSManagerIf parent, final ContractID conid) {
		final String scenario = parent.getScenarioForConid(conid);
		return getInstance().getPriceScanHandle(conid, scenario == null ? parent.getPortfolioName() : scenario, parent.isDynamic());
	}

	protected static double getPrimaryRatio(final TPSManagerIf parent, final ContractID conid) {
		double ratio = 1d;
		final String scenario = parent.getScenarioForConid(conid);
		final PriceVarianceRelation priceRelation = getInstance().getPrimaryInfo(conid, scenario == null ? parent.getPortfolioName() : scenario);
		// Without a price relation the ratio stays 1, so the child's changes map one-to-one onto
		// the primary's.
		if (priceRelation != null) {
			ratio = priceRelation.ratio();
		}
		return ratio;
	}
}
