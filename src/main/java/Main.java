/*
 * Constructs the Engine and records the instance; pausing sets Engine.handleEvent when an engine
 * exists, and destroying calls Engine.saveRMS(0) and clears Engine.running.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
   public Engine engine;

   public static Main instance;
   public Main() {
      instance = this;
      engine = new Engine(this);
   }

   protected void startApp() {
   }

   protected void pauseApp() {
      if(engine != null) {
         Engine.handleEvent = true;
      }
   }

   protected void destroyApp(boolean cond) {
      Engine.saveRMS(0);
      Engine.running = false;
   }
}
