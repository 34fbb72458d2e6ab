/*
 * A category sub-portfolio of a risk portfolio, giving its parent, its category and its risk
 * positions.
 */
package jalvatra.api;

import java.util.List;

public interface ProductPortfolioITF extends AttributeExtendableITF {

	public enum ProductCategory{ Commodity, Forex, Bond, Equity, MoneyMarket}
	
	ProductCategory getProductCategory();
	
	RiskPortfolioITF getParentPortfolio();
	
	int getNumRiskPositions();

	List<RiskPositionITF> getAllRiskPositions();
}
