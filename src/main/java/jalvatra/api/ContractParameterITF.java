package jalvatra.api;

import com.ib.jolt.ref.contract.Contract;
import com.ib.jolt.ref.contract.ContractID;

/** Interface for product and other descriptive parameters 
 * <p>
 *
 */
public interface ContractParameterITF extends AttributeExtendableITF {

	/**
	 * Methods here give the descriptive identity of one contract; further parameters are read
	 * through the descriptors in ContractParameterDescriptors.
	 */
	public ProductPortfolioITF.ProductCategory getProductCategory();

	public Contract.AssetType getAssetType();

	public ContractID getConid();

	/**
	 * @return label information appropriate for the specific contract type
	 */
	public String getLabel();

	/** 
	 * @return true if this contract is a derivative of another contract (i.e. has an underlying)
	 */
	public boolean isDerivative();

	/**
	 * @return a ContractParameterITF instance of the underlying product
	 */
	public ContractParameterITF getUnderlying(); 

	/**
	 * Returns the most generic ultimate underlying of this product.
	 */
	public ContractParameterITF getGenericUltimateUnderlying();
}
