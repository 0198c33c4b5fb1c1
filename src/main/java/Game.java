// The full-screen canvas that owns the resources, the screen state and the game loop.
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game extends Canvas implements Runnable {
  public static byte previousState;

  private static Random rnd = new Random();

  private MIDlet midlet;
  private ImageBank images;
  private Assets assets;
  private Controller controller;
  private BattleScreen battle;
  private byte state;
  private byte startMode;
  private Image frame = Image.createImage(240, 240);
  private Object lock = new Object();
  boolean running = true;

  public Game(MIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    images = new ImageBank((short) 119);
    new SoundManager((short) 8);
    SpriteAtlas.loadAll();
    assets = new Assets();
    setState((byte) 0);
  }

  public final byte getState() {
    return state;
  }

  public final void setState(byte s) {
    previousState = state;
    state = s;
    if (s == 11) {
      // A BattleScreen that already exists is reused only when startMode is 2, so the same battle
      // resumes; otherwise a fresh one is built. Every other state gets a new GameMenu.
      if (battle == null || startMode != 2)
        battle = new BattleScreen(this, assets);
      controller = battle;
    } else
      controller = new GameMenu(this, assets);
    // enterState runs only after controller points at the new screen, so any tick, paint or key
    // event that follows goes to that screen.
    controller.enterState();
  }

  public final byte getStartMode() {
    return startMode;
  }

  public final void setStartMode(byte mode) {
    startMode = mode;
  }

  public final ImageBank getImages() {
    return images;
  }

  /**
   * Returns 0 to n-1; n must be positive.
   */
  public static int random(int n) {
    return rnd.nextInt(n);
  }

  public final void exit() {
    running = false;
    midlet.notifyDestroyed();
  }

  public final String readAppProperty(String key) {
    return midlet.getAppProperty(key);
  }

  public final void run() {
    while (running) {
      long start = System.currentTimeMillis();
      synchronized (lock) {
        controller.tick();
      }
      repaint();
      // Blocks until paint has run, so the next tick never starts while a frame is being drawn.
      serviceRepaints();
      // Each frame lasts about 100 ms. If tick and paint took 30 ms, wait is 70; if they took
      // longer than 100 ms, the next frame starts at once.
      long wait = 100 - (System.currentTimeMillis() - start);
      if (wait > 0)
        try {
          Thread.sleep(wait);
        } catch (InterruptedException e) {
        }
    }
  }

  protected final void paint(Graphics g) {
    synchronized (lock) {
      // The controller draws into the 240x240 off-screen frame under the lock, so it never sees
      // half-updated state; only the finished frame is copied to the screen.
      images.bindGraphics(frame.getGraphics());
      controller.paint(images);
    }
    g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  protected final void keyPressed(int keyCode) {
    synchronized (lock) {
      controller.onKey(keyCode);
    }
  }

  protected final void keyReleased(int keyCode) {
    synchronized (lock) {
      controller.clearPendingKey();
    }
  }

  protected final void hideNotify() {
    synchronized (lock) {
      controller.onHide();
    }
  }

  protected final void showNotify() {
    synchronized (lock) {
      controller.invalidate();
    }
  }
}
