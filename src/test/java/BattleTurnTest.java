import org.junit.Test;
import static org.junit.Assert.*;

// Battle jobs B5-B7 (map objects and support, wait and extra move, end turn / enemy phase) played by keys on stage 0.
public class BattleTurnTest implements Keys {
  GameDriver d;
  BattleScreen b;

  int get(String f) {
    return GameDriver.num(b, f);
  }

  short[] cells() {
    return (short[]) GameDriver.field(b, "cellLinks");
  }

  // NEW GAME, story skipped, call sign "a", stage map, first mission: the hangar's STATUS tab.
  void toHangar(boolean sound) {
    // A fresh MIDlet driven frame by frame, so every key lands on a known frame.
    d = GameDriver.start().manual();
    d.toMainMenu(sound ? SOFT_LEFT : SOFT_RIGHT).toStageMap(5).key(FIRE);
    b = d.battle();
    assertEquals(0, get("mode2"));
  }

  // READY tab, launch YES, loading, objectives dismissed: the map with the cursor on the leader.
  void launch() {
    d.launch().stepUntil("mode", 0, 100);
    d.key(FIRE);
    assertEquals(0, get("mode2"));
  }

  void cursorTo(int x, int y) {
    // At most 60 keys, fixing x before y; the assert shows where the cursor stopped.
    for (int k = 0; k < 60 && (get("cursorX") != x || get("cursorY") != y); k++)
      d.key(get("cursorX") < x ? RIGHT : get("cursorX") > x ? LEFT : get("cursorY") < y ? DOWN : UP);
    assertEquals(x + "," + y, get("cursorX") + "," + get("cursorY"));
  }

  void runUntil(int m2) {
    d.stepUntil("mode2", m2, 400);
    assertEquals(m2, get("mode2"));
  }

  // Selects the unit at (x, y), walks it to (tx, ty) and waits for the action menu.
  void move(int x, int y, int tx, int ty) {
    cursorTo(x, y);
    d.key(FIRE);
    cursorTo(tx, ty);
    d.key(FIRE);
    runUntil(1);
    d.step(4);
  }

  // In the action menu: ATTACK tab, entry `row`, target cell (tx, ty); runs until the map cursor is back.
  void use(int row, int tx, int ty, int endMode) {
    // In the action menu, cursorX 1 is the ATTACK tab and 2 is WAIT.
    while (get("cursorX") != 1)
      d.key(LEFT);
    d.key(DOWN, row);
    d.key(FIRE);
    cursorTo(tx, ty);
    d.key(FIRE);
    // endMode is the mode2 expected once the action is over: 0 for the map, 12 when no unit is
    // left ready, 14 when an extra move is offered.
    runUntil(endMode);
  }

  // In the action menu: WAIT tab, YES.
  void waitHere() {
    while (get("cursorX") != 2)
      d.key(RIGHT);
    d.key(FIRE);
  }

  @Test
  public void objectsAndSupport() {
    toHangar(false);
    b.units[1].weaponIds[2] = 18; // restock kit, as bought in the hangar
    launch();
    Unit[] u = b.units;
    Unit[] e = b.enemyUnits;
    short[] c = cells();
    int w = get("columns");
    u[2].hp = 100;
    u[2].ammoLeft[1] = 0;
    u[4].morale = 30;
    c[6 + 2 * w] = c[7 + 2 * w] = c[8 + 2 * w] = 0; // a row of band-0 (explosive) cells next to enemy 0 at (9,2)
    // heal (17): the medic U3 at (1,4) heals U2 at (1,3) by half its max HP (30% + 20 for class 3)
    move(1, 4, 1, 4);
    use(1, 1, 3, 0);
    // Half of max HP was added, 100 + 200 = 300, so U2's max HP here is 400.
    assertEquals(300, u[2].hp);
    assertEquals(1, u[3].morale);
    assertEquals(2, u[3].turnState);
    // restock (18): U1 refills U2's ammo
    move(1, 2, 1, 2);
    use(2, 1, 3, 0);
    assertEquals(12, u[2].ammoLeft[1]);
    // chain blast: the leader fires at the first band-0 cell; the chain clears them all and hits enemy 0 for a third
    move(1, 1, 4, 2);
    use(0, 6, 2, 0);
    assertEquals(-1, c[8 + 2 * w]);
    // Exactly 200 is checked, so this line depends on enemy 0's HP before the chain and on the
    // share the chain takes.
    assertEquals(200, e[0].hp);
    // joint special attack (29) with the leader within 3 cells
    move(2, 3, 6, 3);
    // The joint attack needs item 29 in slot 2, because use() picks it by row.
    assertEquals(29, ((byte[]) GameDriver.field(b, "inventory"))[2]);
    int apLeader = u[0].ap;
    use(2, 7, 3, 0);
    assertTrue(e[0].hp < 200 || e[0].dead);
    assertTrue(u[4].usedSkill);
    // The joint attack charges the leader 5 AP as well.
    assertEquals(apLeader - 5, u[0].ap);
    // destroy a band-2 object at (8,4)
    move(1, 3, 4, 4);
    // U2 is the last ready unit, so once it acts the turn ends on its own (mode2 12).
    use(1, 8, 4, 12);
    assertEquals(-1, c[8 + 4 * w]);
    // A destroyed object frees its link, but its cell stays marked occupied.
    assertTrue(((boolean[]) GameDriver.field(b, "cellOccupied"))[8 + 4 * w]);
  }

