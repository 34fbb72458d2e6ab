// Stand-in for the margin server (POST /margin): on-demand margin, VaR and lending-yield queries.
// It computes no margin; it answers from the query it was sent, so that every branch of
// bravania.OdmTransporter runs: a report URL (with info when the query has acct=), the raw
// line for var and lending-yield queries, a rejection reason for an empty query.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class MarginServer implements HttpHandler {
   private final String baseUrl_;

   public MarginServer(String baseUrl) {
      baseUrl_ = baseUrl;
   }

   @Override
   public void handle(HttpExchange exchange) throws IOException {
      String query;
      try (InputStream in = exchange.getRequestBody()) {
         query = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim();
      }
      String answer;
      if (query.isEmpty()) {
         answer = "reason=\"empty query\"";
      } else if (query.contains("request=var") || query.contains("lendingyield")) {
         String request = param(query, "request");
         answer = (request != null ? request : "lendingyield") + ":";
         for (String p : query.split("&")) {
            if (!p.startsWith("request=")) {
               answer += " " + p;
            }
         }
      } else {
         answer = "url=\"" + baseUrl_ + "/margin/report?" + query + "\"";
         String acct = param(query, "acct");
         if (acct != null) {
            answer += " info=\"" + acct + "\"";
         }
      }
      byte[] bytes = answer.getBytes(StandardCharsets.US_ASCII);
      exchange.getResponseHeaders().set("Content-Type", "text/plain");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   private static String param(String query, String name) {
      for (String p : query.split("&")) {
         if (p.startsWith(name + "=")) {
            return p.substring(name.length() + 1);
         }
      }
      return null;
   }
}
