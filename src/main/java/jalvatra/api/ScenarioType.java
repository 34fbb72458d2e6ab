package jalvatra.api;

/** Defines the possible types of Scenarios you can calculate for an {@link AccountITF} object.
 */
public enum ScenarioType {
	
	/** User predefined Scenario
	 */
	SCN,
	/** Close Shock Scan
	 */
	CLS,
	/** Dynamic price scan, based on the current Scenario.
	 */
	STG;

	public String getScenarioTypeName()
	{
		return name();
	}

	/**
	 * Throws IllegalArgumentException for an unknown or wrongly cased name, and
	 * NullPointerException for null.
	 */
	static public ScenarioType getTypeForName(String name)
	{
		return ScenarioType.valueOf(name);
	}

}