  @Test
  public void waitAndExtraMove() {
    toHangar(false);
    b.units[3].weaponIds[2] = 21; // extra-move part, as bought in the hangar
    launch();
    Unit[] u = b.units;
    byte[] reach = (byte[]) GameDriver.field(b, "saveData");
    int w = get("columns");
    u[4].hp = 100;
    // WAIT: the unit is done where it stands
    move(1, 2, 2, 2);
    waitHere();
    assertEquals(0, get("mode2"));
    assertEquals(2, u[1].turnState);
    assertEquals(2, u[1].posX);
    // U3 (item 21) steps 1 cell, heals U4, then gets a second move of 5 - 1 cells
    move(1, 4, 2, 4);
    use(1, 2, 3, 14);
    assertEquals(1, u[3].turnState);
    // The second move from (2,4) gets 5 - 1 = 4 cells: x 6 is in reach and x 7 is not.
    assertTrue(reach[6 + 4 * w] != -1);
    assertEquals(-1, reach[7 + 4 * w]);
    cursorTo(5, 4);
    d.key(FIRE);
    runUntil(16);
    d.step(4).key(FIRE);
    assertEquals(5, u[3].posX);
    assertEquals(2, u[3].turnState);
    assertEquals(0, get("mode2"));
  }

  // System menu END TURN, YES.
  void endTurn() {
    cursorTo(2, 1);
    d.key(FIRE);
    assertEquals(8, get("mode2"));
    d.key(DOWN).key(FIRE);
    assertEquals(12, get("mode2"));
    assertEquals(1, get("phase"));
  }

  @Test
  public void endTurnEnemyPhase() {
    toHangar(true);
    launch();
    Unit[] u = b.units;
    Unit[] e = b.enemyUnits;
    // The sound thread must end first, or the enemy-phase track asked for on END TURN is not
    // taken.
    GameDriver.quiet(60);
    endTurn();
    assertEquals(1, GameDriver.num(SoundManager.class, "pendingIndex")); // enemy-phase track
    int prompts = 0;
    // Bounded at 3000 frames so an enemy phase that never ends fails the asserts below instead of
    // hanging.
    for (int k = 0; k < 3000 && get("phase") == 1; k++) {
      GameDriver.quiet(60); // as in real time: each sound ends before the next is asked for
      d.step(1);
      if (get("mode2") == 19) { // counter choice: Select Weapon -> Guard -> Confirm
        Unit defender = (Unit) GameDriver.field(b, "targetUnit");
        int ap = defender.ap;
        d.key(FIRE);
        assertEquals(4, get("mode2"));
        d.step(4);
        d.key(DOWN, get("historyIndex") - 2);
        d.key(FIRE);
        // Guard (27) costs the defender 1 AP, as checked after the exchange.
        assertEquals(27, get("defenderWeapon"));
        d.key(FIRE);
        runUntil(0);
        assertEquals(ap - 1, defender.ap);
        prompts++;
      }
    }
    assertTrue(prompts > 0);
    assertEquals(12, get("mode2"));
    assertEquals(2, get("turnNumber"));
    for (int k = 0; k < 3; k++)
      assertEquals(2, e[k].turnState);
    assertEquals(10, e[2].posX); // the holding boss stays
    assertEquals(4, GameDriver.num(SoundManager.class, "pendingIndex")); // player-phase track
    d.step(50);
    assertEquals(0, get("mode2"));
    for (int k = 0; k < 5; k++)
      assertTrue(u[k].dead || u[k].turnState == 0 && u[k].ap >= 8);
  }

