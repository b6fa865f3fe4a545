/*
 * Before each test, an OperatorServer is started on both transports, and it is stopped after each
 * test, so every test begins with no calls and no SMS. The MIDlet reaches the HTTP side through
 * the port in the http.proxyPort property and the socket side on SOCKET_PORT. Tests check the
 * MIDlet's screens and also the server's own state, through answer() queries and its sms list. The
 * last test binds SOCKET_PORT itself to choose when each answer arrives.
 */
package prinoRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import server.OperatorServer;

/** The jobs that talk to the server, against the stand-in from stubs/ on this machine. */
public class NetworkJobsTest extends EmulatorTest {
   /**
    * http.proxyPort must be set for the test run; without it, unboxing the null fails as the class
    * initialises.
    */
   private static final int HTTP_PORT = Integer.getInteger("http.proxyPort");
   /**
    * This is the raw answer with its leading 'N'; the MIDlet shows it without that first
    * character.
    */
   private static final String NO_CALLS = "NNo calls in progress";

   private final OperatorServer server = new OperatorServer(PIN);

   @Before
   public void startServer() throws Exception {
      server.startHttp(HTTP_PORT);
      server.startSocket();
   }

   @After
   public void stopServer() throws Exception {
      server.stop();
   }

   private void call(String from, String to) {
      field("Call from").setString(from);
      field("Call to").setString(to);
      fire("Odorik call");
   }

   @Test
   public void callBackAsksForPinThenChecksNumbers() {
      // Back on the PIN box leaves no PIN stored, so the first call asks for one before checking
      // the numbers.
      select("Setup language", 0);
      fire("Back");
      screen(MAIN_TITLE);
      call("", "+420111");
      enterPin(PIN);
      assertMessage("Error", "You must enter number to call from");
      screen(MAIN_TITLE);
      call("222", "");
      assertMessage("Error", "You must enter called number");
      // Neither refused call reached the server's list of calls.
      assertEquals(NO_CALLS, server.answer("p1=" + PIN + "&probihajici=ANO"));
      screen(MAIN_TITLE);
      call("+420222", "+420111");
      // The MIDlet sends a leading "+" as "00".
      assertEquals("Calling back 00420222 and 00420111", text("Server response"));
   }

   @Test
   public void callsInProgressAreListedAndHungUp() {
      toMainForm();
      fire("Calls");
      assertEquals("No calls in progress", text("Server response"));
      // Without calls in progress, the list offers no Hangup.
      assertEquals(Arrays.asList("Ok", "Exit"), labels());
      fire("Ok");
      screen(MAIN_TITLE);
      call("222", "111");
      screen("Server response");
      fire("Ok");
      screen(MAIN_TITLE);
      fire("Calls");
      assertEquals("222 -> 111", text("Server response"));
      fire("Hangup");
      assertEquals("Hung up 1 call(s)", text("Server response"));
      assertEquals(NO_CALLS, server.answer("p1=" + PIN + "&probihajici=ANO"));
   }

   @Test
   public void smsTextArrivesOverBothTransports() {
      // The text holds the separators and escape characters of a query, plus non-ASCII letters;
      // the server URL-decodes it and must get it back exactly.
      String sms = "Ahoj; a&b + c=d 100% čas";
      toMainForm();
      // List index 1 is Socket and index 0 is HTTP, so each transport sends one SMS.
      for(int transport : new int[] {1, 0}) {
         fire("Connection setup");
         select("Connection setup", transport);
         screen(MAIN_TITLE);
         fire("Send SMS");
         screen("Send SMS");
         field("Phone number").setString("+420777");
         field("Message").setString(sms);
         fire("Send");
         assertEquals("SMS to 00420777 sent: " + sms, text("Server response"));
         assertEquals("00420777: " + sms, server.sms.get(server.sms.size() - 1));
         fire("Ok");
         screen(MAIN_TITLE);
      }
      assertEquals(2, server.sms.size());
   }

   @Test
   public void smsRefusedOrIncompleteKeepsText() {
      toMainForm();
      fire("Set PIN");
      // This PIN has a valid length but is not the server's, so only the server refuses it.
      enterPin("0000000000");
      screen(MAIN_TITLE);
      fire("Send SMS");
      screen("Send SMS");
      fire("Send");
      // An empty message is reported before a missing number.
      assertMessage("Error", "No sms");
      screen("Send SMS");
      field("Message").setString("hello");
      fire("Send");
      assertMessage("Error", "Please enter number phone number");
      screen("Send SMS");
      field("Phone number").setString("777");
      fire("Send");
      // The server marks this answer with 'N' because smstext is present, and the MIDlet returns
      // to the SMS form with its text kept.
      assertEquals("Wrong PIN", text("Server response"));
      fire("Ok");
      screen("Send SMS");
      assertEquals("hello", field("Message").getString());
      assertTrue(server.sms.isEmpty());
   }

