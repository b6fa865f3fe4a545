/*
 * Each test starts from empty record stores and walks the MIDlet's screens by their titles using
 * EmulatorTest's helpers. It checks what is shown and the bytes stored in "odorik.cz_nastaveni"
 * and "odorik_PIN". Two tests call restart() over the same stores to see what a new start keeps.
 * The idle test uses reflection on private fields to swap the timer check for direct runs of the
 * idle task.
 */
package prinoRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The jobs that need no server, driven through the MIDlet in the emulator. */
public class MidOdorikTest extends EmulatorTest {
   /**
    * The tests read byte 0 of record 1 as the chosen language index: 1 after picking Czech, 2
    * after Russian.
    */
   private static final String SETTINGS = "odorik.cz_nastaveni";
   /**
    * The same text appears for a PIN of the wrong length and for a masked PIN that was edited.
    */
   private static final String WRONG_PIN = "You have entered wrong Odorik.cz PIN.\nPIN must be 10 or 13 characters long";

   @Test
   public void firstStartChoosesLanguageThenAsksForPin() throws Exception {
      javax.microedition.lcdui.List languages = (javax.microedition.lcdui.List)screen("Setup language");
      // Picking index 1 stores 1 in the settings before the PIN is asked for, and all later labels
      // are Czech.
      assertEquals(3, languages.size());
      assertEquals("Česky", languages.getString(1));
      select("Setup language", 1);
      screen("Zadejte Odorik.cz PIN");
      assertEquals(1, record(SETTINGS)[0]);
      // Back on the PIN box still reaches the main form, so a first start can go on without a PIN.
      fire("Zpět");
      screen("Zpětné volání");
   }

   @Test
   public void backOnFirstStartEndsAndStoresNothing() throws Exception {
      screen("Setup language");
      // A null record means the store is still empty, so leaving at the language list stores not
      // even the language.
      fire("Back");
      assertTrue(ended());
      assertNull(record(SETTINGS));
   }

   @Test
   public void pinIsCheckedStoredAndMasked() throws Exception {
      select("Setup language", 0);
      // Five characters fail the length check, while the 13-character PIN on the next step passes.
      enterPin("12345");
      assertMessage("Error", WRONG_PIN);
      enterPin("1234567890123");
      screen(MAIN_TITLE);
      assertEquals("1234567890123", storedPin());

      fire("Set PIN");
      // The box shows the stored PIN with its last four characters as stars: 13 digits give
      // "123456789****", and 10 give "123456****".
      assertEquals("123456789****", ((TextBox)screen(PIN_TITLE)).getString());
      // This is still 13 characters, yet differs from the mask shown, so it is checked as typed
      // and refused; sending the mask unchanged keeps the stored PIN.
      enterPin("12345678*****");
      assertMessage("Error", WRONG_PIN);
      enterPin("123456789****");
      screen(MAIN_TITLE);
      assertEquals("1234567890123", storedPin());
   }

   /**
    * Byte 0 is the length, and the digits are read from one byte of each two-byte pair starting at
    * offset 2; for 13 digits that is bytes 2, 4 … 26.
    */
   private static String storedPin() throws Exception {
      byte[] record = record("odorik_PIN");
      StringBuilder pin = new StringBuilder();
      for(int i = 0; i < record[0]; i++) {
         pin.append((char)record[2 + i * 2]);
      }
      return pin.toString();
   }

   @Test
   public void swapAndClearNumbers() {
      toMainForm();
      field("Call to").setString("111");
      field("Call from").setString("222");
      // Swap exchanges both fields, while Clear number empties only "Call to" here and "Phone
      // number" on the SMS form.
      fire("Swap numbers");
      assertEquals("222", field("Call to").getString());
      assertEquals("111", field("Call from").getString());
      fire("Clear number");
      assertEquals("", field("Call to").getString());
      assertEquals("111", field("Call from").getString());

      fire("Send SMS");
      screen("Send SMS");
      field("Phone number").setString("333");
      fire("Clear number");
      assertEquals("", field("Phone number").getString());
   }

   @Test
   public void helpShowsTextAndReturns() {
      toMainForm();
      fire("Help");
      assertTrue(text("Help").startsWith("Enter number to call from, number to call to"));
      fire("Ok");
      screen(MAIN_TITLE);
   }

   @Test
   public void languageChangedLaterIsKept() throws Exception {
      toMainForm();
      fire("Setup language");
      // Index 2 is Russian, and it is stored as 2 in byte 0.
      select("Setup language", 2);
      screen("Соединение 2-х номеров");
      assertEquals(2, record(SETTINGS)[0]);
   }

   @Test
   public void settingsComeBackAtNextStart() throws Exception {
      select("Setup language", 1);
      ((TextBox)screen("Zadejte Odorik.cz PIN")).setString(PIN);
      fire("Ok");
      screen("Zpětné volání");
      field("Hovor na číslo").setString("111");
      field("Hovor z čísla").setString("222");
      fire("Poslat SMS");
      screen("Poslat SMS");
      field("Příjemce").setString("333");
      fire("Zpět");
      screen("Zpětné volání");
      fire("Nastavení připojení");
      // Index 0 sets useSocket to false; restart() resets it to true, so the false read after the
      // restart must come from the stored settings.
      select("Nastavení připojení", 0);
      screen("Zpětné volání");
      fire("Ukončit");
      assertTrue(ended());

      restart();
      screen("Zpětné volání");
      assertEquals("111", field("Hovor na číslo").getString());
      assertEquals("222", field("Hovor z čísla").getString());
      assertFalse(ServerConnection.useSocket);
      fire("Nastavit PIN");
      // The 10-digit PIN from the first start is still stored, shown masked as "123456****".
      assertEquals("123456****", ((TextBox)screen("Zadejte Odorik.cz PIN")).getString());
      fire("Zpět");
      screen("Zpětné volání");
      fire("Poslat SMS");
      screen("Poslat SMS");
      assertEquals("333", field("Příjemce").getString());
      // the start closed both stores again: an open store can't be deleted
      RecordStore.deleteRecordStore(SETTINGS);
      RecordStore.deleteRecordStore("odorik_PIN");
   }

   @Test
   public void idleTimeoutEndsAfterAnHour() throws Exception {
      toMainForm();
      // pause and resume, as the emulator does when its window is minimized and restored
      Timer before = (Timer)privateField("timer").get(midlet);
      // screen() below then accepts only a main form other than the one shown before the pause.
      firedOn = current();
      MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
      access.pauseApp();
      access.startApp();
      try {
         // java.util.Timer throws IllegalStateException on schedule once cancelled, so pausing
         // must have cancelled the old timer.
         before.schedule(new IdleTimeoutTask(midlet), 3600000);
         fail("the idle timer from before the pause still runs");
      } catch (IllegalStateException e) {
         screen(MAIN_TITLE);
      }
      field("Call to").setString("555");
      TimerTask idleTask = (TimerTask)privateField("idleTask").get(midlet);
      // With recent activity the idle check leaves the MIDlet running.
      idleTask.run();
      assertFalse(ended());
      // This sets the last activity 3600001 ms back, one millisecond past an hour, so the next run
      // ends the MIDlet.
      privateField("lastActivity").setLong(midlet, System.currentTimeMillis() - 3600001L);
      idleTask.run();
      assertTrue(ended());

      restart();
      screen(MAIN_TITLE);
      // The number typed before the idle timeout is still there after the new start.
      assertEquals("555", field("Call to").getString());
   }
}
