// B11 battle save "s" + LOAD GAME, B12 compact save "i" + CONTINUE, and the last-stage save, played through the MIDlet.
import org.junit.Test;
import static org.junit.Assert.*;

public class SaveLoadTest {
  static GameDriver d;

  static int i(Object o, String f) { return GameDriver.num(o, f); }
  static Object f(String name) { return GameDriver.field(d.battle(), name); }

  // (Re)starts the MIDlet, record stores kept, and goes to the main menu.
  static GameDriver boot() {
    d = GameDriver.boot(d);
    return d.toMainMenu(GameDriver.SOFT_RIGHT);
  }

  // Main menu entry k (1 LOAD GAME, 2 CONTINUE) on a fresh MIDlet; returns once the screen it loads is up.
  static BattleScreen menu(int k, int mode) {
    boot().key(GameDriver.RIGHT, k).key(GameDriver.FIRE);
    // Polls up to 30 times 3 frames; the assert then fails if the mode never came.
    for (int n = 0; n < 30 && i(d.battle(), "mode") != mode; n++) d.step(3);
    assertEquals(mode, i(d.battle(), "mode"));
    return d.battle();
  }

  // From the stage map: hangar, Ready tab, pick, launch; waits for the objectives and closes them.
  static BattleScreen launchFromMap() {
    d.key(GameDriver.FIRE).launch();
    for (int n = 0; n < 30 && i(d.battle(), "mode") != 0; n++) d.step(3);
    // mode2 9 is the objectives screen; FIRE closes it.
    assertEquals(9, i(d.battle(), "mode2"));
    d.key(GameDriver.FIRE).step(3);
    return d.battle();
  }

  // NEW GAME, story skipped, call sign "a", first stage.
  static BattleScreen newGame() {
    boot().toStageMap(30);
    return launchFromMap();
  }

  // System menu on an empty cell, tab (0 END TURN, 1 SAVE), YES.
  static void systemMenu(BattleScreen b, int tab) {
    while (i(b, "cursorX") < 3) d.key(GameDriver.RIGHT);
    while (i(b, "cursorY") < 5) d.key(GameDriver.DOWN);
    // The loops above only move right and down, to (3, 5), which is empty in stage 1.
    d.key(GameDriver.FIRE).key(GameDriver.RIGHT, tab).key(GameDriver.UP).key(GameDriver.FIRE);
  }

  // Ends the turn and plays the enemy phase, confirming every counter, until the player acts again.
  static void endTurn(BattleScreen b) {
    systemMenu(b, 0);
    // Stops at the player's phase, at 23 (mission completed) or after 300 frames; mode2 19 is a
    // counter prompt, answered RIGHT then FIRE.
    for (int n = 0; n < 300 && !(i(b, "mode2") == 0 && i(b, "phase") == 0) && i(b, "mode2") != 23; n++)
      if (i(b, "mode2") == 19)
        d.key(GameDriver.RIGHT).key(GameDriver.FIRE);
      else
        d.step(1);
  }

  // What a save must bring back: stage, turn, side, units, enemies and their links on the grid.
  static String battle(BattleScreen b) {
    // timerStartTurn is static, yet it must survive the save too.
    StringBuffer s = new StringBuffer(i(b, "currentStage") + " turn " + i(b, "turnNumber") + " phase " + i(b, "phase") + " bonus " + BattleScreen.timerStartTurn);
    Unit[] us = d.battle().units, en = d.battle().enemyUnits;
    boolean[] sortie = (boolean[]) f("acted");
    for (int k = 0; k < 9; k++)
      if (sortie[k]) s.append("\nunit " + k + " " + us[k].posX + "," + us[k].posY + " hp " + us[k].hp + " ap " + us[k].ap + " dead " + us[k].dead);
    for (int k = 0; k < 40; k++)
      if (en[k] != null) s.append("\nenemy " + k + " " + en[k].posX + "," + en[k].posY + " hp " + en[k].hp + " dead " + en[k].dead);
    short[] links = (short[]) f("cellLinks");
    for (int c = 0; c < links.length; c++)
      if (links[c] >= 31) s.append("\nlink " + c + "=" + links[c]);
    return s.toString();
  }

