// Battle jobs B1-B4 (objectives, inspect, move, attack) played through the MIDlet, and the rules under them.
import org.junit.Test;
import static org.junit.Assert.*;

public class BattleMoveAttackTest implements Keys {
  static final int KEY0 = 48;
  static GameDriver d;
  static BattleScreen b;

  static Object get(String name) {
    return GameDriver.field(b, name);
  }

  static int num(String name) {
    return GameDriver.num(b, name);
  }

  /**
   * cellLinks is row-major: cell (x, y) sits at y * columns + x, so (4,1) on a 12-column map is
   * index 16.
   */
  static short link(int x, int y) {
    return ((short[]) get("cellLinks"))[y * num("columns") + x];
  }

  /**
   * saveData holds the AP left on arrival at each cell, with -1 where no reach was written.
   */
  static byte reach(int x, int y) {
    return ((byte[]) get("saveData"))[y * num("columns") + x];
  }

  static Object call(String name, Class[] types, Object[] args) {
    return GameDriver.call(b, name, types, args);
  }

  /**
   * Steps at most 300 frames, then fails naming the field if it never took the value.
   */
  static void stepUntil(String field, int value) {
    d.stepUntil(field, value, 300);
    assertEquals(field, value, num(field));
  }

  /**
   * Moves along x before y, with no key limit, so a cursor that cannot reach the target hangs the
   * test.
   */
  static void cursorTo(int x, int y) {
    while (num("cursorX") != x)
      d.key(num("cursorX") < x ? RIGHT : LEFT);
    while (num("cursorY") != y)
      d.key(num("cursorY") < y ? DOWN : UP);
  }

  // Boot, NEW GAME, story skipped, call sign "a", stage map (with MENU, RESUME GAME first when asked),
  // hangar Ready tab, launch YES: the first stage's objectives screen.
  static void launch(boolean resumeOnMap) {
    // The shared static driver is restarted, not started anew, so record stores carry over from
    // earlier tests.
    d = GameDriver.boot(d);
    d.toMainMenu(SOFT_RIGHT).key(FIRE);
    b = d.battle();
    stepUntil("mode", 2);
    d.key(SOFT_RIGHT).callSign();
    stepUntil("mode2", 4);
    // SOFT_RIGHT on the stage map leaves for the game's state 3, and FIRE comes back into the same
    // BattleScreen object.
    if (resumeOnMap) {
      d.key(SOFT_RIGHT);
      assertEquals(3, d.game.getState());
      d.key(FIRE);
      assertSame(b, d.battle());
      stepUntil("mode", 2);
    }
    d.key(FIRE).launch();
    stepUntil("mode", 0);
  }

  // B1: a resume left skipBriefing set, so the next stage started without its objectives.
  @Test public void stageStartShowsObjectivesThenLeader() {
    launch(true);
    assertEquals(9, num("mode2"));
    String[] lines = (String[]) get("textLines");
    assertEquals("Mining Town", lines[0]);
    assertTrue(lines[2].startsWith("Loss:"));
    d.key(FIRE);
    assertEquals(0, num("mode2"));
    assertEquals(b.units[0].posX, num("cursorX"));
    assertEquals(b.units[0].posY, num("cursorY"));
    assertEquals(12, b.units[0].ap);
  }

  // B2: idle tooltip, the enemy's reach, the info panel and its two tabs.
  @Test public void inspectUnitAndEnemy() {
    launch(false);
    d.key(FIRE).step(10);
    assertEquals(10, num("attackCount"));
    Unit e = b.enemyUnits[0];
    cursorTo(e.posX, e.posY);
    d.step(10);
    // The enemy's own cell holds its full AP, and each step left costs 1 of it.
    assertEquals(e.getMaxAp(), reach(e.posX, e.posY));
    assertEquals(e.getMaxAp() - 1, reach(e.posX - 1, e.posY));
    d.key(FIRE);
    assertEquals(2, num("mode2"));
    assertSame(e, get("activeUnit"));
    d.key(RIGHT);
    assertEquals(1, num("cursorX"));
    d.key(FIRE);
    assertEquals(0, num("mode2"));
    assertEquals(e.posX, num("cursorX"));
  }

