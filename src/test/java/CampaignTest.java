// Campaign jobs C1-C5 played through the real MIDlet: new game, stage map, status, upgrade and ready tabs.
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Each test drives the real MIDlet through its keys from the main menu, and reads or sets the
 * battle screen's private fields by reflection to check the outcome or to set up a case.
 */
public class CampaignTest implements Keys {
  /**
   * Kept across tests, so that from the second boot on the running MIDlet is restarted and its
   * record stores carry over.
   */
  static GameDriver driver;

  // A fresh game at the main menu, stepped frame by frame.
  static GameDriver boot() {
    driver = GameDriver.boot(driver);
    return driver.toMainMenu(SOFT_RIGHT);
  }

  /**
   * Looks up the battle screen again on every call, so the current one is read even after a
   * restart.
   */
  static Object f(GameDriver d, String name) {
    return GameDriver.field(d.battle(), name);
  }

  static int mode(GameDriver d) {
    return num(d, "mode");
  }

  static int mode2(GameDriver d) {
    return num(d, "mode2");
  }

  static int num(GameDriver d, String name) {
    return GameDriver.num(d.battle(), name);
  }

  static Unit unit(GameDriver d) {
    return (Unit) f(d, "activeUnit");
  }

  static void setGold(GameDriver d, int gold) {
    GameDriver.set(d.battle(), "gold", new Integer(gold));
  }

  /**
   * The call sign is kept padded to six characters while it is being edited, and the pilot name it
   * becomes is trimmed to "ab". A new game starts with 50 gold.
   */
  @Test public void newGameStoryCallSignMap() {
    GameDriver d = boot().key(FIRE);
    assertEquals(11, d.game.getState());
    assertEquals(2, mode(d));
    assertEquals(11, mode2(d));
    d.step(30);
    assertTrue("story scrolls", num(d, "scrollOffset") > 0);
    d.key(SOFT_RIGHT);
    assertEquals(12, mode2(d));
    d.key(FIRE);
    assertEquals("blank name refused", 0, num(d, "cursorY"));
    d.key(DOWN).key(RIGHT).key(DOWN);
    assertEquals("ab    ", f(d, "callSign"));
    d.key(FIRE).key(FIRE);
    assertEquals(4, mode2(d));
    assertEquals("ab", data.Texts.pilotNames[0]);
    assertEquals(50, num(d, "gold"));
  }

  /**
   * Zero story frames skips the story at once. RIGHT then DOWN on the stage map moves the cursor
   * to 1 and scrolls by one. SOFT_RIGHT twice leaves the hangar and then the map, and the main
   * menu then starts in mode 1.
   */
  @Test public void stageMapChooseScrollMenu() {
    GameDriver d = boot().toStageMap(0);
    assertEquals(0, num(d, "cursorX"));
    d.key(RIGHT).key(DOWN);
    assertEquals(1, num(d, "cursorX"));
    assertEquals(1, num(d, "scrollOffset"));
    d.key(FIRE);
    assertEquals(0, mode2(d));
    assertEquals(1, BattleScreen.currentStage);
    d.key(SOFT_RIGHT);
    assertEquals(4, mode2(d));
    d.key(SOFT_RIGHT);
    assertEquals(3, d.game.getState());
    assertEquals(1, d.game.getStartMode());
  }

  /**
   * Two DOWNs from the roster land on the unit's second weapon slot. Three more push the list past
   * its visible rows, which scrolls it by one.
   */
  @Test public void statusTabRosterAndWeapons() {
    GameDriver d = boot().toStageMap(0).key(FIRE);
    assertEquals(0, mode2(d));
    d.key(FIRE).key(RIGHT);
    Unit[] units = d.battle().units;
    assertSame(units[1], unit(d));
    d.key(DOWN).key(DOWN);
    assertEquals(units[1].weaponIds[1], num(d, "activeAction"));
    d.key(DOWN, 3);
    assertEquals(1, num(d, "scrollOffset"));
  }

