/*
 * Read-only accessors for one contract's reference data; the portfolio hierarchy reads the
 * multiplier, using 1 when no parameters are found, and the label for sorting by name.
 */
package sollerex;

import com.ib.jolt.ref.contract.Contract;
import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.interest.Currency;

import java.math.BigDecimal;

public interface ContractParameterIf {
    
    public Currency getCurrency();
    
    public Currency getForeignCurrency();
    
    public BigDecimal getStrike();
    
    public double getMultiplier();
    
    public String getLabel();
    
    public ContractID getUnderlyingConid();
    
    public Contract.AssetType getAssetType();
    
    public double getCorrelation();
}
