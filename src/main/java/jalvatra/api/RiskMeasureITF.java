package jalvatra.api;

/**
 * One risk measure of a contract, such as its value under one scenario.
 */
public interface RiskMeasureITF extends AttributeExtendableITF {

	/**
	 * The measure's value; the example reads it through doubleValue().
	 */
	public RiskMeasureValue getValue();
}
