/*
 * Presents a record of extended attributes, keyed by the given descriptors and held by the
 * inherited base class, as a risk measure whose value is its PRICE attribute.
 */
package zenlavan;

import jalvatra.api.EADSeqSet;
import jalvatra.api.ExtendedAttributeDescriptor;
import jalvatra.api.RiskMeasureITF;
import jalvatra.api.RiskMeasureValue;
import jalvatra.api.ScenarioRiskMeasureDescriptors;
import jalvatra.refimpl.ExtAttrSeqMapImplBase;

/**
 * This class is an ExtAttrSeqMap implementaion of RiskMeasureITF.
 */
public class RiskMeasureImpl extends ExtAttrSeqMapImplBase
		implements RiskMeasureITF {

	public RiskMeasureImpl(ExtendedAttributeDescriptor[] eads) {
		super(new EADSeqSet(eads));
	}

	public RiskMeasureValue getValue() {
		Double price = getExtendedAttribute(ScenarioRiskMeasureDescriptors.PRICE);
		// A null PRICE attribute gives a null value rather than a zero value.
		return price == null ? null : new RiskMeasureValue(price.doubleValue());
	}
}
