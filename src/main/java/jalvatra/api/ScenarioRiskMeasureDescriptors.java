package jalvatra.api;

/**
 * Descriptors of the values a risk measure carries under a scenario, and the descriptor set of
 * each kind of contract.
 */
public class ScenarioRiskMeasureDescriptors
{
	/** Value of the contract as {@link Double} */
	public static final ExtendedAttributeDescriptor<Double> PRICE = new ExtendedAttributeDescriptor<>("PRICE", Double.class);

	/** Price of the ultimate underlying as {@link Double} */
	public static final ExtendedAttributeDescriptor<Double> ULT_UND_PRICE = new ExtendedAttributeDescriptor<>("ULT_UND_PRICE", Double.class);

	/**
	 * Each descriptor's name string equals its field name throughout this class.
	 */
	public static final ExtendedAttributeDescriptor<Double> BID = new ExtendedAttributeDescriptor<>("BID", Double.class);

	public static final ExtendedAttributeDescriptor<Double> TIME_TILL_EXPIRY = new ExtendedAttributeDescriptor<>("TIME_TILL_EXPIRY", Double.class);

	public static final ExtendedAttributeDescriptor<Double> IMP_VOLATILITY = new ExtendedAttributeDescriptor<>("IMP_VOLATILITY", Double.class);

	/**
	 * Sets per contract kind grow in steps: underlyings hold PRICE, futures add ULT_UND_PRICE,
	 * options add BID, TIME_TILL_EXPIRY and IMP_VOLATILITY.
	 */
	public static final ExtendedAttributeDescriptor<?>[] GLOBAL_ULTUND_EAD = { PRICE };

	public static final ExtendedAttributeDescriptor<?>[] GLOBAL_FUT_EAD = { PRICE, ULT_UND_PRICE };

	public static final ExtendedAttributeDescriptor<?>[] GLOBAL_OPT_EAD = { PRICE, ULT_UND_PRICE, BID, TIME_TILL_EXPIRY, IMP_VOLATILITY };
}
