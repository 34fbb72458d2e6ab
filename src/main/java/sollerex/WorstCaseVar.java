/*
 * Immutable record of a worst-case VaR. It holds the underlying contract, the underlying price and
 * percent change at which the VaR occurred, the VaR value, and whether the underlying is a
 * primary; toString prints them on one line.
 */
package sollerex;

import com.ib.jolt.ref.contract.ContractID;

public class WorstCaseVar
{
	private final ContractID m_conid;
	private final double m_underPrice; // the under price at which this var occurred
	private final double m_underPriceChange; 
	private final double m_var; 
	private final boolean m_isPrimary;

	public WorstCaseVar(ContractID conid,  double undPrice, double underPriceChange, double var, boolean isPrimary)
	{
		m_conid=conid;
		m_underPrice=undPrice;
		m_underPriceChange=underPriceChange;
		m_var=var;
		m_isPrimary=isPrimary;
	}

	public ContractID getUnderConid()
	{
		return m_conid;
	}

	public double getUnderPrice()
	{
		return m_underPrice;
	}

	public boolean isPrimary()
	{
		return m_isPrimary;
	}

	public double getUnderPricePercentChange()
	{
		return m_underPriceChange;
	}

	public double getVar()
	{
		return m_var;
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(m_conid);
		sb.append( (this.m_isPrimary)?"(Primary)":"");
		// The percent change and the price are appended with no separator between them.
		sb.append(this.m_underPriceChange).append("%").append(this.m_underPrice);
		sb.append(" var=").append(m_var).append("\n");
		
		return sb.toString();
	}
}
