/*
 * Carries a beta and an alpha for a pair of integer contract ids held by PriceVarianceRelation;
 * both are fixed at construction.
 */
package calvarel.ia;

/*
 * Price correlation between the specified two contract IDs.
 *
 */
public class PriceCorrelation extends PriceVarianceRelation {
	private final double m_beta;
	private final double m_alpha;

	public PriceCorrelation(final int conId, final int primaryId, final double beta, final double alpha) {
		super(conId, primaryId);

		m_beta = beta;
		m_alpha = alpha;
	}

	@Override
	public double beta() {
	   return m_beta;
	}

	/**
	 * Returns the alpha passed in.
	 */
	public double pa() {
	   return m_alpha;
	}
}
