/*
 * Pairs a scenario id with an attribute map over the descriptor set given at construction, wrapped
 * in an EADSeqSet; ScenarioReader builds one per record and then fills its values by descriptor.
 */
package zenlavan;

import jalvatra.api.EADSeqSet;
import jalvatra.api.ExtendedAttributeDescriptor;
import jalvatra.api.RiskScenarioITF;
import jalvatra.refimpl.ExtAttrSeqMapImplBase;

/**
 * This class is an ExtAttrSeqMap implementaion of RiskScenarioITF.
 */
public class RiskScenarioImpl extends ExtAttrSeqMapImplBase
		implements RiskScenarioITF {

	private final String scenarioId_;

	public RiskScenarioImpl(String scenarioId, ExtendedAttributeDescriptor<?>[] eads) {
		super(new EADSeqSet(eads));
		scenarioId_ = scenarioId;
	}

	public String getScenarioId() {
		return scenarioId_;
	}
}
