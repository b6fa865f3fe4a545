/*
 * Timer task that quits the owner once more than an hour has passed since the owner's last
 * recorded activity.
 */
package prinoRio;

import java.util.TimerTask;

final class IdleTimeoutTask extends TimerTask {
   private final midOdorik owner;

   IdleTimeoutTask(midOdorik owner) {
      this.owner = owner;
   }

   public final void run() {
      // quit after one hour without activity
      if(System.currentTimeMillis() - this.owner.getLastActivity() > 3600000L) {
         this.owner.quit();
      }

   }
}
