package jalvatra.refimpl;

import com.ib.jolt.ref.interest.Currency;

import jalvatra.api.ValueWithCurrencyITF;

public class ValueWithCurrency implements ValueWithCurrencyITF
{
  private final Double value_;
  private final String timeStamp_;
  private final Currency currency_;
  
  public ValueWithCurrency(Double value, Currency currency, String timeStamp)
  {
    value_ = value;
    timeStamp_ = timeStamp;
    currency_ = currency;
  }

  @Override
  public Double getValue()
  {
    return value_;
  }

  @Override
  public Currency getCurrency()
  {
    return currency_;
  }

  @Override
  public String getTimeStamp()
  {
    return timeStamp_;
  }
  
  @Override
  public String toString()
  {
    // Example: 1.5, USD and a time string give "[1.5 USD (time)]".
    return "[" + value_ + " " + currency_ + " (" + timeStamp_ + ")]";
  }
  
  /**
   * Factory method where invalid results, designated by NaN, MAX_VALUE or a
   * non-numeric value, are abandoned.
   * @param value received value
   * @param currency currency code
   * @param timeString received time
   * @return newly constructed value or null if received value is NaN, MAX_VALUE or not parseable
   */
  static public ValueWithCurrencyITF valueOf(String value, String currency, String timeString)
  {
    try
    {
      Double d = Double.parseDouble(value);
      // NaN and exactly Double.MAX_VALUE mark invalid values; other large values and infinities
      // pass.
      if (d.isNaN() || d.equals(Double.MAX_VALUE))
      {
        return null;
      }

      // A currency code that Currency rejects with an exception also ends in null below.
      Currency c = new Currency(currency);
      return new ValueWithCurrency(d, c, timeString);
    }
    catch (Exception e)
    {
     // ignore 
    }
    // Any failure, including a null or non-numeric value, yields null instead of throwing.
    return null;
  }
  
}
