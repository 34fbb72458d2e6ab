package sollerex;

import com.ib.jolt.ref.contract.ContractID;

import java.util.Set;

/**
 * The positions of one scenario, keyed by contract id.
 */
public interface VarPortfolioIf {

	public double getPositionSize(ContractID conid);

	public PositionIf getPosition(ContractID conid);

	/**
	 * Every position held here belongs to this one scenario.
	 */
	public String getScenarioId();

	public Set<ContractID> getPositionConids();

	public Set<PositionIf> getPositions();
}
