/*
 * Exposes a fixed version string and build timestamp through static getters; main prints both to
 * standard output on one line.
 */
package jalvatra;

/**
 * Defines a version string for the current released version.
 */
public class JalvaTraVersion {

	private static final String VERSION = "1.18.1";
	private static final String BUILDTIME = "Dec 14, 2012 06:02:36 AM";

	public static String getVersion() {
		return VERSION;
	}

	public static String getBuildTime() {
		return BUILDTIME;
	}

	public static void main(String[] args) {

		System.out.println("JalvaTra version = " + JalvaTraVersion.VERSION + "; " + "build time = " + JalvaTraVersion.BUILDTIME);
	}

}
