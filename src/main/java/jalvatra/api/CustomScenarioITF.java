/*
 * Read-only scenario view: an id, a model date and a product category, ScenarioScalar values keyed
 * by contract or by contract and expiry, and the sets of underlying ids and per-underlying
 * expiries.
 */
package jalvatra.api;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.ref.time.Expiry;

import java.util.Set;

public interface CustomScenarioITF {

  ScenarioScalar getUnderlyingPriceForConid(ContractID conid);
  ScenarioScalar getOptionVolatilityForExpiry(ContractID conid,Expiry expiry);
  Expiry getModelDate();
  String getScenarioId();
  ScenarioScalar getExercisePriceForConid(ContractID conid,Expiry expiry);
  ProductPortfolioITF.ProductCategory getProductCategory();
  Set<ContractID> getUnderlyingConids();
  Set<Expiry> getOptionExpiries(ContractID underlyingId);
}
