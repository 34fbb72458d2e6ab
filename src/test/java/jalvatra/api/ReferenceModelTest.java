/*
 * Tests reference-model value types on their own: descriptor sets that keep names unique, scenario
 * scalars that adjust a base value according to their type, and lookups of enum constants and
 * industry groups by name. Each test builds its own objects and compares them with constants, so
 * no state is shared between tests.
 */
package jalvatra.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

import jalvatra.api.ContractParameterDescriptors.CouponType;
import jalvatra.api.IssuerITF.IssuerType;

public class ReferenceModelTest {

   @Test
   public void descriptorSetRejectsARepeatedNameOnlyWhenBuilt() {
      ExtendedAttributeDescriptor<Double> a = new ExtendedAttributeDescriptor<>("A", Double.class);
      ExtendedAttributeDescriptor<String> sameName = new ExtendedAttributeDescriptor<>("A", String.class);
      // Repeated names fail in the constructor, and the message names the repeated descriptor. The
      // rest of the test shows that addEAD does not throw: after adding sameName and DELTA the
      // count is 2, so the second "A" is not stored, and DELTA takes index 1.
      try {
         new EADSeqSet(a, sameName);
         fail("repeated descriptor accepted");
      } catch (IllegalArgumentException e) {
         assertEquals("EAD A already added", e.getMessage());
      }
      EADSeqSet set = new EADSeqSet(a);
      set.addEAD(sameName);
      set.addEAD(RiskMeasureDescriptors.DELTA);
      assertEquals(2, set.getNumEAD());
      assertSame(a, set.getEADByName("A"));
      assertEquals(1, set.findEADByName("DELTA"));
      // An unknown name gives -1 rather than an exception.
      assertEquals(-1, set.findEADByName("GAMMA"));
   }

   @Test
   public void scenarioScalarAdjustsByItsType() {
      // An absolute offset adds 3 to 100. A percentage offset of 7 gives 100 * 1.07 = 107. An
      // explicit value ignores the base.
      assertEquals(103.0, new ScenarioScalar(ScenarioScalar.ScenarioType.ABSOLUTE_OFFSET, 3.0).getAdjustedValue(100), 1e-12);
      assertEquals(107.0, new ScenarioScalar(ScenarioScalar.ScenarioType.PERCENTAGE_OFFSET, 7.0).getAdjustedValue(100), 1e-12);
      assertEquals(42.0, new ScenarioScalar(ScenarioScalar.ScenarioType.EXPLICIT_VALUE, 42.0).getAdjustedValue(100), 0);
      // A percentage scalar reports its value as the fraction 0.07, not 7.
      assertEquals(0.07, new ScenarioScalar(ScenarioScalar.ScenarioType.PERCENTAGE_OFFSET, 7.0).getValue(), 1e-12);
   }

   @Test
   public void lookupsByName() {
      assertSame(ScenarioType.CLS, ScenarioType.getTypeForName("CLS"));
      // The lookup goes by the display name "Corporate", so the constant's own name "CORP" gives
      // null.
      assertSame(IssuerType.CORP, IssuerType.valueOfDsplyName("Corporate"));
      assertNull(IssuerType.valueOfDsplyName("CORP"));
      assertSame(CouponType.FIXED_OID, CouponType.getCouponType("FIXED, OID"));
      // "Fixed" matches no coupon text and maps to UNSUPPORTED rather than null.
      assertSame(CouponType.UNSUPPORTED, CouponType.getCouponType("Fixed"));
      // Null and empty fields compare equal, while ALL_INDUSTRIES differs from a group made by the
      // no-argument constructor.
      assertEquals(new IndustryGroup("Tech", null, null), new IndustryGroup("Tech", "", ""));
      assertNotEquals(IndustryGroup.ALL_INDUSTRIES, new IndustryGroup());
      assertEquals("All Industries", IndustryGroup.ALL_INDUSTRIES.toString());
   }
}
