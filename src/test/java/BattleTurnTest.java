import org.junit.Test;
import static org.junit.Assert.*;

// Battle jobs B5-B7 (map objects and support, wait and extra move, end turn / enemy phase) played by keys on stage 0.
public class BattleTurnTest {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  GameDriver d;
  BattleScreen b;

  int get(String f) {
    return ((Number) GameDriver.field(b, f)).intValue();
  }

  Unit[] units() {
    return (Unit[]) GameDriver.field(b, "units");
  }

  Unit[] enemies() {
    return (Unit[]) GameDriver.field(b, "enemyUnits");
  }

  short[] cells() {
    return (short[]) GameDriver.field(b, "cellLinks");
  }

  // NEW GAME, story skipped, call sign "a", stage map, first mission: the hangar's STATUS tab.
  void toHangar(boolean sound) {
    d = GameDriver.start().manual();
    d.key(sound ? -6 : -7).step(25).key(FIRE).key(FIRE);
    b = d.battle();
    d.step(5).key(-7).key(DOWN).key(FIRE).key(FIRE).key(FIRE);
    assertEquals(0, get("mode2"));
  }

  // READY tab, launch YES, loading, objectives dismissed: the map with the cursor on the leader.
  void launch() {
    d.key(51).key(51).key(FIRE).key(FIRE).key(FIRE);
    for (int k = 0; k < 100 && get("mode") != 0; k++)
      d.step(1);
    d.key(FIRE);
    assertEquals(0, get("mode2"));
  }

  void cursorTo(int x, int y) {
    for (int k = 0; k < 60 && (get("cursorX") != x || get("cursorY") != y); k++)
      d.key(get("cursorX") < x ? RIGHT : get("cursorX") > x ? LEFT : get("cursorY") < y ? DOWN : UP);
    assertEquals(x + "," + y, get("cursorX") + "," + get("cursorY"));
  }

  void runUntil(int m2) {
    for (int k = 0; k < 400 && get("mode2") != m2; k++)
      d.step(1);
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
    while (get("cursorX") != 1)
      d.key(LEFT);
    d.key(DOWN, row);
    d.key(FIRE);
    cursorTo(tx, ty);
    d.key(FIRE);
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
    units()[1].weaponIds[2] = 18; // restock kit, as bought in the hangar
    launch();
    Unit[] u = units();
    Unit[] e = enemies();
    short[] c = get("columns") == 12 ? cells() : null;
    u[2].hp = 100;
    u[2].ammoLeft[1] = 0;
    u[4].level = 30;
    c[6 + 2 * 12] = c[7 + 2 * 12] = c[8 + 2 * 12] = 0; // a row of band-0 (explosive) cells next to enemy 0 at (9,2)
    // heal (17): the medic U3 at (1,4) heals U2 at (1,3) by half its max HP (30% + 20 for class 3)
    move(1, 4, 1, 4);
    use(1, 1, 3, 0);
    assertEquals(300, u[2].hp);
    assertEquals(1, u[3].level);
    assertEquals(2, u[3].turnState);
    // restock (18): U1 refills U2's ammo
    move(1, 2, 1, 2);
    use(2, 1, 3, 0);
    assertEquals(12, u[2].ammoLeft[1]);
    // chain blast: the leader fires at the first band-0 cell; the chain clears them all and hits enemy 0 for a third
    move(1, 1, 4, 2);
    use(0, 6, 2, 0);
    assertEquals(-1, c[8 + 2 * 12]);
    assertEquals(200, e[0].hp);
    // joint special attack (29) with the leader within 3 cells
    move(2, 3, 6, 3);
    assertEquals(29, ((byte[]) GameDriver.field(b, "inventory"))[2]);
    int apLeader = u[0].ap;
    use(2, 7, 3, 0);
    assertTrue(e[0].hp < 200 || e[0].dead);
    assertTrue(u[4].usedSkill);
    assertEquals(apLeader - 5, u[0].ap);
    // destroy a band-2 object at (8,4)
    move(1, 3, 4, 4);
    use(1, 8, 4, 12);
    assertEquals(-1, c[8 + 4 * 12]);
    assertTrue(((boolean[]) GameDriver.field(b, "cellOccupied"))[8 + 4 * 12]);
  }
}
