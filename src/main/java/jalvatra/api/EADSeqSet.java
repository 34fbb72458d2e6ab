/*
 * Keeps descriptors in insertion order in a list, mirrored by a map keyed on name for name
 * lookups; every mutator updates both, so list positions and name lookups stay in step.
 */
package jalvatra.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A helper class for ensuring that a sequence of {@link ExtendedAttributeDescriptor} instances are unique.
 * <P>
 *
 */
public class EADSeqSet {
	
	private final ArrayList<ExtendedAttributeDescriptor<?>> eads_;
	private final Map<String,ExtendedAttributeDescriptor<?>> eadsMap_;

	public EADSeqSet( final ExtendedAttributeDescriptor<?>... eads ) {
		eads_ = new ArrayList<ExtendedAttributeDescriptor<?>>( eads.length );
		eadsMap_ = new HashMap<String,ExtendedAttributeDescriptor<?>>( eads.length );
		
		for ( int i = 0; i < eads.length; i++ ) {
			ExtendedAttributeDescriptor<?> ead = eads[ i ];
			if ( eads_.contains( ead ) ) {
				throw new IllegalArgumentException( "EAD " + ead.getName() + " already added" );
			}
			eads_.add(ead);
			eadsMap_.put( ead.getName(), ead );
		}
	}
	
	/**
	 * Attempt to add the EAD to the sequence. Will not add if already exists.
	 */
	public void addEAD( ExtendedAttributeDescriptor<?> ead ) {
		// If the name is already present this is a silent no-op, whereas the constructor throws on
		// a repeated descriptor.
		if ( !eadsMap_.containsKey( ead.getName() ) ) {
			eads_.add( ead );
			eadsMap_.put( ead.getName(), ead );
		}
	}

	/**
	 * Attempt to remove the EAD from the sequence.
	 */
	public void removeEAD( ExtendedAttributeDescriptor<?> ead ) {
		ExtendedAttributeDescriptor<?> old = eadsMap_.remove( ead.getName() );
		if ( old != null )
			eads_.remove( old );
	}

	/**
	 * Returns the list position of the named descriptor, or -1 when the name is absent.
	 */
	public int findEADByName( String name ) {
		ExtendedAttributeDescriptor<?> ead = eadsMap_.get( name );
		if ( ead != null )	return eads_.indexOf( ead );
		return -1;
	}
	
	public boolean hasEADOfName( String name ) {
		return eadsMap_.containsKey( name );
	}

	public void clear() {
		eads_.clear();
		eadsMap_.clear();
	}
	
	public int getNumEAD() {
		return eads_.size();
	}
	
	public ExtendedAttributeDescriptor<?> getEADByIndex( int idx ) {
		return eads_.get( idx );
	}
	
	public ExtendedAttributeDescriptor<?> getEADByName( String name ) {
		return eadsMap_.get( name );
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append( "EADSeqSet[" );
		for ( ExtendedAttributeDescriptor<?> ead : eads_ ) {
			sb.append( ead.getName() ).append( "," );
		}
		// "EADSeqSet[" is 10 characters, so this trims the trailing comma only when a name was
		// appended: names A and B give "EADSeqSet[A,B]", and an empty set gives "EADSeqSet[]".
		if ( sb.length() > 10 ) sb.setLength( sb.length()-1 );
		sb.append( "]" );
		return sb.toString();
	}

}
