import org.junit.Test;
import static org.junit.Assert.*;
public class MenuTest {
  @Test public void boots() {
    GameDriver d = GameDriver.start();
    assertEquals(240, d.game.getWidth());
    assertEquals(0, d.game.getState());
    d.press(GameDriver.SOFT_RIGHT);
    assertTrue(d.waitState(2, 5000));
    d.press(GameDriver.FIRE);
    assertEquals(3, d.game.getState());
    assertFalse(SoundManager.isSoundEnabled());
    assertEquals(0, SaveStore.readRecord("GameEffect",1)[0]);
    d.press(GameDriver.RIGHT); d.press(GameDriver.FIRE); // LOAD GAME without save: stays
    assertEquals(3, d.game.getState());
    d.restart();
    assertEquals(0, d.game.getState());
    assertFalse(SoundManager.isSoundEnabled());
  }
}
