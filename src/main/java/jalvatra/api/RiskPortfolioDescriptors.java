package jalvatra.api;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;

import java.util.Map;

public final class RiskPortfolioDescriptors
{
	/** portfolio's base contract id, initial import by user (e.g. import ES, add option to position...) */
	public static final ExtendedAttributeDescriptor<ContractID> BASE_CONID = new ExtendedAttributeDescriptor<>("BASE_CONID", ContractID.class);

	/** portfolio original size when its import, used to control if new positions added */
	public static final ExtendedAttributeDescriptor<Integer> PORTFOLIO_SIZE = new ExtendedAttributeDescriptor<>("PORTFOLIO_POSITION_NO", Integer.class);

	/** portfolio original cash size */
	public static final ExtendedAttributeDescriptor<Map> PORTFOLIO_CASH_BY_CASHCODE = new ExtendedAttributeDescriptor<>("PORTFOLIO_CASH_BY_CASHCODE", Map.class);

	/** portfolio original position number/size when its import, used to control if the number of dynamic PV scans, for which considered positions, etc */
	public static final ExtendedAttributeDescriptor<Integer> DYNAMICPSCAN_QUERY_NO = new ExtendedAttributeDescriptor<>("DYNAMICPSCAN_QUERY_NO", Integer.class);

	/** cash-exchange rate mapping stored portfolios */
	public static final ExtendedAttributeDescriptor<Map> EXCHRATE_BY_CASHCODE = new ExtendedAttributeDescriptor<>("EXCHRATE_BY_CASHCOD", Map.class);

	/** portfolio base currency, multi-signified (JPY, USD, EUR...) and user defined */
	public static final ExtendedAttributeDescriptor<Currency> BASE_CURRENCY = new ExtendedAttributeDescriptor<>("BASE_CURRENCY", Currency.class);

	/** portfolio base currency, single value (ACCT_BASE)and from the simulation account */
	public static final ExtendedAttributeDescriptor<Currency> ACCT_BASE_CURRENCY = new ExtendedAttributeDescriptor<>("ACCT_BASE_CURRENCY", Currency.class);
	
	/** portfolio total account value, multi-signified (JPY, USD, EUR...) */
	public static final ExtendedAttributeDescriptor<Double> NET_LIQUDITATION_VALUE = new ExtendedAttributeDescriptor<>("NET_LIQUDITATION_VALUE", Double.class);
	
	public static final ExtendedAttributeDescriptor<ValueWithCurrencyITF> NET_LIQUDITATION_VALUE_WITH_CURRENCY = new ExtendedAttributeDescriptor<>("NET_LIQUDITATION_VALUE_WITH_CURRENCY", ValueWithCurrencyITF.class);
	
	public static final ExtendedAttributeDescriptor<ValueWithCurrencyITF> MAINTENANCE_MARGIN = new ExtendedAttributeDescriptor<>("MAINTENANCE_MARGIN", ValueWithCurrencyITF.class);

	public static final ExtendedAttributeDescriptor<ValueWithCurrencyITF> INITIAL_MARGIN = new ExtendedAttributeDescriptor<>("INITIAL_MARGIN", ValueWithCurrencyITF.class);

	public static final ExtendedAttributeDescriptor<CustomScenarioITF> OSA_SCENARIO = new ExtendedAttributeDescriptor<>("OSA_SCENARIO", CustomScenarioITF.class);

	/**
	 * Includes every descriptor declared above; a new one must be added here to be requested by
	 * default.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_RISK_PF_EAD =
	{ BASE_CONID, EXCHRATE_BY_CASHCODE, BASE_CURRENCY, ACCT_BASE_CURRENCY, NET_LIQUDITATION_VALUE, PORTFOLIO_SIZE, PORTFOLIO_CASH_BY_CASHCODE, DYNAMICPSCAN_QUERY_NO, OSA_SCENARIO, MAINTENANCE_MARGIN, INITIAL_MARGIN, NET_LIQUDITATION_VALUE_WITH_CURRENCY };

}
