package jalvatra.api;

import com.ib.jolt.ref.time.Expiry;

import calvarel.ia.TheoreticalPriceSet;

public class RiskMeasureDescriptors
{

	// risk measure extended attributes
	/** {@link TheoreticalPriceSet} value for close shock scan */
	public static final ExtendedAttributeDescriptor<TheoreticalPriceSet> CLS_PRICE_SCAN = new ExtendedAttributeDescriptor<>("CLS_PRICE_SCAN", TheoreticalPriceSet.class);
	/** {@link TheoreticalPriceSet} value for dynamic price scan */
	public static final ExtendedAttributeDescriptor<TheoreticalPriceSet> DYN_PRICE_SCAN = new ExtendedAttributeDescriptor<>("DYN_PRICE_SCAN", TheoreticalPriceSet.class);

	/** Raw close price as {@link Double} value */
	public static final ExtendedAttributeDescriptor<Double> CLOSE_PRICE = new ExtendedAttributeDescriptor<>("CLOSE_PRICE", Double.class);

	/** Raw notional exposure as {@link Double} value */
	public static final ExtendedAttributeDescriptor<Double> EXPOSURE = new ExtendedAttributeDescriptor<>("EXPOSURE", Double.class);

	/** Raw delta as {@link Double} value */
	public static final ExtendedAttributeDescriptor<Double> DELTA = new ExtendedAttributeDescriptor<>("DELTA", Double.class);

	/** Raw gamma as {@link Double} value */
	public static final ExtendedAttributeDescriptor<Double> GAMMA = new ExtendedAttributeDescriptor<>("GAMMA", Double.class);

	/** Raw vega as {@link Double} value */
	public static final ExtendedAttributeDescriptor<Double> VEGA = new ExtendedAttributeDescriptor<>("VEGA", Double.class);

	/** Raw theta as {@link Double} value */
	public static final ExtendedAttributeDescriptor<Double> THETA = new ExtendedAttributeDescriptor<>("THETA", Double.class);

	/** Raw rho as {@link Double} value */
	public static final ExtendedAttributeDescriptor<Double> RHO = new ExtendedAttributeDescriptor<>("RHO", Double.class);

	/** Raw fugit as {@link Double} value */
	public static final ExtendedAttributeDescriptor<Double> FUGIT = new ExtendedAttributeDescriptor<>("FUGIT", Double.class);

	/**
	 * Descriptors without a comment are still raw Double values looked up by the name string.
	 */
	public static final ExtendedAttributeDescriptor<Double> DELTA_TO_DIRECTUNDER = new ExtendedAttributeDescriptor<>("DELTA_TO_DIRECTUNDER", Double.class);

	public static final ExtendedAttributeDescriptor<Double> HISTORICAL_VOLATILITY = new ExtendedAttributeDescriptor<>("HISTORICAL_VOLATILITY", Double.class);
	
	public static final ExtendedAttributeDescriptor<Double> IMPLIED_VOLATILITY = new ExtendedAttributeDescriptor<>("IMPLIED_VOLATILITY", Double.class);

	/** Raw leverage return factor as {@link Double} value */
	public static final ExtendedAttributeDescriptor<Double> LEVERAGE_RETURN_FACTOR = new ExtendedAttributeDescriptor<>("LEVERAGE_RETURN_FACTOR", Double.class);

	/** Base date as {@link Expiry} value */
	public static final ExtendedAttributeDescriptor<Expiry> BASE_DATE = new ExtendedAttributeDescriptor<>("BASE_DATE", Expiry.class);

	// for bond
	/** Raw {@link Double} value of duration for bond */
	public static final ExtendedAttributeDescriptor<Double> DURATION = new ExtendedAttributeDescriptor<>("DURATION", Double.class);

	/** Raw {@link Double} value of covexity for bond */
	public static final ExtendedAttributeDescriptor<Double> CONVEXITY = new ExtendedAttributeDescriptor<>("CONVEXITY", Double.class);

	/** Raw {@link Double} value of DV01 for bond */
	public static final ExtendedAttributeDescriptor<Double> DV01 = new ExtendedAttributeDescriptor<>("DV01", Double.class);

	/** Raw {@link Double} value of hedge ratio to 10-year note for bond */
	public static final ExtendedAttributeDescriptor<Double> YR10_HEDGE_RATIO = new ExtendedAttributeDescriptor<>("YR10_HEDGE_RATIO", Double.class);
	
	/**
	 * Names must stay unique across all descriptor classes, since equality and hashing use only
	 * the name string.
	 */
	public static final ExtendedAttributeDescriptor<Double> ACCRUED_INTEREST = new ExtendedAttributeDescriptor<>("ACCRUED_INTEREST", Double.class);
	public static final ExtendedAttributeDescriptor<Double> MONETARY_MARKET_VALUE = new ExtendedAttributeDescriptor<>("MONETARY_MARKET_VALUE", Double.class);

	// end - risk measure extended attributes

	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_STK_EAD =
	{ EXPOSURE, DELTA, HISTORICAL_VOLATILITY, LEVERAGE_RETURN_FACTOR, CLS_PRICE_SCAN, DYN_PRICE_SCAN, CLOSE_PRICE, MONETARY_MARKET_VALUE };

	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_EQUITY_IND_EAD =
	{ EXPOSURE, DELTA, HISTORICAL_VOLATILITY, LEVERAGE_RETURN_FACTOR, CLS_PRICE_SCAN, DYN_PRICE_SCAN, CLOSE_PRICE, MONETARY_MARKET_VALUE };

	/**
	 * Futures and options add Greeks and BASE_DATE but drop HISTORICAL_VOLATILITY and
	 * LEVERAGE_RETURN_FACTOR, which the stock set carries.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_FUT_EAD =
	{ EXPOSURE, DELTA, GAMMA, THETA, RHO, FUGIT, BASE_DATE, CLS_PRICE_SCAN, DYN_PRICE_SCAN, CLOSE_PRICE, MONETARY_MARKET_VALUE };

	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_OPT_EAD =
	{ EXPOSURE, DELTA, DELTA_TO_DIRECTUNDER, GAMMA, VEGA, THETA, RHO, FUGIT, IMPLIED_VOLATILITY, BASE_DATE, CLS_PRICE_SCAN, DYN_PRICE_SCAN, CLOSE_PRICE, MONETARY_MARKET_VALUE };

	/**
	 * Only the bond set carries the duration measures and ACCRUED_INTEREST, and it omits
	 * MONETARY_MARKET_VALUE.
	 */
	public static final ExtendedAttributeDescriptor<?>[] DEFAULT_BOND_EAD =
	{ DURATION, CONVEXITY, DV01, YR10_HEDGE_RATIO, CLS_PRICE_SCAN, DYN_PRICE_SCAN, CLOSE_PRICE, ACCRUED_INTEREST, EXPOSURE, DELTA, HISTORICAL_VOLATILITY, LEVERAGE_RETURN_FACTOR};

}