  // What the compact save must bring back: SP, cleared stages, call sign and the roster.
  static String campaign() {
    StringBuffer s = new StringBuffer("SP " + i(d.battle(), "gold") + " cleared " + i(d.battle(), "activeFlagCount") + " " + f("callSign"));
    Unit[] us = d.battle().units;
    boolean[] roster = (boolean[]) f("deployed");
    for (int k = 0; k < 9; k++)
      if (roster[k]) s.append("\nunit " + k + " maxHp " + us[k].maxHp + " atk " + us[k].attack + " def " + us[k].speed + " morale " + us[k].morale + " upgrades " + us[k].hpLevel + us[k].attackLevel + us[k].speedLevel + " w " + us[k].weaponIds[2] + "," + us[k].weaponIds[3]);
    return s.toString();
  }

  // Saves through the system menu; returns the battle as it was saved.
  static String save(BattleScreen b) {
    String saved = battle(b);
    systemMenu(b, 1);
    // Record 1 of store s reads 1 after saving.
    assertEquals(1, SaveStore.readRecord("s", 1)[0]);
    return saved;
  }

  // Stage 1 won (its enemies destroyed, then END TURN), MISSION COMPLETED, scenes, back on the stage map.
  static void winFirstStage() {
    BattleScreen b = newGame();
    d.battle().units[0].hpLevel = 2; // as if bought in the Upgrade tab
    Unit[] en = d.battle().enemyUnits;
    for (int k = 0; k < 40; k++)
      if (en[k] != null) {
        // Each dead enemy's grid cell is cleared to -1 as well, at index x + y × columns.
        en[k].dead = true;
        ((short[]) f("cellLinks"))[en[k].posX + en[k].posY * i(b, "columns")] = -1;
      }
    endTurn(b);
    assertEquals(23, i(b, "mode2"));
    d.key(GameDriver.FIRE);
    // mode2 26 is a scene, skipped with FIRE; mode 2 is the stage map.
    for (int n = 0; n < 100 && i(b, "mode") != 2; n++)
      if (i(b, "mode2") == 26) d.key(GameDriver.FIRE); else d.step(1);
    assertEquals(4, i(b, "mode2"));
  }

  @Test public void saveInBattleThenLoadGame() {
    BattleScreen b = newGame();
    endTurn(b);
    Unit[] us = d.battle().units;
    us[3].dead = true; // destroyed in the enemy phase
    ((short[]) f("cellLinks"))[us[3].posX + us[3].posY * i(b, "columns")] = -1;
    String saved = save(b);
    // Entry 1 is LOAD GAME; mode 0 is the battle.
    b = menu(1, 0);
    assertEquals(0, i(b, "mode2"));
    assertEquals(saved, battle(b));
  }

  @Test public void compactSaveAfterStageThenContinue() {
    winFirstStage();
    // Winning a stage writes the compact save i on its own.
    assertEquals(1, SaveStore.readRecord("i", 1)[0]);
    String won = campaign();
    // Entry 2 is CONTINUE, which lands on the stage map, mode 2.
    BattleScreen b = menu(2, 2);
    assertEquals(4, i(b, "mode2"));
    assertEquals(won, campaign());
  }

  @Test public void lastStageSaveRoundTrip() {
    winFirstStage();
    byte[] r = SaveStore.readRecord("i", 2);
    r[4] = 0x7f; // stages 1-7 cleared: the map offers only the last one
    SaveStore.writeRecord("i", 2, r);
    menu(2, 2);
    BattleScreen b = launchFromMap();
    assertEquals(7, i(b, "currentStage"));
    BattleScreen.timerStartTurn = 3; // the stage-7 timer, kept as the last byte of s/3
    String saved = save(b);
    assertEquals(saved, battle(menu(1, 0)));
  }
}
