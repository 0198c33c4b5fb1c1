// Test harness: starts the real MIDlet in MicroEmulator's headless mode in this JVM and plays it through its Game canvas.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

public class GameDriver implements Keys {
  public static final int TICK_MS = 100;

  public MIDlet midlet;
  public Game game;
  /**
   * Paint target with the same 240x240 size as the emulated screen.
   */
  public javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 240);

  // Starts GameMIDlet with a 240x240 screen, the JAD's properties and record stores in memory.
  public static GameDriver start() {
    String jad = System.getProperty("game.jad", "game.jad");
    // With the system class loader the MIDlet's classes are the tests' own, so reflection and
    // statics reach the running game.
    Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "240",
        "GameMIDlet", "--propertiesjad", jad });
    return new GameDriver().attach(null);
  }

  // Destroys the MIDlet and starts a new one; the record stores are kept (the JVM and its statics too).
  public GameDriver restart() {
    MIDlet old = midlet;
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    // Waits for a MIDlet other than old, so the destroyed one's canvas is never attached.
    return attach(old);
  }

  // A fresh MIDlet the first time (old null), else old restarted, record stores kept; frame by frame at "Enable Sound?".
  public static GameDriver boot(GameDriver old) {
    return (old == null ? start() : old.restart()).manual();
  }

  private GameDriver attach(MIDlet old) {
    // Gives up after 10 s with an IllegalStateException.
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

  // Stops the game's own loop: from then on step() runs the frames, so a test goes frame by frame.
  public GameDriver manual() {
    game.running = false;
    // Three ticks let the game's loop see running false and stop, so it never ticks alongside
    // step().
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
    // Press and release fall in separate frames, so a tick sees the key down and then up.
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

  // "Enable Sound?" answered with soundKey (SOFT_LEFT on, SOFT_RIGHT off), splash and title passed: the main menu.
  public GameDriver toMainMenu(int soundKey) {
    return key(soundKey).step(25).key(FIRE);
  }

  // From the main menu: NEW GAME, storyFrames frames of the story, story skipped: the call sign.
  public GameDriver newGame(int storyFrames) {
    return key(FIRE).step(storyFrames).key(SOFT_RIGHT);
  }

  // Call sign "a", Start Game: the stage map.
  public GameDriver callSign() {
    return key(DOWN).key(FIRE).key(FIRE);
  }

  // From the main menu: NEW GAME, storyFrames frames of the story, skipped, call sign "a": the stage map.
  public GameDriver toStageMap(int storyFrames) {
    return newGame(storyFrames).callSign();
  }

  // From the hangar's STATUS tab: READY tab, the squad as it stands, launch? YES; the stage then loads.
  public GameDriver launch() {
    return key(KEY3).key(KEY3).key(FIRE).key(FIRE).key(FIRE);
  }

  // Frame by frame, at most `frames` frames, until the battle's int or byte field `name` is value.
  public GameDriver stepUntil(String name, int value, int frames) {
    // Never fails on a timeout; the caller asserts the value.
    for (int i = 0; i < frames && num(battle(), name) != value; i++)
      step(1);
    return this;
  }

  public Controller controller() {
    return (Controller) field(game, "controller");
  }

  public BattleScreen battle() {
    return (BattleScreen) field(game, "battle");
  }

  // Field `name` of o, private or not; for a static field o is its Class.
  public static Object field(Object o, String name) {
    try {
      return declared(o, name).get(o);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  public static int num(Object o, String name) {
    return ((Number) field(o, name)).intValue();
  }

  public static void set(Object o, String name, Object value) {
    try {
      declared(o, name).set(o, value);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private static java.lang.reflect.Field declared(Object o, String name) {
    try {
      // Only fields declared on the exact class are found, not inherited ones; for a static field
      // the Class is passed and get/set ignore it.
      java.lang.reflect.Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
      f.setAccessible(true);
      return f;
    } catch (NoSuchFieldException e) {
      throw new RuntimeException(e);
    }
  }

  // Method `name` of o, private or not, called with args.
  public static Object call(Object o, String name, Class[] types, Object[] args) {
    try {
      // The parameter types must match exactly, primitives as byte.class or int.class. Any
      // failure, including one thrown inside the method, comes back as a RuntimeException.
      java.lang.reflect.Method m = o.getClass().getDeclaredMethod(name, types);
      m.setAccessible(true);
      return m.invoke(o, args);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Waits (real time, at most tries x 50 ms) until SoundManager's play thread has ended, so the next play() is taken.
  public static void quiet(int tries) {
    // Returns quietly even when the thread is still running after all the tries.
    for (int i = 0; i < tries && field(SoundManager.class, "playThread") != null; i++)
      sleep(50);
  }

  private static void sleep(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {}
  }
}

// Key codes as the game reads them (MicroEmulator's defaults); a test implements Keys to name them.
interface Keys {
  /**
   * KEY3 is the character code of '3'; '0' and '1' (48, 49) are used the same way.
   */
  int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY3 = 51;
}
