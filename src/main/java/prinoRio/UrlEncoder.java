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
      output.writeUTF(text);
      ByteArrayInputStream input = new ByteArrayInputStream(bytes.toByteArray());
      // skip the two-byte length prefix written by writeUTF
      input.read();
      input.read();

      for(int value = input.read(); value >= 0; value = input.read()) {
         if((value < 97 || value > 122) && (value < 65 || value > 90) && (value < 48 || value > 57) && value != 46 && value != 45 && value != 42 && value != 95) {
            if(value == 32) {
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
      if(value < 16) {
         buffer.append('0');
      }

      buffer.append(Integer.toHexString(value));
   }

   public static String escapeQuery(String text) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < text.length(); ++i) {
         char ch;
         if((ch = text.charAt(i)) == 59) {
            buffer.append("%3B");
         } else if(ch == 63) {
            buffer.append("%3f");
         } else if(ch == 47) {
            buffer.append("%2f");
         } else if(ch == 58) {
            buffer.append("%3a");
         } else if(ch == 35) {
            buffer.append("%23");
         } else if(ch == 38) {
            buffer.append("%26");
         } else if(ch == 61) {
            buffer.append("%3d");
         } else if(ch == 43) {
            buffer.append("%2b");
         } else if(ch == 36) {
            buffer.append("%24");
         } else if(ch == 44) {
            buffer.append("%2c");
         } else if(ch == 32) {
            buffer.append("%20");
         } else if(ch == 37) {
            buffer.append("%25");
         } else if(ch == 60) {
            buffer.append("%3c");
         } else if(ch == 62) {
            buffer.append("%3e");
         } else if(ch == 126) {
            buffer.append("%7e");
         } else if(ch == 37) {
            buffer.append("%25");
         } else if(ch == 10) {
            buffer.append("%0a");
         } else if(ch == 13) {
            buffer.append("%0d");
         } else {
            buffer.append(ch);
         }
      }

      return buffer.toString();
   }
}
