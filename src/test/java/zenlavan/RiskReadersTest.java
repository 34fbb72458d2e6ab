/*
 * Decodes risk-server payloads built by hand. ResponseMessage splits a multipart answer into parts
 * keyed by Content-ID, MetricReader turns a part's XDR record into risk measures, and
 * ScenarioReader reads a scenario file. Both readers take their field order from a Properties XML
 * schema that maps a record type to a semicolon-separated list of attribute names. The xdr helper
 * writes a record in the layout the readers parse.
 */
package zenlavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ib.jolt.ref.contract.ContractID;

import jalvatra.api.RiskMeasureITF;
import jalvatra.api.RiskScenarioITF;
import jalvatra.api.ScenarioRiskMeasureDescriptors;

public class RiskReadersTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Joins byte arrays and ASCII strings in order, so multipart text can surround binary parts.
    */
   private static byte[] bytes(Object... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (Object part : parts)
         out.writeBytes(part instanceof byte[] ? (byte[]) part : ((String) part).getBytes(StandardCharsets.US_ASCII));
      return out.toByteArray();
   }

   /** XDR string: big-endian length, ASCII, zero padding to 4 bytes; then the given ints and floats. */
   private static byte[] xdr(String s, int[] ints, float... floats) {
      // The record takes 4 bytes for the length, the string rounded up to a multiple of 4, and 4
      // bytes per int and per float. For example, "OPT" takes 4 + 4 = 8 bytes before the ints.
      ByteBuffer b = ByteBuffer.allocate(4 + (s.length() + 3) / 4 * 4 + 4 * ints.length + 4 * floats.length);
      b.putInt(s.length()).put(s.getBytes(StandardCharsets.US_ASCII));
      // Skipping to the rounded end leaves the pad bytes at the zero that allocate gives them.
      b.position(4 + (s.length() + 3) / 4 * 4);
      for (int i : ints)
         b.putInt(i);
      for (float f : floats)
         b.putFloat(f);
      return b.array();
   }

   /**
    * Writes a one-entry schema file into the temporary folder.
    */
   private File schema(String key, String value) throws Exception {
      Properties p = new Properties();
      p.setProperty(key, value);
      File f = tmp.newFile();
      try (OutputStream os = new FileOutputStream(f)) {
         p.storeToXML(os, null);
      }
      return f;
   }

   @Test
   public void riskAnswerPartsDecodeToMeasures() throws Exception {
      MetricReader reader = new MetricReader(schema("OPT", "PRICE;FOO;BID"));
      // There are three rows of two values, one row per schema name: PRICE 1,2; FOO 9,9; BID 3,4.
      // Column j is measure j.
      byte[] opt = xdr("OPT", new int[] {3, 2}, 1, 2, 9, 9, 3, 4);
      byte[] stk = xdr("STK", new int[] {1, 1}, 7);
      // The answer has three parts with Content-IDs 11, 12 and 13 under boundary XyZ, and the last
      // part has an empty body.
      byte[] answer = bytes("--XyZ\r\nContent-Type: application/octet-stream\r\nContent-ID: <11>\r\n\r\n", opt,
            "\r\n--XyZ\r\nContent-ID: <12>\r\n\r\n", stk, "\r\n--XyZ\r\nContent-ID: <13>\r\n\r\n\r\n--XyZ--\r\n");

      ResponseMessage rm = new ResponseMessage(answer, "XyZ".getBytes());
      // Each contract ID comes from the part's Content-ID, and the empty third part gives a null
      // stream.
      assertEquals(3, rm.getPartNo());
      assertEquals(new ContractID(12), rm.getContractID(1));
      assertEquals(new ContractID(13), rm.getContractID(2));
      assertNull(rm.getBinaryStream(2));

      RiskMeasureITF[] measures = reader.getRiskMeasuresFromStream(rm.getBinaryStream(0)).get(0);
      assertEquals(2, measures.length);
      // Measure 1 takes its price from the second value of row 0.
      assertEquals(2.0, measures[1].getValue().doubleValue(), 0);
      // FOO is unknown but keeps its row, so BID is read from row 2
      assertEquals(4.0, measures[1].getExtendedAttribute(ScenarioRiskMeasureDescriptors.BID), 0);
      // ULT_UND_PRICE is not in the OPT schema, so it stays null.
      assertNull(measures[1].getExtendedAttribute(ScenarioRiskMeasureDescriptors.ULT_UND_PRICE));
      // a stream that gives one byte a read, as a socket may
      measures = reader.getRiskMeasuresFromStream(new FilterInputStream(new ByteArrayInputStream(opt)) {
         @Override
         public int read(byte[] b, int off, int len) throws IOException {
            // Capping every read at one byte makes the reader loop until each value is complete;
            // the same BID shows that it does.
            return super.read(b, off, Math.min(len, 1));
         }
      }).get(0);
      assertEquals(4.0, measures[1].getExtendedAttribute(ScenarioRiskMeasureDescriptors.BID), 0);
      // no schema entry for STK: PRICE alone
      RiskMeasureITF stkMeasure = reader.getRiskMeasuresFromStream(rm.getBinaryStream(1)).get(0)[0];
      assertEquals(7.0, stkMeasure.getValue().doubleValue(), 0);
      // A new measure with nothing set has a null value.
      assertNull(new RiskMeasureImpl(ScenarioRiskMeasureDescriptors.GLOBAL_FUT_EAD).getValue());
   }

   @Test
   public void scenarioFileIsReadUpToARecordCutShort() throws Exception {
      ScenarioReader reader = new ScenarioReader(schema("SCENARIO", "ULT_UND_PRICE;FOO;IMP_VOLATILITY"));
      // The header promises 3 values but only one float follows, so this record ends at the end of
      // the file.
      byte[] cut = xdr("X", new int[] {3}, 1);
      File dat = tmp.newFile("scenario.dat");
      // UP10 carries 110 for ULT_UND_PRICE, 1 for FOO and 0.25 for IMP_VOLATILITY, while DN
      // carries one value, 90.
      Files.write(dat.toPath(), bytes(xdr("UP10", new int[] {3}, 110, 1, 0.25f), xdr("DN", new int[] {1}, 90), cut));

      List<RiskScenarioITF> scenarios = reader.getScenariosFromFile(dat);
      // The cut-short record is dropped without an error, leaving two scenarios.
      assertEquals(2, scenarios.size());
      assertEquals("UP10", scenarios.get(0).getScenarioId());
      assertEquals(110.0, scenarios.get(0).getExtendedAttribute(ScenarioRiskMeasureDescriptors.ULT_UND_PRICE), 0);
      assertEquals(0.25, scenarios.get(0).getExtendedAttribute(ScenarioRiskMeasureDescriptors.IMP_VOLATILITY), 0);
      assertEquals("DN", scenarios.get(1).getScenarioId());
      assertEquals(90.0, scenarios.get(1).getExtendedAttribute(ScenarioRiskMeasureDescriptors.ULT_UND_PRICE), 0);
      // Schema fields past a record's count read as null.
      assertNull(scenarios.get(1).getExtendedAttribute(ScenarioRiskMeasureDescriptors.IMP_VOLATILITY));
   }
}
