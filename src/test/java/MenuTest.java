// Menu jobs M1-M6 and sound R2 played through the real MIDlet, and the record defaults they rest on.
import java.util.Arrays;

import org.junit.Test;
import static org.junit.Assert.*;

public class MenuTest implements Keys {
  /**
   * Shared across tests, so each boot restarts the previous MIDlet with its record stores kept.
   */
  static GameDriver d;

  // A fresh MIDlet at "Enable Sound?" (record stores kept), stepped by the test.
  static GameDriver boot() throws Exception {
    GameDriver.quiet(40); // a sound still starting would land in the new MIDlet's players
    d = GameDriver.boot(d);
    return d;
  }

  // Sound prompt answered with soundKey, splash and title passed: the main menu.
  static GameDriver toMenu(int soundKey) throws Exception {
    boot().toMainMenu(soundKey);
    assertEquals(3, d.game.getState());
    return d;
  }

  /**
   * Reads from whichever controller is current, so the list follows the screen the game is
   * showing.
   */
  static String[] items() {
    return (String[]) GameDriver.field(d.controller(), "items");
  }

  static int selected() {
    return GameDriver.num(d.controller(), "selected");
  }

  /**
   * Copies the 240x240 image that step() last painted into.
   */
  static int[] pixels() {
    int[] px = new int[240 * 240];
    d.screen.getRGB(px, 0, 240, 0, 0, 240, 240);
    return px;
  }

  @Test public void startFlow() throws Exception {
    boot();
    assertEquals(0, d.game.getState());
    d.key(SOFT_LEFT);
    assertTrue(SoundManager.isSoundEnabled());
    assertEquals(1, d.game.getState());
    d.step(1);
    int[] wave = pixels();
    d.step(12);
    assertFalse("the splash waves, then stands still", Arrays.equals(wave, pixels()));
    // Frames so far: two for the SOFT_LEFT key, then one, then twelve, giving 15.
    int frames = 15;
    while (d.game.getState() == 1 && frames < 40) {
      d.step(1);
      frames++;
    }
    assertEquals(2, d.game.getState());
    // At 100 ms a frame, 18 to 25 frames is about 2 seconds.
    assertTrue("splash about 2 s, was " + frames + " frames", frames >= 18 && frames <= 25);
    d.key(LEFT);
    assertEquals(3, d.game.getState());
  }

