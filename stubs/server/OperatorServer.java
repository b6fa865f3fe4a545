/*
 * Stand-in for the operator's server that the MIDlet calls, which can't be had here: a small
 * server on this machine that answers the same queries over both transports, HTTP (through the
 * JVM's HTTP proxy setting) and a socket on 127.0.0.1:1234. It keeps the calls in progress and
 * the SMS it received in memory; nothing is dialled or sent.
 * Start: java stubs/server/OperatorServer.java <account PIN> [HTTP port, 8080]
 */
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OperatorServer {
   public static final int SOCKET_PORT = 1234;

   private final String pin;
   private final List<String> calls = new ArrayList<>();
   /** Each SMS received, as "NUMBER: TEXT". */
   public final List<String> sms = new ArrayList<>();
   private HttpServer http;
   private ServerSocket socket;

   public OperatorServer(String pin) {
      this.pin = pin;
   }

   public void startHttp(int port) throws IOException {
      http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      http.createContext("/", exchange -> {
         byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
         exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
         }
      });
      http.start();
   }

   public void startSocket() throws IOException {
      socket = new ServerSocket(SOCKET_PORT, 50, InetAddress.getLoopbackAddress());
      Thread accepter = new Thread(() -> {
         while(!socket.isClosed()) {
            try (Socket client = socket.accept()) {
               BufferedReader input = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
               String line = input.readLine();
               client.getOutputStream().write(answer(line == null ? "" : line).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
               // closed by stop(), or the client went away: take the next one
            }
         }
      });
      accepter.setDaemon(true);
      accepter.start();
   }

   public void stop() throws IOException {
      if(http != null) {
         http.stop(0);
      }
      if(socket != null) {
         socket.close();
      }
   }

   /** The answer to one query; a first character of 'A' means success where the MIDlet reads it. */
   public synchronized String answer(String query) {
      Map<String, String> params = new HashMap<>();
      for(String pair : (query == null ? "" : query).split("&")) {
         int equals = pair.indexOf('=');
         if(equals > 0) {
            params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
         }
      }
      if("A".equals(params.get("test"))) {
         return "OK";
      }
      boolean marked = params.containsKey("probihajici") || params.containsKey("smstext");
      if(!pin.equals(params.get("p1"))) {
         return (marked ? "N" : "") + "Wrong PIN";
      }
      String inProgress = params.get("probihajici");
      if("ANO".equals(inProgress)) {
         return calls.isEmpty() ? "NNo calls in progress" : "A" + String.join("\n", calls);
      }
      if("ZAVESIT".equals(inProgress)) {
         int count = calls.size();
         calls.clear();
         return "Hung up " + count + " call(s)";
      }
      String number = params.getOrDefault("p2", "");
      String text = params.get("smstext");
      if(text != null) {
         if(number.isEmpty() || text.isEmpty()) {
            return number.isEmpty() ? "NNo number" : "NNo text";
         }
         sms.add(number + ": " + text);
         System.out.println("SMS to " + number + ": " + text);
         return "ASMS to " + number + " sent: " + text;
      }
      String to = params.getOrDefault("p3", "");
      if(number.isEmpty() || to.isEmpty()) {
         return "Missing number";
      }
      calls.add(number + " -> " + to);
      return "Calling back " + number + " and " + to;
   }

   public static void main(String[] args) throws IOException {
      if(args.length < 1) {
         System.err.println("usage: java stubs/server/OperatorServer.java <account PIN> [HTTP port]");
         System.exit(2);
      }
      int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
      OperatorServer server = new OperatorServer(args[0]);
      server.startHttp(port);
      server.startSocket();
      System.out.println("Stand-in server: HTTP on 127.0.0.1:" + port + ", socket on 127.0.0.1:" + SOCKET_PORT);
   }
}
