package zentalix;

import jalvatra.api.ScenarioScalar;

/**
 * In PSCAN, each requested conid can specify additional parameters:
 * a volatility, an option price and a volatility scalar.
 */
public class DynPscanParams
{
  private final double volatility_;
  private final double optPrice_;
  private ScenarioScalar volScalar_;
  /**
   * Shared instance with neither volatility nor price; it is public and not final, so it can be
   * reassigned.
   */
  public static DynPscanParams NULL_PARAM = new DynPscanParams();

  /**
   * NaN means no volatility was configured.
   * @return volatility
   */
  public double getVolatility()
  {
    return volatility_;
  }
  
  /**
   * NaN means no option price was configured.
   * @return option price
   */
  public double getOptionPrice()
  {
    return optPrice_;
  }
  
  /**
   * Null indicates no volatility scalar was given.
   * @return copy of the scalar passed at construction, or null
   */
  public ScenarioScalar getVolScalor()
  {
    return volScalar_;
  }

  private DynPscanParams()
  {
    // NaN is the "not configured" marker tested by hasVolatility and hasOptionPrice.
    volatility_ = Double.NaN;
    optPrice_ = Double.NaN;
  }
  
  /**
   * Constructor with volatility only; no option price is configured.
   */
  public DynPscanParams(double volatility)
  {
    volatility_ = volatility;
    optPrice_ = Double.NaN;
  }

  /**
   * Constructor including option price.
   */
  public DynPscanParams(double volatility, double optPrice)
  {
    volatility_ = volatility;
    optPrice_ = optPrice;
  }

  public DynPscanParams(double volatility, double optPrice, ScenarioScalar scalar)
  {
    volatility_ = volatility;
    optPrice_ = optPrice;
    // Cloned so later changes to the caller's scalar do not reach this instance; a null scalar
    // throws here.
    volScalar_ = scalar.clone();
  }
  
  /**
   * @return true if a volatility was configured
   */
  public boolean hasVolatility()
  {
    return !Double.isNaN(volatility_);
  }

  public boolean hasOptionPrice()
  {
    return !Double.isNaN(optPrice_);
  }
}
