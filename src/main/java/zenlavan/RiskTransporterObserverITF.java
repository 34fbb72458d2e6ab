package zenlavan;

import com.ib.jolt.ref.contract.ContractID;

import java.util.List;
import java.util.Map;

import jalvatra.api.RiskMeasureITF;
import jalvatra.api.RiskScenarioITF;

/**
 * Told what the risk transporter downloaded, or why it could not start.
 */
public interface RiskTransporterObserverITF {

	public void initFailed(String errorMsg);

	/**
	 * Marks the transporter ready; initFailed is called when it cannot start.
	 */
	public void initDone();

	/**
	 * Scenarios arrive as one list per download.
	 */
	public void onRiskScenarioDownloaded(List<RiskScenarioITF> scenarios);

	/**
	 * A conid the server had nothing for maps to null.
	 */
	public void onRiskMetricsDownloaded(Map<ContractID, RiskMeasureITF[]> metrics);
}
