// Stand-in for the host application: the services it hands the library through
// calvarel.Directory, pointed at one server base URL (standin.Servers) and an environment directory.
package standin;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.util.ContractSelectorIf;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.TransferHandler;

import calvarel.IaAdapterIf;
import calvarel.IaTraderIf;
import calvarel.JConQueryToolAdapterIf;
import calvarel.ia.OptionPortfolioIf;
import calvarel.ia.OrderTicketFactoryIf;
import calvarel.ia.PortfolioAnalysisIf;
import calvarel.ia.PortfolioIf;
import calvarel.ia.VirtualPortfolioIf;
import jalvatra.api.JalvaTraITF;
import zentalix.PscanTransporter;

public class IaAdapter implements IaAdapterIf {
   private final String baseUrl_;
   private final String environmentDirectory_;

   public IaAdapter(String baseUrl, String environmentDirectory) {
      baseUrl_ = baseUrl;
      environmentDirectory_ = environmentDirectory;
   }

   private Properties url(String path) {
      Properties p = new Properties();
      p.setProperty("URL", baseUrl_ + path);
      return p;
   }

   @Override
   public Properties getPscanSrvURL() {
      Properties p = url("/pscan");
      if (System.getProperty(PscanTransporter.SYSTEM_PROPERT_PSCANSRV_ENCODE) != null) {
         p.setProperty(PscanTransporter.SYSTEM_PROPERT_PSCANSRV_ENCODE, System.getProperty(PscanTransporter.SYSTEM_PROPERT_PSCANSRV_ENCODE));
      }
      return p;
   }

   @Override
   public Properties getRiskSrvURL() {
      return url("/risk");
   }

   @Override
   public Properties getMarginSrvURL() {
      return url("/margin");
   }

   @Override
   public String getRiskNavStaticsURL() {
      return baseUrl_ + "/statics/";
   }

   @Override
   public String getEnvironmentDirectory() {
      return environmentDirectory_;
   }

   @Override
   public int downloadFileIfNewer(String site, String file) {
      try {
         HttpURLConnection conn = (HttpURLConnection) new URL(site).openConnection();
         try {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
               return NOK;
            }
            try (InputStream in = conn.getInputStream()) {
               Files.copy(in, new File(file).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return OK;
         } finally {
            conn.disconnect();
         }
      } catch (IOException e) {
         errMessage("download of " + site + " failed: " + e);
         return NOK;
      }
   }

   @Override
   public void logMessage(Object msg) {
      System.err.println("host: " + msg);
   }

   @Override
   public void errMessage(Object msg) {
      System.err.println("host error: " + msg);
   }

   @Override
   public String sFormat(double money) {
      return String.format("%,.2f", money);
   }

   @Override
   public boolean sIsValidNonNegativeValue(double size) {
      return !Double.isNaN(size) && !Double.isInfinite(size) && size >= 0;
   }

   // What no job calls: the host's windows, files, settings and trading.
   @Override public IaTraderIf getIaTrader() { return null; }
   @Override public JalvaTraITF getJalvaTra() { return null; }
   @Override public TransferHandler getECImporter(PortfolioIf portfolio, ActionListener listener) { return null; }
   @Override public boolean isClipBoardNonEmpty() { return false; }
   @Override public boolean importClipBoardContent(JComponent parentComp) { return false; }
   @Override public JFileChooser getPortfolioFileChooser(PortfolioAnalysisIf portfolio) { return null; }
   @Override public String getBaseNameOnFileFilter(String target) { return null; }
   @Override public File makeCompliantPortfolioFile(File target) { return null; }
   @Override public void writePortfolioXML(String directory, PortfolioIf portfolio) { }
   @Override public void saveVirtualPortfolio(VirtualPortfolioIf portfolio) { }
   @Override public void deleteVirtualPortfolio(String pfName) { }
   @Override public void exportRealPortfolio(String file, boolean showPassCurr4Pos, boolean showAwayTradedOptions, boolean showManagedAccountCode) { }
   @Override public JConQueryToolAdapterIf getJConQueryToolAdapter() { return null; }
   @Override public void closePortfolio(PortfolioAnalysisIf portfolio) { }
   @Override public void scrapeSettingsFromJInternalFrame(Object settingsObject, JInternalFrame contentFrame, String iakey) { }
   @Override public boolean applySettingsToJInternalFrame(Object settingsObject, JInternalFrame contentFrame, String iakey) { return false; }
   @Override public void scrapeSettingsFromSplit(Object settingsObject, JSplitPane contentPane, String iakey) { }
   @Override public void applySettingsToSplit(Object settingsObject, JSplitPane contentPane, String frameKey) { }
   @Override public void mergeQuickAndRealToWhatIf() { }
   @Override public void clearQuickPortfolio() { }
   @Override public JPanel createMultipleAcctSelectionPanel() { return null; }
   @Override public void reportFeature(String msg, String exceptionMessage) { }
   @Override public String formatBondSizeWithFaceValue(double positionSize, double size, boolean b) { return null; }
   @Override public void showContractDescription(ContractID contractID) { }
   @Override public void showContractDetails(ContractID contractID) { }
   @Override public void copySelectedContracts(ContractID... ids) { }
   @Override public void dumpUnresolvedPositions(String seniority, Set<ContractID> finalReqUnresolved) { }
   @Override public ContractSelectorIf createContractSelector() { return null; }
   @Override public OptionPortfolioIf getOptionPortfolio() { return null; }
   @Override public OrderTicketFactoryIf getOrderTicketFactory() { return null; }
   @Override public Properties getSSOActionAuthentication(String action) { return null; }
   @Override public void openSSOAuthenticatedWebPage(String url, String account) { }
   @Override public void openUrlInBrowser(String url) { }
   @Override public JFrame getMainWindow() { return null; }
   @Override public void playAlarmSound() { }
   @Override public void showRiskNavAlarmDescription() { }
   @Override public boolean confirmRiskNavAlarmAbandon() { return false; }
   @Override public boolean confirmRiskNavDeleteOptionPortfolioQuery() { return false; }
   @Override public boolean confirmRiskNavDeleteOrderOfAlarm() { return false; }
   @Override public boolean confirmOptionPfWithExistingOrderOfAlarm() { return false; }
   @Override public boolean confirmOrderWithExistingOptionPfOfAlarm() { return false; }
   @Override public String showOnDemandMargin(PortfolioIf portfolio) { return null; }
   @Override public String showOnDemandStkLendingYield(PortfolioIf portfolio) { return null; }
   @Override public String showOnDemandVARreport(PortfolioIf portfolio, VarScenarioType scenarioType, BigDecimal[] scenarioParams, Integer numberOfDays) { return null; }
   @Override public boolean showPromptRemoveColumn(String promptTitle) { return false; }
}
