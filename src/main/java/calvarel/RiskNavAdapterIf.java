/*
 * Declares what the host needs from the risk-navigation module, whose implementation is registered
 * in Directory: building portfolio analysis frames and panes, a risk position observer, an
 * industry editor, reporting hedge order failures with an IaTraderIf code, and looking up alarm
 * callbacks. The version constants are plain strings, so any comparison against them is done by
 * callers.
 */
package calvarel;

import com.ib.jolt.ref.contract.ContractID;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;

import calvarel.ia.PortfolioAnalysisIf;
import calvarel.risknav.AlarmCallbackException;
import calvarel.risknav.AlarmCallbackIf;
import calvarel.risknav.OptionPortfolioAlarmKeyIf;
import calvarel.risknav.PortfolioAnalysisFrameIf;

import jalvatra.api.RiskPositionObserverITF;

public interface RiskNavAdapterIf {
   public static final String MIN_COMPATIBLE_RISKNAVOTHER_VERSION = "1.2";
   public static final String MIN_COMPATIBLE_RISKNAV_VERSION = "1.15.0";
   public static final String MIN_COMPATIBLE_PIVOT_VERSION = "1.4.9";
   public static final String IBIS_PFS_DIR = "rnpfs";

   public PortfolioAnalysisFrameIf createPortfolioAnalysisFrame(PortfolioAnalysisIf portfolioAnalysis, Object settingsObject,
         Object paSettingsObject);

   public JPanel createTpsContentPane(PortfolioAnalysisIf portfolioAnalysis, PortfolioAnalysisIf portfolio);

   public RiskPositionObserverITF getRiskPositionObserver();

   public void onVisibilityChanged(boolean bVisible);

   public JInternalFrame getIndustryEditor();

   public void reportHedgeOrderCreationError(final ContractID contract, IaTraderIf.HedgeOrderErrorCode errorCode, String accountName, String msg);

   public boolean isReadyForContractRiskChangedEvents();

   /**
    * Failure surfaces as the checked AlarmCallbackException, so every caller must catch or declare
    * it.
    */
   public AlarmCallbackIf retrieveSubmitterAlarmCallback(OptionPortfolioAlarmKeyIf alarmKey) throws AlarmCallbackException;

}
