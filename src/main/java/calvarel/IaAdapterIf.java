/*
 * Declares the services that portfolio and risk-navigation code gets from the host application,
 * the implementation being registered in Directory. It covers trading through IaTraderIf,
 * portfolio files and clipboard import, saving and restoring window settings, logging and number
 * formatting, server locations, contract display, alarm confirmation dialogs and on-demand margin,
 * lending-yield and VaR reports. The interface holds no state and fixes no call order; each
 * implementation supplies behaviour and threading.
 */
package calvarel;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.util.ContractSelectorIf;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;

import calvarel.ia.OptionPortfolioIf;
import calvarel.ia.OrderTicketFactoryIf;
import calvarel.ia.PortfolioAnalysisIf;
import calvarel.ia.PortfolioIf;
import calvarel.ia.VirtualPortfolioIf;

import jalvatra.api.JalvaTraITF;

public interface IaAdapterIf {
   /**
    * Two distinct integer status values, 0 and 1; the signatures here do not say which methods
    * report them.
    */
   public static final int OK = 0;
   public static final int NOK = 1;

   /**
    * Five distinct codes numbered 0 to 4, so they can be told apart in a switch.
    */
   public static final int PARSE_TPS_EXT_PVU = 0;
   public static final int PARSE_TPS_EXT_PVD = 1;
   public static final int PARSE_TPS_EXT_PT = 2;
   public static final int PARSE_TPS_EXT_PE = 3;
   public static final int PARSE_TPS_EXT_PC = 4;

   /**
    * Chooses how scenarios are produced for showOnDemandVARreport.
    */
   public enum VarScenarioType {
      MonteCarlo,
      Historical
   }

   public IaTraderIf getIaTrader();

   JalvaTraITF getJalvaTra();

   /**
    * The returned handler is built for one portfolio, and the listener is handed over with it.
    */
   TransferHandler getECImporter(PortfolioIf portfolio, ActionListener listener);

   public boolean isClipBoardNonEmpty();

   public boolean importClipBoardContent(JComponent parentComp);

   public JFileChooser getPortfolioFileChooser(PortfolioAnalysisIf portfolio);

   public String getBaseNameOnFileFilter(String target);

   public File makeCompliantPortfolioFile(File target);

   public void writePortfolioXML(String directory, PortfolioIf portfolio) throws IOException;

   public void saveVirtualPortfolio(VirtualPortfolioIf portfolio) throws IOException;

   public void deleteVirtualPortfolio(String pfName);

   public void exportRealPortfolio(String file, boolean showPassCurr4Pos, boolean showAwayTradedOptions, boolean showManagedAccountCode) throws IOException;

   public JConQueryToolAdapterIf getJConQueryToolAdapter();

   public void closePortfolio(PortfolioAnalysisIf portfolio);

   /**
    * Takes the same three arguments as applySettingsToJInternalFrame; settingsObject is typed
    * Object, so both sides must agree on its real class.
    */
   public void scrapeSettingsFromJInternalFrame(Object settingsObject,
         JInternalFrame contentFrame, String iakey);

   /**
    * Unlike the split-pane version, this one returns a boolean result.
    */
   public boolean applySettingsToJInternalFrame(Object settingsObject,
         JInternalFrame contentFrame, String iakey);

   public void scrapeSettingsFromSplit(Object settingsObject,
         JSplitPane contentPane, String iakey);

   public void applySettingsToSplit(Object settingsObject, JSplitPane contentPane,
         String frameKey);

   public void logMessage(Object msg);

   public void errMessage(Object msg);

   public String sFormat(double money);

   public boolean sIsValidNonNegativeValue(double size);

   public String getRiskNavStaticsURL();

   /**
    * Returns a Properties set rather than the single string getRiskNavStaticsURL gives, as do the
    * pscan and margin lookups below.
    */
   public Properties getRiskSrvURL();

   public Properties getPscanSrvURL();

   public Properties getMarginSrvURL();

   public String getEnvironmentDirectory();

   /**
    * Reports its outcome as an int rather than throwing, unlike the write and save methods above.
    */
   public int downloadFileIfNewer(String site, String file);

   public void mergeQuickAndRealToWhatIf();

   public void clearQuickPortfolio();

   public JPanel createMultipleAcctSelectionPanel();

   public void reportFeature(String msg, String exceptionMessage);

   public String formatBondSizeWithFaceValue(double positionSize, double size, boolean b);

   public void showContractDescription(ContractID contractID);

   public void showContractDetails(ContractID contractID);

   /**
    * Varargs, so a call with no ids at all is legal.
    */
   public void copySelectedContracts(ContractID... ids);

   public void dumpUnresolvedPositions(String seniority, Set<ContractID> finalReqUnresolved);

   public ContractSelectorIf createContractSelector();

   public OptionPortfolioIf getOptionPortfolio();

   public OrderTicketFactoryIf getOrderTicketFactory();

   public Properties getSSOActionAuthentication(String action);

   public void openSSOAuthenticatedWebPage(String url, String account);

   public void openUrlInBrowser(String url);

   public JFrame getMainWindow();

   public void playAlarmSound();

   public void showRiskNavAlarmDescription();

   public boolean confirmRiskNavAlarmAbandon();

   public boolean confirmRiskNavDeleteOptionPortfolioQuery();

   public boolean confirmRiskNavDeleteOrderOfAlarm();

   public boolean confirmOptionPfWithExistingOrderOfAlarm();

   public boolean confirmOrderWithExistingOptionPfOfAlarm();

   public String showOnDemandMargin(PortfolioIf portfolio);

   public String showOnDemandStkLendingYield(PortfolioIf portfolio);

   /**
    * scenarioParams is an array of BigDecimal and numberOfDays a boxed Integer, so callers can
    * pass null for either; handling that is left to the implementation.
    */
   public String showOnDemandVARreport(PortfolioIf portfolio, VarScenarioType scenarioType, BigDecimal[] scenarioParams, Integer numberOfDays);

   public boolean showPromptRemoveColumn(String promptTitle);
}
