// B8-B10, B13 and the stage rules: win, lose, retreat, ending, and every stage loads, plays and can be won.
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Keys supplies the key codes passed to d.key.
 */
public class BattleEndTest implements Keys {
  GameDriver d;
  BattleScreen b;

  /**
   * Reflection helpers that read and write the screen's private fields by name.
   */
  static Object get(Object o, String n) { return GameDriver.field(o, n); }
  static int num(Object o, String n) { return GameDriver.num(o, n); }
  static void put(Object o, String n, Object v) { GameDriver.set(o, n, v); }

  // New game to the stage map, then stage s with the stages before it cleared and their recruits in the roster.
  void launch(int s) {
    // The driver is made once per test. Later launches start from the stage map the game returns
    // to.
    if (d == null) {
      d = GameDriver.start().manual();
      d.toMainMenu(SOFT_RIGHT).newGame(5).step(2).callSign().step(3);
    }
    b = d.battle();
    // mode2 4 is the stage map.
    assertEquals(4, b.mode2);
    boolean[] roster = (boolean[]) get(b, "deployed");
    // Only the first four stages have a recruit.
    for (int i = 0; i < s; i++) { b.cleared[i] = true; if (i < 4) roster[b.stageRecruits[i]] = true; }
    // One flag per cleared stage, as a real run would leave it.
    b.activeFlagCount = s;
    // On the stage map cursorX picks the stage.
    put(b, "cursorX", new Integer(s));
    d.key(FIRE).key('3').key('3');                       // stage -> STATUS tab -> READY tab
    boolean[] picked = (boolean[]) get(b, "acted");
    picked[1] |= s == 5;                                  // as setMode does with 5 stages cleared
    for (int i = 0; i < 20 && b.mode2 != 5; i++) {      // FIRE on each unit not yet picked
      // READY grid of 3 columns with rows from 1. slot counts down to the slot-th deployed pilot.
      int slot = (num(b, "cursorY") - 1) * 3 + num(b, "cursorX"), k = -1;
      for (int j = 0; j < 9 && slot >= 0; j++) if (roster[j] && slot-- == 0) k = j;
      // Stages 0, 6 and 7 press FIRE on every slot. Other stages move past pilots already picked.
      d.key(k >= 0 && picked[k] && s % 6 != 0 && s != 7 ? (num(b, "cursorX") < 2 ? RIGHT : DOWN) : FIRE);
    }
    d.key(FIRE);                                          // launch? YES
    // Waits up to 100 frames for the battle to start.
    d.stepUntil("mode", 0, 100);
    assertEquals(s, BattleScreen.currentStage);
    assertEquals(9, b.mode2);                             // objectives
    d.key(FIRE);
    assertEquals(0, b.mode2);
  }

  Unit enemy(int kind) {
    // Kind 99 matches the rank-5 object instead of a kind.
    for (int i = 0; i < 40; i++) if (b.enemyUnits[i] != null && (b.enemyUnits[i].kind == kind || kind == 99 && b.enemyUnits[i].rank == 5)) return b.enemyUnits[i];
    return null;
  }

  void cursor(int x, int y) {                             // test shortcut: cursor and view on a cell
    put(b, "cursorX", new Integer(x)); put(b, "cursorY", new Integer(y));
    // Cells are 25 px wide and 120 is half the 240 px screen, so the view centres on column x.
    GameDriver.call(b, "clampViewX", new Class[] {int.class}, new Object[] {new Integer(x * 25 - 120)});
  }

  /**
   * cellLinks is row-major, columns cells per row.
   */
  void link(int x, int y, int value) { ((short[]) get(b, "cellLinks"))[y * num(b, "columns") + x] = (short) value; }

