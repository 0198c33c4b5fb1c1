// Test harness: starts the real MIDlet in MicroEmulator's headless mode in this JVM and plays it through its Game canvas.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

public class GameDriver {
  // key codes as the game reads them (MicroEmulator's defaults)
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
  public static final int TICK_MS = 100;

  public MIDlet midlet;
  public Game game;
  public javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 240);

  // Starts GameMIDlet with a 240x240 screen, the JAD's properties and record stores in memory.
  public static GameDriver start() {
    String jad = System.getProperty("game.jad", "game.jad");
    Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "240",
        "GameMIDlet", "--propertiesjad", jad });
    return new GameDriver().attach(null);
  }

  // Destroys the MIDlet and starts a new one; the record stores are kept (the JVM and its statics too).
  public GameDriver restart() {
    MIDlet old = midlet;
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return attach(old);
  }

  private GameDriver attach(MIDlet old) {
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      MIDlet m = MIDletBridge.getCurrentMIDlet();
      if (m != null && m != old) {
        Object current = Display.getDisplay(m).getCurrent();
        if (current instanceof Game) {
          midlet = m;
          game = (Game) current;
          return this;
        }
      }
      sleep(20);
    }
    throw new IllegalStateException("GameMIDlet did not show its Game canvas");
  }

  // A tap: key down and up, as MicroEmulator delivers them; then one tick to let the game act on it.
  public GameDriver press(int key) {
    game.keyPressed(key);
    game.keyReleased(key);
    return ticks(1);
  }

  public GameDriver press(int key, int times) {
    for (int i = 0; i < times; i++)
      press(key);
    return this;
  }

  public GameDriver ticks(int n) {
    sleep(n * TICK_MS + TICK_MS / 2);
    return this;
  }

  // Waits until game.getState() == state, at most timeoutMs; false when it never got there.
  public boolean waitState(int state, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    while (game.getState() != state) {
      if (System.currentTimeMillis() > end)
        return false;
      sleep(20);
    }
    return true;
  }

  // Stops the game's own loop: from then on step() runs the frames, so a test goes frame by frame.
  public GameDriver manual() {
    game.running = false;
    sleep(3 * TICK_MS);
    return this;
  }

  // n frames as Game.run makes them: a tick of the current controller, then Game.paint into a 240x240 image.
  public GameDriver step(int n) {
    for (int i = 0; i < n; i++) {
      controller().tick();
      game.paint(screen.getGraphics());
    }
    return this;
  }

  // A key held for one frame, then released for one frame (manual mode).
  public GameDriver key(int code) {
    game.keyPressed(code);
    step(1);
    game.keyReleased(code);
    return step(1);
  }

  public GameDriver key(int code, int times) {
    for (int i = 0; i < times; i++)
      key(code);
    return this;
  }

  public Controller controller() {
    return (Controller) field(game, "controller");
  }

  public BattleScreen battle() {
    return (BattleScreen) field(game, "battle");
  }

  public static Object field(Object o, String name) {
    try {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {}
  }
}
