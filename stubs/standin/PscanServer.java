// Stand-in for the pscan server: answers POST /pscan (CONFIGURE, TPS, FI_0, SUBSCRIBE, CLVOL, END)
// with theoretical price sets priced from the contracts file by ContractRow.valueAt, in XDR or
// ASCII (XML), general or shared-underlying format. It is no rebuild of the server.
package standin;

import com.ib.jolt.ref.contract.ContractID;
import com.ib.jolt.util.LogWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PscanServer implements HttpHandler {
   private static final int POINTS = 21;
   private static final int TYPE_PS = 0;
   private static final int TYPE_FI_0 = 7;

   private final Portfolio portfolio_;

   public PscanServer(Portfolio portfolio) {
      portfolio_ = portfolio;
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      byte[] answer;
      int status = 200;
      if ("POST".equals(exchange.getRequestMethod())) {
         answer = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII));
      } else {
         status = 405;
         answer = new byte[0];
      }
      exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
      exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
      try (OutputStream os = exchange.getResponseBody()) {
         os.write(answer);
      }
   }

   /** The answer to one request body: srvtype=..&query= then commands cmd=NAME^key=value^...^; */
   byte[] answer(String body) {
      int query = body.indexOf("query=");
      String commands = query < 0 ? body : body.substring(query + "query=".length());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      boolean ascii = false;
      int psfmt = 2;
      for (String command : commands.split(";")) {
         Map<String, String> fields = new HashMap<String, String>();
         for (String field : command.trim().split("\\^")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
               fields.put(field.substring(0, eq), field.substring(eq + 1));
            }
         }
         String cmd = fields.get("cmd");
         if ("CONFIGURE".equals(cmd)) {
            if (fields.containsKey("encode")) {
               ascii = "ASCII".equals(fields.get("encode"));
            }
            if (fields.containsKey("psfmt")) {
               psfmt = Integer.parseInt(fields.get("psfmt"));
               LogWriter.Info(this, "pscan configure psfmt", psfmt, "usr", fields.get("usr"), "acct", fields.get("acct"));
            }
         } else if ("TPS".equals(cmd) || "FI_0".equals(cmd) || "SUBSCRIBE".equals(cmd)) {
            String sid = "SUBSCRIBE".equals(cmd) ? fields.get("SID") : "_C";
            String undprc = fields.get("undprc");
            for (ContractID conid : conids(fields.get("conids"))) {
               ContractRow row = portfolio_.getRow(conid);
               if (row == null) {
                  text(out, "cmd=REJECT^SID=" + sid + "^conid=" + conid + "^reason=unknown contract^;\r\n");
               } else {
                  ContractRow under = row.getUnderlyingConid() == null ? row : portfolio_.getRow(row.getUnderlyingConid());
                  double center = undprc == null ? under.getPrice() : Double.parseDouble(undprc);
                  publish(out, sid, row, under.getConid(), center, "FI_0".equals(cmd) ? TYPE_FI_0 : TYPE_PS, ascii, psfmt);
               }
            }
         } else if ("CLVOL".equals(cmd)) {
            closingVols(out, conids(fields.get("conids")), ascii);
         }
      }
      text(out, "cmd=END^;\r\n\r\n");
      return out.toByteArray();
   }

   /** conid[@vol[@price]],... */
   private static List<ContractID> conids(String field) {
      List<ContractID> conids = new ArrayList<ContractID>();
      if (field != null) {
         for (String entry : field.split(",")) {
            conids.add(new ContractID(Integer.parseInt(entry.split("@")[0])));
         }
      }
      return conids;
   }

   private void publish(ByteArrayOutputStream out, String sid, ContractRow row, ContractID ucid, double center, int type, boolean ascii, int psfmt) {
      double[] x = new double[POINTS];
      double[] y = new double[POINTS];
      for (int i = 0; i < POINTS; i++) {
         x[i] = center * (0.7 + 0.6 * i / (POINTS - 1));
         y[i] = row.valueAt(x[i]);
      }
      long now = System.currentTimeMillis();
      String prefix = "cmd=PUBLISH^SID=" + sid + "^";
      if (ascii) {
         String name = type == TYPE_FI_0 ? "FI_0" : "PS";
         StringBuilder xml = new StringBuilder("<TPS cid=\"" + row.getConid() + "\" ucid=\"" + ucid + "\" timestamp=\""
               + new SimpleDateFormat("yyyyMMdd:HHmmss").format(new Date(now)) + "\" psfmt=\"" + psfmt + "\">");
         xml.append(psfmt == 1 ? "<" + name + ">" : "");
         for (int i = 0; i < POINTS; i++) {
            xml.append("<PP up=\"").append(x[i]).append(psfmt == 1 ? "\" ip=\"" : "\" " + name + "=\"").append(y[i]).append("\"/>");
         }
         xml.append(psfmt == 1 ? "</" + name + ">" : "").append("</TPS>");
         text(out, prefix + xml + "^;\r\n");
         return;
      }
      ByteBuffer b = ByteBuffer.allocate(5 * 4 + (psfmt == 1 ? 8 + POINTS * 16 : 4 + POINTS * 4 + 4 + POINTS * 4));
      b.putInt(psfmt).putInt(row.getConid().getConid()).putInt(ucid.getConid()).putInt((int) (now / 1000)).putInt(1);
      if (psfmt == 1) {
         b.putInt(type).putInt(POINTS);
         for (int i = 0; i < POINTS; i++) {
            b.putDouble(x[i]).putDouble(y[i]);
         }
      } else {
         b.putInt(POINTS);
         for (int i = 0; i < POINTS; i++) {
            b.putFloat((float) x[i]);
         }
         b.putInt(type);
         for (int i = 0; i < POINTS; i++) {
            b.putFloat((float) y[i]);
         }
      }
      binary(out, prefix, b.array());
   }

   private void closingVols(ByteArrayOutputStream out, List<ContractID> conids, boolean ascii) {
      ByteBuffer b = ByteBuffer.allocate(conids.size() * 8);
      StringBuilder text = new StringBuilder();
      for (ContractID conid : conids) {
         ContractRow row = portfolio_.getRow(conid);
         if (row != null && !Double.isNaN(row.getVolatility())) {
            b.putInt(conid.getConid()).putFloat((float) row.getVolatility());
            text.append(text.length() == 0 ? "" : ",").append(conid).append('@').append(row.getVolatility());
         }
      }
      // the ASCII decoder reads closing vols only as conids=conid@vol,...
      if (ascii) {
         text(out, "cmd=CLVOL^conids=" + text + "^;\r\n");
      } else {
         byte[] bytes = new byte[b.position()];
         b.flip();
         b.get(bytes);
         binary(out, "cmd=CLVOL^", bytes);
      }
   }

   private static void binary(ByteArrayOutputStream out, String prefix, byte[] bytes) {
      text(out, prefix + "numBytes=" + bytes.length + "^");
      out.write(bytes, 0, bytes.length);
      text(out, ";\r\n");
   }

   private static void text(ByteArrayOutputStream out, String s) {
      byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
      out.write(bytes, 0, bytes.length);
   }
}
