/*
 * Checks that the Directory singleton returns the registered adapter instance and base date, and
 * that library code reports errors through that adapter: the anonymous subclass records errMessage
 * calls, and adding an empty TheoreticalPriceSet must log exactly one message.
 */
package calvarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.ib.jolt.ref.time.Expiry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;

import calvarel.ia.TheoreticalPriceSet;
import standin.IaAdapter;

/** Directory holds what the host registers, and the library reaches the host through it. */
public class DirectoryTest {
   @Test
   public void holdsTheHostsAdapterAndBaseDate() {
      final List<Object> errors = new ArrayList<Object>();
      IaAdapter adapter = new IaAdapter("http://127.0.0.1:1", "env") {
         @Override
         public void errMessage(Object msg) {
            errors.add(msg);
         }
      };
      Directory.getInstance().setIaAdapter(adapter);
      // GregorianCalendar counts months from 0, so month 0 shows as 01 in the expected text.
      Directory.getInstance().setBaseDate(new Expiry(new GregorianCalendar(2026, 0, 30)));

      assertSame(adapter, Directory.getInstance().getIaAdapter());
      assertEquals("20260130", Directory.getInstance().getBaseDate().toYYYYMMDD());
      // adding an empty set reports to the host's adapter
      new TheoreticalPriceSet().add(new TheoreticalPriceSet());
      assertEquals(Arrays.asList((Object) "Pricescan cannot be added"), errors);
   }
}
