package zentalix;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.time.Expiry;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import calvarel.ia.TheoreticalPriceSet;

/**
 * Sends requests to a pscan server. Results arrive asynchronously through registered observers
 * rather than as return values.
 */
public interface PscanTransporterITF {

	/**
	 * Signal request for a theoretical price set.
	 * 
	 * @param serverType
	 * @param tag
	 *            theoretical price set tag
	 * @param expiry
	 *            if not null the server will return only TPS for the specified
	 *            expiry
	 * @param requestParams
	 *            defines which ps parameters the server shall return
	 */
	public void requestTps(PscanServerType serverType, String tag,
			Expiry expiry, Double up, Map<ContractID, DynPscanParams> requestParams);

	/**
	 * Signal request for a theoretical price set.
	 * 
	 * @param serverType
	 * @param tag
	 *            theoretical price set tag
	 * @param expiry
	 *            if not null the server will return only TPS for the specified
	 *            expiry
	 * @param requestConidList
	 *            the contracts for which ps parameters are requested
	 */
	public void requestTps(PscanServerType serverType, String tag,
			Expiry expiry, Double up, Set<ContractID> requestConidList);

	/**
	 * Signal request for a theoretical price set.
	 * 
	 * @param serverType
	 * @param tag
	 *            theoretical price set tag
	 * @param requestConidList
	 *            the contracts for which ps parameters are requested
	 */
	public void requestTps(PscanServerType serverType, String tag,
			Set<ContractID> requestConidList);
	/**
	 * Signal request for closing volatilities.
	 * 
	 * @param type
	 * @param conidList
	 *            the contracts for which closing volatilities are requested
	 */
	public void requestClosingVols(PscanServerType type, Set<ContractID> conidList);

	/**
	 * Registered observers receive onTPSReady, onTPSRejected and onClosingVolReady callbacks.
	 */
	public void addPscanTransporterObserver(PscanTransporterObserverITF observer);

	public void removePscanTransporterObserver(PscanTransporterObserverITF observer);
	
	public int usedPort();
	
	public Properties usedURL();

	/**
	 * Enumeration used to differentiate calls to different types of pscan
	 * servers (close and dynamic)
	 * 
	 */
	public static enum PscanServerType{
		/**
		 * The lowercase value is sent as a query parameter, and command() yields a fragment ending
		 * in '&' that can be prefixed to further parameters.
		 */
		CLS("cls"), DYNAMIC("dyn");
		private final String command_;
		private PscanServerType(String param) {
			command_ = "srvtype="+param+"&";
		}
		public String command(){
			return command_;
		}
		/**
		 * Every type other than DYNAMIC maps to Close.
		 */
		public TheoreticalPriceSet.BasePriceType getBasePriceType(){
			if (this == DYNAMIC)
				return TheoreticalPriceSet.BasePriceType.Dynamic;
			return TheoreticalPriceSet.BasePriceType.Close;
		}
	}
}
