/*
 * Declares the account and analytics settings that the host's query tool exposes: four named
 * report slots with a selected report number, two boolean switches, and a cloned-real-portfolio
 * mode. Each setting has a getter and a setter sharing one name, told apart by whether an argument
 * is passed.
 */
package calvarel;

import jalvatra.api.AccountITF;

public interface JConQueryToolAdapterIf {

	//turn on/off cloned real pf
	public static final int CLONED_REAL_PF_NONE = 0;
	public static final int CLONED_REAL_PF_ALL = 1;
	public static final int CLONED_REAL_PF_TOTAL = 2;
	public static final int CLONED_REAL_PF_IB = 3;
	public static final int CLONED_REAL_PF_AWAY = 4;
	public static final int CLONED_REAL_PF_DVP = 5;
	
	public AccountITF getCurrentAccount();
	
	public String analyticsSettingReport1();
	public String analyticsSettingReport2();
	public String analyticsSettingReport3();
	public String analyticsSettingReport4();
	
	/**
	 * Returns a number, not a report name; its setter is the int overload below.
	 */
	public int analyticsSettingActualReport();
	
	public void analyticsSettingReport1(String name);
	public void analyticsSettingReport2(String name);
	public void analyticsSettingReport3(String name);
	public void analyticsSettingReport4(String name);
	
	public void analyticsSettingActualReport(int report);
	
	public void analyticsSettingDownloadGlobalRisk(boolean download);
	public boolean analyticsSettingDownloadGlobalRisk();
	
	public void analyticsSettingHedgeColumn(boolean hedge);
	public boolean analyticsSettingHedgeColumn();
	
	/**
	 * The int mirrors the CLONED_REAL_PF codes 0 to 5 above, though the signature does not
	 * restrict it to them.
	 */
	public int clonedRealPf();
	public void clonedRealPf(int what);
	
	public boolean isMultiClearedAccount();

   public boolean isIBIS();
}
