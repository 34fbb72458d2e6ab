package bravania;

/**
 * Builds the text of an on-demand query for the number the transporter gives it.
 */
public interface OdmRequestRegisterITF {

	/**
	 * Called with the transporter's request number; returns the query text to send.
	 */
	public String getRegisteredRequestQuery(int id);
}
