package jalvatra.api;

import com.ib.jolt.ref.price.MarkPriceType;

/**
 * Adds {@link #getMarkPriceType()} to raw double values that can represent risk measure values (e.g. close price, nitional exposure, etc).
 */
public class RiskMeasureValue
{
	private final Double value_;
	private final MarkPriceType markPriceType_;

	/**
	 * Shared NaN marker with UNSPECIFIED status; test with Double.isNaN, since NaN never compares
	 * equal.
	 */
	public static final RiskMeasureValue INVALID_VALUE = new RiskMeasureValue(Double.NaN);

	public RiskMeasureValue(double v)
	{
		value_ = v;
		markPriceType_ = MarkPriceType.UNSPECIFIED;
	}

	public RiskMeasureValue(double v, MarkPriceType markPriceType)
	{
		value_ = v;
		markPriceType_ = markPriceType;
	}

	public double doubleValue()
	{
		return value_;
	}

	public MarkPriceType getMarkPriceType()
	{
		return markPriceType_;
	}

	@Override
	public String toString()
	{
		// Status and number are joined with no separator.
		return markPriceType_.toString() + value_;
	}
}