  /**
   * After a buy, the item sits in slot 3 with the full ammo count from BattleScreen.ammo, and its
   * price has been taken from the 50 starting gold. Three LEFTs from there reach entry 24, the HP
   * stat. Buying it costs headCosts[0] and adds the growth for the unit's rank.
   */
  @Test public void upgradeTabBuysItemAndStat() {
    GameDriver d = boot().toStageMap(0).key(FIRE).key(KEY3).key(FIRE).key(DOWN);
    assertEquals(1, mode2(d));
    Unit u = unit(d);
    int item = num(d, "activeAction");
    d.key(FIRE).key(DOWN).key(FIRE);
    assertEquals(13, mode2(d));
    d.key(DOWN).key(FIRE);
    assertEquals("NO", 6, mode2(d));
    d.key(FIRE).key(FIRE);
    assertEquals(1, mode2(d));
    assertEquals(50 - BattleScreen.ITEM_PRICES[item], num(d, "gold"));
    assertEquals(item, u.weaponIds[3]);
    assertEquals(BattleScreen.ammo[item], u.ammoLeft[3]);
    d.key(LEFT, 3);
    assertEquals(24, num(d, "activeAction"));
    int maxHp = u.maxHp, gold = num(d, "gold");
    d.key(FIRE);
    assertEquals(gold - Unit.headCosts[0], num(d, "gold"));
    assertEquals(maxHp + Unit.hpGrowth[u.rank][0], u.maxHp);
    assertEquals(1, u.hpLevel);
  }

  // Too little SP buys nothing, and no offered item is free or pays SP back.
  @Test public void priceAndSpRule() throws Exception {
    GameDriver d = boot().toStageMap(0).key(FIRE).key(KEY3).key(FIRE).key(DOWN);
    // Gold equal to the price is enough: the HP buy goes through and leaves exactly 0.
    setGold(d, Unit.headCosts[0]);
    Unit u = unit(d);
    d.key(LEFT, 3).key(FIRE);
    assertEquals(1, u.hpLevel);
    assertEquals(0, num(d, "gold"));
    // With 9 gold, FIRE on each shop entry in turn must leave the upgrade tab open and the gold
    // unchanged.
    setGold(d, 9);
    int n = u.shopItems().length;
    for (int i = 0; i < n; i++) {
      d.key(RIGHT).key(FIRE);
      assertEquals("item " + num(d, "activeAction"), 1, mode2(d));
      assertEquals(9, num(d, "gold"));
    }
    // Only the earlier HP buy counts, so no stat entry passed in the loop was bought.
    assertEquals(1, u.hpLevel + u.attackLevel + u.speedLevel);
  }

  @Test public void readyTabPicksSquadAndLaunches() {
    GameDriver d = boot().toStageMap(0);
    BattleScreen b = d.battle();
    // Marks stage 0 as cleared and unit 5 as deployed before the next stage is entered, so that
    // unit 5 can take part.
    b.activeFlagCount = 1;
    ((boolean[]) f(d, "cleared"))[0] = true;
    ((boolean[]) f(d, "deployed"))[5] = true;
    // 49 is the key code of the '1' key.
    d.key(RIGHT).key(FIRE).key(49).key(FIRE);
    assertEquals(2, mode2(d));
    boolean[] acted = (boolean[]) f(d, "acted");
    d.key(FIRE);
    assertTrue("unit 0 stays in", acted[0]);
    d.key(DOWN).key(FIRE, 3);
    assertEquals(2, mode2(d));
    d.key(FIRE);
    assertEquals(5, mode2(d));
    d.key(FIRE);
    // The squad choice is applied at load time through each unit's dead flag: unit 2 ends up out
    // and unit 5 in.
    d.stepUntil("mode", 0, 50);
    assertEquals(0, mode(d));
    assertEquals(9, mode2(d));
    assertTrue(b.units[2].dead);
    assertFalse(b.units[5].dead);
  }

  @Test public void wrapTextBreaksAtNewlineAndWidth() {
    // Builds a font of three glyphs ('a', 'b', space), each 5 pixels wide.
    ActionTable font = new ActionTable((short) 0, new char[] { 'a', 'b', ' ' }, (byte) 8, new byte[] { 5, 5, 5 });
    // At width 25, "ab ab" is 5 × 5 = 25 pixels and still fits, so " b" wraps to its own line. The
    // leading newline yields an empty first line.
    assertArrayEquals(new String[] { "", "ab", "ab ab", "b" }, font.wrapText("\nab\nab ab b".toCharArray(), 25));
    // "aa bb" would need 25 pixels, one more than 24, so it breaks at the space and the space is
    // dropped.
    assertArrayEquals(new String[] { "aa", "bb" }, font.wrapText("aa bb".toCharArray(), 24));
  }
}
