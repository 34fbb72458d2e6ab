/*
 * Builds a theoretical price set from XML in one SAX pass that fills the inherited fields and
 * psMap_. The TPS element sets the contract ids and time stamp. Its optional psfmt attribute sets
 * the layout that decides how later elements are read, so it must come before them. In the general
 * layout, a scan element opens a PriceScan and the PP elements after it add points to it. In the
 * other layout, each PP carries one underlying value plus one price per scan type. Any parse
 * failure is logged and becomes a ParseException.
 */
package zentalix;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.util.LogWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import calvarel.ia.PriceScan;
import calvarel.ia.PriceScanIf;
import calvarel.ia.TheoreticalPriceSet;

public class TheoreticalPriceSetXML extends TheoreticalPriceSet {
	
	/**
	 * Both formats parse in the JVM default time zone; the short one yields midnight of the day.
	 */
	private final SimpleDateFormat longTimeFormat_ = new SimpleDateFormat("yyyyMMdd:HHmmss");
	private final SimpleDateFormat shortTimeFormat_ = new SimpleDateFormat("yyyyMMdd");
	
	private DynPsConstants.PscanEncodeFormat encodeFormat_ = DynPsConstants.PscanEncodeFormat.ENCODE_FMT_GENERAL;

	/** the scan of the block the parser stands in, GENERAL format only */
	private PriceScan currentScan_;

