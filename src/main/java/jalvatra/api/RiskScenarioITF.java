package jalvatra.api;

/**
 * One risk scenario, its values read through the scenario descriptors.
 */
public interface RiskScenarioITF extends AttributeExtendableITF {

	/**
	 * Identifies the scenario; the example prints these ids to list scenarios.
	 */
	public String getScenarioId();
}