  // Test shortcut: unit n, the only unit left to act, stands left of the target, which has 1 hp;
  // then it attacks through the keys: FIRE on the unit, FIRE in place, ATTACK, first weapon, target, confirm.
  void kills(int n, Unit t) {
    Unit u = b.units[n];
    for (int i = 0; i < 9; i++) if (i != n) b.units[i].turnState = 2;
    // Old cells are cleared before the units move, so no stale link is left.
    link(u.posX, u.posY, -1);
    link(t.posX, t.posY, -1);
    u.posX = t.posX - 1; u.posY = t.posY; u.ap = 12; u.turnState = 0; t.hp = 1;
    // Player unit n is linked as 31 + n and enemy slot ti as 40 + ti.
    link(u.posX, u.posY, 2 + 14 + 15 + n);
    int ti = 0; while (b.enemyUnits[ti] != t) ti++;
    link(t.posX, t.posY, 2 + 14 + 15 + 9 + ti);
    cursor(u.posX, u.posY);
    // step(3) lets the unit menu take keys.
    d.key(FIRE).key(FIRE).step(3);
    assertEquals(1, b.mode2);
    while (num(b, "cursorX") != 1) d.key(LEFT);
    d.key(FIRE).key(RIGHT).key(FIRE);
    assertEquals(21, b.mode2);
    // Stops at MISSION COMPLETED (23) or at a scene (26).
    run(new int[] {23, 26});
  }

  // Steps frames, confirming panels and counter choices, until mode2 is one of the stops.
  void run(int[] stops) {
    // Gives up after 3000 frames so a hang fails the test instead of looping.
    for (int i = 0; i < 3000; i++) {
      for (int k = 0; k < stops.length; k++) if (b.mode2 == stops[k]) return;
      answer();
    }
    fail("stuck in mode2 " + b.mode2);
  }

  void answer() {                                         // confirm panels; as counter action take the last entry (none)
    if (b.mode2 == 4) d.key(UP);
    if (b.mode2 == 19 || b.mode2 == 4 || b.mode2 == 25) d.key(FIRE); else d.step(1);
  }

  void backToMap() {
    d.stepUntil("mode", 2, 100);
    d.step(2);
    assertEquals(4, b.mode2);
  }

  @Test public void winCountsOnceRecruitJoinsBackToMap() {
    launch(0);
    kills(0, enemy(10));
    assertEquals(23, b.mode2);                            // MISSION COMPLETED
    // The flag count goes from 0 to 1, not higher.
    assertEquals(1, b.activeFlagCount);                   // counted once
    assertEquals(b.score, b.rankScore);
    d.key(FIRE);
    assertEquals(26, b.mode2);                            // story scene 2
    for (int i = 0; i < 20 && b.mode2 == 26; i++) d.key(FIRE);
    backToMap();
    assertTrue(b.cleared[0]);
    assertTrue(((boolean[]) get(b, "deployed"))[b.stageRecruits[0]]);
  }

  @Test public void loseStageRetryThenBackToTitle() {
    launch(1);
    kills(1, enemy(6));                                   // stage 1: the talk partner shot before the talk
    assertEquals(26, b.mode2);                            // defeat scene
    assertEquals(7, b.sceneId);
    for (int i = 0; i < 20 && b.mode2 == 26; i++) d.key(FIRE);
    assertEquals(24, b.mode2);                            // MISSION FAILED
    d.key(FIRE);                                          // Retry
    backToMap();
    assertEquals(1, b.continuesUsed[1]);
    assertFalse(b.cleared[1]);
    launch(1);
    b.units[0].dead = true;                               // shortcut: the leader is down, then END TURN
    endTurn();
    assertEquals(26, b.mode2);
    assertEquals(6, b.sceneId);
    for (int i = 0; i < 20 && b.mode2 == 26; i++) d.key(FIRE);
    d.key(DOWN).key(FIRE);                                // Back to Title
    assertEquals(3, d.game.getState());
  }

  @Test public void retreatLowersMoraleBackToMap() {
    launch(0);
    b.units[1].morale = 30;
    d.key(RIGHT).key(FIRE);                               // empty cell: system menu
    assertEquals(8, b.mode2);
    d.key(RIGHT, 3);
    assertEquals(3, num(b, "comboCount"));                // RETREAT
    d.key(UP).key(FIRE);                                  // YES
    backToMap();
    assertEquals(20, b.units[1].morale);
    assertEquals(0, b.units[0].morale);
    assertEquals(1, b.continuesUsed[0]);
    assertEquals(1, b.totalContinues);
    assertFalse(b.cleared[0]);
  }

  void endTurn() {                                        // system menu END TURN YES from the map cursor
    cursor(0, 6);
    d.key(FIRE);
    assertEquals(8, b.mode2);
    d.key(UP).key(FIRE);
  }

