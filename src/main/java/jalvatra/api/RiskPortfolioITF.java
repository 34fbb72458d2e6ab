package jalvatra.api;

import java.util.List;

/**
 * A logical group of {@link RiskPositionITF}(s), organized into product sub-portfolios ({@link ProductPortfolioITF}).
 */
public interface RiskPortfolioITF extends AttributeExtendableITF {

	/** User-defined portfolio name. Must not be null */
	String getPortfolioName();

	/** All product sub-portfolios */
	List<ProductPortfolioITF> getAllProductPortfolios();

	/** Returns this product portfolio or null if not exist */
	ProductPortfolioITF getProductPortfolio(ProductPortfolioITF.ProductCategory productCategory);

	/**
	 * Account that owns this portfolio.
	 */
	AccountITF getParentAccount();

	/**
	 * Whether return partial portfolio due to reasons such as user-imposed record limit or unfinished IBT query result retrieval after disconnection.
	 */
	boolean isLimited();
}
