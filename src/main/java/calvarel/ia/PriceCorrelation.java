package calvarel.ia;

/*
 * Price correlation between the specified two contract IDs.
 *
 */
public class PriceCorrelation extends PriceVarianceRelation {
	/**
	 * Beta is exposed through the beta() override and alpha through pa(); both are fixed at
	 * construction.
	 */
	private final double m_pb;	//beta
	private final double m_pa;  //alpha

	public PriceCorrelation(final int conId, final int primaryId, final double pb, final double pa) {
		super(conId, primaryId);

		m_pb = pb;
		m_pa = pa;
	}

	@Override
	public double beta() {
	   return m_pb;
	}

	public double pa() {
	   return m_pa;
	}
}