  // One whole round: END TURN, the enemy side acts (FIRE answers each counter panel), the player's turn again.
  void playRound() {
    int turn = num(b, "turnNumber");
    endTurn();
    // Ends only when the turn number has risen, the phase is back to 0 and the map takes input.
    for (int i = 0; i < 3000 && (b.mode2 != 0 || num(b, "turnNumber") == turn || num(b, "phase") != 0); i++)
      answer();
    assertEquals(0, b.mode2);
    assertEquals(turn + 1, num(b, "turnNumber"));
  }

  void killAllBut(Unit keep) {
    for (int i = 0; i < 40; i++) {
      Unit e = b.enemyUnits[i];
      if (e != null && e != keep && !e.dead) { e.dead = true; link(e.posX, e.posY, -1); }
    }
  }

  @Test public void everyStageLoadsPlaysAndIsWon() {
    // Target kind per stage. 9 is a grunt, and 99 the rank-5 object.
    int[] target = {10, 11, 12, 13, 9, 9, 14, 99};
    for (int s = 0; s < 8; s++) {
      launch(s);
      int sortie = 0;
      for (int i = 0; i < 9; i++) if (((boolean[]) get(b, "acted"))[i] && !b.units[i].dead && b.units[i].posX > 0) sortie++;
      // Stage 5 sorties 7, whatever squadSizes holds.
      assertEquals("stage " + s, s == 5 ? 7 : BattleScreen.squadSizes[s], sortie);
      playRound();
      if (s == 1) {                                       // kind 11 down; the leader, last to act, talks to kind 6: won
        Unit l = enemy(6);
        killAllBut(l);
        for (int i = 1; i < 9; i++) b.units[i].turnState = 2;
        b.units[0].ap = 12;
        cursor(b.units[0].posX, b.units[0].posY);
        d.key(FIRE);
        for (int i = 0; i < 9 && num(b, "cursorX") != l.posX - 1; i++) d.key(num(b, "cursorX") < l.posX - 1 ? RIGHT : LEFT);
        for (int i = 0; i < 9 && num(b, "cursorY") != l.posY; i++) d.key(num(b, "cursorY") < l.posY ? DOWN : UP);
        d.key(FIRE);
        run(new int[] {26});                              // the walk ends the move and opens the talk
        assertEquals(1, b.sceneId);
        for (int i = 0; i < 20 && b.mode2 == 26; i++) d.key(FIRE);
        assertTrue(l.dead);
      } else if (s == 4) {                                // the leader walks onto column 16: the reinforcement comes in
        Unit u = b.units[0], r = null;
        for (int i = 0; i < 40; i++) if (b.enemyUnits[i] != null && b.enemyUnits[i].spawnTurn == 1) r = b.enemyUnits[i];
        assertTrue(r.dead);
        // 2 + 14 + 15 = 31 is the link for unit 0.
        link(u.posX, u.posY, -1); u.posX = 15; link(15, u.posY, 2 + 14 + 15);
        cursor(15, u.posY);
        d.key(FIRE).key(RIGHT).key(FIRE);
        run(new int[] {1});
        d.step(3).key(FIRE);                              // WAIT, once the menu takes keys
        for (int i = 0; i < 300 && r.dead; i++) answer();
        assertEquals(1, b.currentPhase);
        assertFalse(r.dead);
        for (int i = 0; i < 300 && b.mode2 != 0; i++) answer();
        // every sortie unit past column 29
        for (int i = 1, y = 0; i < 9; i++)
          if (((boolean[]) get(b, "acted"))[i]) { link(b.units[i].posX, b.units[i].posY, -1); b.units[i].posX = 30 + y / 5; b.units[i].posY = 1 + y++ % 5; link(b.units[i].posX, b.units[i].posY, 31 + i); }
        Unit t = enemy(9);
        // Placed at (31, 6) so kills puts the leader at (30, 6).
        link(t.posX, t.posY, -1); t.posX = 31; t.posY = 6;
        kills(0, t);                                      // the leader acts at (30,6)
      } else {
        if (s == 0) {                                     // shooting the object in column 13 sends the holding enemy in
          Unit u = b.units[1], hold = enemy(9);
          for (int i = 0; i < 40; i++) if (b.enemyUnits[i] != null && b.enemyUnits[i].aiMode == 2 && b.enemyUnits[i].kind == 9) hold = b.enemyUnits[i];
          assertEquals(2, hold.aiMode);
          link(u.posX, u.posY, -1); u.posX = 12; u.posY = 4; u.ap = 12; link(12, 4, 2 + 14 + 15 + 1);
          cursor(12, 4);
          d.key(FIRE).key(FIRE).step(3);
          while (num(b, "cursorX") != 1) d.key(LEFT);
          d.key(FIRE).key(RIGHT).key(FIRE);
          for (int i = 0; i < 300 && b.currentPhase == 0; i++) answer();
          assertEquals(0, hold.aiMode);
          for (int i = 0; i < 300 && b.mode2 != 0; i++) answer();
        }
        Unit t = enemy(target[s]);
        if (s == 2) {                                     // no chaser left: the grunt waiting in group 1 sets off
          Unit w = null;
          for (int i = 0; i < 40; i++) {
            Unit e = b.enemyUnits[i];
            if (e != null && e.aiMode == 1) w = e;
            if (e != null && e.aiMode == 0 && !e.dead) { e.dead = true; link(e.posX, e.posY, -1); }
          }
          cursor(b.units[0].posX, b.units[0].posY);
          d.key(FIRE).key(FIRE);
          run(new int[] {1});
          d.step(3).key(FIRE);                            // the leader waits
          assertEquals(0, w.aiMode);
        }
        if (s == 5 || s == 7) killAllBut(t);
        if (s == 7) playRound();                          // Morrow down, the Dynamiter stands: no win yet
        kills(0, t);
      }
      assertEquals("stage " + s + " message " + get(b, "message"), 23, b.mode2);
      // One more cleared stage after each win: s + 1.
      assertEquals(s + 1, b.activeFlagCount);
      if (s == 7) return;
      for (int i = 0; i < 20 && b.mode2 != 4; i++) d.key(FIRE);
      backToMap();
    }
  }

