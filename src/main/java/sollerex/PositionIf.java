/*
 * Read-only view of a held position: its contract and generic ultimate underlying, asset type,
 * multiplier, price, BigDecimal size, value, scenario, pricescan validity and currency.
 */
package sollerex;

import com.ib.jolt.ref.contract.Contract;
import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;

import java.math.BigDecimal;

public interface PositionIf {

  public ContractID getConid();

  public ContractID getGenericUltimateUnderid();
  
  public Contract.AssetType getAssetType();
  
  public double getMultiplier();
  
  public double getPrice();

  public BigDecimal getSize();

  public double getValue();

  public String getScenarioId();

  public boolean hasValidPricescan();

  public Currency getCurrency();
  
}