  @Test public void mainMenuAndExit() throws Exception {
    toMenu(SOFT_RIGHT);
    String[] all = { "NEW GAME", "LOAD GAME", "CONTINUE", "SETTINGS", "INSTRUCTIONS", "ABOUT" };
    assertEquals(Arrays.asList(all), Arrays.asList(items()));
    d.key(LEFT);
    assertEquals(0, selected());
    // Seven RIGHTs from item 0 stop at item 5: the menu clamps at its last item, just as LEFT at
    // item 0 stays there.
    d.key(RIGHT, 7);
    assertEquals(5, selected());
    d.key(LEFT);
    assertEquals("INSTRUCTIONS", items()[selected()]);
    d.key(SOFT_RIGHT);
    // SOFT_RIGHT on the main menu quits: the game loop stops and the emulator no longer holds this
    // MIDlet as its current one.
    assertFalse(d.game.running);
    assertNotSame(d.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
  }

  @Test public void soundSettingHoldsAfterRestart() throws Exception {
    toMenu(SOFT_RIGHT);
    d.key(RIGHT, 3).key(FIRE);
    assertEquals(4, d.game.getState());
    assertEquals("Sound Off", items()[0]);
    d.key(FIRE);
    assertEquals("Sound On", items()[0]);
    d.key(SOFT_RIGHT);
    assertEquals(3, d.game.getState());
    assertTrue(SoundManager.isSoundEnabled());
    // Leaving the settings stores the sound flag as a 1 in record 1 of "GameEffect".
    assertEquals(1, SaveStore.readRecord("GameEffect", 1)[0]);
    // Clearing the static flag by hand shows that the next boot reads the setting back from the
    // store.
    GameDriver.set(SoundManager.class, "soundEnabled", Boolean.FALSE);
    boot();
    assertTrue(SoundManager.isSoundEnabled());
  }

  @Test public void instructions() throws Exception {
    toMenu(SOFT_RIGHT);
    d.key(RIGHT, 4).key(FIRE);
    assertEquals(8, d.game.getState());
    String[] first = items();
    // Eight RIGHTs stop at page 6, the last page, and six LEFTs bring it back to page 0 with the
    // first page's text.
    d.key(RIGHT, 8);
    assertEquals(6, ((GameMenu) d.controller()).pageIndex);
    assertFalse(Arrays.equals(first, items()));
    d.key(LEFT, 6);
    assertEquals(0, ((GameMenu) d.controller()).pageIndex);
    assertEquals(Arrays.asList(first), Arrays.asList(items()));
    d.key(SOFT_RIGHT);
    assertEquals(3, d.game.getState());
  }

  @Test public void about() throws Exception {
    toMenu(SOFT_RIGHT);
    d.key(RIGHT, 5).key(FIRE);
    assertEquals(9, d.game.getState());
    assertEquals("1.0", d.midlet.getAppProperty("MIDlet-Version"));
    assertTrue(Arrays.asList(items()).contains("1.0"));
    // The furthest the list can scroll: its length less the visible rows, but not below 0.
    int last = Math.max(0, items().length - ((Integer) GameDriver.field(d.controller(), "visibleRows")).intValue());
    d.key(DOWN, items().length + 2);
    assertEquals(last, selected());
    d.key(UP);
    assertEquals(Math.max(0, last - 1), selected());
    d.key(SOFT_RIGHT);
    assertEquals(3, d.game.getState());
  }

  // NEW GAME, skip the story, call sign "a", first stage, READY tab, launch, objectives closed: the battle map.
  static BattleScreen toBattle() {
    d.toStageMap(2).key(FIRE).launch();
    // Waits up to 100 frames for the loaded stage to show its objectives (mode 0, mode2 9).
    for (int i = 0; i < 100 && !(mode(d.battle()) == 0 && mode2(d.battle()) == 9); i++)
      d.step(1);
    d.key(FIRE);
    assertEquals(0, mode2(d.battle()));
    return d.battle();
  }

  static int mode(BattleScreen b) {
    return GameDriver.num(b, "mode");
  }

  static int mode2(BattleScreen b) {
    return GameDriver.num(b, "mode2");
  }

  @Test public void pauseSettingsAndResume() throws Exception {
    toMenu(SOFT_RIGHT);
    BattleScreen b = toBattle();
    // The cursor is moved before pausing, so that the check after resuming tells a restored cursor
    // apart from a fresh one.
    d.key(RIGHT);
    Object cursor = GameDriver.field(b, "cursorX");
    d.key(SOFT_LEFT);
    assertEquals(6, d.game.getState());
    assertEquals("Resume Game", items()[0]);
    d.key(DOWN).key(FIRE);
    assertEquals(5, d.game.getState());
    d.key(FIRE).key(SOFT_RIGHT);
    assertEquals(6, d.game.getState());
    assertTrue(SoundManager.isSoundEnabled());
    d.key(DOWN, 2).key(FIRE);
    assertEquals(3, d.game.getState());
    assertEquals("RESUME GAME", items()[0]);
    d.key(FIRE);
    assertEquals(11, d.game.getState());
    // Resuming brings back the same battle screen object rather than building a new one.
    assertSame(b, d.battle());
    d.stepUntil("mode", 0, 100);
    assertEquals(0, mode2(b));
    assertEquals(cursor, GameDriver.field(b, "cursorX"));
    d.key(SOFT_LEFT).key(FIRE); // pause, Resume Game
    assertSame(b, d.battle());
  }

  @Test public void soundAndVibration() throws Exception {
    // Pass 0 answers the sound prompt with off, pass 1 with on.
    for (int on = 0; on < 2; on++) {
      boot().key(on == 1 ? SOFT_LEFT : SOFT_RIGHT);
      Thread.sleep(1100); // the splash's 2 s: one sound thread at a time, each lives 1 s
      d.step(25);
      assertEquals(2, d.game.getState());
      Thread.sleep(500); // the player thread creates the title's track
      // The title's track has a player only when sound was turned on.
      assertEquals(on == 1, ((Object[]) GameDriver.field(SoundManager.class, "players"))[6] != null);
    }
    byte[] types = (byte[]) GameDriver.field(SoundManager.class, "soundData");
    GameDriver.quiet(60);
    types[5] = 3; // AMR, a type this phone makes no player for: the sound is skipped, later ones still play
    SoundManager.play(5, false);
    GameDriver.quiet(60);
    types[5] = 0;
    SoundManager.play(4, false);
    // Sound 4 is still taken after the skipped one.
    assertEquals(4, GameDriver.num(SoundManager.class, "pendingIndex"));
    // Record 2 of "GameEffect" set to 1 turns vibration on for the next boot. Each vibrate() call
    // is counted in DeviceControl.vibraCalls.
    SaveStore.writeRecord("GameEffect", 2, new byte[] { 1 });
    boot();
    int calls = com.nokia.mid.ui.DeviceControl.vibraCalls;
    SoundManager.vibrate();
    assertEquals(calls + 1, com.nokia.mid.ui.DeviceControl.vibraCalls);
    // Sets vibration back off so that later boots start without it.
    SaveStore.writeRecord("GameEffect", 2, new byte[] { 0 });
  }

  @Test public void readRecordDefaults() throws Exception {
    boot();
    // A missing store, a record that was never written, an empty name and a name longer than 32
    // characters (the limit on record store names) all read as the single byte {0}.
    assertEquals(0, SaveStore.readRecord("t1-missing", 1)[0]);
    SaveStore.writeRecord("t1-rec", 2, new byte[] { 7 });
    assertEquals(7, SaveStore.readRecord("t1-rec", 2)[0]);
    assertArrayEquals(new byte[] { 0 }, SaveStore.readRecord("t1-rec", 1));
    assertArrayEquals(new byte[] { 0 }, SaveStore.readRecord("", 1));
    assertArrayEquals(new byte[] { 0 }, SaveStore.readRecord("a-store-name-longer-than-32-chars", 1));
  }
}
