/*
 * Prepares request parameters for the two transports in ServerConnection. urlEncode produces form
 * encoding for an HTTP query: it takes UTF-8 bytes from DataOutputStream.writeUTF and keeps
 * letters, digits and the characters . - * _. It then turns spaces into '+' and percent-escapes
 * every other byte. escapeQuery leaves most characters alone and escapes only URL delimiters,
 * spaces, percent signs and line breaks, so a parameter cannot end the socket request line early.
 */
package prinoRio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class UrlEncoder {
   public static String urlEncode(String text) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(bytes);
      StringBuffer buffer = new StringBuffer();
      // writeUTF writes modified UTF-8, so a NUL character becomes the two bytes C0 80. It also
      // throws UTFDataFormatException when the encoded text exceeds 65535 bytes.
      output.writeUTF(text);
      ByteArrayInputStream input = new ByteArrayInputStream(bytes.toByteArray());
      // skip the two-byte length prefix written by writeUTF
      input.read();
      input.read();

      for(int value = input.read(); value >= 0; value = input.read()) {
         if((value < 'a' || value > 'z') && (value < 'A' || value > 'Z') && (value < '0' || value > '9') && value != '.' && value != '-' && value != '*' && value != '_') {
            if(value == ' ') {
               buffer.append('+');
            } else if(value < 128) {
               appendPercentByte(value, buffer);
            } else if(value < 224) {
               appendPercentByte(value, buffer);
               value = input.read();
               appendPercentByte(value, buffer);
            } else if(value < 240) {
               appendPercentByte(value, buffer);
               value = input.read();
               appendPercentByte(value, buffer);
               value = input.read();
               appendPercentByte(value, buffer);
            }
         } else {
            buffer.append((char)value);
         }
      }

      return buffer.toString();
   }

   private static void appendPercentByte(int value, StringBuffer buffer) {
      buffer.append('%');
      // Pads each byte to two hex digits, so 10 becomes %0a rather than %a; Integer.toHexString
      // gives lowercase digits.
      if(value < 16) {
         buffer.append('0');
      }

      buffer.append(Integer.toHexString(value));
   }

   public static String escapeQuery(String text) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if(ch == ';') {
            buffer.append("%3B");
         } else if(ch == '?') {
            buffer.append("%3f");
         } else if(ch == '/') {
            buffer.append("%2f");
         } else if(ch == ':') {
            buffer.append("%3a");
         } else if(ch == '#') {
            buffer.append("%23");
         } else if(ch == '&') {
            buffer.append("%26");
         } else if(ch == '=') {
            buffer.append("%3d");
         } else if(ch == '+') {
            buffer.append("%2b");
         } else if(ch == '$') {
            buffer.append("%24");
         } else if(ch == ',') {
            buffer.append("%2c");
         } else if(ch == ' ') {
            // A space becomes %20 here, unlike the '+' that urlEncode produces.
            buffer.append("%20");
         } else if(ch == '%') {
            buffer.append("%25");
         } else if(ch == '<') {
            buffer.append("%3c");
         } else if(ch == '>') {
            buffer.append("%3e");
         } else if(ch == '~') {
            buffer.append("%7e");
         } else if(ch == '%') {
            buffer.append("%25");
         } else if(ch == '\n') {
            buffer.append("%0a");
         } else if(ch == '\r') {
            buffer.append("%0d");
         } else {
            buffer.append(ch);
         }
      }

      return buffer.toString();
   }
}
