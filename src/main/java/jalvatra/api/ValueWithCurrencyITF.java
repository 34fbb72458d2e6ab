package jalvatra.api;

import com.ib.jolt.ref.interest.Currency;

/**
 * A value in a currency, with the time it was received.
 */
public interface ValueWithCurrencyITF {

	public Double getValue();

	public Currency getCurrency();

	/**
	 * The time the value was received, kept as text.
	 */
	public String getTimeStamp();
}
