// Stand-in for the host application: the portfolio read from the contracts file, handed to the
// library as its contract source, its TPS manager and its confidence source; it keeps the
// theoretical price sets the pscan transporter hands it.
package standin;

import com.ib.jolt.ref.contract.Contract;
import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import calvarel.ia.PriceVarianceRelation;
import calvarel.ia.TheoreticalPriceSet;
import sollerex.ConfidenceSourceIf;
import sollerex.ContractParameterIf;
import sollerex.ContractSourceIf;
import sollerex.TPSManagerIf;
import zentalix.PscanTransporterITF;
import zentalix.PscanTransporterObserverITF;

public class Portfolio implements ContractSourceIf, TPSManagerIf, ConfidenceSourceIf, PscanTransporterObserverITF {
   private final String name_;
   private final Currency baseCurrency_;
   private final double referenceConfidence_;
   private final Map<ContractID, ContractRow> rows_ = new LinkedHashMap<ContractID, ContractRow>();
   private final Map<ContractID, TheoreticalPriceSet> tpsByConid_ = new ConcurrentHashMap<ContractID, TheoreticalPriceSet>();

   public Portfolio(String name, Path contractsFile, Currency baseCurrency, double referenceConfidence) throws IOException {
      name_ = name;
      baseCurrency_ = baseCurrency;
      referenceConfidence_ = referenceConfidence;
      List<String> lines = Files.readAllLines(contractsFile);
      for (String line : lines.subList(1, lines.size())) {
         if (!line.isBlank()) {
            ContractRow row = new ContractRow(this, line);
            rows_.put(row.getConid(), row);
         }
      }
   }

   public ContractRow getRow(ContractID conid) {
      return rows_.get(conid);
   }

   public Collection<ContractRow> getRows() {
      return rows_.values();
   }

   /** The rows with a position. */
   public List<ContractRow> getPositions() {
      List<ContractRow> positions = new ArrayList<ContractRow>();
      for (ContractRow row : rows_.values()) {
         if (row.getSize().signum() != 0) {
            positions.add(row);
         }
      }
      return positions;
   }

   // ContractSourceIf

   @Override
   public PriceVarianceRelation getPrimaryInfo(ContractID conid, String scenarioId) {
      ContractRow row = rows_.get(conid);
      return row == null || row.getPrimaryConid() == null ? null
            : new PriceVarianceRelation(conid.getConid(), row.getPrimaryConid().getConid(), row.getRatio());
   }

   @Override
   public String getDebugStringForContract(ContractID conid, String scenario) {
      ContractRow row = rows_.get(conid);
      return (row == null ? "?" : row.getLabel()) + " (" + conid + ")";
   }

   @Override
   public boolean isPriceInvalidCategory(ContractID conid, String scenarioId) {
      return false;
   }

   @Override
   public ContractParameterIf getContractParam(ContractID conid) {
      return rows_.get(conid);
   }

   @Override
   public Double getPrice(ContractID conid, String scenarioId) {
      ContractRow row = rows_.get(conid);
      return row == null ? Double.NaN : row.getPrice();
   }

   @Override
   public TheoreticalPriceSet getPriceScanHandle(ContractID conid, String scenarioId, boolean isDynamic) {
      TheoreticalPriceSet tps = tpsByConid_.get(conid);
      return tps == null ? TheoreticalPriceSet.INVALID_TPS(conid) : tps;
   }

   // TPSManagerIf

   @Override
   public String getScenarioForConid(ContractID conid) {
      return null;
   }

   @Override
   public String getPortfolioName() {
      return name_;
   }

   @Override
   public boolean isDynamic() {
      return false;
   }

   @Override
   public Currency getBaseCurrency() {
      return baseCurrency_;
   }

   @Override
   public double getConversionRate(ContractID conid, Currency currency) {
      ContractRow row = rows_.get(conid);
      if (row == null) {
         return Double.NaN;
      }
      if (row.getCurrency().equals(currency)) {
         return 1;
      }
      return getConversionRate(row.getCurrency()) / getConversionRate(currency);
   }

   /** The rate from the currency to the base currency, from the CASH rows; NaN when none is known. */
   @Override
   public double getConversionRate(Currency currency) {
      if (baseCurrency_.equals(currency)) {
         return 1;
      }
      for (ContractRow row : rows_.values()) {
         if (row.getAssetType() == Contract.AssetType.CASH) {
            if (currency.equals(row.getForeignCurrency()) && baseCurrency_.equals(row.getCurrency())) {
               return row.getPrice();
            }
            if (currency.equals(row.getCurrency()) && baseCurrency_.equals(row.getForeignCurrency())) {
               return 1 / row.getPrice();
            }
         }
      }
      return Double.NaN;
   }

   // ConfidenceSourceIf

   @Override
   public double getConfidence(ContractID conid) {
      ContractRow row = rows_.get(conid);
      return row == null ? Double.MAX_VALUE : row.getConfidence();
   }

   @Override
   public double getReferenceConfidence() {
      return referenceConfidence_;
   }

   // PscanTransporterObserverITF: keeps the sets the transporter hands on

   @Override
   public void onTPSReady(PscanTransporterITF.PscanServerType serverType, String tag, List<TheoreticalPriceSet> tpsList) {
      for (TheoreticalPriceSet tps : tpsList) {
         tpsByConid_.put(tps.getConid(), tps);
      }
   }

   @Override
   public void onTPSRejected(PscanTransporterITF.PscanServerType serverType, String sid, ContractID conid, String reason) {
   }

   @Override
   public void onClosingVolReady(PscanTransporterITF.PscanServerType serverType, Map<ContractID, Double> volByConid) {
   }
}
