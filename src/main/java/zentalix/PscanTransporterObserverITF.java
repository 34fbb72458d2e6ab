/*
 * Callbacks through which a transporter reports results: a list of ready price sets for a tag, a
 * rejection for one contract with its reason, or closing volatilities per contract.
 */
package zentalix;

import com.ib.jolt.ref.contract.ContractID;

import java.util.List;
import java.util.Map;

import calvarel.ia.TheoreticalPriceSet;

public interface PscanTransporterObserverITF {
	
	public void onTPSReady(PscanTransporterITF.PscanServerType serverType, String tag, List<TheoreticalPriceSet> tpsList);
	
	public void onTPSRejected(PscanTransporterITF.PscanServerType serverType, String sid, ContractID conid, String reason);

	void onClosingVolReady(PscanTransporterITF.PscanServerType serverType, Map<ContractID, Double> volByConid);

}