  @Test public void endingAfterLastStage() {
    launch(7);
    for (int i = 0; i < 9; i++) b.units[i].morale = 80;  // the favourite pilot above 75: good ending and message
    Unit t = enemy(99);
    killAllBut(t);
    kills(0, t);
    assertEquals(23, b.mode2);
    d.key(FIRE);
    d.stepUntil("mode", 2, 100);
    assertEquals(7, b.mode2);                             // ending text
    for (int i = 0; i < 3000 && b.mode2 == 7; i++) d.step(1);
    assertEquals(9, b.mode2);                             // pilot message
    d.key(FIRE);
    assertEquals(10, b.mode2);                            // credits
    // Credits run until the game leaves state 11, capped at 5000 frames.
    for (int i = 0; i < 5000 && d.game.getState() == 11; i++) d.step(1);
    assertEquals(3, d.game.getState());
  }

  @Test public void lossRules() {
    launch(5);                                            // stage 5: Eugene (unit 1) down loses
    b.units[1].dead = true;
    endTurn();
    assertEquals(26, b.mode2);
    assertEquals(8, b.sceneId);
    for (int i = 0; i < 20 && b.mode2 == 26; i++) d.key(FIRE);
    d.key(FIRE);                                          // Retry
    backToMap();
    launch(7);                                            // stage 7: the front cleared opens the last gate and starts the timer
    killAllBut(enemy(99));
    b.currentPhase = 1;                                   // shortcut: the first gate is open
    cursor(b.units[0].posX, b.units[0].posY);
    d.key(FIRE).key(FIRE).step(3);                        // the leader waits where it stands
    while (num(b, "cursorX") != 2) d.key(LEFT);
    d.key(FIRE);
    assertEquals(2, b.currentPhase);
    // Six rounds match the 6-turn timer of stage 7.
    for (int r = 0; r < 6; r++) playRound();
    endTurn();
    for (int i = 0; i < 3000 && b.mode2 != 26; i++) answer();
    assertEquals(9, b.sceneId);                           // the Dynamiter has gone off
    for (int i = 0; i < 20 && b.mode2 == 26; i++) d.key(FIRE);
    d.key(FIRE);                                          // Retry
    backToMap();
    launch(7);                                            // the last gate opened in the enemy phase starts the timer too
    killAllBut(enemy(99));
    b.currentPhase = 1;
    endTurn();
    for (int i = 0; i < 3000 && b.currentPhase == 1; i++) answer();
    assertEquals(2, b.currentPhase);
    // The timer starts on turn 1, the turn the gate opened in.
    assertEquals(1, BattleScreen.timerStartTurn);
  }
}
