/*
 * Immutable pair holding a percentage change and the var value that goes with it, both fixed at
 * construction.
 */
package sollerex;

public class CorrVar {
    private final double m_percentageChange;
    private final double m_var;
    
    public double getVar() {
        return m_var;
    }
    
    public double getPercentageChange() {
        return m_percentageChange;
    }
    
    public CorrVar(double percentageChange, double var) {
        m_percentageChange = percentageChange;
        m_var = var;
    }
}
