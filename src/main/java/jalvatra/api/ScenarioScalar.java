package jalvatra.api;

/** 
 * A data structure used to represent the possible scalar values for the {@link ScenarioITF} interface. 
 *  
 */
public class ScenarioScalar
{
	public enum ScenarioType 
	{
		/** 
		 * The value used is the explicit value including its units, e.g. a stock's price in cents 
		 */
		EXPLICIT_VALUE,
		
		/**
		 * The explicit value added to the current value of the value it is applied to, e.g. a stock's price plus 3 cents.
		 */
		ABSOLUTE_OFFSET,
		
		/**
		 * The percentage value is applied as a percentage of the value it is applied to, e.g. a stock's increase by 7%.
		 */
		PERCENTAGE_OFFSET;
	}

	/** multi-purpose value, <br> - portfolio base currency: amount in money unit. <br> - scenario scalar: an absolute/offset explicit value or a percentage value  */ 
	private Double	value_		= null;
	private ScenarioType type_		= null;

	
	
	/**
	 * Type and value may be null; getValue tolerates a null value, but getAdjustedValue and
	 * isNoAdjustment do not.
	 */
	public ScenarioScalar(ScenarioType type, Double value)
	{
		type_ = type;
		value_ = value;
	}
	
	@Override
	public ScenarioScalar clone(){
	    // Boxed Double is immutable, so sharing it between the copies is fine.
	    return new ScenarioScalar(type_, value_);
	}

	/**
	 * Gets the value of the scenario scalar 
	 * @return the scalar value
	 */
	public Double getValue()
	{
		// Percentages are scaled, e.g. a stored 7 reads as 0.07; a null value reads as 0.
		return value_ != null ? ScenarioType.PERCENTAGE_OFFSET.equals(type_) ? value_ / 100.0D : value_ : 0D;
	}

	public Double getUntouchedValue()
	{
		return value_;
	}

	/**
	 * Set the value of the scenario scalar. Either an absolute, explicit or scaling factor.
	 * @param value A scalar value. Either an absolute, explicit or scaling factor.
	 */
	public void setValue(Double value)
	{
		value_ = value;
	}

	/**
	 * Gets the type (rule) of this scalar. Either an absolute, explicit or scaling factor.
	 * @return the type of value represented by this scalar value.
	 */
	public ScenarioType getType()
	{
		return type_;
	}

	/**
	 * Sets the type (rule) of this scalar. Either an absolute, explicit or scaling factor.
	 * @param type The type of this scenario scalar value. Either an absolute, explicit or scaling factor.
	 */
	public void setType(ScenarioType type)
	{
		type_ = type;
	}

	/**
	 * Calculates the final value to be used, given the supplied market value.  
	 * @param mktValue The current market value for the {@link #getType()} this instance applies to.
	 * @return The final value to be used for a scenario, given the current market value.
	 */
	public double getAdjustedValue(double mktValue) 
	{
		// A null type throws NullPointerException at the switch, and a null value fails on
		// unboxing in every branch.
		switch (type_) 
		{
		case ABSOLUTE_OFFSET :
			return mktValue + value_;		
		case PERCENTAGE_OFFSET:
			// The raw percentage is divided here, e.g. 100 at 7 gives 107.0.
			return mktValue * (1 + value_/100);		
		default:
			return value_;
		}
	}

	/**
	 * Whether it weights absolutely or relatively in a scalar.
	 * @return true if it is an absolute value.
	 */
	public boolean isExplicit()
	{
		return ScenarioType.EXPLICIT_VALUE.equals(type_); 
	}
	
	/**
	 * Whether no adjustment is applied to current value (0) 
	 * @return true if no adjustment  
	 *
	 */
	public boolean isNoAdjustment()
	{
		// Explicit values always count as an adjustment, even 0; for offsets only exact zero
		// counts.
		if(!isExplicit())
			return value_ == 0.0D;
		else
			return false;
	}

	@Override
	public String toString()
	{
		// Shows the scaled value from getValue, not the stored one.
		return getClass().getName() + "["+ getValue() + "; "+  getType()+  "]";
	}
	
}
