// The MIDlet that starts the game: it shows the Game canvas and runs its loop.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
  private Game game;

  protected final void startApp() {
    // startApp can run again after a pause, but only the first call creates the game and starts
    // its loop thread.
    if (game == null) {
      game = new Game(this);
      Display.getDisplay(this).setCurrent(game);
      new Thread(game).start();
    }
  }

  protected final void pauseApp() {
  }

  protected final void destroyApp(boolean unconditional) {
    // The loop ends after the frame in progress.
    game.running = false;
  }
}
