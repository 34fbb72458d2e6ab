/*
 * Decodes a big-endian binary theoretical price set into the inherited fields and psMap_. A
 * five-int header gives the layout format, contract, underlying, time stamp and scan count. In the
 * general layout each scan lists its own (underlying, price) double pairs. In the other layout one
 * shared list of float underlying points comes first, and each scan then gives only float prices
 * for those points.
 */
package zentalix;

import com.ib.jolt.ref.contract.ContractID;

import java.nio.ByteBuffer;
import java.util.Map;

import calvarel.ia.PriceScan;
import calvarel.ia.PriceScanIf;
import calvarel.ia.TheoreticalPriceSet;

public class TheoreticalPriceSetXDR extends TheoreticalPriceSet {

	private DynPsConstants.PscanEncodeFormat encodeVersion_ = DynPsConstants.PscanEncodeFormat.ENCODE_FMT_GENERAL;
	private ByteBuffer byteBuffer_;
	private int numPscan_ = 0;
	private double[] undPoints_;

	public TheoreticalPriceSetXDR(byte[] data) {
		// Twenty bytes is the five-int header; null or shorter data is rejected before any read.
		if (data == null || data.length < 5*4){
			throw new IllegalArgumentException("Invalid XDR encoded TPS data");
		}
		byteBuffer_ = ByteBuffer.wrap(data);
		parseHeader();
		if (DynPsConstants.PscanEncodeFormat.ENCODE_FMT_GENERAL.equals(encodeVersion_)){
			for (int i = 0; i < numPscan_; i++) {
				parsePsGeneral(psMap_);
			}
		}else{
			parseUnderlying();
			for (int i = 0; i < numPscan_; i++) {
				parsePsSameUnd(psMap_);
			}
		}
	}

	private void parseHeader() {
		encodeVersion_ = DynPsConstants.PscanEncodeFormat.getEncodeFormat(byteBuffer_.getInt());
		conid(new ContractID(byteBuffer_.getInt()));
		underlyingConid(new ContractID(byteBuffer_.getInt()));
		// The seconds are widened to long before scaling to milliseconds, so e.g. 3,000,000 s
		// gives 3,000,000,000 ms, past the int maximum, without overflow.
		long timeStamp = byteBuffer_.getInt();
		timeStamp *= 1000;
		setTimeStamp(timeStamp);
		numPscan_ = byteBuffer_.getInt();
	}

	private void parseUnderlying(){
		int numUndPoints = byteBuffer_.getInt();
		// The count is checked against the bytes left, four per float, before the array is
		// allocated, so a bad count cannot force a huge allocation.
		if (numUndPoints < 0 || numUndPoints > byteBuffer_.remaining() / 4){
			throw new IllegalArgumentException("Invalid XDR encoded TPS data");
		}
		undPoints_ = new double[numUndPoints];
		for (int i = 0; i < undPoints_.length; i++) {
			undPoints_[i] = byteBuffer_.getFloat();
		}		
	}

	private void parsePsGeneral(Map<PriceScanIf.PriceScanType, PriceScan> psMap) {
		int type = byteBuffer_.getInt();
		PriceScanIf.PriceScanType tp = PriceScanIf.PriceScanType.getPriceScanType(type);
		PriceScan ps = new PriceScan(tp);
		int no =byteBuffer_.getInt();
		// Each point takes two doubles, sixteen bytes, hence the bound. Reading past the end of
		// the data makes ByteBuffer throw BufferUnderflowException out of the constructor.
		if (no < 0 || no > byteBuffer_.remaining() / 16){
			throw new IllegalArgumentException("Invalid XDR encoded TPS data");
		}
		double[] pscanX = new double[no]; 
		double[] pscanY = new double[no];
		for (int i = 0; i < no; i++) {
			pscanX[i] = byteBuffer_.getDouble();// underlying
			pscanY[i] = byteBuffer_.getDouble();// option price
		}
		// Points are added from the last one read to the first.
		for (int i = no-1; i >= 0 ; i--) {
			ps.addPricePoint(pscanX[i], pscanY[i]);
		}
		
		psMap.put(tp, ps);
		// The FI_0 scans are also stored as the same object under the PS, PVU and PVD keys, so a
		// lookup by either key finds them.
		if (PriceScanIf.PriceScanType.PS_TYPE_FI_0.equals(tp)){
			psMap.put(PriceScanIf.PriceScanType.PS_TYPE_PS, ps);
		}else if (PriceScanIf.PriceScanType.PS_TYPE_FI_0_VUP.equals(tp)){
			psMap.put(PriceScanIf.PriceScanType.PS_TYPE_PVU, ps);
		}else if (PriceScanIf.PriceScanType.PS_TYPE_FI_0_VDN.equals(tp)){
			psMap.put(PriceScanIf.PriceScanType.PS_TYPE_PVD, ps);
		}
	}	
	private void parsePsSameUnd(Map<PriceScanIf.PriceScanType, PriceScan> psMap) {
		int type = byteBuffer_.getInt();
		PriceScanIf.PriceScanType tp = PriceScanIf.PriceScanType.getPriceScanType(type);
		PriceScan ps = new PriceScan(tp);
		// Needs parseUnderlying to have run first; undPoints_ sets the point count for every scan.
		int no = undPoints_.length;
		double[] pscanY = new double[no];
		for (int i = 0; i < no; i++) {
			pscanY[i] = byteBuffer_.getFloat();// option price
		}
		for (int i = no-1; i >= 0 ; i--) {
			ps.addPricePoint(undPoints_[i], pscanY[i]);
		}
		
		psMap.put(tp, ps);
		if (PriceScanIf.PriceScanType.PS_TYPE_FI_0.equals(tp)){
			psMap.put(PriceScanIf.PriceScanType.PS_TYPE_PS, ps);	
		}else if (PriceScanIf.PriceScanType.PS_TYPE_FI_0_VUP.equals(tp)){
			psMap.put(PriceScanIf.PriceScanType.PS_TYPE_PVU, ps);
		}else if (PriceScanIf.PriceScanType.PS_TYPE_FI_0_VDN.equals(tp)){
			psMap.put(PriceScanIf.PriceScanType.PS_TYPE_PVD, ps);
		}
	}
	
	public DynPsConstants.PscanEncodeFormat getEncodeVersion(){
		return encodeVersion_;
	}
}
