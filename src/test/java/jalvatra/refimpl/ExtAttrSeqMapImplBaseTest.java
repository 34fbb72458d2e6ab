/*
 * Checks that an attribute map built over a descriptor set takes values only for that set's
 * descriptors, and that ValueWithCurrency.valueOf turns unusable numeric text into null.
 */
package jalvatra.refimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import jalvatra.api.EADSeqSet;
import jalvatra.api.ScenarioRiskMeasureDescriptors;

public class ExtAttrSeqMapImplBaseTest {

   @Test
   public void onlyTheSetsDescriptorsTakeValues() {
      ExtAttrSeqMapImplBase values = new ExtAttrSeqMapImplBase(new EADSeqSet(ScenarioRiskMeasureDescriptors.GLOBAL_FUT_EAD));
      values.setExtAttrByName("ULT_UND_PRICE", 5.0);
      // A name outside the set is ignored when set by name, while the same descriptor set directly
      // throws; reading it by name afterwards gives null.
      values.setExtAttrByName("BID", 1.0);
      try {
         values.setExtAttrByEAD(ScenarioRiskMeasureDescriptors.BID, 1.0);
         fail("descriptor outside the set accepted");
      } catch (IllegalArgumentException e) {
         assertEquals("BID is not supported to set value", e.getMessage());
      }
      // ULT_UND_PRICE sits at index 1 of the set, so the value set by name is read back both by
      // index and by descriptor.
      assertEquals(5.0, values.getExtendedAttributeByIndex(1));
      assertEquals(5.0, values.getExtendedAttribute(ScenarioRiskMeasureDescriptors.ULT_UND_PRICE), 0);
      assertNull(values.getExtendedAttributeByName("BID"));
      assertEquals(2, values.getExtendedAttributes().size());
   }

   @Test
   public void valueWithCurrencyDropsInvalidValues() {
      // A valid number is parsed whatever the case of the currency code; NaN, Double.MAX_VALUE,
      // non-numeric text and null each give null instead of a value or an exception.
      assertEquals(1.5, ValueWithCurrency.valueOf("1.5", "usd", "t").getValue(), 0);
      assertNull(ValueWithCurrency.valueOf("NaN", "USD", "t"));
      assertNull(ValueWithCurrency.valueOf(String.valueOf(Double.MAX_VALUE), "USD", "t"));
      assertNull(ValueWithCurrency.valueOf("n/a", "USD", "t"));
      assertNull(ValueWithCurrency.valueOf(null, "USD", "t"));
   }
}
