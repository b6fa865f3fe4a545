package prinoRio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts midOdorik in MicroEmulator's headless phone with empty record stores and drives its
 * screens: types into them and fires their commands at the MIDlet, its CommandListener.
 */
abstract class EmulatorTest {
   static final String PIN = "1234567890";
   static final String PIN_TITLE = "Enter Odorik.cz PIN";
   static final String MAIN_TITLE = "Calling";

   midOdorik midlet;
   Displayable firedOn;

   @Before
   public void startMidlet() {
      resetStatics();
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "prinoRio.midOdorik"});
      midlet = (midOdorik)MIDletBridge.getCurrentMIDlet();
   }

   /** Starts the MIDlet again over the same record stores, as the emulator's launcher does. */
   void restart() {
      resetStatics();
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      midlet = (midOdorik)MIDletBridge.getCurrentMIDlet();
      firedOn = null;
   }

   // On a phone a new start loads the classes anew; here the JVM keeps them.
   private static void resetStatics() {
      Strings.setLanguageIndex(0);
      ServerConnection.useSocket = true;
      ServerConnection.transportMode = 0;
   }

   /** First start in English with a valid PIN, up to the main form. */
   void toMainForm() {
      select("Setup language", 0);
      enterPin(PIN);
      screen(MAIN_TITLE);
   }

   void enterPin(String pin) {
      ((TextBox)screen(PIN_TITLE)).setString(pin);
      fire("Ok");
   }

   /** Waits for the screen with this title that follows the one last acted on. */
   Displayable screen(String title) {
      long end = System.currentTimeMillis() + 10000;
      Displayable current = null;
      while(System.currentTimeMillis() < end) {
         current = Display.getDisplay(midlet).getCurrent();
         if(current != null && current != firedOn && title.equals(current.getTitle())) {
            return current;
         }
         sleep(20);
      }
      fail("expected screen \"" + title + "\", shown: " + (current == null ? null : current.getTitle()));
      return null;
   }

   Displayable current() {
      return Display.getDisplay(midlet).getCurrent();
   }

   void fire(String label) {
      Displayable screen = current();
      for(Object command : commands(screen)) {
         if(((Command)command).getLabel().equals(label)) {
            firedOn = screen;
            midlet.commandAction((Command)command, screen);
            return;
         }
      }
      fail("no command \"" + label + "\" on " + screen.getTitle() + ", only " + labels());
   }

   void select(String title, int index) {
      javax.microedition.lcdui.List list = (javax.microedition.lcdui.List)screen(title);
      list.setSelectedIndex(index, true);
      firedOn = list;
      midlet.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
   }

   List<String> labels() {
      List<String> labels = new ArrayList<>();
      for(Object command : commands(current())) {
         labels.add(((Command)command).getLabel());
      }
      return labels;
   }

   private static Vector<?> commands(Displayable screen) {
      try {
         Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
         getCommands.setAccessible(true);
         return (Vector<?>)getCommands.invoke(screen);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   TextField field(String label) {
      Form form = (Form)current();
      for(int i = 0; i < form.size(); i++) {
         if(label.equals(form.get(i).getLabel())) {
            return (TextField)form.get(i);
         }
      }
      throw new AssertionError("no field " + label);
   }

   /** The text on a message or result screen. */
   String text(String title) {
      return ((StringItem)((Form)screen(title)).get(0)).getText();
   }

   void assertMessage(String title, String text) {
      assertEquals(text, text(title));
      fire("Ok");
   }

   /** Record 1 of a record store, or null while the store has none. */
   static byte[] record(String store) throws Exception {
      RecordStore records = RecordStore.openRecordStore(store, true);
      try {
         return records.getNumRecords() == 0 ? null : records.getRecord(1);
      } finally {
         records.closeRecordStore();
      }
   }

   boolean ended() {
      return MIDletBridge.getMIDletContext(midlet) == null;
   }

   static Field privateField(String name) throws Exception {
      Field field = midOdorik.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