  // B3: reach, the walk to (4,1), the action menu on WAIT (no enemy in range), cancel puts the unit back.
  @Test public void moveAndCancel() {
    launch(false);
    d.key(FIRE).key(FIRE);
    Unit u = b.units[0];
    assertEquals(3, num("mode2"));
    // Three cells from (1,1) to (4,1) at 1 AP each: 12 - 3 = 9.
    assertEquals(u.ap - 3, reach(4, 1));
    short own = link(1, 1);
    cursorTo(4, 1);
    d.key(FIRE);
    assertEquals(6, num("mode2"));
    stepUntil("mode2", 1);
    assertEquals(4, u.posX);
    assertEquals(9, u.ap);
    // The unit's link moves with it, and the cell it left is cleared to -1.
    assertEquals(own, link(4, 1));
    assertEquals(-1, link(1, 1));
    d.step(3);
    assertEquals(2, num("cursorX"));
    // KEY0 undoes the walk: the position, the AP and the link all come back.
    d.key(KEY0);
    assertEquals(3, num("mode2"));
    assertEquals(1, u.posX);
    assertEquals(12, u.ap);
    assertEquals(own, link(1, 1));
  }

  // B4: messages, an attack with a counter, then a kill with its reward.
  @Test public void attackCounterAndKill() {
    launch(false);
    d.key(FIRE);
    Unit e = b.enemyUnits[0], u = b.units[0];
    short[] links = (short[]) get("cellLinks");
    int cols = num("columns");
    // The link and posX/posY are moved together, or the map and the unit would disagree about
    // where the grunt stands.
    links[2 * cols + 6] = links[e.posY * cols + e.posX]; // the grunt is brought near: (6,2)
    links[e.posY * cols + e.posX] = -1;
    e.posX = 6;
    e.posY = 2;
    cursorTo(1, 1);
    d.key(FIRE);
    cursorTo(4, 2);
    d.key(FIRE);
    stepUntil("mode2", 1);
    d.step(3);
    assertEquals(1, num("cursorX"));
    u.ammoLeft[1] = 0;
    d.key(DOWN).key(FIRE);
    assertEquals("No stock.", get("message"));
    u.ammoLeft[1] = 5;
    u.ap = 3;
    d.key(FIRE);
    assertEquals("Not enough AP.", get("message"));
    // With 8 AP the attack goes through and leaves 5, as checked after the exchange.
    u.ap = 8;
    d.key(UP).key(FIRE);
    assertEquals(5, num("mode2"));
    d.key(KEY3);
    assertEquals(6, num("cursorX"));
    d.key(FIRE);
    assertEquals(1, num("defenderWeapon"));
    stepUntil("mode2", 19);
    d.key(FIRE);
    assertEquals(7, num("mode2"));
    stepUntil("mode2", 20);
    assertTrue(e.hp < e.maxHp);
    assertEquals(5, u.ap);
    stepUntil("mode2", 0);
    assertEquals(8, e.ap);
    assertEquals(11, e.ammoLeft[1]);
    assertEquals(2, u.turnState);

    Unit k = b.units[4]; // kind 4 at (2,3), weapon 1 reaches 3 cells
    e.hp = 1;
    int gold = num("gold");
    cursorTo(k.posX, k.posY);
    d.key(FIRE);
    cursorTo(4, 3);
    d.key(FIRE);
    stepUntil("mode2", 1);
    d.step(3);
    d.key(DOWN).key(FIRE).key(KEY3).key(FIRE);
    stepUntil("mode2", 19);
    d.key(FIRE);
    stepUntil("mode2", 25);
    assertEquals(0, e.hp);
    assertEquals(e.reward, num("animSpeed"));
    assertEquals(gold + e.reward, num("gold"));
    stepUntil("mode2", 0);
    assertTrue(e.dead);
  }

