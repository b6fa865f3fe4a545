/*
 * Forwards every item state change to the owner's touch method, ignoring which item changed.
 */
package prinoRio;

import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

final class ItemStateHandler implements ItemStateListener {
   private final midOdorik owner;

   ItemStateHandler(midOdorik owner) {
      this.owner = owner;
   }

   public final void itemStateChanged(Item item) {
      this.owner.touch();
   }
}
