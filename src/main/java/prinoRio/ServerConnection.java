/*
 * Sends one request to a server and keeps its decoded reply, over either a raw socket on port 1234
 * or an HTTP GET. sendRequest clears lastResponse and lastError, picks a transport from
 * transportMode and useSocket, and writes the query. It then reads the reply through readResponse
 * and closes every stream and connection in its finally block. Callers read lastResponse and
 * lastError after the call returns. All state is static, so calls must not overlap.
 */
package prinoRio;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class ServerConnection {
   public static String lastResponse = "";
   public static String lastError = "";
   public static boolean useSocket = true;
   /**
    * These are kept in static fields so that a later call can close a stream left over from an
    * earlier one, and the finally block can close whichever transport was opened.
    */
   public static StreamConnection socketConnection = null;
   public static HttpConnection httpConnection = null;
   public static InputStream inputStream = null;
   /**
    * 0 follows useSocket, 1 forces HTTP, and 2 forces the socket and gives up instead of falling
    * back to HTTP.
    */
   public static int transportMode = 0;

   // Decodes UTF-8 bytes from the stream until end of input; a read that fails partway leaves
   // the buffer empty, so the reply counts as an error
   private static void readResponse(InputStream input, StringBuffer buffer) {
      try {
         for(int value = input.read(); value >= 0; value = input.read()) {
            char ch;
            // A byte of 128 or more starts a multi-byte sequence; for example, the bytes C3 A9
            // give (3 << 6) | 41 = 233, which is 'é'.
            if(value < 128) {
               ch = (char)value;
            } else if(value < 224) {
               ch = (char)((value & 31) << 6 | input.read() & 63);
            } else {
               ch = (char)((value & 15) << 12 | (input.read() & 63) << 6 | input.read() & 63);
            }

            buffer.append(ch);
         }
      } catch (Exception e) {
         buffer.setLength(0);
      }

   }

   public static boolean sendRequest(String host, String query, String param) {
      lastError = "";
      lastResponse = "";
      boolean socket;
      // The socket is tried only in mode 2, or when useSocket is set and mode 1 is not;
      // Class.forName throws when the device lacks the socket API, which selects HTTP.
      if((useSocket || transportMode == 2) && transportMode != 1) {
         try {
            Class.forName("javax.microedition.io.SocketConnection");
            socket = true;
         } catch (Exception e) {
            socket = false;
         }
      } else {
         socket = false;
      }

      if(socket) {
         try {
            // If the open fails the call falls back to HTTP, except in mode 2, where it returns
            // false with lastError still empty.
            socketConnection = (StreamConnection)Connector.open("socket://" + host + ":" + 1234);
         } catch (Exception e) {
            socket = false;
         }
      }

      if(!socket && transportMode == 2) {
         return false;
      } else {
         OutputStream output = null;
         String response = "";

         try {
            try {
               if(socket) {
                  output = socketConnection.openOutputStream();
                  // The socket request is a single line: the query, then the parameter with URL
                  // delimiters escaped, then a newline.
                  output.write((query + UrlEncoder.escapeQuery(param) + "\n").getBytes("UTF-8"));
                  output.flush();
               } else {
                  // Over HTTP the parameter is form-encoded into the URL; if encoding throws, the
                  // raw parameter is appended instead.
                  if(param != null && param.length() != 0) {
                     try {
                        query = query + UrlEncoder.urlEncode(param);
                     } catch (Exception e) {
                        query = query + param;
                     }
                  }

                  httpConnection = (HttpConnection)Connector.open("http://" + host + "/" + "?" + query);
                  httpConnection.setRequestProperty("Connection", "close");
               }

               StringBuffer buffer = new StringBuffer();

               try {
                  if(inputStream != null) {
                     inputStream.close();
                  }
               } catch (Exception e) {
               }

               if(socket) {
                  inputStream = socketConnection.openInputStream();
               } else {
                  inputStream = httpConnection.openInputStream();
               }

               readResponse(inputStream, buffer);
               response = buffer.toString();
               // An empty reply, including one cut short by a read error, is reported as "Error
               // during connection" instead of as success.
               if(response.length() == 0) {
                  lastError = Strings.getText(25);
               }
            } catch (ConnectionNotFoundException e) {
               // A missing connection and any other failure map to "Cannot connect to server",
               // while a SecurityException maps to the internet-access message.
               lastError = Strings.getText(23);
               response = "";
            } catch (SecurityException e) {
               lastError = Strings.getText(24);
               response = "";
            } catch (Exception e) {
               lastError = Strings.getText(23);
               response = "";
            }
         } finally {
            try {
               if(inputStream != null) {
                  inputStream.close();
               }
            } catch (Exception e) {
            }

            try {
               if(socketConnection != null) {
                  socketConnection.close();
               }
            } catch (Exception e) {
            }

            try {
               if(httpConnection != null) {
                  httpConnection.close();
               }
            } catch (Exception e) {
            }

            try {
               if(output != null) {
                  output.close();
               }
            } catch (Exception e) {
            }

         }

         // Returns true only for a non-empty reply; on false, lastError holds the reason, except
         // when socket-only mode could not open a socket.
         lastResponse = response;
         if(response.length() != 0) {
            return true;
         } else {
            return false;
         }
      }
   }
}
