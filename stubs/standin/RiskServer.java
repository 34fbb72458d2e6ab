// Stand-in for the risk server and its statics site: POST /risk answers the risk metrics of the
// contracts file under each scenario of the scenarios file; GET /statics/ serves the two schemas
// (found beside the scenarios file) and scenario.dat, written from the scenarios file.
package standin;

import com.ib.jolt.ref.contract.ContractID;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RiskServer {
   private static final String BOUNDARY = "riskParts";
   private static final String RISKMETRIC_SCHEMA = "riskmetric.schema.xml";
   private static final String SCENARIO_SCHEMA = "scenario.schema.xml";
   private static final String SCENARIO_DAT = "scenario.dat";

   private final Portfolio portfolio_;
   private final Path scenariosFile_;

   public RiskServer(Portfolio portfolio, Path scenariosFile) {
      portfolio_ = portfolio;
      scenariosFile_ = scenariosFile;
   }

   /** The scenarios file's rows: id,priceChange,volatilityChange (changes in percent). */
   private List<String[]> scenarios() throws IOException {
      List<String[]> scenarios = new ArrayList<String[]>();
      List<String> lines = Files.readAllLines(scenariosFile_);
      for (String line : lines.subList(1, lines.size())) {
         if (!line.isBlank()) {
            scenarios.add(line.trim().split(","));
         }
      }
      return scenarios;
   }

   private static void writeString(DataOutputStream out, String s) throws IOException {
      byte[] ascii = s.getBytes(StandardCharsets.US_ASCII);
      out.writeInt(ascii.length);
      out.write(ascii);
      out.write(new byte[(4 - ascii.length % 4) % 4]);
   }

   private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
      exchange.getResponseHeaders().set("Content-Type", contentType);
      exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
      try (OutputStream os = exchange.getResponseBody()) {
         os.write(body);
      }
   }

   /** GET /statics/NAME: the two schemas and scenario.dat (XDR: id string, count, floats in schema order). */
   public void statics(HttpExchange exchange) throws IOException {
      String name = exchange.getRequestURI().getPath().substring("/statics/".length());
      if (SCENARIO_DAT.equals(name)) {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for (String[] s : scenarios()) {
            // SCENARIO = ULT_UND_PRICE;IMP_VOLATILITY: the price change, then the volatility change
            writeString(out, s[0]);
            out.writeInt(2);
            out.writeFloat(Float.parseFloat(s[1]));
            out.writeFloat(Float.parseFloat(s[2]));
         }
         reply(exchange, 200, "application/octet-stream", bytes.toByteArray());
      } else if (RISKMETRIC_SCHEMA.equals(name) || SCENARIO_SCHEMA.equals(name)) {
         reply(exchange, 200, "text/xml", Files.readAllBytes(scenariosFile_.resolveSibling(name)));
      } else {
         reply(exchange, 404, "text/plain", new byte[0]);
      }
   }

   /**
    * POST /risk, body "conids=1,2,...": a multipart answer, one part per conid (none for 0); a
    * known conid's part is one record: asset type, the schema's attribute count for it, the
    * scenario count, then the floats attribute by attribute, scenario by scenario. PRICE is the
    * contract's value at its underlying's price moved by the scenario, ULT_UND_PRICE that price.
    */
   public void metrics(HttpExchange exchange) throws IOException {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII).trim();
      Properties schema = new Properties();
      try (InputStream in = new FileInputStream(scenariosFile_.resolveSibling(RISKMETRIC_SCHEMA).toFile())) {
         schema.loadFromXML(in);
      }
      List<String[]> scenarios = scenarios();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      for (String id : body.substring(body.indexOf('=') + 1).split(",")) {
         int conid = Integer.parseInt(id.trim());
         if (conid == 0) {
            continue;
         }
         out.write(("--" + BOUNDARY + "\r\nContent-ID: <" + conid + ">\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
         ContractRow row = portfolio_.getRow(new ContractID(conid));
         if (row != null) {
            String type = row.getAssetType().name();
            String[] attribs = schema.getProperty(type, "PRICE").split(";");
            ContractRow under = row.getUnderlyingConid() == null ? row : portfolio_.getRow(row.getUnderlyingConid());
            writeString(out, type);
            out.writeInt(attribs.length);
            out.writeInt(scenarios.size());
            for (String attrib : attribs) {
               for (String[] s : scenarios) {
                  double moved = under.getPrice() * (1 + Double.parseDouble(s[1]) / 100);
                  double value = "PRICE".equals(attrib) ? row.valueAt(moved) : "ULT_UND_PRICE".equals(attrib) ? moved : Double.NaN;
                  out.writeFloat((float) value);
               }
            }
         }
         out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
      }
      out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));
      reply(exchange, 200, "multipart/mixed; boundary=" + BOUNDARY, bytes.toByteArray());
   }
}