	public TheoreticalPriceSetXML(String xml) throws ParseException {
		SAXParserFactory saxpf = SAXParserFactory.newInstance();
		try {
			// no external entities or DTDs are resolved
			saxpf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxpf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxpf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser saxp = saxpf.newSAXParser();
			StringReader sr = new StringReader(xml);
			// Feeds the parser one character at a time; the -1 from the reader at the end of the
			// string ends the input.
			InputStream is = new InputStream() {
				@Override
				public int read() throws IOException {
					return sr.read();
				}
			};
			DefaultHandler dh = new DefaultHandler() {

				// Elements are told apart by qualified name, and every element that is neither TPS
				// nor PP is handled as a scan element. Only start tags are handled, so closing
				// tags change nothing, and currentScan_ stays set until the next scan element.
				public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
					if (DynPsConstants.XML_TAG_TPS.equals(name)){
						onTPSarrived(attributes);
					}else if (DynPsConstants.XML_TAG_PP.equals(name)){
						onPParrived(attributes);
					}else{
						onPSarrived(name);
					}
				}

			};
			saxp.parse(is, dh);
			// the sets are held with x falling, as the XDR decoder gives them
			correctUnderlyingOrder();
		} catch (ParserConfigurationException e) {
			LogWriter.Error(this, "Invalid XML Model", xml, e);
			throw new ParseException("Invalid TPS",0);
		} catch (SAXException e) {
			LogWriter.Error(this, "Invalid XML Model", xml, e);
			throw new ParseException("Invalid TPS",0);
		} catch (IOException e) {
			LogWriter.Error(this, "Invalid XML Model", xml, e);
			throw new ParseException("Invalid TPS",0);
		}

	}

	private void onTPSarrived(Attributes attributes) throws SAXException {
		String conidS = attributes.getValue(DynPsConstants.XML_TPS_ATTRIB_CONID);
		String underidS = attributes.getValue(DynPsConstants.XML_TPS_ATTRIB_UNDERLYING_CONID);
		String timeS = attributes.getValue(DynPsConstants.XML_TPS_ATTRIB_TIME);
		// A missing or non-numeric conid, underlying conid or psfmt, or a missing or unparsable
		// time, throws inside this block. It is wrapped in a SAXException, which the constructor
		// turns into a ParseException.
		try {
			conid(new ContractID(Integer.parseInt(conidS)));
			underlyingConid(new ContractID(Integer.parseInt(underidS)));
			String psfmt = attributes.getValue("psfmt");
			if (psfmt != null){
				encodeFormat_ = DynPsConstants.PscanEncodeFormat.getEncodeFormat(Integer.parseInt(psfmt));
			}
			// A time containing a colon is read as date and time, one without as a date only.
			if (timeS.indexOf(':') > -1){
				setTimeStamp(((longTimeFormat_.parse(timeS)).getTime()));
			}else{
				setTimeStamp(((shortTimeFormat_.parse(timeS)).getTime()));
			}
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	private void onPParrived(Attributes attributes) throws SAXException {
		try {
			// In GENERAL format each PP adds one point (up, ip) to the scan of the block it stands
			// in; a PP before any scan element is dropped silently.
			if (DynPsConstants.PscanEncodeFormat.ENCODE_FMT_GENERAL.equals(encodeFormat_)){
				String upS = attributes.getValue(DynPsConstants.XML_PP_ATTRIB_UP);
				String ipS = attributes.getValue(DynPsConstants.XML_PP_ATTRIB_IP);
				Double up = Double.parseDouble(upS);
				Double ip = Double.parseDouble(ipS);
				PriceScan pscan = currentScan_;
				if (pscan != null){
					pscan.addPricePoint(up, ip);
				}
			}else{
				// Other layout: up is the x value, and each further attribute whose name maps to a
				// known scan type gives that scan's price at up. E.g. a PP with up 100 and two
				// known type attributes adds a point at x 100 to each of the two scans. Attributes
				// with unknown names are skipped.
				String upS = attributes.getValue(DynPsConstants.XML_PP_ATTRIB_UP);
				Double up = Double.parseDouble(upS);
				for (int i = 0; i < attributes.getLength(); i++) {
					String yS = attributes.getQName(i);
					if (!DynPsConstants.XML_PP_ATTRIB_UP.equals(yS)){
						PriceScanIf.PriceScanType type = PriceScanIf.PriceScanType.getPriceScanType(yS);
						if (!PriceScanIf.PriceScanType.PS_TYPE_UNKNOWN.equals(type)){
							PriceScan pscan = psMap_.get(type);
							// A scan is created on first use, with the same aliasing onto PS, PVU
							// and PVD as in the general layout.
							if (pscan == null){
								pscan = new PriceScan(type);
								psMap_.put(type, pscan);
								if (PriceScanIf.PriceScanType.PS_TYPE_FI_0.equals(type)){
									psMap_.put(PriceScanIf.PriceScanType.PS_TYPE_PS, pscan);	
								}else if (PriceScanIf.PriceScanType.PS_TYPE_FI_0_VUP.equals(type)){
									psMap_.put(PriceScanIf.PriceScanType.PS_TYPE_PVU, pscan);
								}else if (PriceScanIf.PriceScanType.PS_TYPE_FI_0_VDN.equals(type)){
									psMap_.put(PriceScanIf.PriceScanType.PS_TYPE_PVD, pscan);
								}
							}
							Double y = Double.parseDouble(attributes.getValue(i));
							pscan.addPricePoint(up, y);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new SAXException(e);
		}
	}

	private void onPSarrived(String name) throws SAXException {
		// Only the general layout uses scan elements; in the other layout they are ignored.
		if (DynPsConstants.PscanEncodeFormat.ENCODE_FMT_GENERAL.equals(encodeFormat_)){
			PriceScanIf.PriceScanType type = PriceScanIf.PriceScanType.getPriceScanType(name);
			// An unknown element name leaves currentScan_ as it was, so PP elements under it still
			// go to the previous scan.
			if (PriceScanIf.PriceScanType.PS_TYPE_UNKNOWN == type){
				return;
			}
			PriceScan pscan = new PriceScan(type);
			// A repeated scan type replaces the earlier PriceScan in the map, and later points go
			// to the new one.
			psMap_.put(type, pscan);
			currentScan_ = pscan;
			if (PriceScanIf.PriceScanType.PS_TYPE_FI_0.equals(type)){
				psMap_.put(PriceScanIf.PriceScanType.PS_TYPE_PS, pscan);	
			}else if (PriceScanIf.PriceScanType.PS_TYPE_FI_0_VUP.equals(type)){
				psMap_.put(PriceScanIf.PriceScanType.PS_TYPE_PVU, pscan);
			}else if (PriceScanIf.PriceScanType.PS_TYPE_FI_0_VDN.equals(type)){
				psMap_.put(PriceScanIf.PriceScanType.PS_TYPE_PVD, pscan);
			}
		}
	}
}
