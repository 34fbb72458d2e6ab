package jalvatra.api;

import java.util.HashMap;

public interface IssuerITF {
	
	public enum IssuerType
	{
		GOVT("Goverment"), CORP("Corporate"), MUNI("Municipal"), AGENCY("Agency"), UNKNOWN("N/A");

		/**
		 * Keyed by display name, not enum name, so "Corporate" resolves to CORP but "CORP" returns
		 * null.
		 */
		private static HashMap<String, IssuerType> theValueMap;
		static { // initialize the reverse name <-> value map
			// Capacity 5 with load factor 1.0 holds all five constants without rehashing; add a
			// constant and raise the capacity to keep that.
			theValueMap = new HashMap<>(5, 1.0f);
			for (IssuerType it : IssuerType.values())
				theValueMap.put(it.display_, it);
		}
		private final String display_; // the "display" name

		IssuerType(String display)
		{
			display_ = display;
		}

		/** The string that should normally be used in a GUI display. */
		public String displayName()
		{
			return display_;
		}

		public static IssuerType valueOfDsplyName(String displayName)
		{
			return theValueMap.get(displayName);
		}
	};

	/** @return the issuer id or null */
	String getIssuerId ();
	
	/** @return the issuer name or null */
	String getIssuerName ();
	
	/** @return the issuer type */
	IssuerType getIssuerType ();

}