  // Hit chance: 100 + accuracy + Spd difference - 3 per cell, less 15 against kind 4, clamped; damage spread.
  @Test public void hitChanceAndDamage() throws Exception {
    launch(false);
    Unit a = b.units[0], t = b.enemyUnits[0];
    a.posX = t.posX - 2;
    a.posY = t.posY;
    GameDriver.set(b, "activeUnit", a);
    GameDriver.set(b, "targetUnit", t);
    Class[] types = { byte.class, Unit.class, Unit.class, boolean.class };
    // The target is 2 cells away, so 6 of the 100 + accuracy + Spd sum is lost to distance.
    assertEquals((byte) 99, call("evaluateMove", types, new Object[] { (byte) 0, a, t, false }));
    assertEquals((byte) 59, call("evaluateMove", types, new Object[] { (byte) 1, t, a, true }));
    t.kind = 4;
    // Against kind 4 the same shot loses 15: 99 - 15 = 84.
    assertEquals((byte) 84, call("evaluateMove", types, new Object[] { (byte) 0, a, t, false }));
    a.speed = 127;
    // A Spd of 127 pushes the sum past 100, and the result is clamped to 100.
    assertEquals((byte) 100, call("evaluateMove", types, new Object[] { (byte) 0, a, t, false }));
    assertEquals(18, call("scaledValue", new Class[] { int.class, byte.class }, new Object[] { 0, (byte) 20 }));
    for (int i = 0; i < 100; i++) {
      int dmg = ((Integer) call("randomizedScore", new Class[] { int.class }, new Object[] { 50 })).intValue();
      // A score of 50 lands within 5 of itself: 45 to 55.
      assertTrue(dmg >= 45 && dmg <= 55);
    }
    int lo = 99, hi = 0; // a score below 30 spreads evenly around itself
    for (int i = 0; i < 300; i++) {
      int dmg = ((Integer) call("randomizedScore", new Class[] { int.class }, new Object[] { 20 })).intValue();
      lo = Math.min(lo, dmg);
      hi = Math.max(hi, dmg);
    }
    // Over 300 draws a score of 20 reaches both ends, 4 either side: 16 to 24.
    assertEquals(16, lo);
    assertEquals(24, hi);
  }

  // floodReach spends the move cost per cell and stops at enemies; traceRoute walks it back cell by cell.
  @Test public void reachAndPath() throws Exception {
    launch(false);
    byte[] sd = (byte[]) get("saveData");
    // Every cell is reset to -1 first, so any cell floodReach leaves alone reads -1.
    java.util.Arrays.fill(sd, (byte) -1);
    int cols = num("columns");
    call("floodReach", new Class[] { byte.class, int.class, int.class, int.class, int.class, int.class },
        new Object[] { (byte) 1, 3, 12, 1, 1, 3 });
    assertEquals(12, reach(1, 1));
    assertEquals(11, reach(2, 1));
    assertEquals(9, reach(4, 1));
    // (5,1) stays -1 even with 9 AP left next door at (4,1), so it is blocked, not out of reach.
    assertEquals(-1, reach(5, 1));
    assertEquals(10, reach(2, 2));
    assertEquals(11, reach(1, 2)); // through an own unit
    assertEquals(-1, reach(1, 0)); // not into a map object
    int steps = ((Integer) call("traceRoute", new Class[] { byte.class, int.class, int.class, int.class, int.class },
        new Object[] { (byte) 1, 1, 1, 3, 2 })).intValue();
    // From (1,1) to (3,2) is 2 + 1 = 3 steps, and pathX/pathY hold steps + 1 cells, from the start
    // at [0] to the goal at [steps].
    assertEquals(3, steps);
    int[] px = (int[]) get("pathX"), py = (int[]) get("pathY");
    assertEquals(1, px[0]);
    assertEquals(1, py[0]);
    assertEquals(3, px[3]);
    assertEquals(2, py[3]);
    for (int i = 0; i < steps; i++)
      assertEquals(1, Math.abs(px[i + 1] - px[i]) + Math.abs(py[i + 1] - py[i]));
  }
}
