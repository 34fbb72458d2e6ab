/*
 * Declares the read-only view of a price scan that PriceScan's static interp and eval work
 * through: type, size, indexed points and timestamp. The nested enum turns an XML tag or an
 * integer code into a scan type, with PS_TYPE_UNKNOWN as the fallback.
 */
package calvarel.ia;

import java.awt.geom.Point2D;

public interface PriceScanIf {
	
	public enum PriceScanType{
	    PS_TYPE_UNKNOWN,
	    PS_TYPE_PS,
	    PS_TYPE_PVU,
	    PS_TYPE_PVD,
	    PS_TYPE_PVT,
        PS_TYPE_DELTA,
        PS_TYPE_FI_0,
        PS_TYPE_FI_0_VUP,
        PS_TYPE_FI_0_VDN,	    
	    ;
	    public static PriceScanType getPriceScanType(String xmlTag){
	        // Both "PS" and "ip" give PS_TYPE_PS. Matching is case-sensitive, and any other tag,
	        // null included, yields PS_TYPE_UNKNOWN.
	        if ("PS".equals(xmlTag) || "ip".equals(xmlTag))
	            return PS_TYPE_PS;
	        if ("PVU".equals(xmlTag))
	            return PS_TYPE_PVU;
	        if ("PVD".equals(xmlTag))
	            return PS_TYPE_PVD;
	        if ("PVT".equals(xmlTag))
	            return PS_TYPE_PVT;
	        if ("DELTA".equals(xmlTag))
	            return PS_TYPE_DELTA;
	        if ("FI_0".equals(xmlTag))
	            return PS_TYPE_FI_0;
	        if ("FI_0_VUP".equals(xmlTag))
	            return PS_TYPE_FI_0_VUP;
	        if ("FI_0_VDN".equals(xmlTag))
	            return PS_TYPE_FI_0_VDN;
			return PS_TYPE_UNKNOWN;
	    }
	    
	    /**
	     * Codes are not ordinals: code 0 gives PS_TYPE_PS, whose ordinal is 1, while codes 4, 5
	     * and unlisted values fall to unknown.
	     */
	    public static PriceScanType getPriceScanType(int code){
	        switch(code){
	        case 0:
	            return PS_TYPE_PS;
	        case 1:
	            return PS_TYPE_PVU;
	        case 2:
	            return PS_TYPE_PVD;
	        case 3:
	            return PS_TYPE_PVT;
            case 6:
                return PS_TYPE_DELTA;
	        case 7:
	            return PS_TYPE_FI_0;
	        case 8:
	            return PS_TYPE_FI_0_VUP;
	        case 9:
	            return PS_TYPE_FI_0_VDN;
	        default:
	            return PS_TYPE_UNKNOWN;
	        }
	    }

	}
	
	PriceScanType getType();

	int size();

	/**
	 * PriceScan.interp and eval read points through this and expect x values ordered
	 * monotonically, ascending or descending.
	 */
	Point2D.Double get(int index);

	long getTimestamp();
}
