package zenlavan;

/**
 * This class represent a growable byte array.
 */
public class ByteArrayList
{

	/**
	 * The backing array.
	 */
	private transient byte[] elementData;

	/**
	 * The actual number of elements in the array.
	 */
	private int size;

	/**
	 * A zero capacity is accepted; the first add then grows it through ensureCapacity, since
	 * (0*3)/2+1 gives at least one slot.
	 */
	public ByteArrayList(int initialCapacity) {
		super();
		if (initialCapacity < 0) throw new IllegalArgumentException("Illegal Capacity: "+ initialCapacity);
		this.elementData = new byte[initialCapacity];
	}


	public ByteArrayList() {
		this(512); // Start with a decent 1/2 K
	}

	/**
	 * Trims the capacity of this array to be the array's current
	 * size.
	 */
	public void trimToSize() {
		int oldCapacity = elementData.length;
		// When size already equals the capacity nothing is copied, so repeated calls cost nothing.
		if (size < oldCapacity) {
			byte oldData[] = elementData;
			elementData = new byte[size];
			System.arraycopy(oldData, 0, elementData, 0, size);
		}
	}

	/**
	 * Increases the capacity, if necessary, to ensure that it can hold at least the
	 * number of components specified by the minimum capacity argument.
	 *
	 * <p>If the current capacity is less than the argument, then a new internal array
	 * is allocated with greater capacity. The new capacity is the larger of:
	 *	<ul>
	 *	<li><tt>minCapacity</tt>
	 *	<li><tt>(3*capacity)/2+1</tt>
	 *  </ul>
	 *
	 * @param    minCapacity   the desired minimum capacity.
	 */
	public void ensureCapacity(int minCapacity) {
		int oldCapacity = elementData.length;
	    if (minCapacity > oldCapacity) {
			byte oldData[] = elementData;
			// Growth by half plus one, e.g. 512 becomes 769, keeps repeated single-byte adds
			// amortised; the +1 makes a zero capacity grow.
			int newCapacity = (oldCapacity * 3)/2 + 1;
	    	if (newCapacity < minCapacity) newCapacity = minCapacity;
	        elementData = new byte[newCapacity];
	        // Only the first size bytes are copied; bytes beyond size in the old array are
	        // dropped.
	        System.arraycopy(oldData, 0, elementData, 0, size);
	    }
	}

	/**
	 * Adds the first <code>dataLen</code> bytes of <code>buf</code> to the end
	 * of this array. The capacity of this array is
	 * increased if its size becomes greater than its capacity.
	 */
	public void add(byte[] buf, int dataLen) {
		// A dataLen larger than buf is clamped to buf.length, so callers may pass a read count
		// without checking it. A negative dataLen still reaches arraycopy and throws.
		dataLen = Math.min(buf.length, dataLen);
		ensureCapacity(size + dataLen);
		System.arraycopy(buf, 0, elementData, size, dataLen);
		size += dataLen;
	}

	/**
	 * Adds the specified component to the end of this array,
	 * increasing its size by one. The capacity of this array is
	 * increased if its size becomes greater than its capacity.
	 */
	public void add(byte b) {
		ensureCapacity(size + 1);
		elementData[size++] = b;
	}

	/**
	 * @return the size of this array.
	 */
	public int getSize() {
		return size;
	}

	/**
	 * return the actual backing array. Care should be taken to
	 * use this member to read bytes.
	 * @return <b>byte[]</b>, the actual array.  
	 */
	public byte[] getBackArray() {
		// The array is usually longer than getSize(); only indices below getSize() hold data, and
		// the same array is written by later adds until a growth replaces it.
		return elementData;
	}

    /**
     * Tests if this array ends with the specified suffix.
     *
     * @param   suffix the suffix (Can't be null).
     * @return  <code>true</code> if the byte sequence represented by the
     *          argument is a suffix of the byte sequence represented by
     *          this tab; <code>false</code> otherwise.
     */
    
    public boolean endsWith(byte[] suffix) {
	// Only the first size bytes count as content. A suffix longer than size gives a negative
	// offset, which startsWith rejects with false.
	return startsWith(elementData, suffix, size - suffix.length);
    }
	
	/**
	 * Return  a sub array of the given array.
	 * @param  array, the source array
	 * @param  from, the start index (included)
	 * @param  to, the end index (excluded).
	 * @return the bytes of <code>array</code> between <code>from</code> and <code>to</code>.
	 */
	public static byte[] subArray (byte[] array, int from, int to) {
		// Copies the half-open range [from, to); to less than from throws
		// NegativeArraySizeException, and indices outside array throw.
		byte[] result = new byte[to-from];
		int j=from;
		for (int k=0 ; j<to; j++, k++) result[k] = array[j];
		return result; 
	}
	
	/**
	 * Tests if the given tab starts with the specified prefix.
	 *
	 * @param   array (Can't be null)
	 * @param   prefix (Can't be null)
	 * @return  <code>true</code> if the byte sequence represented by the
	 *          argument is a prefix of the byte sequence represented by this
	 *          tab; <code>false</code> otherwise. Note also that
	 *          <code>true</code> will be returned if the
	 *          argument is an empty tab or has the same content as
	 *          the given tab.
	 */
	public static boolean startsWith(byte[] array, byte[] prefix) {
	    return startsWith(array, prefix, 0);
	}

    /**
     * Tests if the given tab starts with the specified prefix,
     * beginning at a specified index.
     *
     * @param   array (Can't be null)
     * @param   prefix (Can't be null)
     * @param   offset the index to be the start.
     * @return  <code>true</code> if the byte sequence represented by the
     *	        argument is a prefix of the subarray of this tab starting
     *          at index <code>offset</code>; <code>false</code> otherwise.
     *          The result is <code>false</code> if <code>offset</code> is
     *	        negative or greater than the length of this
     *	        <code>byte array object</code>; otherwise the result is the same
     *	        as the result of the expression
     *          <pre>
     *          this.subtab(offset).startsWith(prefix)
     *          </pre>
     */
	public static boolean startsWith(byte[] array, byte[] prefix, int offset) {
	    int to = offset;
	    int po = 0;
	    int pc = prefix.length;
	    // The length check also covers an offset beyond the array end, so the loop below never
	    // reads out of bounds.
	    if ((to < 0) || (array.length - to < pc)) {
				return false;
	    }
	    while (--pc >= 0) {
				if (array[to++] != prefix[po++]) {
				    return false;
				}
	    }
	    return true;
	}
	
    /**
     * Tests if the given array ends with the specified suffix.
     *
     * @param   array (Can't be null).
     * @param   suffix (Can't be null).
     * @return  <code>true</code> if the byte sequence represented by the
     *          argument is a suffix of the byte sequence represented by
     *          this tab; <code>false</code> otherwise.
     */
    
    public static boolean endsWith(byte[] array, byte[] suffix) {
    	// A suffix longer than array gives a negative offset and so false rather than an
    	// exception.
    	return startsWith(array, suffix, array.length - suffix.length);
    }
}
