package sollerex;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;

/**
 * The portfolio an aggregation works for: its name, scenarios, base currency and conversion
 * rates.
 */
public interface TPSManagerIf {

	/**
	 * Null when the contract has no scenario of its own; the portfolio name is used instead.
	 */
	public String getScenarioForConid(ContractID conid);

	/**
	 * Also serves as the scenario of any contract whose getScenarioForConid returns null.
	 */
	public String getPortfolioName();

	public boolean isDynamic();

	/**
	 * The target currency of the single-argument conversion rate.
	 */
	public Currency getBaseCurrency();

	/**
	 * Rate that converts the value of the contract into the currency; NaN when unknown.
	 */
	public double getConversionRate(ContractID conid, Currency currency);

	/**
	 * Rate that converts the currency into the base currency; NaN when unknown.
	 */
	public double getConversionRate(Currency currency);
}
