// Stand-in for the host application: one contract of the contracts file, with the position held in it.
package standin;

import com.ib.jolt.ref.contract.Contract;
import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;

import java.math.BigDecimal;

import sollerex.ContractParameterIf;
import sollerex.PositionIf;

public class ContractRow implements ContractParameterIf, PositionIf {
   private final Portfolio portfolio_;
   private final ContractID conid_;
   private final String label_;
   private final Contract.AssetType type_;
   private final ContractID underConid_;
   private final Currency currency_;
   private final Currency foreignCurrency_;
   private final double multiplier_;
   private final BigDecimal strike_;
   private final String right_;
   private final double price_;
   private final double volatility_;
   private final BigDecimal position_;
   private final ContractID primaryConid_;
   private final double ratio_;
   private final double correlation_;
   private final double confidence_;

   /**
    * Parses one line of the contracts file:
    * conid,label,type,underConid,currency,foreignCurrency,multiplier,strike,right,price,volatility,position,primaryConid,ratio,correlation,confidence
    */
   public ContractRow(Portfolio portfolio, String line) {
      String[] f = (line + ",end").split(",");
      portfolio_ = portfolio;
      conid_ = new ContractID(Integer.parseInt(f[0].trim()));
      label_ = f[1].trim();
      type_ = Contract.AssetType.valueOf(f[2].trim());
      underConid_ = f[3].isBlank() ? null : new ContractID(Integer.parseInt(f[3].trim()));
      currency_ = new Currency(f[4].trim());
      foreignCurrency_ = f[5].isBlank() ? null : new Currency(f[5].trim());
      multiplier_ = number(f[6], 1);
      strike_ = f[7].isBlank() ? null : new BigDecimal(f[7].trim());
      right_ = f[8].trim();
      price_ = number(f[9], Double.NaN);
      volatility_ = number(f[10], Double.NaN);
      position_ = f[11].isBlank() ? BigDecimal.ZERO : new BigDecimal(f[11].trim());
      primaryConid_ = f[12].isBlank() ? null : new ContractID(Integer.parseInt(f[12].trim()));
      ratio_ = number(f[13], 1);
      correlation_ = number(f[14], Double.NaN);
      confidence_ = number(f[15], Double.MAX_VALUE);
   }

   private static double number(String field, double empty) {
      return field.isBlank() ? empty : Double.parseDouble(field.trim());
   }

   /**
    * The contract's value when its underlying is at underPrice: an underlying is worth that price,
    * a call max(0, u - K), a put max(0, K - u); other derivatives move with their underlying.
    */
   public double valueAt(double underPrice) {
      if (underConid_ == null) {
         return underPrice;
      }
      if (strike_ != null && ("C".equals(right_) || "P".equals(right_))) {
         double strike = strike_.doubleValue();
         return "C".equals(right_) ? Math.max(0, underPrice - strike) : Math.max(0, strike - underPrice);
      }
      return price_ * underPrice / portfolio_.getRow(underConid_).getPrice();
   }

   public ContractID getPrimaryConid() {
      return primaryConid_;
   }

   public double getRatio() {
      return ratio_;
   }

   public double getConfidence() {
      return confidence_;
   }

   public double getVolatility() {
      return volatility_;
   }

   public String getRight() {
      return right_;
   }

   @Override
   public ContractID getConid() {
      return conid_;
   }

   @Override
   public ContractID getGenericUltimateUnderid() {
      ContractRow row = this;
      while (row.underConid_ != null && portfolio_.getRow(row.underConid_) != null) {
         row = portfolio_.getRow(row.underConid_);
      }
      return row.conid_;
   }

   @Override
   public Contract.AssetType getAssetType() {
      return type_;
   }

   @Override
   public double getMultiplier() {
      return multiplier_;
   }

   @Override
   public double getPrice() {
      return price_;
   }

   @Override
   public BigDecimal getSize() {
      return position_;
   }

   @Override
   public double getValue() {
      return position_.doubleValue() * multiplier_ * price_;
   }

   @Override
   public String getScenarioId() {
      return portfolio_.getPortfolioName();
   }

   @Override
   public boolean hasValidPricescan() {
      return portfolio_.getPriceScanHandle(conid_, getScenarioId(), false).isValid();
   }

   @Override
   public Currency getCurrency() {
      return currency_;
   }

   @Override
   public Currency getForeignCurrency() {
      return foreignCurrency_;
   }

   @Override
   public BigDecimal getStrike() {
      return strike_;
   }

   @Override
   public String getLabel() {
      return label_;
   }

   @Override
   public ContractID getUnderlyingConid() {
      return underConid_;
   }

   @Override
   public double getCorrelation() {
      return correlation_;
   }
}
