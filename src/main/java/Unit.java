// One mech on the board: a player pilot (units[0..8]) or an enemy, with its stats, weapons and pose.
public final class Unit {
    /** Identity: 0..8 the player pilots (0 the leader), 9 grunt, 10..14 bosses, 15 the fixed object. */
    public byte kind;
    /** Move and growth class: 0 heavy, 1 medium, 2 light, 3 support, 5 immobile object. */
    public byte rank;
    /** Mech model: row of SpriteAtlas.modelCells / modelActions and the warrior name. */
    public byte classId;
    public short hp;
    public short maxHp;
    public byte attack;
    /** Drawn as "Spd". */
    public byte speed;
    public int hpLevel;
    public int attackLevel;
    public int speedLevel;
    /** Affinity with the leader, 0..100. */
    public short morale;
    /** Action points left. */
    public byte ap;
    public int posX;
    public int posY;
    /** 0 faces right (+x), 1 faces left. */
    public byte facing = 1;
    /** Not on the board: destroyed, not sortied or not arrived yet. */
    public boolean dead;
    /** 0 may act, 1 extra move pending, 2 done. */
    public byte turnState;
    /** Animation id: an action/weapon id while acting, 31 stand, 32 landing, 33 walk. */
    public byte pose = 31;
    /** Item id per slot, -1 empty. */
    public byte[] weaponIds = new byte[4];
    /** Shots left per slot, -1 unlimited. */
    public byte[] ammoLeft = new byte[4];
    public boolean usedSkill;
    /** Enemy AI: 0 chase, 1 wait for its group, 2 hold. */
    public byte aiMode;
    public byte groupId;
    /** Turn on which an off-board enemy arrives, 0 from the start. */
    public int spawnTurn;
    public int goalCol;
    public int goalRow;
    public int sightRange;
    /** SP paid for destroying the unit. */
    public int reward;
    public int actionMask;
    public int xp;
    public int kills;
    public int buffTurns;
    public int debuffTurns;
    public int homeRow;
    public int reserve;
    public int savedReserve;
    /** Base move range (item 20 adds one per slot). */
    public byte mobility = 5;

    // Placeholder values: the real tables are not in the code. They only keep the callers' rules
    // working (every terrain costs 1 to cross, the object's class 5 cannot move, upgrades cost SP
    // and raise the stat, enemies grow by level).
    /** [move class][terrain type 0..4]. */
    public static final byte[][] moveCost = {
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
            {1, 1, 1, 1, 1},
            {127, 127, 127, 127, 127}
    };
    /** [rank][level] gained per level. */
    public static final int[][] hpGrowth = {
            {50, 50, 50, 50, 50, 50},
            {50, 50, 50, 50, 50, 50},
            {50, 50, 50, 50, 50, 50},
            {50, 50, 50, 50, 50, 50}
    };
    public static final int[][] attackGrowth = {
            {5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5}
    };
    public static final int[][] speedGrowth = {
            {5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5},
            {5, 5, 5, 5, 5, 5}
    };
    /** SP price of the next HP (24), Atk (25) and Spd (26) upgrade, by current level. */
    public static final int[] headCosts = {10, 20, 30, 40, 50, 60};
    public static final int[] armCosts = {10, 20, 30, 40, 50, 60};
    public static final int[] legCosts = {10, 20, 30, 40, 50, 60};
    /** Joint skill damage and AP cost, by kind. */
    public static final int[] SKILL_POWER = {100, 100, 100, 100, 100, 100, 100, 100, 100};
    public static final int[] SKILL_AP_COST = {5, 5, 5, 5, 5, 5, 5, 5, 5};
    /** By kind; -1 shows "??". */
    public static final int[] ages = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    /** By kind; the digit after "1." of the height. */
    public static final int[] heightDecimals = {7, 7, 7, 7, 7, 7, 7, 7, 7};

    public byte getMaxAp() {
        // Fixed at 12 for every unit.
        return 12;
    }

    /**
     * Returns only the max AP and changes no field.
     */
    public byte computeStats() {
        return getMaxAp();
    }

    public int getMoveRange() {
        int range = mobility;
        // Only slots 2 and 3 count. Mobility 5 with item 20 in both gives 7.
        for (int i = 2; i < 4; i++) {
            if (weaponIds[i] == 20) {
                range++;
            }
        }
        return range;
    }

    // The cell of this model's animation for an action id, or -1 when the model has none.
    private int cellOf(int action) {
        // modelActions and modelCells rows are parallel: the index of the action in one gives its
        // cell in the other. The first match wins.
        int[] codes = SpriteAtlas.modelActions[classId];
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == action) {
                return SpriteAtlas.modelCells[classId][i];
            }
        }
        return -1;
    }

    public void setAction(int action, boolean reverse) {
        // The pose is set even when the model has no animation for it, and the draw then falls
        // back.
        pose = (byte) action;
        int cell = cellOf(action);
        if (cell != -1) {
            SpriteAtlas.resetAnimation(cell, reverse);
        }
    }

    // False once the animation has finished (at once when the model has none for the action).
    public boolean advanceAction(int action, boolean reverse) {
        int cell = cellOf(action);
        // Short-circuits, so stepAnimation is never called with -1.
        return cell != -1 && SpriteAtlas.stepAnimation(cell, reverse);
    }

    // Whether the model has an animation for the action (32: take-off and landing).
    public boolean hasAnimation(int action) {
        return cellOf(action) != -1;
    }

    // (x, y) is the bottom centre of the cell; a pose the model lacks is drawn standing.
    public void draw(ImageBank g, int pose, int x, int y) {
        drawPortrait(g, false, pose, x, y);
    }

    public void drawPortrait(ImageBank g, boolean clipBottom, int pose, int x, int y) {
        int cell = cellOf(pose);
        if (cell == -1) {
            // The fallback is the first cell of the model's row.
            cell = SpriteAtlas.modelCells[classId][0];
        }
        SpriteAtlas.drawCellFlagged(g, clipBottom, cell, x, y, facing);
    }

    public void drawEffect(ImageBank g, int effect, int x, int y) {
        SpriteAtlas.drawCellAt(g, effect, x, y, facing);
    }

    // How strongly the enemy AI goes for this unit on a stage; placeholder: all equal.
    public int scoreFor(int stage) {
        return 0;
    }

    // Hangar shop list: usable items 5..23 that have a price (ITEM_PRICES -1 = not for sale), then the
    // stat upgrades not yet at level 5.
    public byte[] shopItems() {
        // 22 is the most the list can hold: 19 items (5 to 23) plus 3 upgrades.
        byte[] list = new byte[22];
        int n = 0;
        for (byte id = 5; id < 24; id++) {
            // An item is listed when it has a price and either its slot kind is 3 or it has an AP
            // cost.
            if (BattleScreen.ITEM_PRICES[id] != -1 && (BattleScreen.SLOT_KIND[id] == 3 || BattleScreen.apCost[id] != -1)) {
                list[n++] = id;
            }
        }
        // Levels 0 to 4 can still be bought. The cost tables have 6 entries, indexed by the
        // current level.
        if (hpLevel < 5) {
            list[n++] = 24;
        }
        if (attackLevel < 5) {
            list[n++] = 25;
        }
        if (speedLevel < 5) {
            list[n++] = 26;
        }
        byte[] result = new byte[n];
        // Trimmed to the entries actually filled.
        System.arraycopy(list, 0, result, 0, n);
        return result;
    }
}
