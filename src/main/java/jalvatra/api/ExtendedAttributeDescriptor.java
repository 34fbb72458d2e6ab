package jalvatra.api;

/**
 * Base class for extended attribute descriptor. <br>
 * This class supports getting extended attribute values from various object, namely:
 * @see PortfolioITF
 * @see ContractITF
 * @see RiskPositionITF 
 */
public class ExtendedAttributeDescriptor <T> implements Comparable <T>
{
	/**
	 * Identity is the name alone: hashCode, equals and compareTo ignore the value type, so two
	 * descriptors with one name and different types are equal.
	 */
	private String m_uniqueName;
	private Class<T> m_valueType;

	public ExtendedAttributeDescriptor(String name, Class<T> valueType)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("null EA name");
		}
		if (valueType == null)
		{
			throw new IllegalArgumentException("null EA type");
		}
		m_uniqueName = name;
		m_valueType = valueType;
	}

	/**
	 * Gets the unique name of this extended attribute name.  
	 * @return the attribute name
	 */
	public String getName()
	{
		return m_uniqueName;
	}

	/**
	 * Gets the type of values for this extended attribute descriptor.
	 * @return the value type
	 */
	public Class<T> getValueType()
	{
		return m_valueType;
	}

	@Override
	public int hashCode()
	{
		return m_uniqueName.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (obj instanceof ExtendedAttributeDescriptor)
		{
			ExtendedAttributeDescriptor<?> ea = (ExtendedAttributeDescriptor<?>) obj;
			return ea.m_uniqueName.equals(m_uniqueName);
		}
		return false;
	}
	
	
	/**
	 * Casts the argument to a descriptor, so comparing against any other type throws
	 * ClassCastException despite the generic signature.
	 */
	@Override
    public int compareTo(T o){
	    ExtendedAttributeDescriptor<?> ead = (ExtendedAttributeDescriptor<?>)o;
	    return m_uniqueName.compareTo(ead.m_uniqueName);
	}
	
	
}
