package calvarel.ia;

/** Price Variance Relation between two underlyings. */
public class PriceVarianceRelation {
	private final int m_primaryUndConid; // primary und conid
	private final int m_undConid; // secondary und conid
	/**
	 * The default of 1 means that, unless set, the secondary underlying moves one for one with the
	 * primary.
	 */
	private double m_ratio = 1;		// this secondary und ratio to primary und

	public double ratio(){ return m_ratio;}
	public int primaryUndConid(){ return m_primaryUndConid; }	
	public int undConid(){ return m_undConid; }	
	
	public void ratio( double v ) { m_ratio = v; }
	
	/**
	 * The argument order is secondary first and primary second, which is the reverse of the field
	 * order.
	 */
	public PriceVarianceRelation( final int undConid, final int primaryId) {
		m_undConid = undConid;
		m_primaryUndConid = primaryId;
	}
	
	public PriceVarianceRelation( final int undConid, final int primaryId, final double ratio) {
		m_undConid = undConid;
		m_primaryUndConid = primaryId;
		m_ratio = ratio;
	}

	/**
	 * Only the size of the ratio counts here. A negative beta gives the same multiplier as a
	 * positive one.
	 */
	public double confidenceMultiplier() { return Math.abs(m_ratio); }
	public double beta() { return m_ratio; }
}