   @Test
   public void connectionSetupChoosesAndTestsTransports() throws Exception {
      toMainForm();
      fire("Connection setup");
      // Socket is marked because restart() and @Before reset useSocket to true; index 2 shows
      // help, and index 3 tests both transports.
      assertEquals("Socket (Selected)", ((javax.microedition.lcdui.List)screen("Connection setup")).getString(1));
      select("Connection setup", 2);
      assertTrue(text("Help").startsWith("HTTP"));
      fire("Ok");
      select("Connection setup", 3);
      assertMessage("Connection setup", "HTTP: OK\nSocket: OK");
      select("Connection setup", 0);
      screen(MAIN_TITLE);
      // Choosing HTTP stores 0 in byte 1 of the settings record.
      assertEquals(0, record("odorik.cz_nastaveni")[1]);

      // only the HTTP side up: the chosen HTTP still carries the call after the test
      server.stop();
      server.startHttp(HTTP_PORT);
      call("222", "111");
      screen("Server response");
      fire("Ok");
      screen(MAIN_TITLE);
      fire("Connection setup");
      select("Connection setup", 3);
      assertMessage("Connection setup", "HTTP: OK\nSocket: Error");

      // only the socket side up: HTTP fails until Socket is chosen
      server.stop();
      server.startSocket();
      select("Connection setup", 0);
      screen(MAIN_TITLE);
      call("222", "111");
      // HTTP is still the chosen transport and only the socket is up, so the call fails.
      assertMessage("Error", "Cannot connect to server");
      screen(MAIN_TITLE);
      fire("Connection setup");
      select("Connection setup", 1);
      screen(MAIN_TITLE);
      assertEquals(1, record("odorik.cz_nastaveni")[1]);
      call("222", "111");
      screen("Server response");
      fire("Ok");

      server.stop();
      screen(MAIN_TITLE);
      // With both sides down, the socket transport gives the same error as HTTP.
      call("222", "111");
      assertMessage("Error", "Cannot connect to server");
   }

   @Test
   public void backWhileConnectingDropsTheAnswer() throws Exception {
      // The server is stopped so this test can bind SOCKET_PORT itself; restart() leaves the
      // socket transport chosen.
      server.stop();
      toMainForm();
      try (ServerSocket slow = new ServerSocket(OperatorServer.SOCKET_PORT, 2, InetAddress.getLoopbackAddress())) {
         call("222", "111");
         screen("Connecting");
         fire("Back");
         screen(MAIN_TITLE);
         fire("Calls");
         screen("Connecting");
         Socket first = slow.accept();
         slow.setSoTimeout(1000);
         try {
            // "Calls" waits on the screen until the abandoned request has its answer, so no second
            // connection may come within one second.
            slow.accept();
            fail("the second request went out while the first was waiting");
         } catch (SocketTimeoutException e) {
            // The answer to the request left with Back must not be shown; the screen checked next
            // carries the second request's answer.
            answer(first, "late answer").close();
         }
         // the wait above was the test's own; the requests that follow get screen()'s 10 seconds
         slow.setSoTimeout(10000);
         answer(slow.accept(), "NNo calls in progress").close();
         assertEquals("No calls in progress", text("Server response"));
         fire("Ok");

         // the answer breaks off partway
         screen(MAIN_TITLE);
         call("222", "111");
         Socket broken = answer(slow.accept(), "Calling back");
         sleep(300);
         // A zero linger makes close() reset the connection instead of ending it cleanly, after
         // part of the answer was written.
         broken.setSoLinger(true, 0);
         broken.close();
         assertMessage("Error", "Error during connection");
      }
   }

   /** Reads the request that came on this connection and writes the answer. */
   private static Socket answer(Socket client, String text) throws Exception {
      // Only the request line is read, and the answer has no headers or line end; the caller
      // closes the socket to end it.
      new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8")).readLine();
      client.getOutputStream().write(text.getBytes("UTF-8"));
      return client;
   }
}