  /**
   * Clears the unit's old cell and writes the given link raw at the new one, keeping cellLinks and
   * the unit in step.
   */
  void relink(Unit u, int x, int y, int link) {
    short[] c = cells();
    int w = get("columns");
    c[u.posX + u.posY * w] = -1;
    u.posX = x;
    u.posY = y;
    c[x + y * w] = (short) link;
  }

  // An enemy acts only within its AP and its real reach: a holding enemy short of AP lets a unit in
  // range be, and a chaser whose every step is taken by an ally stays where it is.
  @Test
  public void enemyKeepsToItsApAndReach() {
    toHangar(false);
    launch();
    Unit[] e = b.enemyUnits;
    short[] c = cells();
    int w = get("columns");
    relink(b.units[4], 10, 5, 35); // in line, 2 cells below the holding enemy 2 at (10,3)
    e[0].mobility = 1;             // the chaser at (9,2) moves 1 cell a turn,
    relink(e[1], 8, 2, 41);        // its way toward the squad is held by enemy 1,
    c[10 + 2 * w] = c[9 + w] = c[9 + 3 * w] = 2; // and walls close the other sides
    endTurn();
    // The asserts below need exactly 2 AP left at the end, so the holding enemy must not have paid
    // for any attack.
    e[2].ap = 2; // as if spent on counters: less than any of its weapons costs
    d.stepUntil("phase", 0, 3000);
    assertEquals(0, get("phase"));
    assertEquals(2, e[2].ap);
    assertEquals("9,2", e[0].posX + "," + e[0].posY);
    // An untouched 12 AP shows the boxed-in chaser neither moved nor attacked.
    assertEquals(12, e[0].ap);
  }

  boolean inRange(int x, int y, Unit t, int w) throws Exception {
    return ((Boolean) GameDriver.call(b, "isLegalMove",
        new Class[] { int.class, int.class, int.class, int.class, int.class, boolean.class },
        new Object[] { new Integer(x), new Integer(y), new Integer(t.posX),
        new Integer(t.posY), new Integer(w), Boolean.FALSE })).booleanValue();
  }

  // The enemy AI: the first chasing enemy walks to the reachable empty cell that keeps the most AP
  // among those from which its weapon reaches a sortie unit in sight, and attacks that unit.
  @Test
  public void enemyPicksCellWithMostApInRange() throws Exception {
    toHangar(false);
    launch();
    Unit e0 = b.enemyUnits[0];
    int x0 = e0.posX, y0 = e0.posY;
    // Groups of four: from (x, y) to (tx, ty), one per sortie unit, each followed by WAIT.
    int[] walks = { 2, 3, 7, 3, 1, 1, 5, 1, 1, 2, 6, 2, 1, 3, 6, 3, 1, 4, 6, 4 }; // the squad advances
    for (int k = 0; k < walks.length; k += 4) {
      move(walks[k], walks[k + 1], walks[k + 2], walks[k + 3]);
      waitHere();
    }
    assertEquals(12, get("mode2")); // no unit left ready: the turn ends by itself
    runUntil(21);
    assertSame(e0, GameDriver.field(b, "activeUnit"));
    Unit t = (Unit) GameDriver.field(b, "targetUnit");
    int w = get("activeAction");
    assertFalse(t.dead);
    assertTrue(Math.abs(t.posX - x0) + Math.abs(t.posY - y0) < e0.sightRange);
    assertTrue(inRange(e0.posX, e0.posY, t, w));
    byte[] reach = (byte[]) GameDriver.field(b, "saveData");
    short[] c = cells();
    int cols = get("columns");
    // best is the AP the enemy kept at the cell it chose; no empty cell that keeps more AP may let
    // weapon w reach t.
    int best = reach[e0.posX + e0.posY * cols];
    assertEquals(best, e0.ap);
    for (int y = 0; y < 7; y++)
      for (int x = 0; x < cols; x++)
        if (reach[x + y * cols] > best && c[x + y * cols] == -1)
          assertFalse(x + "," + y, inRange(x, y, t, w));
  }
}
