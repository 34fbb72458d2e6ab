/*
 * Declares metric downloads per conid array and scenario downloads, each with a not-required
 * counterpart, plus readiness, authentication and shutdown calls; the download methods return
 * void, so their results come only through registered observers.
 */
package zenlavan;

import com.ib.jolt.ref.contract.ContractID;

import java.util.Properties;

/**
 * Downloads risk metrics and risk scenarios from the risk server.
 */
public interface RiskTransporterITF {

	public void downloadRiskMetrics(ContractID[] conId);

	public void addRiskTransporterObserver(RiskTransporterObserverITF observer);

	public void downloadRiskScenarios();

	public void removeRiskTransporterObserver(RiskTransporterObserverITF observer);

	public void notRequiredRiskMetrics(ContractID[] canceledConIds);

	public void notRequiredRiskScenarios();

	public Properties getAuthenticatedURL();

	public void resetAuthentication();

	public boolean isReady();

	public void shutdown();

	public String getErrorMessage();
}
