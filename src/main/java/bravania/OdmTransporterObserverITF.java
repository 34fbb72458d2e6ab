package bravania;

/**
 * Told the answer to an on-demand query, by the query's number.
 */
public interface OdmTransporterObserverITF {

	/**
	 * Both calls carry the number the register received for that query.
	 */
	public void onURLReady(int requestID, String url);

	public void onRequestRejected(int requestID, String reason);
}
