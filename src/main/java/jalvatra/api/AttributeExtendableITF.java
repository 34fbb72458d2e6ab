package jalvatra.api;

/**
 * An object whose values are read through {@link ExtendedAttributeDescriptor}s, by descriptor,
 * name or index.
 */
public interface AttributeExtendableITF {

	public ExtendedAttributeDescriptor<?> getEADByIndex(int index);

	public ExtendedAttributeDescriptor<?> getEADByName(String attributeName);

	public int getNumEAD();

	public boolean isExtendedAttributeSupported(ExtendedAttributeDescriptor<?> ead);

	public boolean isExtendedAttributeSupported(String attributeName);

	/**
	 * Typed read: the descriptor's type parameter fixes the result type, so no cast is needed.
	 */
	public <T> T getExtendedAttribute(ExtendedAttributeDescriptor<T> ead);

	/**
	 * Reads by name or index return an untyped Object.
	 */
	public Object getExtendedAttributeByName(String attributeName);

	public Object getExtendedAttributeByIndex(int index);
}
