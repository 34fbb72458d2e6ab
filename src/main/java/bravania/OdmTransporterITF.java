package bravania;

import java.util.Properties;

/**
 * Sends on-demand margin, VaR and lending-yield queries to the margin server.
 */
public interface OdmTransporterITF {

	public void addOdmTransporterObserver(OdmTransporterObserverITF observer);

	public void removeOdmTransporterObserver(OdmTransporterObserverITF observer);

	public Properties usedURL();

	public int usedPort();

	public boolean isOverHTTP();

	/**
	 * The register builds the query text; its answer reaches observers by request number.
	 */
	public void requestOnDemand(OdmRequestRegisterITF register);
}
