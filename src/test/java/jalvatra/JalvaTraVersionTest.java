/*
 * Checks that the version entry point prints one line with the version and build time, by sending
 * System.out into a byte buffer during the call and restoring it afterwards.
 */
package jalvatra;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JalvaTraVersionTest {

   @Test
   public void mainPrintsVersionAndBuildTime() {
      // The original stream is put back in finally, so a main that throws cannot leave later tests
      // writing into the buffer.
      PrintStream out = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try {
         JalvaTraVersion.main(new String[0]);
      } finally {
         System.setOut(out);
      }
      assertEquals("JalvaTra version = 1.18.1; build time = Dec 14, 2012 06:02:36 AM" + System.lineSeparator(),
            printed.toString());
   }
}
