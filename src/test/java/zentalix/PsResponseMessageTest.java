/*
 * Checks that PsResponseMessage splits a raw price-scan server response into PsResponseCommand
 * objects, in both XDR (binary) and ASCII encoding. bytes() joins text and raw byte arrays into
 * one response, and publish() wraps an encoded set in a PUBLISH frame whose numBytes field gives
 * the payload length. Each test decodes its response through getCommandList(), then checks every
 * command's type, SID, conid and decoded scan points. One test checks that the
 * TheoreticalPriceSetXML constructor rejects a header that lacks a timestamp.
 */
package zentalix;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ib.jolt.ref.contract.ContractID;

import calvarel.ia.PriceScan;
import calvarel.ia.PriceScanIf.PriceScanType;
import calvarel.ia.TheoreticalPriceSet;
import zentalix.DynPsConstants.PscanEncode;
import zentalix.DynPsConstants.PscanEncodeFormat;
import zentalix.PsResponseCommand.PsResponseType;

public class PsResponseMessageTest {

   /** A conid whose bytes read "cmd", so the payload holds a false command tag. */
   private static final int CMD_CONID = ('c' << 24) | ('m' << 16) | ('d' << 8) | 1;

   /**
    * Strings become US-ASCII bytes and byte arrays are copied as they are, all in argument order;
    * any other argument type throws ClassCastException.
    */
   private static byte[] bytes(Object... parts) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (Object part : parts)
         out.writeBytes(part instanceof byte[] ? (byte[]) part : ((String) part).getBytes(StandardCharsets.US_ASCII));
      return out.toByteArray();
   }

   private static byte[] publish(String sid, ByteBuffer tps) {
      // capacity() is the payload length only because every buffer here is allocated to exactly
      // the bytes written into it; the frame ends with ";\r\n".
      return bytes("cmd=PUBLISH^SID=" + sid + "^numBytes=" + tps.capacity() + "^", tps.array(), ";\r\n");
   }

   /**
    * xy holds flattened x,y pairs, so the point count must be xy.length / 2 and each coordinate
    * must match exactly (delta 0); the scan's toString labels any failure.
    */
   private static void assertPoints(PriceScan ps, double... xy) {
      assertEquals(ps.toString(), xy.length / 2, ps.size());
      for (int i = 0; i < ps.size(); i++) {
         assertEquals(ps.toString(), xy[2 * i], ps.get(i).x, 0);
         assertEquals(ps.toString(), xy[2 * i + 1], ps.get(i).y, 0);
      }
   }

   private static void assertCommand(PsResponseCommand c, PsResponseType type, String sid, int conid) {
      assertEquals(type, c.getType());
      assertEquals(sid, c.getSid());
      assertEquals(new ContractID(conid), c.getConid());
   }

   @Test
   public void decodesXdrResponse() {
      // 20 bytes for five header ints, plus two scans of 8 bytes (two ints) and two points of 16
      // bytes (two doubles) each: 20 + 2 * 40 = 100.
      ByteBuffer general = ByteBuffer.allocate(20 + 2 * (8 + 2 * 16));
      // The asserts tie 100 to the underlying conid and 1355464956 to the timestamp in seconds,
      // read back as 1355464956000 ms.
      general.putInt(1).putInt(CMD_CONID).putInt(100).putInt(1355464956).putInt(2);
      // Points are written with x rising (90, then 110) and asserted with x falling; the block
      // with leading int 0 is checked as the main scan, and the block with 1 as
      // getExtPriceScan(0).
      general.putInt(0).putInt(2).putDouble(90).putDouble(1.5).putDouble(110).putDouble(2.5);
      general.putInt(1).putInt(2).putDouble(90).putDouble(1.75).putDouble(110).putDouble(2.75);
      // Shared-underlying layout: one count and three float x values (16 bytes) serve every scan,
      // and each scan adds an int and three float y values (16 bytes each).
      ByteBuffer shared = ByteBuffer.allocate(20 + 16 + 2 * 16);
      shared.putInt(2).putInt(201).putInt(200).putInt(1355464956).putInt(2);
      // The scan with leading int 0 becomes the main scan (110→3.5, 100→2, 90→1), and the scan
      // with 3 becomes getExtPriceScan(2).
      shared.putInt(3).putFloat(90).putFloat(100).putFloat(110);
      shared.putInt(0).putFloat(1).putFloat(2).putFloat(3.5f);
      shared.putInt(3).putFloat(0.5f).putFloat(1).putFloat(1.5f);
      // Each CLVOL entry is an int conid and a float volatility, 8 bytes; 0.25f and 0.5f widen
      // exactly to double, so Map.of equality can hold.
      ByteBuffer vols = ByteBuffer.allocate(16).putInt(101).putFloat(0.25f).putInt(102).putFloat(0.5f);
      // Five frames in order: two PUBLISH, REJECT, CLVOL, then the session end, which has no
      // ";\r\n" after it.
      byte[] response = bytes(publish("_C", general), publish("s1", shared),
            "cmd=REJECT^SID=s1^conid=301^reason=no data^;\r\n",
            "cmd=CLVOL^numBytes=16^", vols.array(), ";\r\n", "cmd=" + DynPsConstants.SESSION_END);

      List<PsResponseCommand> commands = new PsResponseMessage(response, PscanEncode.XDR).getCommandList();
      assertEquals(5, commands.size());
      // Expecting CMD_CONID here shows that the "cmd" bytes inside the first payload were read as
      // the conid and not as the start of a new command.
      assertCommand(commands.get(0), PsResponseType.PUBLISH, "_C", CMD_CONID);
      TheoreticalPriceSet tps = commands.get(0).getTps();
      assertEquals(new ContractID(100), tps.getUnderlyingConid());
      assertEquals(1355464956000L, tps.getTimeStamp());
      assertPoints(tps.getPriceScan(), 110, 2.5, 90, 1.5);
      assertPoints(tps.getExtPriceScan(0), 110, 2.75, 90, 1.75);

      assertCommand(commands.get(1), PsResponseType.PUBLISH, "s1", 201);
      tps = commands.get(1).getTps();
      assertEquals(PscanEncodeFormat.ENCODE_FMT_SHAREUNDER, ((TheoreticalPriceSetXDR) tps).getEncodeVersion());
      assertEquals(new ContractID(200), tps.getUnderlyingConid());
      assertPoints(tps.getPriceScan(), 110, 3.5, 100, 2, 90, 1);
      assertPoints(tps.getExtPriceScan(2), 110, 1.5, 100, 1, 90, 0.5);

      assertCommand(commands.get(2), PsResponseType.REJECT, "s1", 301);
      assertEquals("no data", commands.get(2).getReason());
      // The CLVOL frame carries no SID or conid, and the command is expected to report "_V" and -1
      // for them.
      assertCommand(commands.get(3), PsResponseType.CLVOL, "_V", -1);
      assertEquals(Map.of(new ContractID(101), 0.25, new ContractID(102), 0.5), commands.get(3).getVolByConid());
      assertEquals(PsResponseType.END, commands.get(4).getType());
   }

   @Test
   public void decodesXdrResponseEndingWithBinaryCommand() {
      // Here the response stops right after a binary command's terminator with no session end, and
      // both commands must still come out, the CLVOL payload read in full.
      ByteBuffer vols = ByteBuffer.allocate(8).putInt(101).putFloat(0.25f);
      byte[] response = bytes("cmd=REJECT^SID=s1^conid=301^reason=no data^;\r\n", "cmd=CLVOL^numBytes=8^", vols.array(), ";\r\n");

      List<PsResponseCommand> commands = new PsResponseMessage(response, PscanEncode.XDR).getCommandList();
      assertEquals(2, commands.size());
      assertEquals(Map.of(new ContractID(101), 0.25), commands.get(1).getVolByConid());
   }

   @Test(expected = ParseException.class)
   public void xmlHeaderWithoutTimestampIsAParseError() throws Exception {
      new TheoreticalPriceSetXML("<TPS cid=\"5\" ucid=\"4\" psfmt=\"2\"/>");
   }

   @Test
   public void decodesAsciiResponse() throws Exception {
      // In this layout each PP gives x as up, a main-scan y as PS and a y for getExtPriceScan(0)
      // as PVU.
      String xml = "<TPS cid=\"5\" ucid=\"4\" timestamp=\"20121214:060236\" psfmt=\"2\">"
            + "<PP up=\"90\" PS=\"1\" PVU=\"2\"/><PP up=\"110\" PS=\"3\" PVU=\"4\"/></TPS>";
      // psfmt 1 nests PP elements under PS and PVT blocks, with the value in ip, and uses a
      // date-only timestamp.
      String general = "<TPS cid=\"6\" ucid=\"4\" timestamp=\"20240101\" psfmt=\"1\"><PS><PP up=\"60\" ip=\"1\"/>"
            + "<PP up=\"70\" ip=\"4\"/></PS><PVT><PP up=\"60\" ip=\"0.5\"/><PP up=\"70\" ip=\"3\"/></PVT></TPS>";
      // In ASCII, CLVOL lists conid@volatility pairs separated by commas in a conids field instead
      // of carrying a binary payload.
      String response = "cmd=PUBLISH^SID=_C^" + xml + "^;\r\ncmd=PUBLISH^SID=_C^" + general
            + "^;\r\ncmd=CLVOL^conids=7@0.3,8@0.4^;\r\ncmd=" + DynPsConstants.SESSION_END;

      List<PsResponseCommand> commands = new PsResponseMessage(response.getBytes("ASCII"), PscanEncode.ASCII)
            .getCommandList();
      assertCommand(commands.get(0), PsResponseType.PUBLISH, "_C", 5);
      TheoreticalPriceSet tps = commands.get(0).getTps();
      assertEquals(new ContractID(4), tps.getUnderlyingConid());
      // The expected milliseconds come from SimpleDateFormat with the same pattern as the wire
      // field, parsed in the JVM's default time zone.
      assertEquals(new SimpleDateFormat("yyyyMMdd:HHmmss").parse("20121214:060236").getTime(), tps.getTimeStamp());
      // ascending on the wire, held with x falling as the XDR decoder gives it
      assertPoints(tps.getPriceScan(), 110, 3, 90, 1);
      assertPoints(tps.getExtPriceScan(0), 110, 4, 90, 2);
      // general format: each PP belongs to the scan of the block it stands in
      tps = commands.get(1).getTps();
      assertPoints(tps.getPriceScan(), 70, 4, 60, 1);
      assertPoints(tps.getPriceScan(PriceScanType.PS_TYPE_PVT), 70, 3, 60, 0.5);
      assertEquals(PsResponseType.CLVOL, commands.get(2).getType());
      assertEquals(Map.of(new ContractID(7), 0.3, new ContractID(8), 0.4), commands.get(2).getVolByConid());
      assertEquals(PsResponseType.END, commands.get(3).getType());
   }
}
