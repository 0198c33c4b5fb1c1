import data.GameData;
import data.Texts;
import data.Texts;
// Battle controller: holds the units, board cells and animation tables, and routes input.
public final class BattleScreen implements Controller {
    public Game game;

    public String message = "";
    /**
     * Every entry is zero.
     */
    public static final byte[] terrainPenalty = {
            0, 0, 0, 0, 0
    };

    public static final byte[][] pageSpeakers = {
            {0x00}, // 0
            {0x06}, // 1
            {0x07}, // 2
            {0x06}, // 3
            {0x05}, // 4
            {0x08}, // 5
            {0x00}, // 6
            {0x06}, // 7
            {0x01}, // 8
            {0x00}, // 9
    };

    public byte saveData[];

    public static final byte[] ITEM_PRICES = {
            -1, // 0
            -1, // 1
            -1, // 2
            -1, // 3
            -1, // 4
            0x14, // 5
            0x21, // 6
            0x1E, // 7
            0x18, // 8
            0x1A, // 9
            0x20, // 10
            0x1A, // 11
            0x1E, // 12
            0x1B, // 13
            -1, // 14
            -1, // 15
            -1, // 16
            0x24, // 17
            0x22, // 18
            -1, // 19
            0x20, // 20
            0x21, // 21
            -1, // 22
            0x23 // 23
    };

    public static final byte[] apCost = {
            0x03, 0x04, 0x03, 0x01, 0x02, 0x06, 0x07, 0x06, 0x05, 0x03,
            -1, 0x05, 0x03, 0x04, 0x09,
            -1, -1, 0x04, 0x04, 0x04,
            -1, -1, -1, -1, -1, -1, -1, 0x01,
            0x00
    };

    public static final int[] attackPowers = {13, 20, 115, 110, 28, 130, 169, 183, 150, 145, -1, 22, 28, 29, 200,
            -1, -1, 30, -1};

    public static final byte[] HITS_PER_ATTACK = {
            8, 6, 1, 1, 4, 1, 1, 1,
            1, // actions 0-8
            1, -1, 8, 5, 6, 1, // actions 9-14
            -1, -1, 1, 1 // actions 15-18
    };

    // -1 = unlimited stock
    public static final byte[] ammo = {
            -1, 12, 12, -1, 12, 8, 2, 3, 4, -1, -1, 5, 5, 4, 6, -1, -1,
            5, 3, -1, -1, -1,
            -1, -1, -1, -1, -1,
            -1
    };

    public static final byte[] accuracies = {
            -10, -20, -20, 30, 0, 20, 10, 20, 0, 30,
            -1, -10, 0x00, -20,
            30, 0x00, 0x00
    };

    public static final byte[] STRAIGHT_LINE_ONLY = {
            0x01, 0x00, 0x01, 0x00, 0x00, 0x01,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    public static final byte[] SLOT_KIND = {
            0x00, 0x00, 0x00, 0x00, 0x00,

            0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01, 0x01,

            0x02, 0x02, 0x02,

            0x03, 0x03, 0x03, 0x03,

            0x04, 0x04, 0x04,

            0x05, 0x05,

            0x06,
    };

    public static final byte[] minRanges = {
            0x01, 0x02, 0x02, 0x01, 0x01, 0x03, 0x04,
            0x02, 0x01, 0x01, -1, 0x01, 0x01, 0x01,
            0x01, 0x01, 0x01,
            0x01, 0x01, 0x01
    };

    public static final byte[] maxRanges = {2, 3, 4, 1, 1, 5, 6, 4, 3, 1,
            -1,
            3, 1, 3, 3, 1,
            1, 1, 1, 1
    };

    public static final byte[] parTurns = {0x0A, 0x08, 0x08, 0x09, 0x0B, 0x0A, 0x0A, 0x0C};

    /**
     * Eight entries, matching the eight entries of parTurns and squadSizes.
     */
    public static final int stageClearBonus[] = {50, 50, 80, 80, 140, 200, 300, 0};

    public static final byte squadSizes[] = {5, 5, 5, 5, 7, 7, 9, 9};

    private int wipeFrame = 0;
    private int[][] wipeSizes = new int[8][8];

    public static boolean continueRequested = false;
    public static boolean loadRequested = false;
    private ActionTable arrowText = new ActionTable((short) 74, Assets.arrowTextChars, (byte) 8, Assets.arrowTextWidths);
    private ActionTable arrowFont = new ActionTable((short) 73, Assets.smallFontChars, (byte) 9, Assets.smallFontWidths);
    private ActionTable titleFont = new ActionTable((short) 78, Assets.titleFontChars, (byte) 8, Assets.titleFontWidths);
    private ActionTable headerText = new ActionTable((short) 113, Assets.titleFontChars, (byte) 8, Assets.titleFontWidths);
    private ActionTable hitFont;
    private ActionTable numberFont;
    private ActionTable bodyText = new ActionTable((short) 75, Assets.itemFontChars, (byte) 10, Assets.itemFontWidths);
    private ActionTable whiteBodyText = new ActionTable((short) 115, Assets.itemFontChars, (byte) 10, Assets.itemFontWidths);
    private ActionTable captionFont = new ActionTable((short) 76, Assets.labelFontChars, (byte) 10, Assets.labelFontWidths);
    private ActionTable loadingFont = new ActionTable((short) 114, Assets.labelFontChars, (byte) 10, Assets.labelFontWidths);
    private ActionTable nameFont = new ActionTable((short) 77, Assets.nameFontChars, (byte) 12, Assets.nameFontWidths);
    private ActionTable pageFont = new ActionTable((short) 79, Assets.pageFontChars, (byte) 7, Assets.pageFontWidths);
    public int pathStep;
    public int pathLength;

    private boolean leftPressed;
    private boolean upPressed;
    private boolean downPressed;
    private boolean rightPressed;
    private boolean firePressed;

    private boolean key0Pressed;
    private boolean softLeftPressed;
    private boolean softRightPressed;
    private boolean key1Pressed;
    private boolean key3Pressed;
    public boolean keyReleasePending;
    public short keyHoldTicks;
    public int animFrame;
    public int attackCount;
    public int blinkPhase;
    public int cursorX;
    public int cursorY;
    public int comboCount;
    public int listIndex;
    public int rows;
    public static int currentStage;
    public int columns;
    public int activeFlagCount;
    public boolean[] cleared = new boolean[8];

    public byte mode;
    public byte mode2;

    /**
     * Each path holds at most 24 steps.
     */
    public int[] pathX = new int[24];
    public int[] pathY = new int[24];
    public int[] bestPosition = new int[2];
    public int[] originCell = new int[2];
    private byte activeKind;
    private byte activeIndex;
    private Unit activeUnit;
    private byte activeAction;
    public byte targetKind;
    public Unit targetUnit;
    public int targetColumn;
    public int targetIndex;
    private byte defenderWeapon;
    /**
     * Damage of each of up to 12 hits: -1 none, -2 a miss.
     */
    private int hitDamage[] = new int[12];
    private boolean deployed[];
    private boolean acted[];
    private byte priorityOrder[];
    private int gold;
    /**
     * Static, so it is shared across instances and is not reset by the constructor.
     */
    private static byte phase;
    private int turnNumber = 1;
    private int scrollX;
    private String callSign = "      ";
    private byte[] terrainCodes;
    private short[] cellLinks;
    private boolean[] cellOccupied;
    private boolean[] marked;
    public Unit[] units = new Unit[9];
    /**
     * 0x28 (40) entries, the same size as highlighted.
     */
    public Unit[] enemyUnits = new Unit[0x28];
    public int mapWidth;

    public int defeatCount;
    public int cumulativeTurns;
    public int totalDefeats;
    public int totalContinues;

    public byte[] continuesUsed = new byte[8];
    public int currentPhase;

    public byte effectAnimId;
    public int rankScore;
    public int score;
    public int bonus;
    public int attackDeadline;
    public int attackStart;
    public boolean attackMade;

    public boolean animating = false;
    public Unit[] defeatedUnits = new Unit[12];
    public byte defeatedCount;
    public byte defeatedKind;
    public int[] cloudX = new int[10];
    public int[] cloudY = new int[10];
    public int historyIndex = 0;
    public byte[] inventory = new byte[20];
    public byte hitOffsetX[] = new byte[12];
    public byte hitOffsetY[] = new byte[12];
    public int preloadIndex;
    public int preloadEnd;
    public boolean menuOpen = false;
    public boolean skipBriefing = false;

    public String[] textLines;
    public int visibleCount;
    public byte linePitch;
    public int scrollOffset;
    public int animSpeed;
    public static boolean introPending;
    public static int timerStartTurn;
    public byte sceneId;
    public byte favouriteKind;
    public boolean highlighted[] = new boolean[0x28];
    public int buySlot;
    /**
     * Entries of -1 mark positions with no mapping.
     */
    public byte stageRecruits[] = {7, 6, 5, 8, -1, -1, -1, -1};

    public BattleScreen(Game game, Assets assets) {
        this.game = game;
        // These two fonts reuse the arrow-font and body assets under their own ids. They are built
        // in the constructor so an overlap can be set on them.
        this.hitFont = new ActionTable((short) 117, Assets.smallFontChars, (byte) 9, Assets.smallFontWidths);
        this.hitFont.setOverlap(1);
        this.numberFont = new ActionTable((short) 118, Assets.itemFontChars, (byte) 10, Assets.itemFontWidths);

        this.arrowFont.setOverlap(1);
        this.nameFont.setOverlap(2);
        this.pageFont.setOverlap(1);

        // The first five units start deployed and none has acted. Both arrays are indexed like
        // units, with 9 entries.
        deployed = new boolean[] { true, true, true, true, true, false, false, false, false };
        acted = new boolean[] { false, false, false, false, false, false, false, false, false };
        activeFlagCount = 0;
        cleared = new boolean[]{false, false, false, false, false, false, false, false};
        // Pilot name 0 is given this screen's call sign string, which starts as six spaces.
        Texts.pilotNames[0] = callSign;
        favouriteKind = 1;
        gold = 50;
        cumulativeTurns = 0;
        totalDefeats = 0;
        totalContinues = 0;
        currentPhase = 0;
        // currentStage is static, so building a new screen resets it for every instance.
        currentStage = 0;
        rankScore = 0;
        blinkPhase = 0;

        for (int i = 0; i < MAX_PARTY; i++) {
            units[i] = new Unit();
        }
        units[0].kind = 0;
        units[1].kind = 1;
        units[2].kind = 2;
        units[3].kind = 3;
        units[4].kind = 4;
        units[5].kind = 5;
        units[6].kind = 6;
        units[7].kind = 7;
        units[8].kind = 8;

        units[0].rank = 1;
        units[5].rank = 1;
        units[4].rank = 1;
        units[6].rank = 1;
        units[1].rank = 0;
        units[2].rank = 0;
        units[3].rank = 3;
        units[7].rank = 2;
        units[8].rank = 2;

        for (int i = 0; i < MAX_PARTY; i++) {
            Unit u = units[i];
            // Base stats, weapons and class by rank
            switch (u.rank) {
                case 0:
                    u.maxHp = 400;
                    u.weaponIds[0] = 0;
                    u.weaponIds[1] = 2;
                    u.attack = 30;
                    u.speed = 10;
                    u.classId = 1;
                    // A rank 0 unit of kind 1 overrides the class set just above.
                    if (u.kind == 1)
                        u.classId = 7;
                    break;
                case 1:
                    u.maxHp = 300;
                    u.weaponIds[0] = 0;
                    u.weaponIds[1] = 1;
                    u.attack = 20;
                    u.speed = 25;
                    // Kind 6 swaps its second weapon to id 3, whose ammo entry is -1.
                    if (u.kind == 6)
                        u.weaponIds[1] = 3;
                    // Kinds at rank 1 that are not listed here keep whatever classId the Unit
                    // already had.
                    switch (u.kind) {
                        case 0:
                            u.classId = 3;
                            break;
                        case 4:
                        case 5:
                            u.classId = 4;
                            break;
                        case 6:
                            u.classId = 5;
                            break;
                    }
                    break;
                case 2:
                    u.maxHp = 200;
                    u.weaponIds[0] = 0;
                    u.weaponIds[1] = 1;
                    u.attack = 10;
                    u.speed = 50;
                    u.classId = 6;
                    break;
                case 3:
                    u.maxHp = 240;
                    u.weaponIds[0] = 0;
                    u.weaponIds[1] = 17;
                    u.attack = 5;
                    u.speed = 15;
                    u.classId = 1;
                    break;
            }
            // Health is set only after the rank switch has chosen maxHp. A rank outside 0-3
            // matches no case and keeps whatever maxHp the Unit already had.
            u.hp = u.maxHp;
            u.xp = 0;
            u.morale = 0;
            u.kills = 0;
            u.buffTurns = 0;
            u.debuffTurns = 0;
            u.weaponIds[2] = -1;
            u.weaponIds[3] = -1;
            for (int j = 0; j < 4; j++) {
                // Each slot holds the ammo entry for its weapon id, or -1 when the slot has no
                // weapon. For example, rank 3 has weapon 17, so its slot gets ammo[17] = 5, and
                // weapon 0 gives ammo[0] = -1. Every id placed in weaponIds must stay below
                // ammo.length (28).
                u.ammoLeft[j] = (u.weaponIds[j] != -1) ? ammo[u.weaponIds[j]] : -1;
            }
            // This runs after the weapon ids and slots are filled for the unit, so that data is in
            // place when stats are computed.
            u.ap = u.computeStats();
            // All five low action bits are set, so every unit starts with the full action mask.
            u.actionMask = 0x1F;
        }

        keyHoldTicks = -1;

        cursorY = 0;
        cursorX = 0;

        // Unit 0 is the initial selection. It exists because all nine units were created above.
        activeUnit = units[0];

        // columns and rows have not been assigned yet, so both are zero here. cellOccupied and
        // marked are therefore created with length 0, and the clearing loop runs no times.
        cellOccupied = new boolean[columns * rows];
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                cellOccupied[indexOf(c, r)] = false;
            }
        }
        marked = new boolean[columns * rows];
        priorityOrder = new byte[9];
        // Starts as the identity order 0-8, one entry per unit.
        for (int i = 0; i < MAX_PARTY; i++) {
            priorityOrder[i] = (byte) i;
        }
        // The mode is set last, after units, cursor and tables are ready.
        setMode((byte) 3);

    }

    /**
     * Mode 2 moves to 3 and mode 0 moves to 1 before the start mode is checked. This happens on
     * every enterState.
     */
    public final void enterState() {
        if (mode == 2) {
            setMode((byte) 3);
        } else if (mode == 0) {
            setMode((byte) 1);
        }
        switch (game.getStartMode()) {
            case 2:
                // On the stage map (mode2 4) track 7 plays instead of the battle music.
                if (mode2 == 4) {
                    SoundManager.play(7, false);
                } else {
                    playBattleMusic();
                }
                // Resetting the start mode to 0 means the mode 2 branch runs only once per request.
                game.setStartMode((byte) 0);
                skipBriefing = true;
                break;
        }
    }

    public final void onHide() {
        // phase is static, so its value is shared by every BattleScreen.
        if ((mode2 == 0 || phase == 1) && mode == 0) {
            game.setStartMode((byte) 1);
            game.setState((byte) 6);
        }
    }

    private void openMainMenu() {
        game.setStartMode((byte) 1);
        game.setState((byte) 3);
    }

    public final void invalidate() {
    }



    /**
     * Rebuilds the grid for level id. loadUnits reloads the map and reallocates the terrain,
     * saveData and link arrays, and it also places units. resetState returns currentPhase to 0.
     * With loadUnits false, the arrays from an earlier load must already exist at the same size.
     */
    private void loadLevel(int id, boolean loadUnits, boolean resetState) {
        int squadCount = 0;
        int enemyCount = 0;

        if (loadUnits) {
            SpriteAtlas.loadMapData(id, true);
            columns = SpriteAtlas.slotWidths[id];
            rows = SpriteAtlas.slotHeights[id];
            mapWidth = columns * 25;
            terrainCodes = new byte[columns * rows];
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < columns; x++) {
                    terrainCodes[indexOf(x, y)] = SpriteAtlas.getTileType(id, x, y);
                }
            }
            saveData = new byte[rows * columns];
            cellLinks = new short[columns * rows];
        }

        // All transient input flags and per-battle state are cleared on every load, so a pending
        // key press never carries into a new level.
        timerStartTurn = -1;
        for (int i = 0; i < 40; i++) {
            enemyUnits[i] = null;
        }
        defeatCount = 0;
        keyReleasePending = false;
        key3Pressed = false;
        key1Pressed = false;
        softRightPressed = false;
        softLeftPressed = false;
        key0Pressed = false;
        firePressed = false;
        rightPressed = false;
        downPressed = false;
        upPressed = false;
        leftPressed = false;
        if (resetState) {
            currentPhase = 0;
        }
        turnNumber = 1;
        mode2 = 0;
        phase = 0;
        scrollX = 0;

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                saveData[columns * y + x] = -1;
            }
        }

        for (int i = 0; i < 12; i++) {
            hitDamage[i] = -1;
        }

        keyHoldTicks = -1;
        cursorY = 0;
        cursorX = 0;
        // activeUnit always starts as units[0], even if that unit is not in the squad.
        activeUnit = units[0];

        // -1 marks a cell with no link; the scan below fills in units and obstacles.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                cellLinks[indexOf(x, y)] = -1;
            }
        }

        // The array is sized from squadSizes[id], while the loop below adds one entry per acted unit;
        // more acted units than squadSizes[id] would overrun it.
        short[] activeUnits = new short[squadSizes[id]];
        short i = 0;
        short j = 0;
        // k counts squad spawn markers in scan order; it keeps counting past squadCount so extra
        // markers are skipped rather than reusing a unit.
        int k = 0;

        while (j < MAX_PARTY) {
            // On level 5, units whose kind is 1 are left out of the squad even if they acted,
            // so they get no spawn cell here.
            if (acted[j] && (id != 5 || units[j].kind != 1)) {
                activeUnits[i] = j;
                i++;
                squadCount++;
            }
            j++;
        }

        // The scan runs column by column, so squad members are assigned to spawn markers in order
        // of increasing x, then y within a column.
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                byte tileCode;
                if ((tileCode = SpriteAtlas.slotTiles[SpriteAtlas.evenIndices[id]][indexOf(x, y)]) != -1) {
                    byte slotKind = SpriteAtlas.slotKinds[SpriteAtlas.evenIndices[id]][tileCode];
                    short slotIdx = SpriteAtlas.slotCodeValues[SpriteAtlas.evenIndices[id]][tileCode];
                    // Slot kind 9 marks a placed object; every other non-empty slot becomes a
                    // plain band 1 cell at the else branch below.
                    if (slotKind == 9) {
                        int tileId = SpriteAtlas.mapCellStarts[slotIdx];
                        // A nonzero group length with mapCellsA equal to 0 means a unit spawn; any
                        // other case falls through to the obstacle handling.
                        if (SpriteAtlas.mapCellStarts[slotIdx] - SpriteAtlas.mapCellStarts[slotIdx + 1] != 0 && SpriteAtlas.mapCellsA[tileId] == 0) {
                            if (SpriteAtlas.mapCellsA[SpriteAtlas.mapCellStarts[slotIdx]] == 0) {
                                if (SpriteAtlas.mapCellsB[tileId] == 9) {
                                    // Markers beyond the squad size, or met during a reload that
                                    // keeps units, still advance k so the ordering stays the same.
                                    if (k < squadCount && loadUnits) {
                                        // Band 3 marks a cell holding a player unit; the unit
                                        // index is packed in with it by bandToValue.
                                        cellLinks[indexOf(x, y)] = bandToValue((byte) 3, activeUnits[k]);
                                        Unit unit = units[activeUnits[k]];
                                        for (byte slot = 0; slot < 4; slot++) {
                                            // Only weapons whose SLOT_KIND is 0, 1 or 2 get their
                                            // ammo refilled on entry; other kinds keep whatever
                                            // count they carried over.
                                            if (unit.weaponIds[slot] != -1 && (SLOT_KIND[unit.weaponIds[slot]] == 0 || SLOT_KIND[unit.weaponIds[slot]] == 1 || SLOT_KIND[unit.weaponIds[slot]] == 2)) {
                                                unit.ammoLeft[slot] = ammo[unit.weaponIds[slot]];
                                            }
                                        }
                                        unit.usedSkill = false;
                                        unit.dead = false;
                                        unit.turnState = 0;
                                        unit.hp = unit.maxHp;
                                        unit.ap = unit.computeStats();
                                        unit.facing = 0;
                                        units[activeUnits[k]].posX = x;
                                        units[activeUnits[k]].posY = y;
                                    }
                                    k++;
                                } else if (SpriteAtlas.mapCellsB[tileId] == 11) {
                                    if (loadUnits) {
                                        cellLinks[indexOf(x, y)] = bandToValue((byte) 3, (short) 1);
                                        Unit unit = units[1];
                                        for (byte slot = 0; slot < 4; slot++) {
                                            // Slot kind 2 is not refilled here, unlike the squad
                                            // spawn above.
                                            if (unit.weaponIds[slot] != -1 && (SLOT_KIND[unit.weaponIds[slot]] == 0 || SLOT_KIND[unit.weaponIds[slot]] == 1)) {
                                                unit.ammoLeft[slot] = ammo[unit.weaponIds[slot]];
                                            }
                                        }
                                        unit.usedSkill = false;
                                        unit.dead = false;
                                        unit.turnState = 0;
                                        unit.hp = unit.maxHp;
                                        unit.ap = unit.computeStats();
                                        unit.facing = 0;
                                        units[1].posX = x;
                                        units[1].posY = y;
                                    }
                                } else {
                                    // This throwaway Unit is replaced by an enemyUnits entry in
                                    // every listed case; an unlisted parameter keeps it, and
                                    // enemyCount still advances, leaving that slot null.
                                    Unit unit = new Unit();
                                    // Parameter 12 builds a fixed unit with no weapons and 4999
                                    // hp; it skips the difficulty scaling below, so its
                                    // spawnTurn keeps the Unit default.
                                    if (SpriteAtlas.mapCellsB[tileId] == 12) {
                                        enemyUnits[enemyCount] = new Unit();
                                        unit = enemyUnits[enemyCount];
                                        unit.kind = 15;
                                        unit.maxHp = 4999;
                                        unit.hp = 4999;
                                        unit.weaponIds[3] = -1;
                                        unit.weaponIds[2] = -1;
                                        unit.weaponIds[1] = -1;
                                        unit.weaponIds[0] = -1;
                                        unit.aiMode = 2;
                                        unit.classId = 10;
                                        unit.rank = 5;
                                        unit.posX = x;
                                        unit.posY = y;
                                    } else {
                                        switch (SpriteAtlas.mapCellsB[tileId]) {
                                            case 0:
                                                enemyUnits[enemyCount] = new Unit();
                                                unit = enemyUnits[enemyCount];
                                                unit.rank = 0;
                                                unit.maxHp = 350;
                                                unit.kind = 9;
                                                unit.weaponIds[0] = 0;
                                                unit.weaponIds[1] = 2;
                                                unit.weaponIds[2] = -1;
                                                unit.weaponIds[3] = -1;
                                                unit.ammoLeft[0] = -1;
                                                unit.ammoLeft[1] = 12;
                                                unit.sightRange = 10;
                                                unit.morale = 0;
                                                unit.homeRow = y;
                                                unit.attack = 10;
                                                unit.speed = 0;
                                                unit.facing = 1;
                                                unit.reward = 6;
                                                unit.classId = 1;
                                                break;
                                            case 1:
                                            case 2:
                                                enemyUnits[enemyCount] = new Unit();
                                                unit = enemyUnits[enemyCount];
                                                unit.rank = 1;
                                                unit.maxHp = 300;
                                                unit.kind = 9;
                                                unit.weaponIds[0] = 0;
                                                unit.weaponIds[1] = 1;
                                                unit.weaponIds[2] = -1;
                                                unit.weaponIds[3] = -1;
                                                unit.ammoLeft[0] = -1;
                                                unit.ammoLeft[1] = 12;
                                                unit.sightRange = 10;
                                                unit.morale = 0;
                                                unit.homeRow = y;
                                                unit.attack = 0;
                                                unit.speed = 10;
                                                unit.facing = 1;
                                                unit.reward = 6;
                                                unit.classId = 0;
                                                // Parameter 2 is the parameter 1 unit plus 100 max
                                                // hp and weapon 6, with one charge before level 6
                                                // and two from level 6 on.
                                                if (SpriteAtlas.mapCellsB[tileId] == 2) {
                                                    unit.classId = 2;
                                                    unit.maxHp += 100;
                                                    unit.weaponIds[3] = 6;
                                                    if (id < 6) {
                                                        unit.ammoLeft[3] = 1;
                                                    } else {
                                                        unit.ammoLeft[3] = 2;
                                                    }
                                                }
                                                break;
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 7:
                                            case 8:
                                            case 10:
                                                enemyUnits[enemyCount] = new Unit();
                                                unit = enemyUnits[enemyCount];
                                                unit.rank = 1;
                                                unit.maxHp = 500;
                                                unit.weaponIds[0] = 0;
                                                unit.weaponIds[1] = 1;
                                                unit.weaponIds[2] = -1;
                                                unit.weaponIds[3] = -1;
                                                switch (SpriteAtlas.mapCellsB[tileId]) {
                                                    case 4:
                                                        unit.kind = 10;
                                                        unit.classId = 9;
                                                        unit.weaponIds[2] = 11;
                                                        unit.weaponIds[3] = 6;
                                                        break;
                                                    case 5:
                                                        unit.kind = 11;
                                                        unit.classId = 4;
                                                        unit.weaponIds[2] = 8;
                                                        unit.weaponIds[3] = 5;
                                                        break;
                                                    case 6:
                                                        unit.kind = 12;
                                                        unit.classId = 7;
                                                        unit.weaponIds[1] = 2;
                                                        unit.weaponIds[2] = 6;
                                                        unit.weaponIds[3] = 7;
                                                        break;
                                                    case 7:
                                                        unit.kind = 13;
                                                        unit.classId = 5;
                                                        unit.weaponIds[2] = 8;
                                                        unit.weaponIds[3] = 9;
                                                        break;
                                                    case 8:
                                                        unit.kind = 14;
                                                        unit.classId = 8;
                                                        unit.weaponIds[1] = 3;
                                                        unit.weaponIds[2] = 6;
                                                        // Class 14 carries weapon 14 in its last slot only
                                                        // on level 7.
                                                        if (id == 7) {
                                                            unit.weaponIds[3] = 14;
                                                        } else {
                                                            unit.weaponIds[3] = -1;
                                                        }
                                                        break;
                                                    case 10:
                                                        unit.kind = 6;
                                                        unit.classId = 5;
                                                        unit.weaponIds[1] = 3;
                                                        unit.weaponIds[2] = -1;
                                                        unit.weaponIds[3] = -1;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                unit.sightRange = 10;
                                                unit.morale = 0;
                                                unit.homeRow = y;
                                                unit.attack = 30;
                                                unit.speed = 25;
                                                unit.facing = 1;
                                                unit.reward = 20;
                                                for (int weaponSlot = 0; weaponSlot < 4; weaponSlot++) {
                                                    if (unit.weaponIds[weaponSlot] != -1) {
                                                        // Class 14 gets a fixed 6 charges of weapon 6
                                                        // instead of the table value.
                                                        if (unit.weaponIds[weaponSlot] == 6 && unit.kind == 14) {
                                                            unit.ammoLeft[weaponSlot] = 6;
                                                        } else {
                                                            unit.ammoLeft[weaponSlot] = ammo[unit.weaponIds[weaponSlot]];
                                                        }
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // Enemies gain extra levels with the stages cleared
                                        int extraLevels = activeFlagCount / 2;
                                        switch (unit.kind) {
                                            case 10:
                                            case 11:
                                            case 12:
                                            case 13:
                                                extraLevels++;
                                                break;
                                            case 14:
                                                extraLevels += 2;
                                                break;
                                            default:
                                                break;
                                        }
                                        for (int levelStep = 0; levelStep < extraLevels; levelStep++) {
                                            unit.attack += Unit.attackGrowth[unit.rank][levelStep];
                                            unit.attackLevel++;
                                            if (unit.kind == 9) {
                                                // Class 9 gains the raw hp growth, class 14 fifteen
                                                // times it, and other classes five times it. The sum
                                                // is cast to short, so a large result wraps.
                                                unit.maxHp = (short) (unit.maxHp + Unit.hpGrowth[unit.rank][levelStep]);
                                            } else if (unit.kind == 14) {
                                                unit.maxHp = (short) (unit.maxHp + Unit.hpGrowth[unit.rank][levelStep] * 15);
                                            } else {
                                                unit.maxHp = (short) (unit.maxHp + Unit.hpGrowth[unit.rank][levelStep] * 5);
                                            }
                                            unit.hpLevel++;
                                            unit.speed += Unit.speedGrowth[unit.rank][levelStep];
                                            unit.speedLevel++;
                                        }
                                        // The "* 3 / 3" cancels out, so the reward is multiplied
                                        // by 1 + activeFlagCount / 2. Example: reward 20 with
                                        // 4 stages cleared becomes 60.
                                        unit.reward += unit.reward * (activeFlagCount / 2) * 3 / 3;
                                        unit.turnState = 0;
                                        unit.ap = unit.computeStats();
                                        unit.posX = x;
                                        unit.posY = y;
                                        unit.hp = unit.maxHp;
                                        // The three entries after the object parameter hold
                                        // aiMode, spawnTurn and, for aiMode 1 only, the
                                        // groupId; otherwise groupId is -1.
                                        unit.aiMode = SpriteAtlas.mapCellsB[tileId + 1];
                                        unit.spawnTurn = SpriteAtlas.mapCellsB[tileId + 2];
                                        unit.groupId = unit.aiMode == 1 ? SpriteAtlas.mapCellsB[tileId + 3] : -1;
                                    }
                                    // This runs for every spawned enemy, including the fixed
                                    // parameter 12 unit.
                                    unit.actionMask = 31;
                                    if (loadUnits) {
                                        // Group 0 enemies start on the map and claim their cell
                                        // with band 4 and their index. Other groups start off the
                                        // map until they are activated.
                                        if (unit.spawnTurn == 0) {
                                            unit.dead = false;
                                            cellLinks[indexOf(x, y)] = bandToValue((byte) 4, (short) enemyCount);
                                        } else {
                                            unit.dead = true;
                                        }
                                    }
                                    // enemyCount advances even when loadUnits is false, so enemy
                                    // indices match the marker order on every load. More than 40
                                    // enemy markers would overrun enemyUnits.
                                    enemyCount++;
                                }
                            }
                        } else {
                            boolean blocked = true;
                            // An object whose mapCellsA is 2 stops blocking once currentPhase
                            // reaches its parameter, so phase progress opens it up on the next
                            // load.
                            if (SpriteAtlas.mapCellsA[tileId] == 2 && currentPhase >= SpriteAtlas.mapCellsB[tileId]) {
                                blocked = false;
                            }
                            if (blocked) {
                                int band;
                                // A zero-length group always blocks as band 1. Otherwise mapCellsA
                                // 3 gives band 2, 4 gives band 0, and anything else gives band 1.
                                if (SpriteAtlas.mapCellStarts[slotIdx] - SpriteAtlas.mapCellStarts[slotIdx + 1] != 0) {
                                    if (SpriteAtlas.mapCellsA[tileId] == 3) {
                                        band = 2;
                                    } else if (SpriteAtlas.mapCellsA[tileId] == 4) {
                                        band = 0;
                                    } else {
                                        band = 1;
                                    }
                                } else {
                                    band = 1;
                                }
                                // Mark every cell covered by the object's footprint
                                for (int dy = 0; dy < SpriteAtlas.mapGroupHeights[slotIdx]; dy++) {
                                    for (int dx = 0; dx < SpriteAtlas.mapGroupWidths[slotIdx]; dx++) {
                                        // Footprint cells past the right or bottom edge are
                                        // dropped rather than wrapped into the next row.
                                        if (x + dx < columns && y + dy < rows) {
                                            cellLinks[indexOf(x + dx, y + dy)] = bandToValue((byte) band, (short) 0);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        cellLinks[indexOf(x, y)] = bandToValue((byte) 1, (short) 0);
                    }
                }
            }
        }

        // Row 0 is always forced to band 1, which overrides any unit or object placed on it.
        for (int x = 0; x < columns; x++) {
            cellLinks[indexOf(x, 0)] = bandToValue((byte) 1, (short) 0);
        }

        // The occupancy and mark arrays are reallocated on every call, even when loadUnits is
        // false.
        cellOccupied = new boolean[columns * rows];
        marked = new boolean[columns * rows];

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < columns; x++) {
                marked[indexOf(x, y)] = false;
                cellOccupied[indexOf(x, y)] = false;
            }
        }
    }

    /**
     * Restart and continue requests are static flags checked before the mode switch. They consume
     * the frame and start loading in mode 1 or mode 3.
     */
    public final void tick() {
        if (loadRequested) {
            loadRequested = false;
            loadGame();
            setMode((byte) 1);
            return;
        }
        if (continueRequested) {
            continueRequested = false;
            loadCompactGame();
            setMode((byte) 3);
            return;
        }
        switch (mode) {
            case 0:
                updateMain();
                break;
            case 1:
            case 3:
                updateLoading();
                break;
            case 2:
                updateState();
                break;
            default:
                break;
        }
        // A key release (keyReleasePending, set by clearPendingKey) is handled after the mode update: the
        // held key flags are cleared then, so a tap is still acted on once.
        if (keyReleasePending) {
            clearKeys();
            keyReleasePending = false;
        }
    }

    // Loads pending resources in slices of about 100 ms per frame
    private void updateLoading() {
        // animFrame cycles 0 to 3 for the loading animation.
        animFrame = (animFrame + 1) % 4;
        ImageBank cache = game.getImages();
        long deadline = System.currentTimeMillis() + 100L;
        int start = this.preloadIndex;
        int status = 0;
        while (status == 0) {
            // Only missing entries are loaded, so resuming at preloadIndex repeats no work.
            if (cache.images[this.preloadIndex] == null) {
                cache.loadImage(this.preloadIndex);
            }
            this.preloadIndex++;
            // The loop stops when preloadIndex reaches preloadEnd. It loads at least one entry before
            // checking, so preloadIndex must start below preloadEnd.
            if (this.preloadIndex >= preloadEnd) {
                status = 1;
            }
            // The clock is read only every third entry. Since start minus preloadIndex is negative,
            // the Java remainder is still 0 at multiples of 3.
            if ((start - this.preloadIndex) % 3 == 0 && System.currentTimeMillis() > deadline) {
                status = 2;
            }
        }
        // Only a finished load changes mode: mode 3 goes on to mode 2 and mode 1 to mode 0. A
        // timeout keeps the mode and resumes next frame.
        if (status == 1) {
            if (mode == 3) {
                setMode((byte) 2);
            } else if (mode == 1) {
                setMode((byte) 0);
            }
        }
    }

    private void updateMain() {
        boolean cameraScrolling = false;
        if (phase == 1) {
            // Only one of these releases is handled per tick, and back takes priority over select.
            if (softRightPressed) {
                onHide();
                softRightPressed = false;
            } else if (softLeftPressed) {
                openMainMenu();
                softLeftPressed = false;
            }
        }
        SpriteAtlas.stepAnimation(85, false);
        if (currentStage == 5 || currentStage == 7) {
            SpriteAtlas.stepAnimation(27, false);
        }
        // The pulse repeats every 11 ticks, with values 0 to 10.
        blinkPhase = (blinkPhase + 1) % 11;
        // keep the cursor inside the visible part of the map
        if (mode2 == 0 || mode2 == 3 || mode2 == 5 || mode2 == 14) {
            // The view is 240 pixels wide and each map cell is 25 pixels. The cursor is kept
            // between 60 and 160 pixels from the left edge of the view, and the view moves 12
            // pixels per tick. For example, with cursorX 2 and scrollX 0, the cursor sits at 50,
            // which is under 60, so scrollX becomes -12 and is then clamped back to 0.
            if (cursorX * 25 - scrollX < 60) {
                scrollX -= 12;
                // The camera counts as still scrolling only if a single 12-pixel step was not
                // enough to bring the cursor back inside the margin.
                if (cursorX * 25 - scrollX < 60) {
                    cameraScrolling = true;
                }
            }
            // Clamping at the map edge ends the scroll, because the cursor can never reach the
            // margin there. Without this reset, input would stay blocked forever near the left
            // edge.
            if (scrollX < 0) {
                scrollX = 0;
                cameraScrolling = false;
            }
            if (cursorX * 25 - scrollX > 160) {
                scrollX += 12;
                if (cursorX * 25 - scrollX > 160) {
                    cameraScrolling = true;
                }
            }
            // The largest scroll shows the last 240 pixels of the map. If mapWidth is under 240,
            // this clamp pushes scrollX below zero.
            if (scrollX > mapWidth - 240) {
                scrollX = mapWidth - 240;
                cameraScrolling = false;
            }
        }
        // While the camera is still catching up, no mode logic runs, so key presses stay latched
        // until the scroll finishes.
        if (cameraScrolling) {
            return;
        }
        switch (mode2) {
            case 0:
                updateInputState();
                return;
            case 1:
            case 4:
            case 16:
                handleMenuInput();
                return;
            case 2:
                // The frame counter wraps at 1000 so it never overflows. Modes that use a period
                // of 100 wrap at 100 instead.
                animFrame = (animFrame + 1) % 1000;
                if (firePressed || key0Pressed || softLeftPressed || softRightPressed) {
                    enterMode((byte) 0);
                    softRightPressed = false;
                    softLeftPressed = false;
                    key0Pressed = false;
                    firePressed = false;
                    cursorX = activeUnit.posX;
                    cursorY = activeUnit.posY;
                    return;
                }
                // This list view has two columns, 0 and 1. Left and right both toggle between
                // them.
                if (leftPressed || rightPressed) {
                    if (cursorX == 1) {
                        cursorX = 0;
                    } else {
                        cursorX = 1;
                    }
                    rightPressed = false;
                    leftPressed = false;
                    return;
                }
                if (cursorX == 1) {
                    if (upPressed) {
                        // This is a scrolling window of 4 rows over historyIndex entries; listIndex is
                        // the first entry shown. Pressing up on the top row first scrolls the
                        // window. At the very top it wraps to the last entry. For example, with 7
                        // entries the window starts at entry 3 and the cursor goes to row 3.
                        if (cursorY == 0) {
                            if (listIndex != 0) {
                                listIndex--;
                            } else if (historyIndex > 4) {
                                cursorY = 3;
                                listIndex = (byte) (historyIndex - 4);
                            } else {
                                cursorY = (byte) (historyIndex - 1);
                            }
                        } else {
                            cursorY--;
                        }
                        upPressed = false;
                        return;
                    }
                    if (downPressed) {
                        // Pressing down moves within the visible rows, then scrolls, then wraps to
                        // the first entry. The cursor stops at historyIndex - 1 when the list is
                        // shorter than 4 entries.
                        if (cursorY != 3 && cursorY != historyIndex - 1) {
                            cursorY++;
                        } else if (listIndex + 4 < historyIndex) {
                            listIndex++;
                        } else {
                            cursorY = 0;
                            listIndex = 0;
                        }
                        downPressed = false;
                        return;
                    }
                }
                return;
            case 3:
            case 14:
                animFrame = (animFrame + 1) % 100;
                SpriteAtlas.stepAnimation(86, false);
                // Phase 0 reads player input here. Any other phase runs the automatic move toward
                // bestPosition further below.
                if (phase == 0) {
                    if (!firePressed && !key0Pressed && !leftPressed && !key1Pressed && !rightPressed
                            && !key3Pressed && !upPressed && !downPressed) {
                        // The idle counter stops at 10, so its value never grows past that while
                        // no direction or action key is held.
                        if (attackCount < 10) {
                            attackCount++;
                        }
                    } else {
                        attackCount = 0;
                    }
                    // Cancel and back only leave this state in mode 3. In mode 14 they are ignored
                    // and the cursor keeps moving.
                    if (!key0Pressed && !softRightPressed || mode2 != 3) {
                        if (!firePressed && !softLeftPressed) {
                            moveCursor();
                            return;
                        }
                        // Confirming on the unit's own cell opens the action menu without moving.
                        // The origin and the best position both become the current cell, so
                        // nothing needs to be undone.
                        if (cursorX == activeUnit.posX && cursorY == activeUnit.posY) {
                            bestPosition[0] = originCell[0] = cursorX;
                            bestPosition[1] = originCell[1] = cursorY;
                            cursorY = 0;
                            cursorX = 0;
                            pathLength = 0;
                            enterMode(mode2 == 3 ? (byte) 1 : (byte) 16);
                            attackCount = 3;
                        } else if (saveData[indexOf(cursorX, cursorY)] != -1
                                && cellLinks[indexOf(cursorX, cursorY)] == -1) {
                            bestPosition[0] = cursorX;
                            bestPosition[1] = cursorY;
                            originCell[0] = activeUnit.posX;
                            originCell[1] = activeUnit.posY;
                            // traceRoute fills pathX and pathY and returns the number of steps.
                            // The walk animation in modes 6 and 15 plays these steps back.
                            pathLength = traceRoute(activeUnit.rank, activeUnit.posX, activeUnit.posY,
                                    bestPosition[0], bestPosition[1]);
                            enterMode(mode2 == 3 ? (byte) 6 : (byte) 15);
                            // The occupant link is copied to the destination before the origin is
                            // cleared. If the two steps were swapped, the unit's link would be
                            // lost. The destination is never the origin here, because that case is
                            // handled by the branch above.
                            cellLinks[indexOf(bestPosition[0], bestPosition[1])] = cellLinks[indexOf(originCell[0], originCell[1])];
                            cellLinks[indexOf(originCell[0], originCell[1])] = -1;
                            activeUnit.posX = bestPosition[0];
                            activeUnit.posY = bestPosition[1];
                            // Facing is taken from the first step of the path. A purely vertical
                            // first step leaves the previous facing unchanged.
                            if (pathX[0] < pathX[1]) {
                                activeUnit.facing = 0;
                            } else if (pathX[1] < pathX[0]) {
                                activeUnit.facing = 1;
                            }
                            // The unit keeps exactly the AP that was left over when reaching this
                            // cell, as precomputed in saveData.
                            activeUnit.ap = saveData[indexOf(bestPosition[0], bestPosition[1])];
                        }
                        softLeftPressed = false;
                        firePressed = false;
                        return;
                    }
                    cursorX = activeUnit.posX;
                    cursorY = activeUnit.posY;
                    enterMode((byte) 0);
                    // This centres the view on a cell: the middle of the cell (x * 25 + 12) minus
                    // half the view width (120). For example, cell 10 gives 142.
                    clampViewX(cursorX * 25 + 12 - 120);
                    softRightPressed = false;
                    key0Pressed = false;
                    return;
                }
                // In automatic play the unit waits 5 ticks before each move, so the player can
                // follow what happens.
                if (attackCount < 5) {
                    attackCount++;
                    return;
                }
                // If the unit is already at its chosen cell, it either performs its queued action
                // or moves on to planning the next turn. A value of -1 in activeAction means no
                // action is queued.
                if (activeUnit.posX == bestPosition[0] && activeUnit.posY == bestPosition[1]) {
                    if (activeAction != -1) {
                        pathLength = 0;
                        enterMode((byte) 21);
                        return;
                    }
                    endUnitAction();
                    return;
                }
                // The automatic move uses the same steps as the player move above: relink the
                // cell, set the position, set the facing, then set the AP. Keep both copies in the
                // same order.
                attackCount = 0;
                originCell[0] = activeUnit.posX;
                originCell[1] = activeUnit.posY;
                pathLength = traceRoute(activeUnit.rank, activeUnit.posX, activeUnit.posY,
                        bestPosition[0], bestPosition[1]);
                cellLinks[indexOf(bestPosition[0], bestPosition[1])] = cellLinks[indexOf(originCell[0], originCell[1])];
                cellLinks[indexOf(originCell[0], originCell[1])] = -1;
                activeUnit.posX = bestPosition[0];
                activeUnit.posY = bestPosition[1];
                if (pathX[0] < pathX[1]) {
                    activeUnit.facing = 0;
                } else if (pathX[1] < pathX[0]) {
                    activeUnit.facing = 1;
                }
                activeUnit.ap = saveData[indexOf(bestPosition[0], bestPosition[1])];
                enterMode(mode2 == 3 ? (byte) 6 : (byte) 15);
                return;
            case 5: {
                animFrame = (animFrame + 1) % 100;
                SpriteAtlas.stepAnimation(87, false);
                if (!firePressed && !key0Pressed && !leftPressed && !key1Pressed && !rightPressed
                        && !key3Pressed && !upPressed && !downPressed) {
                    if (attackCount < 10) {
                        attackCount++;
                    }
                } else {
                    attackCount = 0;
                }
                // A confirm press counts only if the cursor cell is a legal target for the queued
                // action from bestPosition. Otherwise the press falls through to cursor handling.
                if (!firePressed && !softLeftPressed
                        || !isLegalMove(cursorX, cursorY, bestPosition[0], bestPosition[1], activeAction, false)) {
                    if (!key0Pressed && !softRightPressed) {
                        if (!key1Pressed && !key3Pressed) {
                            moveCursor();
                            return;
                        }
                        // jump the cursor to the previous or next highlighted unit
                        byte current = 0;
                        int band = 4;
                        // Actions 17 and 18 pick own units (band 3). Every other action picks
                        // enemies (band 4).
                        if (activeAction == 18 || activeAction == 17) {
                            band = 3;
                        }
                        // If the cursor is not on a unit of the wanted band, the search starts
                        // from index 0.
                        if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == band) {
                            current = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
                        }
                        int step = 1;
                        if (key1Pressed) {
                            step = -1;
                        }
                        boolean searching = true;
                        // Java's % keeps the sign of the dividend, so stepping back from 0 gives
                        // -1, and the next line wraps it to the last slot. For example, (0 - 1) %
                        // 40 is -1, which becomes 39.
                        int index = (current + step) % highlighted.length;
                        if (index < 0) {
                            index = highlighted.length - 1;
                        }
                        while (searching) {
                            if (highlighted[index]) {
                                Unit[] pool;
                                if (band == 3) {
                                    cursorX = units[index].posX;
                                    pool = units;
                                } else {
                                    cursorX = enemyUnits[index].posX;
                                    pool = enemyUnits;
                                }
                                cursorY = pool[index].posY;
                                clampViewX(cursorX * 25 + 12 - 120);
                                searching = false;
                            }
                            // The search stops after one full lap back at the start index, so the
                            // loop ends even when no slot is highlighted.
                            if (index == current) {
                                searching = false;
                            }
                            index = (index + step) % highlighted.length;
                            if (index < 0) {
                                index = highlighted.length - 1;
                            }
                        }
                        key3Pressed = false;
                        key1Pressed = false;
                        return;
                    }
                    enterMode((byte) 1);
                    clampViewX(bestPosition[0] * 25 + 12 - 120);
                    softRightPressed = false;
                    key0Pressed = false;
                    return;
                }
                // Action 29 needs at least one live enemy in range of the unit. If there is none,
                // only a message is set and the mode stays unchanged.
                if (activeAction == 29) {
                    boolean enemyInRange = false;
                    for (int n = 0; n < 40; n++) {
                        if (enemyUnits[n] != null && !enemyUnits[n].dead
                                && isLegalMove(enemyUnits[n].posX, enemyUnits[n].posY, activeUnit.posX, activeUnit.posY, 29, false)) {
                            enemyInRange = true;
                            break;
                        }
                    }
                    if (!enemyInRange) {
                        message = "No enemy in attack range!";
                    } else {
                        enterMode((byte) 22);
                    }
                } else if (activeAction != 17 && activeAction != 18) {
                    // What is confirmed depends on the band stored in the cursor cell. Band 4 is
                    // an enemy unit that can answer back. Bands 2 and 0 are map cells that are
                    // attacked by cell index. Any other band does nothing.
                    if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 4) {
                        targetIndex = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
                        targetKind = 4;
                        targetUnit = enemyUnits[targetIndex];
                        // the weapon the defender answers with
                        defenderWeapon = -1;
                        // The defender answers with the first weapon found, scanning from slot 3
                        // down to slot 0, that it has AP for and that reaches the attacker. If
                        // none qualifies, defenderWeapon stays at -1 and there is no return fire.
                        for (int slot = 3; slot >= 0; slot--) {
                            if (targetUnit.weaponIds[slot] != -1 && targetUnit.ap >= apCost[targetUnit.weaponIds[slot]]
                                    && isLegalMove(activeUnit.posX, activeUnit.posY, targetUnit.posX, targetUnit.posY,
                                            targetUnit.weaponIds[slot], true)) {
                                defenderWeapon = targetUnit.weaponIds[slot];
                                break;
                            }
                        }
                        enterMode((byte) 21);
                    } else if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 2) {
                        targetIndex = indexOf(cursorX, cursorY);
                        targetKind = 2;
                        targetColumn = cursorX;
                        enterMode((byte) 7);
                    } else if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 0) {
                        targetIndex = indexOf(cursorX, cursorY);
                        targetKind = 0;
                        targetColumn = cursorX;
                        enterMode((byte) 7);
                    }
                } else if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 3) {
                    targetIndex = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
                    targetKind = 3;
                    targetUnit = units[targetIndex];
                    enterMode((byte) 7);
                }
                softLeftPressed = false;
                firePressed = false;
                return;
            }
            case 6:
            case 15: {
                boolean arrived = false;
                // Action state 32 plays the arrival animation once the path is finished. State 31
                // is the resting state.
                if (activeUnit.pose == 32) {
                    if (animFrame == 0) {
                        clampViewX(pathX[pathStep] * 25 + 12 - 120);
                        if (!activeUnit.advanceAction(activeUnit.pose, false)) {
                            activeUnit.pose = 33;
                        }
                    } else if (!activeUnit.advanceAction(activeUnit.pose, true)) {
                        activeUnit.pose = 31;
                        arrived = true;
                    }
                } else {
                    activeUnit.advanceAction(33, false);
                    // Direction is +1 when the next step goes right, -1 when it goes left, and 0
                    // for a vertical step.
                    int direction = pathX[pathStep] < pathX[pathStep + 1] ? 1 : pathX[pathStep] > pathX[pathStep + 1] ? -1 : 0;
                    // The view follows the walk in half-cell offsets. For example, frame 1 moving
                    // right shifts the view by 25 / 2 = 12 pixels.
                    clampViewX(pathX[pathStep] * 25 + 12 + animFrame * direction * 25 / 2 - 120);
                    animFrame++;
                    // Each path step takes two frames. A new step is taken only while pathStep + 1
                    // < pathLength, which keeps the read of pathX[pathStep + 1] inside the walked
                    // path.
                    if (animFrame == 2) {
                        if (pathStep + 1 < pathLength) {
                            animFrame = 0;
                            pathStep++;
                            if (pathX[pathStep] < pathX[pathStep + 1]) {
                                activeUnit.facing = 0;
                            } else if (pathX[pathStep] > pathX[pathStep + 1]) {
                                activeUnit.facing = 1;
                            }
                        } else if (!activeUnit.hasAnimation(32)) {
                            arrived = true;
                        } else {
                            activeUnit.pose = 32;
                            activeUnit.setAction(32, true);
                        }
                    }
                }
                if (arrived) {
                    activeUnit.pose = 31;
                    if (phase == 0) {
                        boolean openMenu = true;
                        // On the first turn of stage 1, if unit kind 0 ends a move next to the
                        // kind 6 enemy (Manhattan distance of exactly 1), the action menu is
                        // skipped and the turn goes straight to planning.
                        if (currentPhase == 0 && currentStage == 1 && activeUnit.kind == 0) {
                            int watchY = -1;
                            int watchX = -1;
                            cursorX = activeUnit.posX;
                            cursorY = activeUnit.posY;
                            for (int n = 0; n < 40; n++) {
                                if (enemyUnits[n] != null && enemyUnits[n].kind == 6) {
                                    watchX = enemyUnits[n].posX;
                                    watchY = enemyUnits[n].posY;
                                }
                            }
                            if (watchX != -1 && Math.abs(activeUnit.posX - watchX) + Math.abs(activeUnit.posY - watchY) == 1) {
                                openMenu = false;
                            }
                        }
                        if (!openMenu) {
                            endUnitAction();
                            return;
                        }
                        enterMode(mode2 == 6 ? (byte) 1 : (byte) 16);
                        return;
                    }
                    if (phase == 1) {
                        if (activeAction != -1) {
                            enterMode((byte) 21);
                            return;
                        }
                        endUnitAction();
                        return;
                    }
                }
                return;
            }
            case 7:
            case 20:
                resolveAttack();
                return;
            case 8: {
                animFrame = (animFrame + 1) % 1000;
                boolean tabChanged = false;
                // Tab 4 is the screen shown after saving. Left and right are ignored there, so the
                // player can only dismiss it.
                if (comboCount != 4) {
                    if (leftPressed) {
                        scrollOffset = 0;
                        comboCount--;
                        // There are four tabs, 0 to 3, and both directions wrap around.
                        if (comboCount < 0) {
                            comboCount = 3;
                        }
                        tabChanged = true;
                        leftPressed = false;
                    } else if (rightPressed) {
                        scrollOffset = 0;
                        comboCount = (comboCount + 1) % 4;
                        tabChanged = true;
                        rightPressed = false;
                    }
                }
                if (tabChanged) {
                    switch (comboCount) {
                        case 0:
                            textLines = bodyText.wrapText(idleWarningMessage().toCharArray(), 150);
                            break;
                        case 1:
                            // The text depends on whether record "s" already holds a saved game. A
                            // first byte of 1 means that a save would overwrite it.
                            if (SaveStore.readRecord("s", 1)[0] != 1) {
                                textLines = bodyText.wrapText("Do you want to save the game?".toCharArray(), 150);
                                break;
                            }
                            textLines = bodyText.wrapText("This will overwrite the saved game. Are you sure?".toCharArray(), 150);
                            break;
                        case 2: {
                            String briefing = "" + GameData.stageTitles[currentStage] + "\n\n";
                            if (currentStage == 5) {
                                briefing += "Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n";
                            } else if (currentStage == 7) {
                                briefing += "Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n";
                            } else {
                                briefing += "Loss: Your mech-warrior is defeated.\n\n";
                            }
                            // The briefing shows 6 lines at a time. scrollText pages through the
                            // rest.
                            visibleCount = 6;
                            briefing += GameData.stageBodies[currentStage];
                            textLines = bodyText.wrapText(briefing.toCharArray(), 150);
                            break;
                        }
                        case 3:
                            textLines = bodyText.wrapText(
                                    "Are you sure to retreat?\nIt will upset grades of your warriors. SP will be retained.".toCharArray(), 150);
                            break;
                        default:
                            break;
                    }
                }
                switch (comboCount) {
                    case 0:
                    case 1:
                    case 3: {
                        // These tabs offer two choices, 0 and 1, and up and down both wrap between
                        // them.
                        if (upPressed) {
                            listIndex--;
                            if (listIndex < 0) {
                                listIndex = 1;
                            }
                            upPressed = false;
                            break;
                        }
                        if (downPressed) {
                            listIndex = (listIndex + 1) % 2;
                            downPressed = false;
                            break;
                        }
                        boolean confirmed = firePressed || softLeftPressed;
                        if (confirmed && comboCount == 0) {
                            enterMode(listIndex == 0 ? (byte) 12 : (byte) 0);
                        } else if (confirmed && comboCount == 3) {
                            if (listIndex == 0) {
                                // retreating lowers the morale of every deployed warrior
                                for (int n = 0; n < MAX_PARTY; n++) {
                                    // Only living, deployed warriors lose morale, and kind 0 is
                                    // exempt. Each loses 10 morale, with a floor of 0; for
                                    // example, 6 drops to 0.
                                    if (acted[n] && !units[n].dead && units[n].kind != 0) {
                                        units[n].morale -= 10;
                                        if (units[n].morale < 0) {
                                            units[n].morale = 0;
                                        }
                                    }
                                }
                                setMode((byte) 3);
                                continuesUsed[currentStage]++;
                                totalContinues++;
                                // The per-stage count is a byte, so it is capped at 100 to stay
                                // far from the byte overflow at 127.
                                if (continuesUsed[currentStage] > 100) {
                                    continuesUsed[currentStage] = 100;
                                }
                            } else {
                                enterMode((byte) 0);
                            }
                        } else if (confirmed && comboCount == 1) {
                            if (listIndex == 0) {
                                saveGame();
                                comboCount = 4;
                            } else {
                                enterMode((byte) 0);
                            }
                        } else {
                            break;
                        }
                        softLeftPressed = false;
                        firePressed = false;
                        break;
                    }
                    case 2:
                        animFrame = (animFrame + 1) % 100;
                        scrollText();
                        break;
                    case 4:
                        if (!firePressed && !key0Pressed && !softLeftPressed && !softRightPressed) {
                            break;
                        }
                        clearKeys();
                        enterMode((byte) 0);
                        break;
                    default:
                        break;
                }
                // Cancel or back leaves this menu from any tab. This check runs after the tab
                // logic, so a confirm and a cancel in the same tick both take effect.
                if (!key0Pressed && !softRightPressed) {
                    return;
                }
                enterMode((byte) 0);
                softRightPressed = false;
                key0Pressed = false;
                return;
            }
            case 9:
                if (firePressed || key0Pressed || softLeftPressed) {
                    softLeftPressed = false;
                    key0Pressed = false;
                    firePressed = false;
                    enterMode((byte) 0);
                }
                animFrame = (animFrame + 1) % 100;
                scrollText();
                return;
            case 12:
                // The turn banner lasts 47 ticks. At tick 20 the camera jumps to the first living
                // unit of the side whose turn it is.
                if (attackCount <= 46) {
                    attackCount++;
                    if (attackCount == 20) {
                        if (phase == 1) {
                            for (int n = 0; n < 40; n++) {
                                if (enemyUnits[n] != null && !enemyUnits[n].dead) {
                                    clampViewX(enemyUnits[n].posX * 25 + 12 - 120);
                                    cursorX = enemyUnits[n].posX;
                                    cursorY = enemyUnits[n].posY;
                                    return;
                                }
                            }
                            return;
                        }
                        for (int n = 0; n < MAX_PARTY; n++) {
                            if (units[n] != null && !units[n].dead) {
                                cursorX = units[n].posX;
                                cursorY = units[n].posY;
                                clampViewX(cursorX * 25 + 12 - 120);
                                return;
                            }
                        }
                    }
                    return;
                }
                enterMode((byte) 0);
                return;
            case 13:
                // Damage is applied once, on the tick the blast animation finishes.
                effectAnimId = 33;
                if (!SpriteAtlas.stepAnimation(33, false)) {
                    // the blast is over: damage everything inside the area
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < columns; col++) {
                            if (marked[indexOf(col, row)]) {
                                switch (bandOf(cellLinks[indexOf(col, row)])) {
                                    // Cells in bands 0 and 2 are cleared outright.
                                    case 0:
                                    case 2:
                                        cellLinks[indexOf(col, row)] = -1;
                                        break;
                                    case 3:
                                        // Units in the blast lose a third of their maximum HP,
                                        // rounded down; for example, 50 max HP costs 16.
                                        // registerKill runs only when HP drops below zero. A unit
                                        // left at exactly 0 does not trigger it.
                                        units[bandOffset(cellLinks[indexOf(col, row)])].hp -= units[bandOffset(cellLinks[indexOf(col, row)])].maxHp / 3;
                                        if (units[bandOffset(cellLinks[indexOf(col, row)])].hp < 0) {
                                            registerKill(activeUnit, units[bandOffset(cellLinks[indexOf(col, row)])], (byte) 3);
                                        }
                                        break;
                                    case 4:
                                        enemyUnits[bandOffset(cellLinks[indexOf(col, row)])].hp -= enemyUnits[bandOffset(cellLinks[indexOf(col, row)])].maxHp / 3;
                                        if (enemyUnits[bandOffset(cellLinks[indexOf(col, row)])].hp < 0) {
                                            registerKill(activeUnit, enemyUnits[bandOffset(cellLinks[indexOf(col, row)])], (byte) 4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Every blasted cell is flagged as hit unless it is in band 1.
                                if (bandOf(cellLinks[indexOf(col, row)]) != 1) {
                                    cellOccupied[indexOf(col, row)] = true;
                                }
                            }
                        }
                    }
                    endUnitAction();
                    effectAnimId = -1;
                }
                // attackCount keeps counting while the blast animation plays.
                attackCount++;
                return;
            case 17:
            case 18:
                // At most one reinforcement appears every 10 ticks. The camera moves to each one
                // in turn.
                if (attackCount % 10 == 0) {
                    // bring in the next reinforcement due this turn
                    Unit spawned = new Unit();
                    boolean found = false;
                    int n;
                    for (n = 0; n < 40; n++) {
                        // The assignment inside the condition moves spawned to each unit it
                        // checks. Its value is used only when found is true, and then it is
                        // enemyUnits[n].
                        if (enemyUnits[n] != null && (spawned = enemyUnits[n]).spawnTurn == currentPhase
                                && cellLinks[indexOf(spawned.posX, spawned.posY)] == -1 && spawned.dead) {
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        spawned.dead = false;
                        spawned.turnState = 2;
                        spawned.hp = spawned.maxHp;
                        // The enemy's slot index is packed into band 4, the same form that bandOf
                        // and bandOffset decode elsewhere.
                        cellLinks[indexOf(spawned.posX, spawned.posY)] = bandToValue((byte) 4, (short) n);
                        clampViewX(spawned.posX * 25 + 12 - 120);
                        if (currentStage == 4) {
                            spawned.facing = 0;
                        }
                    } else {
                        clampViewX(cursorX * 25 + 12 - 120);
                        boolean anyIdle = false;
                        if (phase == 0) {
                            for (int m = 0; m < MAX_PARTY; m++) {
                                if (units[m] != null && !units[m].dead && units[m].turnState == 0) {
                                    anyIdle = true;
                                }
                            }
                        } else {
                            for (int m = 0; m < 40; m++) {
                                if (enemyUnits[m] != null && !enemyUnits[m].dead && enemyUnits[m].turnState == 0) {
                                    anyIdle = true;
                                }
                            }
                        }
                        // Once all reinforcements are in, play goes back to selection if any unit
                        // of the current side has not yet acted. Otherwise the turn banner starts.
                        if (anyIdle) {
                            enterMode((byte) 0);
                            focusNextUnit();
                        } else {
                            enterMode((byte) 12);
                        }
                    }
                }
                attackCount = (attackCount + 1) % 1000;
                return;
            case 19:
                animFrame = (animFrame + 1) % 1000;
                if (!firePressed && !softLeftPressed) {
                    if (!key0Pressed && !softRightPressed) {
                        if (!leftPressed && !rightPressed) {
                            return;
                        }
                        // This choice has two options, and left and right both toggle between
                        // them.
                        cursorX = (cursorX + 1) % 2;
                        rightPressed = false;
                        leftPressed = false;
                        return;
                    }
                    // In phase 1, cancel and back are ignored here and their flags stay set.
                    if (phase == 0) {
                        enterMode((byte) 1);
                        cursorX = 1;
                        softRightPressed = false;
                        key0Pressed = false;
                        return;
                    }
                    return;
                }
                if (cursorX == 0) {
                    if (phase == 0) {
                        enterMode((byte) 1);
                        cursorX = 1;
                    } else {
                        enterMode((byte) 4);
                    }
                } else {
                    enterMode((byte) 7);
                }
                softLeftPressed = false;
                firePressed = false;
                return;
            case 21:
                // The attack preview is held for 8 ticks, or less if fire is pressed.
                if (attackCount < 8) {
                    attackCount++;
                }
                if (!firePressed && attackCount != 8) {
                    return;
                }
                enterMode((byte) 19);
                if (phase == 0) {
                    cursorX = 1;
                }
                firePressed = false;
                return;
            case 22:
                if (animFrame <= 61) {
                    animFrame++;
                }
                // The skill animation runs on a fixed timeline. Frame 25 starts both units'
                // actions. Frames 26 to 60 loop them. Frame 62 returns both to rest. animFrame
                // stops increasing at 62.
                if (animFrame == 25) {
                    activeUnit.pose = 0;
                    units[0].pose = 1;
                    activeUnit.setAction(0, false);
                    units[0].setAction(1, false);
                } else if (animFrame > 25 && animFrame < 61) {
                    if (!activeUnit.advanceAction(activeUnit.pose, false)) {
                        activeUnit.setAction(activeUnit.pose, false);
                    }
                    if (!units[0].advanceAction(units[0].pose, false)) {
                        units[0].setAction(units[0].pose, false);
                    }
                } else if (animFrame == 62) {
                    units[0].pose = 31;
                    activeUnit.pose = 31;
                }
                // After the animation, each strike waits 6 ticks. The previous target is resolved
                // only if its HP reached exactly 0.
                if (animFrame > 61) {
                    if (attackCount < 6) {
                        attackCount++;
                        return;
                    }
                    if (targetUnit != null && targetUnit.hp == 0) {
                        registerKill(activeUnit, targetUnit, targetKind);
                    }
                    attackCount = 0;
                    // strike the next enemy inside the area, scanning from the cursor onwards
                    boolean searching = true;
                    for (int row = cursorY; row < rows; row++) {
                        for (int col = 0; col < columns; col++) {
                            short occupant;
                            // The next target is the first band 4 cell in the area that comes
                            // strictly after the cursor in row-major order. This makes each enemy
                            // in the area get hit exactly once.
                            if ((row != cursorY || col > cursorX) && searching && marked[indexOf(col, row)]
                                    && bandOf(occupant = cellLinks[indexOf(col, row)]) == 4) {
                                targetKind = 4;
                                targetIndex = bandOffset(occupant);
                                targetUnit = enemyUnits[targetIndex];
                                cursorY = row;
                                cursorX = col;
                                clampViewX(cursorX * 25 + 12 - 120);
                                hitDamage[0] = randomizedScore(Unit.SKILL_POWER[activeUnit.kind]);
                                // Morale raises skill damage: above 75 multiplies it by 1.4, and
                                // above 50 by 1.2. For example, 20 becomes 28 or 24.
                                if (activeUnit.morale > 75) {
                                    hitDamage[0] = hitDamage[0] * 14 / 10;
                                } else if (activeUnit.morale > 50) {
                                    hitDamage[0] = hitDamage[0] * 12 / 10;
                                }
                                hitOffsetX[0] = 12;
                                hitOffsetY[0] = 0;
                                // HP is floored at 0 so that the check above finds the target once
                                // it is defeated.
                                targetUnit.hp -= hitDamage[0];
                                if (targetUnit.hp < 0) {
                                    targetUnit.hp = 0;
                                }
                                searching = false;
                            }
                        }
                    }
                    // When no target is left, the skill's AP cost is taken from both the active
                    // unit and units[0].
                    if (searching) {
                        activeUnit.ap -= Unit.SKILL_AP_COST[activeUnit.kind];
                        units[0].ap -= Unit.SKILL_AP_COST[activeUnit.kind];
                        endUnitAction();
                        activeUnit.usedSkill = true;
                        clampViewX(activeUnit.posX * 25 + 12 - 120);
                        return;
                    }
                }
                return;
            case 23:
                if (firePressed) {
                    cleared[currentStage] = true;
                    firePressed = false;
                    if (stageRecruits[currentStage] != -1) {
                        deployed[stageRecruits[currentStage]] = true;
                        Unit recruit;
                        (recruit = units[stageRecruits[currentStage]]).morale = 10;
                        if (activeFlagCount >= 3) {
                            recruit.weaponIds[2] = recruit.shopItems()[0];
                            recruit.ammoLeft[2] = ammo[recruit.weaponIds[2]];
                            recruit.attackLevel = 1;
                            recruit.hpLevel = 1;
                            recruit.speedLevel = 1;
                            recruit.attack += Unit.attackGrowth[recruit.rank][0];
                            recruit.maxHp += Unit.hpGrowth[recruit.rank][0];
                            recruit.speed += Unit.speedGrowth[recruit.rank][0];
                        }
                    }
                    // Stage 8 is treated as the end. saveCompactGame is not called there.
                    if (activeFlagCount != 8) {
                        saveCompactGame();
                    }
                    // Clearing stages 0 to 3 plays scenes 2 to 5 before leaving. Other stages
                    // leave directly.
                    switch (currentStage) {
                        case 0:
                            sceneId = 2;
                            enterMode((byte) 26);
                            return;
                        case 1:
                            sceneId = 3;
                            enterMode((byte) 26);
                            return;
                        case 2:
                            sceneId = 4;
                            enterMode((byte) 26);
                            return;
                        case 3:
                            sceneId = 5;
                            enterMode((byte) 26);
                            return;
                        default:
                            setMode((byte) 3);
                            return;
                    }
                }
                return;
            case 24:
                // Up and down toggle between the two choices. Choice 0 retreats and counts the
                // retreat without changing any morale. Choice 1 passes state 3 to game.
                if (!downPressed && !upPressed) {
                    if (firePressed) {
                        if (listIndex == 0) {
                            setMode((byte) 3);
                            continuesUsed[currentStage]++;
                            if (continuesUsed[currentStage] > 100) {
                                continuesUsed[currentStage] = 100;
                            }
                        } else {
                            game.setState((byte) 3);
                        }
                        firePressed = false;
                        return;
                    }
                    return;
                }
                listIndex = (listIndex + 1) % 2;
                upPressed = false;
                downPressed = false;
                return;
            case 25:
                // When the area animation ends, every listed target cell is flagged as hit. Play
                // moves on only if the targets were not in band 4; for band 4, this mode stays
                // until attackCount reaches 10 or fire is pressed.
                if (animating) {
                    if (!SpriteAtlas.stepAnimation(28, false)) {
                        animating = false;
                        for (int n = 0; n < defeatedCount; n++) {
                            cellOccupied[indexOf(defeatedUnits[n].posX, defeatedUnits[n].posY)] = true;
                        }
                        if (defeatedKind != 4) {
                            endUnitAction();
                            return;
                        }
                    }
                    return;
                }
                attackCount++;
                // The mode waits here until attackCount reaches 10 or fire is pressed. The exact
                // check means that if fire is not pressed, the wait resolves only on the tick when
                // attackCount equals 10.
                if (!firePressed && attackCount != 10) {
                    return;
                }
                firePressed = false;
                endUnitAction();
                return;
            case 26:
                animFrame = (animFrame + 1) % 100;
                scrollText();
                if (firePressed) {
                    firePressed = false;
                    boolean anyIdle = false;
                    listIndex++;
                    // pageSpeakers sets how many pages a scene has. The text for each page comes
                    // from GameData.scenes with the same indices.
                    if (listIndex < pageSpeakers[sceneId].length) {
                        scrollOffset = 0;
                        textLines = bodyText.wrapText(GameData.scenes[sceneId][listIndex].toCharArray(),
                                240 - SpriteAtlas.frameWidths[24] - 15);
                        return;
                    }
                    // Scene 1 removes every kind 6 enemy from the map. Scenes 2 to 5 leave the
                    // battle. Scenes 6 to 9 open the two-choice prompt in mode 24.
                    switch (sceneId) {
                        case 1:
                            for (int n = 0; n < 40; n++) {
                                if (enemyUnits[n] != null && enemyUnits[n].kind == 6) {
                                    enemyUnits[n].dead = true;
                                    cellLinks[indexOf(enemyUnits[n].posX, enemyUnits[n].posY)] = -1;
                                }
                            }
                            for (int n = 0; n < MAX_PARTY; n++) {
                                if (units[n] != null && !units[n].dead && units[n].turnState == 0) {
                                    anyIdle = true;
                                }
                            }
                            enterMode(anyIdle ? (byte) 0 : (byte) 12);
                            return;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            setMode((byte) 3);
                            return;
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                            enterMode((byte) 24);
                            return;
                        default:
                            for (int n = 0; n < MAX_PARTY; n++) {
                                if (units[n] != null && !units[n].dead && units[n].turnState == 0) {
                                    anyIdle = true;
                                }
                            }
                            enterMode(anyIdle ? (byte) 0 : (byte) 12);
                            return;
                    }
                }
                return;
            default:
                return;
        }
    }

    // Puts the cursor and the view on the next idle unit of the player side after the
    // reinforcements are in; in the enemy phase the AI picks its own unit.
    private void focusNextUnit() {
        if (phase != 0) {
            return;
        }
        byte current = 0;
        if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 3) {
            current = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
        }
        int next = findNextUnit(current, true, true);
        cursorX = units[next].posX;
        cursorY = units[next].posY;
        clampViewX(cursorX * 25 + 12 - 120);
    }



	/** Per-frame update: map cursor input in the player phase, enemy planning otherwise. */
	private void updateInputState() {
		if (phase == 0) {
			if (!firePressed && !key0Pressed && !leftPressed && !key1Pressed
					&& !rightPressed && !key3Pressed && !upPressed && !downPressed) {
				// The idle counter saturates at 10, so the reach overlay under the cursor is
				// computed once per idle spell; any key press above resets it to 0.
				if (attackCount < 10) {
					attackCount++;
					if (attackCount == 10) {
						// cellLinks packs a band (3 = own unit, 4 = enemy) and an index within
						// that band; bandOf and bandOffset split it back out.
						byte kind = bandOf(cellLinks[indexOf(cursorX, cursorY)]);
						byte unitIndex = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
						for (int y = 0; y < rows; y++) {
							for (int x = 0; x < columns; x++) {
								// saveData doubles as the reach map: -1 marks an unreached cell
								// and floodReach fills reached cells, so it must be cleared before
								// every flood.
								saveData[indexOf(x, y)] = -1;
							}
						}
						if (kind == 4)
							floodReach(enemyUnits[unitIndex].rank, enemyUnits[unitIndex].getMoveRange(),
									enemyUnits[unitIndex].getMaxAp(), cursorX, cursorY, 4);
					}
				} else if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 3
						|| bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 4) {
					SpriteAtlas.stepAnimation(86, false);
				}
			} else
				attackCount = 0;

			if (firePressed) {
				byte kind = bandOf(cellLinks[indexOf(cursorX, cursorY)]),
						unitIndex = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
				// Only an own unit in state 0 can be ordered to move; a unit in state 2 or any
				// enemy only opens the info view (mode 2).
				if (kind == 3 && units[unitIndex].turnState == 0) {
					activeKind = kind;
					activeIndex = unitIndex;
					activeUnit = units[activeIndex];
					for (int y = 0; y < rows; y++) {
						for (int x = 0; x < columns; x++)
						{
						saveData[indexOf(x, y)] = -1;
						}
					}
					enterMode((byte) 3);
					floodReach(units[unitIndex].rank, units[unitIndex].getMoveRange(), units[unitIndex].ap, cursorX,
							cursorY, 3);
				} else if (kind == 4 && enemyUnits[unitIndex].rank != 5) {
					activeKind = kind;
					activeIndex = unitIndex;
					activeUnit = enemyUnits[activeIndex];
					enterMode((byte) 2);
				} else if (kind == 3 && units[unitIndex].turnState == 2) {
					activeKind = kind;
					activeIndex = unitIndex;
					activeUnit = units[activeIndex];
					enterMode((byte) 2);
				} else {
					enterMode((byte) 8);
				}
				firePressed = false;
			} else if (key1Pressed || key3Pressed) {
				// Flip through characters
				byte currentUnit = 0;
				if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 3)
					currentUnit = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);

				int nextUnit = currentUnit;
				if (key1Pressed) {
					nextUnit = findNextUnit(currentUnit, true, false);
					key1Pressed = false;
				}
				if (key3Pressed) {
					nextUnit = findNextUnit(currentUnit, true, true);
					key3Pressed = false;
				}

				cursorX = units[nextUnit].posX;
				cursorY = units[nextUnit].posY;
				// 25 is the cell width in pixels and 12 half of it, so this centres the view on
				// the cursor column with a 120-pixel offset; e.g. column 6 gives 6*25+12-120 = 42.
				clampViewX(cursorX * 25 + 12 + 0 - 120);
			} else if (key0Pressed) {
				if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 4
						|| bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 3) {
					if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 4
							&& enemyUnits[bandOffset(cellLinks[indexOf(cursorX, cursorY)])].rank == 5)
						return;
					if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 4)
						activeUnit = enemyUnits[bandOffset(cellLinks[indexOf(cursorX, cursorY)])];
					else
						activeUnit = units[bandOffset(cellLinks[indexOf(cursorX, cursorY)])];
					activeKind = bandOf(cellLinks[indexOf(cursorX, cursorY)]);
					enterMode((byte) 2);
					key0Pressed = false;
				}
			} else if (softRightPressed) {
				openMainMenu();
				softRightPressed = false;
			} else if (softLeftPressed) {
				onHide();
				softLeftPressed = false;
			} else
				moveCursor();
		} else {
			// Enemy phase: take the first living enemy in state 0 and plan its move.
			int nextUnit = 1;
			// nextUnit doubles as a flag: it stays 1 while no enemy is found and becomes 0 once
			// one is picked, which also ends the loop.
			for (int i = 0; nextUnit == 1 && i < 40; i++) {
				if (enemyUnits[i] != null && !enemyUnits[i].dead && enemyUnits[i].turnState == 0) {
					nextUnit = 0;
					activeKind = 4;
					activeIndex = (byte) i;
					activeUnit = enemyUnits[i];
				}
			}
			if (nextUnit == 0) {
				// aiMode 0 units chase the first player unit; other modes keep their stored goal.
				if (activeUnit.aiMode == 0) {
					activeUnit.goalCol = units[0].posX;
					activeUnit.goalRow = units[0].posY;
				}

				for (int y = 0; y < rows; y++) {
					for (int x = 0; x < columns; x++)
						saveData[indexOf(x, y)] = -1;
				}
				floodReach(activeUnit.rank, activeUnit.getMoveRange(), activeUnit.ap, activeUnit.posX,
						activeUnit.posY, 4);
				bestPosition[0] = bestPosition[1] = -1;
				int roll = Game.random(10);
				int startUnit = Game.random(9);
				// This loop only ends if some acted[] entry is true; with none set it never
				// returns.
				while (!acted[startUnit])
					startUnit = Game.random(9);

				for (int k = 0; k < MAX_PARTY; k++) {
					int j;
					// Half the time targets are tried in priorityOrder, otherwise round-robin from
					// a random start, so the same player unit is not always picked first.
					if (roll < 5)
						j = priorityOrder[k];
					else
						j = (startUnit + k) % MAX_PARTY;
					// Weapon slots are tried from the last down; a stock of -1 means unlimited, so
					// only empty finite stock is skipped.
					for (int i = 3; i >= 0; i--) {
						if (activeUnit.ammoLeft[i] <= 0 && activeUnit.ammoLeft[i] != -1)
							continue;
						if (bestPosition[0] == -1) {
							activeAction = activeUnit.weaponIds[i];
							if (acted[j] && !units[j].dead
									&& Math.abs(units[j].posX - activeUnit.posX)
									+ Math.abs(units[j].posY - activeUnit.posY) < activeUnit.sightRange) {
								// aiMode 2 units never move: they attack only if the target is
								// reachable from where they stand and their AP pays for the action.
								if (activeUnit.aiMode == 2) {
									if (isLegalMove(units[j].posX, units[j].posY, activeUnit.posX, activeUnit.posY,
											activeAction, false) && apCost[activeAction] <= activeUnit.ap) {
										bestPosition[0] = activeUnit.posX;
										bestPosition[1] = activeUnit.posY;
										targetKind = 3;
										targetIndex = (byte) j;
										targetUnit = units[targetIndex];
										defenderWeapon = (byte) (targetUnit.ap >= 1 ? 27 : -1);
									}
								} else {
									for (int y = 0; y < rows; y++) {
										for (int x = 0; x < columns; x++) {
											// A cell qualifies if it is reached, in range of the
											// target, leaves enough AP for the action, and is
											// empty or the unit's own cell; among those the one
											// with the most AP left wins.
											if (saveData[indexOf(x, y)] != -1
													&& isLegalMove(x, y, units[j].posX, units[j].posY,
															activeAction, false)
													&& apCost[activeAction] <= saveData[indexOf(x, y)]
													&& (cellLinks[indexOf(x, y)] == -1
															|| x == activeUnit.posX && y == activeUnit.posY)
													&& (bestPosition[0] == -1 || saveData[indexOf(x,
															y)] > saveData[indexOf(bestPosition[0], bestPosition[1])])) {
												bestPosition[0] = x;
												bestPosition[1] = y;
												targetKind = 3;
												targetIndex = (byte) j;
												targetUnit = units[targetIndex];
												defenderWeapon = (byte) (targetUnit.ap >= 1 ? 27 : -1);
												// Once any unit of a group finds a target, every
												// aiMode 1 unit sharing its groupId switches to
												// chasing mode 0.
												if (activeUnit.aiMode == 1 && activeUnit.groupId != -1) {
													activeUnit.aiMode = 0;
													for (int t = 0; t < 40; t++)
														if (enemyUnits[t] != null && enemyUnits[t].aiMode == 1
																&& enemyUnits[t].groupId == activeUnit.groupId)
															enemyUnits[t].aiMode = 0;
												}
											}
										}
									}
								}
							}
						}
					}
				}

				if (bestPosition[0] == -1 && activeUnit.aiMode == 0) {
					// With no target in reach, the flood is redone with doubled range and AP to
					// find a cell nearer the goal; the result is cut back to the real range below.
					for (int y = 0; y < rows; y++) {
						for (int x = 0; x < columns; x++)
							saveData[indexOf(x, y)] = -1;
					}
					floodReach(activeUnit.rank, activeUnit.getMoveRange() * 2, activeUnit.ap * 2, activeUnit.posX,
							activeUnit.posY, 4);
					for (int y = 0; y < rows; y++) {
						for (int x = 0; x < columns; x++) {
							if (saveData[indexOf(x, y)] != -1 && (cellLinks[indexOf(x, y)] == -1
									|| x == activeUnit.posX && y == activeUnit.posY)) {
								// Cells closer to the goal by Manhattan distance replace the
								// current best.
								if (bestPosition[0] == -1 || Math.abs(x - activeUnit.goalCol)
										+ Math.abs(y - activeUnit.goalRow) < Math.abs(bestPosition[0] - activeUnit.goalCol)
										+ Math.abs(bestPosition[1] - activeUnit.goalRow)
										|| Math.abs(x - activeUnit.goalCol) + Math.abs(y - activeUnit.goalRow) == Math.abs(
												bestPosition[0] - activeUnit.goalCol) + Math.abs(bestPosition[1] - activeUnit.goalRow)
												&& x != bestPosition[0]) {
									bestPosition[0] = x;
									bestPosition[1] = y;
									activeAction = -1;
								}
							}
						}
					}
					traceRoute(activeUnit.rank, activeUnit.posX, activeUnit.posY, bestPosition[0], bestPosition[1]);
					// Walk the traced path back from its far end to the furthest step that is
					// affordable with current AP and empty; with none the unit stays where it is.
					bestPosition[0] = activeUnit.posX;
					bestPosition[1] = activeUnit.posY;
					for (int j = activeUnit.getMoveRange(); j >= 0; j--) {
						if (saveData[indexOf(pathX[j], pathY[j])] - activeUnit.ap >= 0
								&& cellLinks[indexOf(pathX[j], pathY[j])] == -1) {
							bestPosition[0] = pathX[j];
							bestPosition[1] = pathY[j];
							break;
						}
					}
					// The doubled flood must be replaced by the real one, since later steps read
					// saveData as the actual reach.
					for (int y = 0; y < rows; y++) {
						for (int x = 0; x < columns; x++)
							saveData[indexOf(x, y)] = -1;
					}
					floodReach(activeUnit.rank, activeUnit.getMoveRange(), activeUnit.ap, activeUnit.posX,
							activeUnit.posY, 4);
				} else if (bestPosition[0] == -1 && (activeUnit.aiMode == 1 || activeUnit.aiMode == 2)) {
					// Units in modes 1 and 2 with no target stay in place and take no action.
					bestPosition[0] = activeUnit.posX;
					bestPosition[1] = activeUnit.posY;
					activeAction = -1;
				}
				clampViewX(activeUnit.posX * 25 + 12 + 0 - 120);
				enterMode((byte) 3);
			} else
				enterMode((byte) 12);
		}
	}

	/** Handles input in the action menu of the selected unit. */
	private void handleMenuInput() {
		Unit unit;
		if (activeKind == 3)
			unit = units[activeIndex];
		else
			unit = units[targetIndex];

		// The first three frames after entering the menu ignore input so a held key does not act
		// at once.
		if (attackCount < 3) {
			attackCount++;
			return;
		}
		if ((key0Pressed || softRightPressed) && mode2 != 4 || cursorX == 2 && cursorY == 1
				&& firePressed) {
			// Cancel undoes the tentative move: the cell link goes back to the origin, the target
			// cell is cleared unless it is the origin, and AP is restored from the reach map at
			// the origin.
			cellLinks[indexOf(originCell[0], originCell[1])] =
					cellLinks[indexOf(bestPosition[0], bestPosition[1])];
			if (bestPosition[0] != originCell[0] || bestPosition[1] != originCell[1])
				cellLinks[indexOf(bestPosition[0], bestPosition[1])] = -1;

			activeUnit.posX = originCell[0];
			activeUnit.posY = originCell[1];
			activeUnit.ap = saveData[indexOf(originCell[0], originCell[1])];

			if (mode2 == 1)
				enterMode((byte) 3);
			else
				enterMode((byte) 14);
			clampViewX(activeUnit.posX * 25 + 12 - 120);
			clearKeys();
		} else if (leftPressed && mode2 == 1) {
			// Switch to the previous menu column
			cursorX--;
			cursorY = 0;
			leftPressed = false;
			if (cursorX < 0)
				cursorX = 2;
		} else if (rightPressed && mode2 == 1) {
			// Switch to the next menu column
			cursorX++;
			cursorY = 0;
			rightPressed = false;
			if (cursorX > 2)
				cursorX = 0;
		}
		if (upPressed) {
			switch (cursorX) {
				case 1: {
					if (cursorY == 0) {
						// The weapon list shows four rows at a time; listIndex is the scroll
						// offset, so the visible item is cursorY + listIndex, and moving past
						// either end wraps to the other.
						if (listIndex != 0) {
							listIndex--;
						} else if (historyIndex > 4) {
							cursorY = 3;
							listIndex = (byte) (historyIndex - 4);
						} else
							cursorY = (byte) (historyIndex - 1);
					} else
						cursorY--;
					break;
				}
				case 2:
					cursorY = (cursorY + 1) % 2;
					break;
			}
			upPressed = false;
		} else if (downPressed) {
			switch (cursorX) {
				case 1: {
					if (cursorY != 3 && cursorY != historyIndex - 1) {
						cursorY++;
					} else if (listIndex + 4 < historyIndex) {
						listIndex++;
					} else {
						cursorY = 0;
						listIndex = 0;
					}
					break;
				}
				case 2:
					cursorY = (cursorY + 1) % 2;
					break;
			}
			downPressed = false;
		}
		int weaponIndex = -1;
		animFrame = (animFrame + 1) % 1000;
		if (cursorX == 1) {
			int k = 0;
			// Only slots whose kind is 0, 1 or 2 are listed, so the k-th listed entry maps back to
			// a weapon slot index here.
			for (int i = 0; i < 4; i++) {
				if (unit.weaponIds[i] != -1 && (SLOT_KIND[unit.weaponIds[i]] == 0 || SLOT_KIND[unit.weaponIds[i]] == 1
						|| SLOT_KIND[unit.weaponIds[i]] == 2)) {
					if (k == cursorY + listIndex) {
						weaponIndex = i;
						break;
					}
					k++;
				}
			}
		}

		// Selections
		if (firePressed || softLeftPressed) {
			switch (cursorX) {
				case 1:
					if (inventory[cursorY + listIndex] == 29) {
						// Item 29 costs SKILL_AP_COST[kind] from both the acting unit and
						// units[0].
						if (units[0].ap < Unit.SKILL_AP_COST[activeUnit.kind]
								|| activeUnit.ap < Unit.SKILL_AP_COST[activeUnit.kind]) {
							message = "Not enough AP.";
						} else {
							activeAction = inventory[cursorY + listIndex];
							cursorX = bestPosition[0];
							cursorY = bestPosition[1];
							enterMode((byte) 5);
						}
					} else if (inventory[cursorY + listIndex] == 28 && mode2 == 4) {
						defenderWeapon = -1;
						enterMode((byte) 19);
						cursorX = 1;
					} else if (inventory[cursorY + listIndex] == 27 && mode2 == 4) {
						if (unit.ap == 0) {
							message = "Not enough AP.";
						} else {
							defenderWeapon = 27;
							enterMode((byte) 19);
							cursorX = 1;
						}
					} else if (unit.ammoLeft[weaponIndex] == 0) {
						message = "No stock.";
					} else if (unit.ap < apCost[inventory[cursorY + listIndex]]) {
						message = "Not enough AP.";
					} else if (mode2 == 4 && !isLegalMove(activeUnit.posX, activeUnit.posY,
								targetUnit.posX, targetUnit.posY, inventory[cursorY + listIndex], true)) {
						message = "Not in attack range.";
					} else if (mode2 == 4) {
						defenderWeapon = inventory[cursorY + listIndex];
						enterMode((byte) 19);
						cursorX = 1;
					} else {
						activeAction = inventory[cursorY + listIndex];
						cursorX = bestPosition[0];
						cursorY = bestPosition[1];
						enterMode((byte) 5);
					}
					break;
				case 2:
					if (cursorY == 0) {
						cursorX = bestPosition[0];
						cursorY = bestPosition[1];
						endUnitAction();
					}
					break;
			}
			softLeftPressed = false;
			firePressed = false;
		}
	}

	/** Called to calculate and show attack damage. */
	private void resolveAttack() {
		/** Who is attacking and who is defending. */
		Unit attacker, defender;
		/** Band of the defender: 3 own unit, 4 enemy, else a map cell. */
		byte defenderKind;
		/** Tentatively keep what action attacker is taking. */
		byte attackAction;
		boolean activeStrikes;
		// For a unit of kind 5 replying with a kind 0 or 1 weapon, roles are swapped in mode 20
		// instead of mode 7, so the counter comes first.
		if (targetUnit != null && targetUnit.kind == 5 && defenderWeapon != -1
				&& (SLOT_KIND[defenderWeapon] == 0 || SLOT_KIND[defenderWeapon] == 1))
			activeStrikes = mode2 == 20;
		else
			activeStrikes = mode2 == 7;
		if (activeStrikes) {
			attacker = activeUnit;
			defender = targetUnit;
			defenderKind = targetKind;
			attackAction = activeAction;
		} else {
			attacker = targetUnit;
			defender = activeUnit;
			defenderKind = activeKind;
			attackAction = defenderWeapon;
		}

		animFrame++;

		/** Whether the attack animation step is triggered this frame. */
		boolean needNewFrame = false;
		// Actions 17 and 18 (heal and restock here) play no hit animation.
		if (attackAction != 18 && attackAction != 17) {
			if (targetKind != 2 && targetKind != 0) {
				if (animFrame > attackDeadline)
					needNewFrame = true;
			} else if (animFrame > attackDeadline && (!attackMade || attackAction == 6))
				needNewFrame = true;
			if (needNewFrame) {
				if (attackAction != 0 && attackAction != 11 && attackAction != 13)
					SpriteAtlas.stepAnimation(1, false);
				else
					SpriteAtlas.stepAnimation(0, false);
			}
		}
		if (!attackMade && !attacker.advanceAction(attackAction, false)) {
			attackMade = true;
			if (attackAction == 6) {
				int targetX, targetY;
				if (defenderKind != 4 && defenderKind != 3) {
					targetX = targetIndex % columns;
					targetY = targetIndex / columns;
				} else {
					targetX = defender.posX;
					targetY = defender.posY;
				}

				// Travel time uses the Chebyshev distance; each cell adds two frames, so a target
				// 3 columns and 5 rows away sets the deadline 10 frames on.
				int distance = Math.abs(attacker.posX - targetX);
				if (Math.abs(attacker.posY - targetY) > distance)
					distance = Math.abs(attacker.posY - targetY);

				attackStart = animFrame;
				attackDeadline = animFrame + distance * 2;
			}
		}
		if (attackMade)
			attacker.pose = 31;

		if (targetKind == 0) {
			if (attackMade && animFrame > attackDeadline) {
				enterMode((byte) 13);
				return;
			}
		} else if (targetKind == 2) {
			if (attackMade && animFrame > attackDeadline) {
				// In targetKind 2 targetIndex is a cell index rather than a unit index, hence the
				// modulo and divide by columns.
				cellLinks[targetIndex] = -1;
				effectAnimId = 33;
				clampViewX(targetIndex % columns * 25 - 120);

				if (!SpriteAtlas.stepAnimation(33, false)) {
					cellOccupied[targetIndex] = true;
					attacker.ap -= apCost[attackAction];

					endUnitAction();
					clampViewX(cursorX * 25 + 12 - 120);

					effectAnimId = -1;
					return;
				}
			}
		} else if (animFrame > attackDeadline) {
			// Each hit takes two frames and is resolved on the even one; HITS_PER_ATTACK holds the hit
			// count per action, so 3 hits use frames 0 to 5.
			if (attackCount < HITS_PER_ATTACK[attackAction] * 2) {
				if (attackCount % 2 == 0) {
					if (attackAction == 18) {
						// Replenish ammo if restocking.
						byte w;
						for (int i = 0; i < 4; i++) {
							if ((w = defender.weaponIds[i]) != -1
									&& (SLOT_KIND[w] == 0 || SLOT_KIND[w] == 1)
									&& defender.ammoLeft[i] != -1) {
								defender.ammoLeft[i] = ammo[w];
							}
						}
						defenderWeapon = -1;
					} else if (attackAction == 17) {
						hitDamage[0] =
								defender.maxHp * (attackPowers[attackAction]
										+ (attacker.kind == 3 ? 20 : 0)) / 100;
						hitOffsetX[0] = 12;
						hitOffsetY[0] = 0;

						defender.hp += hitDamage[0];
						if (defender.hp > defender.maxHp) {
							// Overheal is removed from the shown amount so hitDamage matches the
							// hp actually gained.
							hitDamage[0] += defender.maxHp - defender.hp;
							defender.hp = defender.maxHp;
						}
						defenderWeapon = -1;
					} else {
						/** Probability of the attack. */
						byte probability = evaluateMove(attackAction, attacker, defender,
								mode2 != 7);

						if (attackAction == 0 || attackAction == 11 || attackAction == 13) {
							if (HITS_PER_ATTACK[attackAction] == 1) {
								hitOffsetX[0] = 12;
								hitOffsetY[0] = 0;
							} else {
								hitOffsetX[attackCount / 2] =
										(byte) (12 + Game.random(6));
								hitOffsetY[attackCount / 2] = (byte) Game.random(16);
							}
							if (probability >= Game.random(100) + 1) {
								hitDamage[attackCount / 2] =
										randomizedScore(scaledValue(attackAction, attacker.attack));

								// Halve the damage for action 27.
								if (defenderWeapon == 27)
									hitDamage[attackCount / 2] /= 2;

								defender.hp -= hitDamage[attackCount / 2];
							} else
								hitDamage[attackCount / 2] = -2;

							if (defender.hp < 0)
								defender.hp = 0;
						} else {
							for (int j = 0; j < HITS_PER_ATTACK[attackAction]; j++) {
								if (hitDamage[j] == -1) {
									if (HITS_PER_ATTACK[attackAction] == 1) {
										hitOffsetX[0] = 12;
										hitOffsetY[0] = 0;
									} else {
										hitOffsetX[j] = (byte) Game.random(25);
										hitOffsetY[j] = (byte) (Game.random(16) - 12);
									}
									if (probability >= Game.random(100) + 1) {
										hitDamage[j] =
												randomizedScore(scaledValue(attackAction, attacker.attack));
										if (defenderWeapon == 27)
											hitDamage[j] /= 2;

										defender.hp -= hitDamage[j];
									} else
										hitDamage[j] = -2;

									if (defender.hp < 0)
										defender.hp = 0;
								}
							}
						}
					}
				}
			}

			/** Delay until showing who is defeated. */
			int resultTick = HITS_PER_ATTACK[attackAction] * 2 + 3;
			if (attackCount < resultTick) {
				attackCount++;
			} else {
				if (attackMade) {
					if (attackAction == 17) {
						attacker.morale++;
						if (attacker.morale > 100)
							attacker.morale = 100;
					}

					boolean isDead = false;
					if (defender.hp == 0) {
						isDead = true;

						registerKill(attacker, defender, defenderKind);
						clampViewX(defender.posX * 25 + 12 - 120);
					}
					attacker.ap -= apCost[attackAction];
					if (defenderWeapon == 27)
						targetUnit.ap--;
					// A counterattack follows in mode 20 only if the defender survived and chose a
					// real weapon rather than guard.
					if (mode2 == 7 && defenderWeapon != -1 && defender.hp != 0 && defenderWeapon != 27) {
						enterMode((byte) 20);
						return;
					}

					endUnitAction();
					if (isDead) {
						cursorX = defender.posX;
						cursorY = defender.posY;
					}
					clampViewX(cursorX * 25 + 12 - 120);
				}
			}
		}
	}



    private static final int CURSOR_MAX = 5;            // last character slot of the call sign
    private static final int SQUAD_GRID_COLUMNS = 3;        // units per grid row
    private static final int OPEN_STAGE_COUNT = 4;
    private static final int MODE_STORY = 11;
    private static final int MODE_NAME_ENTRY = 12;
    private static final int MODE_SELECT_MISSION = 4;
    private static final int MODE_VICTORY = 7;
    private static final int MODE_PILOT_MESSAGE = 9;
    private static final int MAX_PARTY = 9;

    private void updateState() {
        if (mode2 == MODE_STORY) {
            if (advanceText() || softRightPressed) {
            	mode2 = MODE_NAME_ENTRY;
                cursorY = 0;
                cursorX = 0;
                softRightPressed = false;
            }
        } else if (mode2 == MODE_NAME_ENTRY) {
            // Name-editing sub-menu: cursorX selects character, cursorY selects field/row
            if (cursorY == 0) {
            	
                // Name-entry sub-mode: cursorX is the character slot index
                char c = callSign.charAt(cursorX);
                // animFrame is a free-running counter wrapped at 1000 so it never overflows; it
                // only drives blinking and frame-based effects.
                animFrame = (animFrame + 1) % 1000;
                if (leftPressed) {
                    cursorX--;
                    if (cursorX < 0) {
                        cursorX = 0;
                    }
                    leftPressed = false;
                } else if (rightPressed) {
                    // Advance to next character; clamp at position 5
                    char previous = callSign.charAt(cursorX);
                    cursorX++;
                    boolean allEmpty = true;
                    if (cursorX > CURSOR_MAX) {
                        cursorX = CURSOR_MAX;
                    }
                    // If the rest of the name is blank, carry the previous character over
                    for (int k = cursorX; k <= CURSOR_MAX; k++) {
                        if (callSign.charAt(k) != ' ') {
                            allEmpty = false;
                        }
                    }

                    if (allEmpty) {
                        c = previous;
                    } else {
                        c = callSign.charAt(cursorX);
                    }
                } else if (downPressed) {
                    // Cycle the character forward
                    if (this.keyHoldTicks == 0 || this.keyHoldTicks >= 4) {
                        // The forward cycle order is space, a..z, A..Z, then back to space, so
                        // every slot holds a space or an ASCII letter.
                        if (c == ' ') {
                            c = 'a';
                        } else if (c == 'z') {
                            c = 'A';
                        } else if (c == 'Z') {
                            c = ' ';
                        } else {
                            c++;
                        }
                    }
                    if (this.keyHoldTicks < 4) {
                        this.keyHoldTicks++;
                    }
                } else if (upPressed) {
                    // Cycle the character backward
                    if (this.keyHoldTicks == 0 || this.keyHoldTicks >= 4) {
                        // The backward cycle is the exact reverse of the forward one: space, Z..A,
                        // z..a, then back to space.
                        if (c == ' ') {
                            c = 'Z';
                        } else if (c == 'A') {
                            c = 'z';
                        } else if (c == 'a') {
                            c = ' ';
                        } else {
                            c--;
                        }
                    }
                    if (this.keyHoldTicks < 4) {
                        this.keyHoldTicks++;
                    }
                } else if (firePressed || softLeftPressed) {
                    // confirm call sign once it is not blank
                    boolean hasLetter = false;
                    // The call sign is accepted only if at least one slot is not a space; an
                    // all-blank name keeps the player in the editor.
                    for (int k = 0; k < callSign.length(); k++) {
                        if (callSign.charAt(k) != ' ') {
                            hasLetter = true;
                        }
                    }
                    if (hasLetter) {
                        softLeftPressed = false;
                        firePressed = false;
                        cursorY = 1;
                    }
                } else if (softRightPressed) {
                    // Clear name and reset cursor
                    callSign = "      ";
                    cursorX = 0;
                }
            
                // Only the three keys that change a character fall through to rewrite callSign;
                // the other branches return here so their flags are not cleared and the string is
                // left as it is.
                if (! (downPressed || upPressed || rightPressed ) ) return;
                rightPressed = false;
                if (cursorX != CURSOR_MAX) {
                    // Rebuilds the six-character callSign with c at cursorX; the tail after
                    // cursorX is kept so the length stays six, e.g. "ab    " with c='x' at 1 gives
                    // "ax    ".
                    callSign = new StringBuffer().append(callSign.substring(0, cursorX)).append(c).append(callSign.substring(cursorX + 1)).toString();
                } else {
                    // At the last slot there is no tail to append, so the slot is simply replaced;
                    // substring(cursorX + 1) would be empty here anyway.
                    callSign = new StringBuffer().append(callSign.substring(0, cursorX)).append(c).toString();
                }

            } else if (cursorY == 1) {


                if (firePressed || softLeftPressed) {
                    softLeftPressed = false;
                    firePressed = false;
                    SoundManager.play(7, false);
                    scrollOffset = 0;
                    visibleCount = 3;
                    mode2 = MODE_SELECT_MISSION;
                    cursorX = 0;
                    // Entering mission select starts on entry 0 and lays out its description at
                    // width 105 with three visible rows.
                    textLines = bodyText.wrapText(GameData.stageMapTexts[cursorX].toCharArray(), 105);
                    // trim trailing spaces
                    int k = CURSOR_MAX;
                    while( k >=0 && callSign.charAt(k) == ' ') {
                        callSign = callSign.substring(0, k);
                        k--;
                    }

                    Texts.pilotNames[0] = this.callSign;

                } else if (key0Pressed || softRightPressed) {
                    softRightPressed = false;
                    key0Pressed = false;
                    this.cursorY = 0;
                }
            }
        } else if (mode2 == MODE_VICTORY) {
            if (advanceText()) {
            	mode2 = MODE_PILOT_MESSAGE;
            }
        } else if (mode2 == 8) {
            if (advanceText()) {

                mode2 = 10;
                this.visibleCount = 12;
                this.textLines = wrapText("Publisher & Developer: Example Studio \n\nGame Development:\nJohn Doe, Jane Roe, Alex Poe, Sam Moe\n\nGraphic Design: \nKim Park, Pat Hill, Max Reed\n\nMusic: \nJo and Cy\n\nScript:\nEve Stone\n\n\n\n\n\n\n\nThank You for Playing.\n\nExample Studio ( c ) 2007.", 150, this.bodyText);
            }
        } else if (mode2 == MODE_PILOT_MESSAGE) {
            if (firePressed) {
                animFrame = (animFrame + 1) % 1000;
                firePressed = false;
                mode2 = 10;
                visibleCount = 12;
                textLines = wrapText("Publisher & Developer: Example Studio \n\nGame Development:\nJohn Doe, Jane Roe, Alex Poe, Sam Moe\n\nGraphic Design: \nKim Park, Pat Hill, Max Reed\n\nMusic: \nJo and Cy\n\nScript:\nEve Stone\n\n\n\n\n\n\n\nThank You for Playing.\n\nExample Studio ( c ) 2007.", 150, bodyText);
            }
        } else if (mode2 == 10) {
            if (advanceText()) {
                game.setStartMode((byte) 0);
                game.setState((byte) 3);
            }
        } else if (mode2 == MODE_SELECT_MISSION) {
            animFrame = (animFrame + 1) % 1000;
            scrollText();
            int pos = this.cursorX;
            if (leftPressed) {
                // Left/right skip missions already cleared, wrapping within the first
                // OPEN_STAGE_COUNT entries; this runs only while fewer than four missions are
                // cleared, otherwise the cursor does not move.
                if (activeFlagCount <= OPEN_STAGE_COUNT - 1) {
                    boolean search = true;
                    // The loop ends only when an uncleared entry is found; if all four of the
                    // first entries were cleared it would never end, which the activeFlagCount
                    // guard is relied on to prevent.
                    while (search) {
                        this.cursorX--;
                        if (this.cursorX < 0) {
                            this.cursorX = OPEN_STAGE_COUNT - 1;
                        }
                        if (!cleared[this.cursorX]) {
                            search = false;
                        }
                    }
                }

                // The description is laid out again only when the cursor actually moved, so
                // scrolling is not reset by a press that had no effect.
                if (this.cursorX != pos) {
                    this.textLines = this.bodyText.wrapText(GameData.stageMapTexts[this.cursorX].toCharArray(), 105);
                    this.visibleCount = 3;
                    scrollOffset = 0;
                }

                leftPressed = false;
            } else if (rightPressed) {
                if (activeFlagCount <= OPEN_STAGE_COUNT - 1) {
                    boolean findingStage = true;
                    while (findingStage) {
                        this.cursorX = (this.cursorX + 1) % OPEN_STAGE_COUNT;
                        if (!cleared[this.cursorX]) {
                            findingStage = false;
                        }
                    }
                }

                if (this.cursorX != pos) {
                    this.textLines = this.bodyText.wrapText(GameData.stageMapTexts[this.cursorX].toCharArray(), 105);
                    this.visibleCount = 3;
                    scrollOffset = 0;
                }

                rightPressed = false;
            } else if (firePressed || softLeftPressed) {
                // k stays -1 unless the chosen mission is uncleared; once four or more missions
                // are cleared, only the mission whose index equals activeFlagCount can be picked.
                int k = -1;
                if (!cleared[this.cursorX]) {
                    if (activeFlagCount <= OPEN_STAGE_COUNT - 1) {
                        if (this.cursorX <= OPEN_STAGE_COUNT - 1) {
                            k = this.cursorX;
                        }
                    } else if (this.cursorX == this.activeFlagCount) {
                        k = this.cursorX;
                    }
                }

                if (k != -1) {
                    currentStage = k;
                    SoundManager.play(5, false);
                    scrollOffset = 0;
                    // Choosing a mission sets currentStage and enters the PARADE STATUS tab (sub-mode 0) with
                    // both cursors reset.
                    mode2 = 0;
                    this.cursorY = 0;
                    this.cursorX = 0;
                }

                softLeftPressed = false;
                firePressed = false;
            } else if (softRightPressed) {
                openMainMenu();
                softRightPressed = false;
            }

        } else if (softRightPressed && cursorY == 0 && (mode2 == 0 || mode2 == 1 || mode2 == 2)) {
            SoundManager.play(7, false);
            mode2 = MODE_SELECT_MISSION;
            cursorX = currentStage;
            textLines = bodyText.wrapText(GameData.stageMapTexts[cursorX].toCharArray(), 105);
            softRightPressed = false;
        } else {
            // PARADE tabs (STATUS, UPGRADE, READY) and their dialogs — poll sub-mode transitions each frame
            animFrame = (animFrame + 1) % 1000;


            // Sub-modes 0, 1 and 2 form a ring. The left-side inputs step to the previous one,
            // wrapping 0 to 2, and the right-side inputs step to the next with % 3. Either switch
            // resets both cursors and reselects units[0] and its first action.
            boolean switchSubMode = false;
            if (cursorY == 0 && (leftPressed || key1Pressed)) {
                switchSubMode = true;
            } else if ((mode2 == 2 && key1Pressed)
                    || (mode2 == 0 || mode2 == 1) && cursorY == 1 && key1Pressed) {
                switchSubMode = true;
            }
            if (switchSubMode) {
                cursorY = 0;
                cursorX = 0;
                mode2--;
                if (mode2 < 0) {
                    mode2 = 2;
                }
                activeUnit = units[0];
                activeAction = activeUnit.shopItems()[0];
                leftPressed = false;
                key1Pressed = false;
            }

            switchSubMode = false;
            if (cursorY == 0 && (rightPressed || key3Pressed)) {
                switchSubMode = true;
            } else if (mode2 == 2 && key3Pressed
                    || (mode2 == 0 || mode2 == 1) && cursorY == 1 && key3Pressed) {
                switchSubMode = true;
            }
            if (switchSubMode) {
                cursorY = 0;
                cursorX = 0;
                mode2 = (byte) ((mode2 + 1) % 3);
                activeUnit = units[0];
                activeAction = activeUnit.shopItems()[0];
                rightPressed = false;
                key3Pressed = false;
            }

            if (cursorY == 0 && (firePressed || softLeftPressed)) {
                cursorY = 1;
                cursorX = 0;
                softLeftPressed = false;
                firePressed = false;
            }

            switch (mode2) {
                case 0: {
                    // The per-frame increment above is applied again here and wraps at 100 instead
                    // of 1000, so in sub-mode 0 animFrame stays below 100.
                    animFrame = (animFrame + 1) % 100;

                    if (downPressed && cursorY < 5) {
                        cursorY++;
                        downPressed = false;
                    } else if (upPressed && cursorY > 0) {
                        cursorY--;
                        upPressed = false;
                    } else if (key0Pressed || softRightPressed) {
                        if (cursorY == 1) {
                            cursorY = 0;
                        } else if (cursorY > 1) {
                            cursorY = 1;
                        }

                        softRightPressed = false;
                        key0Pressed = false;
                    } else if ((firePressed || softLeftPressed) && cursorY == 1) {
                        softLeftPressed = false;
                        firePressed = false;
                        cursorY = 2;
                    } else if (this.cursorY == 1 && leftPressed
                            || this.cursorY >= 2 && key1Pressed) {
                        // findNextUnit is called with a direction flag, false for previous and
                        // true for next; its result is used as an index into units, so it must
                        // return a valid slot.
                        cursorX = findNextUnit(cursorX, false, false);
                        activeUnit = units[this.cursorX];
                        leftPressed = false;
                        key1Pressed = false;
                    } else if (this.cursorY == 1 && rightPressed
                            || this.cursorY >= 2 && key3Pressed) {
                        cursorX = findNextUnit(cursorX, false, true);
                        activeUnit = units[this.cursorX];
                        rightPressed = false;
                        key3Pressed = false;
                    }

                    if (cursorY >= 2) {
                        // Rows 2 and up map onto weaponIds, so cursorY 2..5 reads
                        // weaponIds[0..3]; the cursorY < 5 limit keeps the index in range.
                        activeAction = activeUnit.weaponIds[cursorY - 2];
                    }

                    // The detail list scrolls by one line once the cursor reaches row 4 or below.
                    if (cursorY < 4) {
                        scrollOffset = 0;
                    } else {
                        scrollOffset = 1;
                    }
                }
                return;

                case 1:
                    if (downPressed && cursorY < 2) {
                        cursorY++;
                        downPressed = false;
                    } else if (upPressed && cursorY > 0) {
                        cursorY--;
                        upPressed = false;
                    } else if (key0Pressed || softRightPressed) {
                        if (cursorY == 1) {
                            cursorY = 0;
                        } else if (cursorY > 1) {
                            cursorY = 1;
                        }

                        softRightPressed = false;
                        key0Pressed = false;
                    } else if ((firePressed || softLeftPressed) && cursorY == 1) {
                        softLeftPressed = false;
                        firePressed = false;
                        cursorY = 2;
                    } else if (cursorY == 1 && leftPressed || cursorY >= 2 && key1Pressed) {
                        cursorX = findNextUnit(cursorX, false, false);
                        activeUnit = units[cursorX];
                        activeAction = activeUnit.shopItems()[0];
                        leftPressed = false;
                        key1Pressed = false;
                    } else if (cursorY == 1 && rightPressed || cursorY >= 2 && key3Pressed) {
                        cursorX = findNextUnit(cursorX, false, true);
                        activeUnit = units[cursorX];
                        activeAction = activeUnit.shopItems()[0];
                        rightPressed = false;
                        key3Pressed = false;
                    } else if (cursorY == 2) {
                        if (leftPressed || rightPressed) {
                            byte[] actions = activeUnit.shopItems();
                            int k = 0;
                            int max = actions.length;
                            // Finds the current action's position in the unit's action list; if it
                            // is not found, k stays 0 and cycling starts from the first entry.
                            for (int i = 0; i < max; i++) {
                                if (actions[i] == activeAction) {
                                    k = i;
                                    break;
                                }
                            }
                            
                            if (leftPressed) {
                                k--;
                                if (k < 0) {
                                    k = max - 1;
                                }
                            }

                            if (rightPressed) {
                                k = (k + 1) % max;
                            }

                            activeAction = actions[k];
                            leftPressed = false;
                            rightPressed = false;
                        } else if (firePressed || softLeftPressed) {
                            int max = activeUnit.shopItems().length;
                            // Codes 24, 25 and 26 are stat upgrades priced by the unit's current
                            // level of that stat; each level is one step further into the cost and
                            // gain tables, so those tables must have an entry for every reachable
                            // level.
                            if (activeAction == 24) {
                            	if (gold >= Unit.headCosts[activeUnit.hpLevel]) {
                                    activeUnit.hp += Unit.hpGrowth[activeUnit.rank][activeUnit.hpLevel];
                                    activeUnit.maxHp += Unit.hpGrowth[activeUnit.rank][activeUnit.hpLevel];
                                    gold -= Unit.headCosts[activeUnit.hpLevel];
                                    activeUnit.hpLevel++;
                                }
                            } else if (activeAction == 25) {
                            	if (gold >= Unit.armCosts[activeUnit.attackLevel]) {
                                    activeUnit.attack += Unit.attackGrowth[activeUnit.rank][activeUnit.attackLevel];
                                    gold -= Unit.armCosts[activeUnit.attackLevel];
                                    activeUnit.attackLevel++;
                                }
                            } else if (activeAction == 26) {
                            	if (gold >= Unit.legCosts[activeUnit.speedLevel]) {
                                    activeUnit.speed += Unit.speedGrowth[activeUnit.rank][activeUnit.speedLevel];
                                    gold -= Unit.legCosts[activeUnit.speedLevel];
                                    activeUnit.speedLevel++;
                                }
                            } else if (gold >= ITEM_PRICES[activeAction]) {
                                cursorY = 1;
                                buySlot = 2;
                                mode2 = 6;
                            }

                            // An upgrade can change how many actions the unit offers; if the
                            // length changed, selection falls back to the first action so
                            // activeAction stays in the list.
                            if (max != activeUnit.shopItems().length) {
                                activeAction = activeUnit.shopItems()[0];
                            }

                            softLeftPressed = false;
                            firePressed = false;
                        }
                    }


                    break;

                case 2:
                    if (currentStage != 6 && currentStage != 7 && activeFlagCount != 0) {
                        boolean cursorMoved = false;
                        if (downPressed && cursorY < 3) {
                            cursorY++;
                            cursorMoved = true;
                            downPressed = false;
                        } else if (upPressed && cursorY > 0) {
                            cursorY--;
                            cursorMoved = true;
                            upPressed = false;
                        } else if (leftPressed && cursorX > 0) {
                            cursorX--;
                            cursorMoved = true;
                            leftPressed = false;
                        } else if (rightPressed && cursorX < 2) {
                            cursorX++;
                            cursorMoved = true;
                            rightPressed = false;
                        } else if (key0Pressed || softRightPressed) {
                            cursorY = 0;
                            softRightPressed = false;
                            key0Pressed = false;
                        }

                        if (cursorMoved == true || cursorY >= 1 && (firePressed || softLeftPressed)) {
                            int k = -1;
                            int slot = 0;
                            for (int j = 0; j < MAX_PARTY; j++) {
                                if (deployed[j]) {
                                    // Grid cell (row cursorY-1, column cursorX) maps to the
                                    // slot-th deployed unit, three per row, e.g. cursorY 2 (row 1),
                                    // column 1 gives slot 4.
                                    if (slot == (cursorY - 1) * SQUAD_GRID_COLUMNS + cursorX) {
                                        k = j;
                                        break;
                                    }
                                    slot++;
                                }
                            }

                            if (k != -1) {
                                activeUnit = units[k];
                                if ((firePressed || softLeftPressed)
                                        && (k != 0)
                                        && !(k == 1 && currentStage == 5)) {
                                    acted[k] = !acted[k];
                                    int count = 0;
                                    int total = 0;
                                    for (int l = 0; l < MAX_PARTY; l++) {
                                        if (deployed[l] && acted[l]) {
                                            count++;
                                        }

                                        // This check runs inside the loop, so mode2 switches to
                                        // the confirm screen as soon as the running count reaches
                                        // the stage's required pick number in squadSizes.
                                        if (count == squadSizes[currentStage]) {
                                        	mode2 = 5;
                                            this.cursorY = 1;
                                        }
                                    }

                                    if (mode2 != 5 && acted[k]) {
                                        int m = k;

                                        for (int k1 = 0; k1 < MAX_PARTY; k1++) {
                                            if (deployed[k1]) {
                                                total++;
                                            }
                                        }

                                        // move the cursor to the next deployed unit not yet picked
                                        boolean findingUnit = true;
                                        // Moves to the next deployed unit not yet picked, wrapping
                                        // around the party while slot follows along in grid order.
                                        // Because the required count was not reached, at least one
                                        // such unit exists and the loop ends.
                                        while (findingUnit) {
                                            m = (m + 1) % MAX_PARTY;
                                            if (deployed[m]) {
                                                slot = (slot + 1) % total;
                                                if (!acted[m]) {
                                                    findingUnit = false;
                                                    activeUnit = units[m];
                                                }
                                            }
                                        }

                                        cursorY = slot / SQUAD_GRID_COLUMNS + 1;
                                        cursorX = slot % SQUAD_GRID_COLUMNS;
                                    }

                                    softLeftPressed = false;
                                    firePressed = false;
                                }
                            }
                        }
                    } else {
                        // Stages 6 and 7, and a run with no missions cleared, skip picking: every
                        // deployed unit is marked as acted and the grid is only browsed.
                        for (int k = 0; k < MAX_PARTY; k++) {
                            if (deployed[k]) {
                                acted[k] = true;
                            }
                        }
                        boolean cursorMoved = false;
                        if (downPressed && cursorY < 3) {
                            cursorY++;
                            cursorMoved = true;
                            downPressed = false;
                        } else if (upPressed && cursorY > 0) {
                            cursorY--;
                            cursorMoved = true;
                            upPressed = false;
                        } else if (leftPressed && cursorX > 0) {
                        	cursorX--;
                            cursorMoved = true;
                            leftPressed = false;
                        } else if (rightPressed && cursorX < 2) {
                        	cursorX++;
                            cursorMoved = true;
                            rightPressed = false;
                        } else if (key0Pressed || softRightPressed) {
                            cursorY = 0;
                            softRightPressed = false;
                            key0Pressed = false;
                        }

                        if ( (  cursorMoved == true ) || 
                            (  cursorY >= 1 && ( firePressed || softLeftPressed) ) ) {
                            if (cursorY != 0) {
                                // Here the cell index is used directly as a units index, without
                                // skipping undeployed slots.
                                int k = (cursorY - 1) * SQUAD_GRID_COLUMNS + cursorX;
                                activeUnit = units[k];
                            }

                            if (firePressed || softLeftPressed) {
                            	cursorY = 1;
                                mode2 = 5;
                                softLeftPressed = false;
                                firePressed = false;
                            }
                        }
                    }
                    break;

                case 5:
                    // The two-option confirm menu wraps between rows 1 and 2, and only while unit
                    // 0 has acted; otherwise only back or confirm leave this mode.
                    if (acted[0]) {
                        if (downPressed) {
                            cursorY++;
                            if (this.cursorY == 3) {
                                cursorY = 1;
                            }

                            downPressed = false;
                        } else if (upPressed) {
                            cursorY--;
                            if (this.cursorY == 0) {
                                cursorY = 2;
                            }

                            upPressed = false;
                        } else if ((firePressed || softLeftPressed) && this.cursorY == 1) {
                            skipBriefing = false;
                            setMode((byte) 1);
                            softLeftPressed = false;
                            firePressed = false;
                        }
                    }

                    if ((firePressed || softLeftPressed) 
                    		&& ( this.cursorY == 2 || !acted[0] )  
                      || key0Pressed || softRightPressed) {
                        cursorY = 1;
                       	cursorX = 0;
                        activeUnit = units[0];
                        mode2 = 2;
                        // Going back from the confirm screen clears the picks except unit 0, and
                        // except kind-1 units on stage 5, matching the units that cannot be
                        // toggled.
                        if (currentStage != 6 && currentStage != 7 && activeFlagCount != 0) {
                            for (int k = 0; k < MAX_PARTY; k++) {
                                if (k != 0 && (units[k].kind != 1 || currentStage != 5)) {
                                    acted[k] = false;
                                }
                            }
                        }

                        softLeftPressed = false;
                        firePressed = false;
                        softRightPressed = false;
                        key0Pressed = false;
                    }
                    break;

                case 6:
                    if (downPressed && cursorY == 1) {
                        cursorY++;
                        // In slot selection buySlot holds cursorY + 1, which becomes the
                        // weaponIds index written on purchase; row 1 is slot 2 and row 2 is
                        // slot 3.
                        buySlot = cursorY + 1;
                        downPressed = false;
                    } else if (upPressed && cursorY == 2) {
                        cursorY--;
                        buySlot = cursorY + 1;
                        upPressed = false;
                    } else if (key0Pressed || softRightPressed) {
                        mode2 = 1;
                        cursorY = 2;
                        softRightPressed = false;
                        key0Pressed = false;
                    } else if (firePressed || softLeftPressed) {
                        softLeftPressed = false;
                        firePressed = false;
                        buySlot = cursorY + 1;
                        cursorY = 1;
                        mode2 = 13;
                    }

                    break;

                case 13:
                    if (downPressed) {
                        cursorY++;
                        if (cursorY == 3) {
                            cursorY = 1;
                        }

                        downPressed = false;
                    } else if (upPressed) {
                        cursorY--;
                        if (cursorY == 0) {
                            cursorY = 2;
                        }

                        upPressed = false;
                    } else if ((firePressed || softLeftPressed) && cursorY == 1) {
                        // Buying overwrites whatever was in the chosen slot and sets that slot's
                        // amount from ammo[activeAction].
                        gold -= ITEM_PRICES[activeAction];
                        activeUnit.weaponIds[buySlot] = activeAction;
                        activeUnit.ammoLeft[buySlot] = ammo[activeAction];
                        activeAction = activeUnit.shopItems()[0];
                        softLeftPressed = false;
                        firePressed = false;
                        mode2 = 1;
                        cursorY = 2;
                    } else if (key0Pressed || softRightPressed || (firePressed || softLeftPressed) && cursorY == 2) {
                        softLeftPressed = false;
                        firePressed = false;
                        softRightPressed = false;
                        key0Pressed = false;
                        mode2 = 6;
                        // Cancelling returns to slot choice at the row that buySlot was built
                        // from, since buySlot - 1 undoes the + 1.
                        cursorY = buySlot - 1;
                    }
            }

        }
    }

    // === Text animation ===

    /** Scrolls body text and returns true when all lines have scrolled off-screen. */
    private boolean advanceText() {
        // Holding fire, soft-left or down scrolls four times faster; each line takes linePitch * 2 ticks,
        // and any extra ticks carry over to the next line.
        animFrame += (firePressed || softLeftPressed || downPressed) ? 4 : 1;
        if (animFrame >= linePitch * 2) {
            this.scrollOffset++;
            animFrame -= linePitch * 2;
        }
        // True once every line has scrolled past; the confirm flags are cleared so the press that
        // finished the text does not also act on the next screen.
        if (scrollOffset >= textLines.length) {
            softLeftPressed = false;
            firePressed = false;
            return true;
        }
        return false;
    }

    /** Manually scrolls the text list with D-pad up/down. */
    private void scrollText() {
    	
        if (upPressed) {
            if (scrollOffset > 0) {
                this.scrollOffset--;
            }
            upPressed = false;
        }
        if (downPressed) {
            // Down-scrolling stops once the last page is shown, so at most textLines.length - visibleCount
            // lines are hidden above.
            if (scrollOffset < textLines.length - visibleCount) {
                scrollOffset++;
            }
            downPressed = false;
        }
    }

    private void registerKill(Unit actor, Unit target, byte destroyedBand) {
        animating = true;
        // Each kill records the target in defeatedUnits and advances defeatedCount; the pool holds 12
        // entries, so more than 12 uses before a reset would overrun it.
        defeatedUnits[defeatedCount] = target;
        defeatedCount++;
        this.defeatedKind = destroyedBand;
        SpriteAtlas.resetAnimation(28, false);
        // An enemy (band 4) earns gold from the target; a destroyed own unit loses morale
        if (destroyedBand == 4) {
            defeatCount++;
            // The actor's morale rises by 5 per kill, capped at 100, while a destroyed own unit
            // loses 10 morale, floored at 0.
            actor.morale += 5;
            if (actor.morale > 100) {
                actor.morale = 100;
            }

            if (actor.kind == 8) {
                // Kind-8 actors earn 30% more, in integer math, e.g. a reward of 25 gives 32.
                // animSpeed is not capped, but gold is limited to 999.
                this.gold += target.reward * 13 / 10;
                this.animSpeed += target.reward * 13 / 10;
            } else {
                this.gold += target.reward;
                this.animSpeed += target.reward;
            }

            if (this.gold > 999) {
                this.gold = 999;
            }
        } else {
            target.morale -= 10;
            if (target.morale < 0) {
                target.morale = 0;
            }
        }

        SoundManager.vibrate();
    }



  private String idleWarningMessage() {
    int count = 0;

    for (int slot = 0; slot < MAX_PARTY; ++slot) {
      if (this.acted[slot] && !this.units[slot].dead && this.units[slot].turnState == 0) {
        ++count;
      }
    }

    return new StringBuffer().append("There are ").append(count).append(" mech-warriors left idle. \nAre you sure to end all activities in this turn?").toString();
  }

  // Record 1 marks a stored game, record 2 holds the battle state, record 3 the units.
  private void saveGame() {
    byte[] buffer;
    byte[] unitData;
    int deployedCount = 0;
    int pos = 0;
    int occupiedCount = 0;

    int row;
    int col;
    int slot;
    int enemyCount;
    for (slot = 0; slot < MAX_PARTY; ++slot) {
      if (this.deployed[slot]) {
        ++deployedCount;
      }
    }

    enemyCount = 0;

    for (slot = 0; slot < 40; ++slot) {
      if (this.enemyUnits[slot] != null) {
        ++enemyCount;
      }
    }

    for (row = 0; row < this.rows; ++row) {
      for (col = 0; col < this.columns; ++col) {
        if (this.cellOccupied[this.indexOf(col, row)]) {
          ++occupiedCount;
        }
      }
    }

    if (currentStage != 7) {
      // 62 fixed bytes plus two per occupied cell; with 3 occupied cells the enemy count lands at
      // index 67, the last byte of a 68-byte buffer.
      buffer = new byte[62 + occupiedCount * 2];
    } else {
      buffer = new byte[63 + occupiedCount * 2];
    }

    System.arraycopy(SaveStore.intToBytes(this.gold), 0, buffer, 0, 4);
    pos += 4;
    buffer[pos++] = (byte) currentStage;
    byte flagByte = 0;
    for (col = 0; col < 8; ++col) {
      if (this.cleared[col]) {
        // Bit i stands for stage i, so stages 0 and 2 cleared give 0x05; loading reverses this
        // shift.
        flagByte = (byte) (flagByte | 1 << col);
      }
    }

    buffer[pos++] = flagByte;
    col = 0;

    // Only the low byte of each character is kept, so the call sign must stay within single-byte
    // characters and at most six of them.
    for (row = this.callSign.length(); col < row; ++col) {
      buffer[pos++] = (byte) this.callSign.charAt(col);
    }

    col = row;

    // pad the call sign to six bytes
    while (col < 6) {
      // -1 marks an unused position; loading skips these bytes, so a shorter call sign comes back
      // at its own length.
      buffer[pos++] = -1;
      ++col;
    }

    for (slot = 0; slot < MAX_PARTY; ++slot) {
      buffer[pos + slot] = (byte) (this.deployed[slot] ? 1 : 0);
    }

    pos += 9;

    for (slot = 0; slot < MAX_PARTY; ++slot) {
      buffer[pos + slot] = (byte) (this.acted[slot] ? 1 : 0);
    }

    pos += 9;
    buffer[pos++] = (byte) this.currentPhase;
    System.arraycopy(SaveStore.intToBytes(this.cumulativeTurns), 0, buffer, pos, 4);
    pos += 4;
    System.arraycopy(SaveStore.intToBytes(this.turnNumber), 0, buffer, pos, 4);
    pos += 4;
    buffer[pos++] = phase;
    System.arraycopy(SaveStore.intToBytes(this.totalDefeats), 0, buffer, pos, 4);
    pos += 4;
    System.arraycopy(SaveStore.intToBytes(this.defeatCount), 0, buffer, pos, 4);
    pos += 4;

    for (int i = 0; i < 8; ++i) {
      buffer[pos++] = this.continuesUsed[i];
    }

    System.arraycopy(SaveStore.intToBytes(this.rankScore), 0, buffer, pos, 4);
    pos += 4;

    // occupied cells are stored as column/row pairs
    buffer[pos++] = (byte) occupiedCount;
    for (byte i = 0; i < this.rows; ++i) {
      for (byte j = 0; j < this.columns; ++j) {
        if (this.cellOccupied[this.indexOf(j, i)]) {
          // The pairs are written with byte indexes, so a column or row count above 127 would not
          // fit.
          buffer[pos] = j;
          buffer[pos + 1] = i;
          pos += 2;
        }
      }
    }

    buffer[pos] = (byte) enemyCount;
    // The marker record is written before the data, and loading trusts the marker alone, so both
    // later records must be written in the same pass.
    SaveStore.writeRecord("s", 1, new byte[]{1});
    SaveStore.writeRecord("s", 2, buffer);
    int idx = 0;
    // Each deployed unit gets a 28-byte slot and each enemy 15 bytes; the layout below has to
    // match the read order in loadGame field for field.
    unitData = new byte[28 * deployedCount + 15 * enemyCount];

    int k;
    Unit unit;
    for (byte unitSlot = 0; unitSlot < MAX_PARTY; ++unitSlot) {
      if (this.deployed[unitSlot]) {
        unit = this.units[unitSlot];
        // The slot index is written first so loading can put the unit back into the same array
        // position.
        unitData[idx++] = unitSlot;
        unitData[idx++] = (byte) unit.morale;
        unitData[idx++] = (byte) unit.attackLevel;
        unitData[idx++] = (byte) unit.hpLevel;
        unitData[idx++] = (byte) unit.speedLevel;
        System.arraycopy(SaveStore.intToBytes(unit.maxHp), 0, unitData, idx, 4);
        idx += 4;
        unitData[idx++] = unit.attack;
        unitData[idx++] = unit.speed;
        unitData[idx++] = unit.weaponIds[2];
        unitData[idx++] = unit.weaponIds[3];

        for (k = 0; k < 4; ++k) {
          unitData[idx++] = unit.ammoLeft[k];
        }

        unitData[idx++] = unit.turnState;
        unitData[idx++] = (byte) (unit.dead ? 1 : 0);
        unitData[idx++] = (byte) unit.posX;
        unitData[idx++] = (byte) unit.posY;
        System.arraycopy(SaveStore.intToBytes(unit.hp), 0, unitData, idx, 4);
        idx += 4;
        unitData[idx++] = unit.ap;
        unitData[idx++] = (byte) (unit.usedSkill ? 1 : 0);
      }
    }

    // Enemies are written in ascending slot order and only non-null ones, matching the count
    // stored at the end of record 2.
    for (byte enemySlot = 0; enemySlot < 40; ++enemySlot) {
      if (this.enemyUnits[enemySlot] != null) {
        unit = this.enemyUnits[enemySlot];
        unitData[idx++] = enemySlot;

        for (k = 0; k < 4; ++k) {
          unitData[idx++] = unit.ammoLeft[k];
        }

        unitData[idx++] = unit.turnState;
        unitData[idx++] = (byte) (unit.dead ? 1 : 0);
        unitData[idx++] = (byte) unit.posX;
        unitData[idx++] = (byte) unit.posY;
        System.arraycopy(SaveStore.intToBytes(unit.hp), 0, unitData, idx, 4);
        idx += 4;
        unitData[idx++] = unit.ap;
        unitData[idx++] = unit.aiMode;
      }
    }

    // Stage 7 alone keeps its bonus value as the trailing byte of the unit record.
    if (currentStage == 7) {
      unitData[idx] = (byte) timerStartTurn;
    }

    SaveStore.writeRecord("s", 3, unitData);
  }

  private void loadGame() {
    // Any first byte other than 1 leaves the current state untouched.
    if (SaveStore.readRecord("s", 1)[0] != 1) {
      return;
    }
    {

      byte[] buffer = SaveStore.readRecord("s", 2);
      this.gold = SaveStore.bytesToInt(buffer[0], buffer[1], buffer[2], buffer[3]);
      currentStage = buffer[4];

      for (int i = 0; i < 8; ++i) {
        // Mirrors the bit packing in saveGame: bit i of byte 5 gives cleared[i].
        this.cleared[i] = (1 & buffer[5] >> i) == 1;
      }

      this.activeFlagCount = 0;

      for (int i = 0; i < 8; ++i) {
        if (this.cleared[i]) {
          ++this.activeFlagCount;
        }
      }

      int offset = 6;
      this.callSign = "";

      for (int i = 0; i < 6; ++i) {
        byte ch;
        // Characters are appended one at a time, so pilotNames[0] ends up as the full call sign once
        // the loop is done.
        if ((ch = buffer[offset++]) != -1) {
          this.callSign = this.callSign.concat(new StringBuffer().append((char) ch).append("").toString());
          Texts.pilotNames[0] = this.callSign;
        }
      }

      for (int i = 0; i < MAX_PARTY; ++i) {
        this.deployed[i] = buffer[offset + i] == 1;
      }

      offset += 9;

      for (int i = 0; i < MAX_PARTY; ++i) {
        this.acted[i] = buffer[offset + i] == 1;
      }

      offset += 9;
      this.currentPhase = buffer[offset];
      // The level is loaded before the grid is restored, so the cell arrays and the row and column
      // counts used below come from this stage.
      this.loadLevel(currentStage, true, false);
      ++offset;
      this.cumulativeTurns = SaveStore.bytesToInt(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3]);
      offset += 4;
      this.turnNumber = SaveStore.bytesToInt(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3]);
      offset += 4;
      phase = buffer[offset];
      ++offset;
      this.totalDefeats = SaveStore.bytesToInt(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3]);
      offset += 4;
      this.defeatCount = SaveStore.bytesToInt(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3]);
      offset += 4;
      this.totalContinues = 0;

      for (int i = 0; i < 8; ++i) {
        this.continuesUsed[i] = buffer[offset++];
        // totalContinues is the plain sum of the eight continue bytes; eight entries of 3 give 24.
        this.totalContinues += this.continuesUsed[i];
      }

      this.rankScore = SaveStore.bytesToInt(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3]);
      offset += 4;
      byte occupiedCount = buffer[offset++];

      for (int row = 0; row < this.rows; ++row) {
        for (int col = 0; col < this.columns; ++col) {
          // Occupancy is cleared over the whole grid first so only the saved cells end up marked.
          this.cellOccupied[this.indexOf(col, row)] = false;
        }
      }

      for (int i = 0; i < occupiedCount; ++i) {
        int cell = this.indexOf(buffer[offset], buffer[offset + 1]);
        this.cellOccupied[cell] = true;
        // An occupied cell keeps its link only if it is already in band 3 or 4; any other link is
        // reset to -1.
        if (this.bandOf(this.cellLinks[cell]) != 3 && this.bandOf(this.cellLinks[cell]) != 4) {
          this.cellLinks[cell] = -1;
        }

        offset += 2;
      }

      // loadLevel linked the sortie units and group-0 enemies at their start cells; only the saved
      // cells are linked below.
      for (int cell = 0; cell < this.cellLinks.length; ++cell) {
        if (this.bandOf(this.cellLinks[cell]) >= 3) {
          this.cellLinks[cell] = -1;
        }
      }

      byte enemyCount = buffer[offset];
      int deployedCount = 0;

      for (int i = 0; i < MAX_PARTY; ++i) {
        if (this.deployed[i]) {
          ++deployedCount;
        }
      }

      byte[] unitRecord = SaveStore.readRecord("s", 3);
      int pos = 0;

      Unit unit;
      for (int i = 0; i < deployedCount; ++i) {
        // The index byte selects the array slot, so it must be a valid position in units.
        short idx = unitRecord[pos++];
        (unit = this.units[idx]).morale = unitRecord[pos++];
        unit.attackLevel = unitRecord[pos++];
        unit.hpLevel = unitRecord[pos++];
        unit.speedLevel = unitRecord[pos++];
        unit.maxHp = (short) SaveStore.bytesToInt(unitRecord[pos], unitRecord[pos + 1], unitRecord[pos + 2], unitRecord[pos + 3]);
        pos += 4;
        unit.attack = unitRecord[pos++];
        unit.speed = unitRecord[pos++];
        unit.weaponIds[2] = unitRecord[pos++];
        unit.weaponIds[3] = unitRecord[pos++];

        for (int k = 0; k < 4; ++k) {
          unit.ammoLeft[k] = unitRecord[pos++];
        }

        unit.turnState = unitRecord[pos++];
        unit.dead = unitRecord[pos++] == 1;
        unit.posX = unitRecord[pos++];
        unit.posY = unitRecord[pos++];
        // Only units that have acted and are still standing are linked back into the grid, in band
        // 3 with their slot index.
        if (this.acted[idx] && !unit.dead) {
          this.cellLinks[this.indexOf(unit.posX, unit.posY)] = this.bandToValue((byte) 3, idx);
        }

        unit.hp = (short) SaveStore.bytesToInt(unitRecord[pos], unitRecord[pos + 1], unitRecord[pos + 2], unitRecord[pos + 3]);
        pos += 4;
        unit.ap = unitRecord[pos++];
        unit.usedSkill = unitRecord[pos++] == 1;
      }

      for (int i = 0; i < enemyCount; ++i) {
        short idx = unitRecord[pos++];
        unit = this.enemyUnits[idx];

        for (int k = 0; k < 4; ++k) {
          unit.ammoLeft[k] = unitRecord[pos++];
        }

        unit.turnState = unitRecord[pos++];
        unit.dead = unitRecord[pos++] == 1;
        unit.posX = unitRecord[pos++];
        unit.posY = unitRecord[pos++];
        // Every enemy still standing is linked into the grid in band 4; destroyed enemies leave
        // their cell as it was.
        if (!unit.dead) {
          this.cellLinks[this.indexOf(unit.posX, unit.posY)] = this.bandToValue((byte) 4, idx);
        }

        unit.hp = (short) SaveStore.bytesToInt(unitRecord[pos], unitRecord[pos + 1], unitRecord[pos + 2], unitRecord[pos + 3]);
        pos += 4;
        unit.ap = unitRecord[pos++];
        unit.aiMode = unitRecord[pos++];
      }

      // Only stage 7 has the trailing bonus byte, so it is read only for that stage.
      if (currentStage == 7) {
        timerStartTurn = unitRecord[pos];
      }

      playBattleMusic();
      // The battle goes on as saved: setMode(0) shows no briefing and revives no destroyed unit.
      skipBriefing = true;
    }
  }

  /**
   * The compact record keeps the deployed unit stats but no grid, no acted flags and no enemy
   * data.
   */
  private void saveCompactGame() {
    byte[] buffer;
    byte[] unitRecord;
    int deployedCount = 0;
    int enemyCount = 0;
    byte slot = 0;
    byte b = 0;
    byte pos = 0;
    byte entry = 0;

    for (byte unitSlot = 0; unitSlot < MAX_PARTY; ++unitSlot) {
      if (this.deployed[unitSlot]) {
        ++deployedCount;
      }
    }

    for (entry = 0; entry < 40; ++entry) {
      if (this.enemyUnits[entry] != null) {
        ++enemyCount;
      }
    }

    // 4 gold, 1 flags, 6 call sign, 9 deployed, 4 turns, 4 cost, 8 continues, 4 rank score and 1
    // enemy count make 41 bytes.
    buffer = new byte[41];
    System.arraycopy(SaveStore.intToBytes(this.gold), 0, buffer, 0, 4);
    // pos is a byte; the highest offset it reaches is 40, which still fits.
    pos = (byte) (pos + 4);
    b = 0;

    for (slot = 0; slot < 8; ++slot) {
      if (this.cleared[slot]) {
        b = (byte) (b | 1 << slot);
      }
    }

    buffer[pos++] = b;
    slot = 0;

    for (b = (byte) this.callSign.length(); slot < b; ++slot) {
      buffer[pos++] = (byte) this.callSign.charAt(slot);
    }

    for (slot = b; slot < 6; ++slot) {
      buffer[pos++] = -1;
    }

    for (b = 0; b < MAX_PARTY; ++b) {
      buffer[pos + b] = (byte) (this.deployed[b] ? 1 : 0);
    }

    pos = (byte) (pos + 9);
    System.arraycopy(SaveStore.intToBytes(this.cumulativeTurns), 0, buffer, pos, 4);
    pos = (byte) (pos + 4);
    System.arraycopy(SaveStore.intToBytes(this.totalDefeats), 0, buffer, pos, 4);
    pos = (byte) (pos + 4);

    for (entry = 0; entry < 8; ++entry) {
      buffer[pos++] = this.continuesUsed[entry];
    }

    System.arraycopy(SaveStore.intToBytes(this.rankScore), 0, buffer, pos, 4);
    pos = (byte) (pos + 4);
    buffer[pos] = (byte) enemyCount;
    SaveStore.writeRecord("i", 1, new byte[]{1});
    SaveStore.writeRecord("i", 2, buffer);
    int idx = 0;
    b = 0;

    // 13 bytes per unit: slot index, morale, the three upgrade counts, four bytes of max health,
    // Atk, Spd and the two custom slots.
    for (unitRecord = new byte[13 * deployedCount]; b < MAX_PARTY; ++b) {
      if (this.deployed[b]) {
        Unit unit = this.units[b];
        unitRecord[idx++] = b;
        unitRecord[idx++] = (byte) unit.morale;
        unitRecord[idx++] = (byte) unit.attackLevel;
        unitRecord[idx++] = (byte) unit.hpLevel;
        unitRecord[idx++] = (byte) unit.speedLevel;
        System.arraycopy(SaveStore.intToBytes(unit.maxHp), 0, unitRecord, idx, 4);
        idx += 4;
        unitRecord[idx++] = unit.attack;
        unitRecord[idx++] = unit.speed;
        unitRecord[idx++] = unit.weaponIds[2];
        unitRecord[idx++] = unit.weaponIds[3];
      }
    }

    SaveStore.writeRecord("i", 3, unitRecord);
  }

  private void loadCompactGame() {
    int pos = 0;
    if (SaveStore.readRecord("i", 1)[0] != 1) {
      return;
    }
    {

      byte[] buffer = SaveStore.readRecord("i", 2);
      // Arguments are evaluated left to right, so this reads bytes 0 to 3; adding 3 moves pos to
      // 4, the flags byte.
      this.gold = SaveStore.bytesToInt(buffer[pos++], buffer[pos], buffer[pos + 1], buffer[pos + 2]);
      pos += 3;

      for (int i = 0; i < 8; ++i) {
        this.cleared[i] = (1 & buffer[pos] >> i) == 1;
      }

      ++pos;

      this.activeFlagCount = 0;

      for (int i = 0; i < 8; ++i) {
        if (this.cleared[i]) {
          ++this.activeFlagCount;
        }
      }

      this.callSign = "";

      for (int i = 0; i < 6; ++i) {
        byte ch;
        if ((ch = buffer[pos++]) != -1) {
          this.callSign = this.callSign.concat(new StringBuffer().append((char) ch).append("").toString());
          Texts.pilotNames[0] = this.callSign;
        }
      }

      for (int i = 0; i < MAX_PARTY; ++i) {
        this.deployed[i] = buffer[pos + i] == 1;
      }

      pos += 9;
      this.cumulativeTurns = SaveStore.bytesToInt(buffer[pos], buffer[pos + 1], buffer[pos + 2], buffer[pos + 3]);
      pos += 4;
      this.totalDefeats = SaveStore.bytesToInt(buffer[pos], buffer[pos + 1], buffer[pos + 2], buffer[pos + 3]);
      pos += 4;
      this.totalContinues = 0;

      for (int i = 0; i < 8; ++i) {
        this.continuesUsed[i] = buffer[pos++];
        this.totalContinues += this.continuesUsed[i];
      }

      this.rankScore = SaveStore.bytesToInt(buffer[pos], buffer[pos + 1], buffer[pos + 2], buffer[pos + 3]);
      // The enemy count at byte 40 is not read back; this slot restores only the deployed units.
      int deployedCount = 0;

      for (int i = 0; i < MAX_PARTY; ++i) {
        if (this.deployed[i]) {
          ++deployedCount;
        }
      }

      byte[] unitRecord = SaveStore.readRecord("i", 3);
      int idxPos = 0;

      for (int i = 0; i < deployedCount; ++i) {
        short idx = unitRecord[idxPos++];
        Unit unit;
        (unit = this.units[idx]).morale = unitRecord[idxPos++];
        unit.attackLevel = unitRecord[idxPos++];
        unit.hpLevel = unitRecord[idxPos++];
        unit.speedLevel = unitRecord[idxPos++];
        unit.maxHp = (short) SaveStore.bytesToInt(unitRecord[idxPos], unitRecord[idxPos + 1], unitRecord[idxPos + 2], unitRecord[idxPos + 3]);
        idxPos += 4;
        unit.attack = unitRecord[idxPos++];
        unit.speed = unitRecord[idxPos++];
        unit.weaponIds[2] = unitRecord[idxPos++];
        unit.weaponIds[3] = unitRecord[idxPos++];
      }

    }
  }



    /**
     * Finds the next deployed unit in turn order from startSlot and makes it the cursor and active
     * unit. The deployed array must be set, since it is read without a null check.
     */
    private int findNextUnit(int startSlot, boolean readyOnly, boolean forward) {
        boolean searching = true;
        int j = startSlot;
        // Steps through the nine unit slots in a circle, forward when forward is set, backward
        // otherwise, wrapping 0 to 8 and 8 to 0. The start slot is tested last, so a call returns
        // the next match or, failing that, startSlot itself.
        while(searching)  {
            if(!forward) {
                if(--j < 0) {
                    j = 8;
                }
            } else {
                j = (j + 1) % MAX_PARTY;
            }
            if(j == startSlot) {
                searching = false;
            }
            // With readyOnly set, only a unit with turnState 0 that is not dead qualifies; with readyOnly
            // clear, any deployed slot does. If nothing qualifies, the loop stops after one full
            // lap, returns startSlot again and leaves cursorX and activeUnit as they were.
            if(deployed[j] && (!readyOnly || readyOnly && units[j].turnState == 0 && !units[j].dead)) {
                cursorX = j;
                activeUnit = units[j];
                searching = false;
            }
        }
        return j;
    }

    private void setMode(byte newMode) {
        pickBestUnit();
        mode = newMode;
        switch(newMode) {
        case 0:
            if(menuOpen) {
                loadLevel(currentStage, true, true);
                menuOpen = false;
            }
            if(!skipBriefing) {
                message = "";
                mode2 = 9;
                String briefing = "" + GameData.stageTitles[currentStage] + "\n\n";
                if(currentStage == 5) {
                    briefing += "Loss: Your mech-warrior dies or Eugene 's mech-warrior dies.\n\n";
                } else if(currentStage == 7) {
                    briefing += "Loss: Your mech-warrior is defeated or Ultimate Dynamiter explodes.\n\n";
                } else {
                    briefing += "Loss: Your mech-warrior is defeated.\n\n";
                }
                visibleCount = 6;
                textLines = bodyText.wrapText((briefing + GameData.stageBodies[currentStage]).toCharArray(), 150);
                comboCount = 2;
                cursorX = units[0].posX;
                cursorY = units[0].posY;
                clampViewX(cursorX * 25 - 120);
                for(int i = 0; i < MAX_PARTY; i++) {
                    if(deployed[i]) {
                        // A deployed unit is dead at stage start unless its acted flag is set, so
                        // only units flagged in acted enter the stage alive.
                        units[i].dead = acted[i] ? false : true;
                    }
                }
                playBattleMusic();
            }
            break;

        case 1:
        case 3:
            game.getImages().createFadedImage(80, 116, 40, 0, 0, 0);
            game.getImages().createRemappedImage(75, 118, new int[] {
                1060921
            }, new int[] {
                10094351
            });
            game.getImages().createRemappedImage(73, 117, new int[] {
                13434879, 3489351
            }, new int[] {
                16777214, 1
            });
            game.getImages().createRemappedImage(75, 115, new int[] {
                2370871
            }, new int[] {
                16777214
            });
            game.getImages().createRemappedImage(76, 114, new int[] {
                2370871
            }, new int[] {
                16777214
            });
            game.getImages().createRemappedImage(78, 113, new int[] {
                2370871
            }, new int[] {
                16777214
            });
            animFrame = 0;
            if(newMode == 3) {
                // Mode 3 preloads images 75 to 108 and mode 1 images 50 to 89 (updateLoading), after
                // the remapped images made above.
                preloadIndex = 75;
                preloadEnd = 108;
            } else {
                preloadIndex = 50;
                preloadEnd = 89;
            }
            break;

        case 2:
            menuOpen = true;
            if(introPending) {
                attackCount = 0;
                mode2 = MODE_STORY;
                visibleCount = 8;
                textLines = wrapText("\"I don't believe in supersistion or miracles. Will you fight against your mates still?\"\n\nThe Lieutenant of Earth Alliance was astonished to know that recent depredation in the town was made by his Corp of Android! Evil Nest, an evil warfare organ had erased memories of pretty pilots of the Corp and the well-equipped mech-warriors became implements of their ignoble plan!\n\nLiquidate the force of Evil Nest and put down the dispute before mayhem ensues!  Shoot them up with bountiful arsenal of weaponry and manage the corp of mech-warriors strategically!", 150, bodyText);
                linePitch = 14;
                introPending = false;
                break;
            }
            // With eight flags counted the campaign is over. The level of the last selected unit
            // picks the ending text: above 75 gives mode2 7, otherwise mode2 8.
            if(activeFlagCount == 8) {
                animFrame = 0;
                attackCount = 0;
                visibleCount = 9;
                SoundManager.play(3, false);
                if(units[favouriteKind].morale > 75) {
                    mode2 = MODE_VICTORY;
                    attackCount = 0;
                    textLines = wrapText("Congrats! All pilots are sobered and Evil Nest is crumbled. Every pilot admires the honour that you brought to Earth Alliance. You have received their invitations to a party! Do not become a dandy at the Earth Alliance! Enjoy! ", 150, bodyText);
                } else {
                    mode2 = 8;
                    attackCount = 0;
                    visibleCount = 9;
                    textLines = wrapText("You have sobered pilots' memories. However, they are tired of bloodshed life in battlefield. They will find their new inspirations to bring the world peace.\n\nIs it time to recruit new pilots? ", 150, bodyText);
                }
                linePitch = 9;
                break;
            }
            mode2 = MODE_SELECT_MISSION;
            activeUnit = units[0];
            // Before four flags, the first of stages 0 to 3 not yet cleared becomes the stage-map
            // entry shown. If all four are cleared, cursorX keeps its old value and indexes stageMapTexts
            // with it.
            if(activeFlagCount < OPEN_STAGE_COUNT) {
                for(int j = 0; j <= OPEN_STAGE_COUNT - 1; j++) {
                    if(!cleared[j]) {
                        cursorX = j;
                        break;
                    }
                }

            } else {
                cursorX = activeFlagCount;
            }
            scrollOffset = 0;
            textLines = bodyText.wrapText(GameData.stageMapTexts[cursorX].toCharArray(), 105);
            visibleCount = 3;
            // Gets all nine units ready for the next stage. Saves reserve, refills ap to max and
            // sets facing to 0. It refills ammo only in slots that hold a weapon and have a
            // limited count, since -1 means unlimited and is left alone.
            for(int k = 0; k < MAX_PARTY; k++) {
                Unit unit = units[k];
                acted[k] = false;
                unit.savedReserve = units[k].reserve;
                unit.ap = units[k].getMaxAp();
                unit.facing = 0;
                for(int l = 0; l < 4; l++) {
                    if(unit.weaponIds[l] != -1 && unit.ammoLeft[l] != -1) {
                        unit.ammoLeft[l] = ammo[unit.weaponIds[l]];
                    }
                }

            }

            SoundManager.play(7, false);
            break;

        default:
            break;
        }
        // This runs after every mode change, whatever branch was taken, so slot 0 always counts as
        // acted afterwards, and slot 1 does too when activeFlagCount is 5.
        acted[0] = true;
        if(activeFlagCount == 5) {
            acted[1] = true;
        }
    }

    /**
     * Puts visibleCount - 1 newlines before the text so it scrolls in from below an empty box.
     * visibleCount must be set before the call, and scrollOffset goes back to 0.
     */
    private String[] wrapText(String s, int wrapWidth, ActionTable textFont) {
        scrollOffset = 0;
        for(int j = 0; j < visibleCount - 1; j++) {
            s = "\n" + s;
        }

        return textFont.wrapText(s.toCharArray(), wrapWidth);
    }

    // Runs first in enterMode, before mode2 changes. enterMode itself resets what the modes read,
    // so nothing is left to do here.
    private void prepareModeChange() {
    }

    private void enterMode(byte newMode) {
        prepareModeChange();
        mode2 = newMode;
        message = "";
        attackCount = 0;
        effectAnimId = -1;
        SpriteAtlas.resetAnimation(33, false);
        if(newMode != 25) {
            animSpeed = 0;
        }
        if(newMode == 1 || newMode == 16 || newMode == 4 || newMode == 2) {
            listIndex = 0;
            Unit unit;
            if(newMode == 2) {
                unit = activeUnit;
            } else if(activeKind == 3) {
                unit = units[activeIndex];
            } else {
                unit = units[targetIndex];
            }
            // Collect the weapon entries offered in the command menu.
            historyIndex = 0;
            // A weapon counts when its SLOT_KIND is 0 or 1, or 2 except in mode 4. The filling
            // loop below must use the same test, or the extra entries placed after the weapons
            // would land on the wrong index.
            for(int i = 0; i < 4; i++) {
                if(unit.weaponIds[i] != -1 && (SLOT_KIND[unit.weaponIds[i]] == 0 || SLOT_KIND[unit.weaponIds[i]] == 1 || SLOT_KIND[unit.weaponIds[i]] == 2 && newMode != 4)) {
                    historyIndex++;
                }
            }

            if(newMode == 1) {
                // A persuade entry (29) is offered only to a non-kind-0 unit above level 25, not
                // yet persuaded, when a living units[0] is within Manhattan distance 3. For
                // example, 2 columns and 1 row apart gives 3, which qualifies. Its index is
                // historyIndex - 1, which the weapon loop below does not reach.
                if(unit.kind != 0 && !units[0].dead && unit.morale > 25 && Math.abs(units[0].posX - unit.posX) + Math.abs(units[0].posY - unit.posY) <= 3 && !unit.usedSkill) {
                    historyIndex++;
                    inventory[historyIndex - 1] = 29;
                }
            } else if(newMode == 4) {
                historyIndex += 2;
            }
            int j = 0;
            for(byte slot = 0; slot < 4; slot++) {
                if(unit.weaponIds[slot] != -1 && (SLOT_KIND[unit.weaponIds[slot]] == 0 || SLOT_KIND[unit.weaponIds[slot]] == 1 || SLOT_KIND[unit.weaponIds[slot]] == 2 && newMode != 4)) {
                    inventory[j] = unit.weaponIds[slot];
                    j++;
                }
            }

            // Mode 4 puts entries 27 and 28 in the two slots reserved after the weapons, by the +=
            // 2 above.
            if(newMode == 4) {
                inventory[historyIndex - 2] = 27;
                inventory[historyIndex - 1] = 28;
            }
        }
        switch(newMode) {
        case 0:
            defenderWeapon = -1;
            break;

        case 1:
        {
            boolean noTarget = true;
            // Checks whether any usable weapon (kind 0 or 1, with ammo left and ap at least its
            // apCost) can reach a living enemy. If none can, the menu cursor starts at entry 2
            // instead of 1.
            for(int i = 0; i < 4; i++) {
                if(activeUnit.weaponIds[i] != -1 && (SLOT_KIND[activeUnit.weaponIds[i]] == 0 || SLOT_KIND[activeUnit.weaponIds[i]] == 1) && activeUnit.ammoLeft[i] != 0 && activeUnit.ap >= apCost[activeUnit.weaponIds[i]]) {
                    for(int j = 0; j < 40; j++) {
                        if(enemyUnits[j] != null && !enemyUnits[j].dead && isLegalMove(activeUnit.posX, activeUnit.posY, enemyUnits[j].posX, enemyUnits[j].posY, activeUnit.weaponIds[i], false)) {
                            noTarget = false;
                            break;
                        }
                    }
                }
                if(!noTarget) {
                    break;
                }
            }

            if(noTarget) {
                cursorX = 2;
            } else {
                cursorX = 1;
            }
            animFrame = 0;
            cursorY = 0;
            break;
        }

        case 2:
            cursorX = 0;
            cursorY = 0;
            break;

        case 3:
        case 14:
            cursorY = activeUnit.posY;
            cursorX = activeUnit.posX;
            break;

        case 5:
            // Highlight the targets within range of the selected weapon.
            clampViewX(activeUnit.posX * 25 + 12 - 120 + 0);
            // Actions 17 and 18 act on the nine allied slots, and any other action acts on the
            // forty enemy slots. The array is sized to match so the indices line up.
            highlighted = new boolean[activeAction != 17 && activeAction != 18 ? 40 : 9];
            for(int k = 0; k < highlighted.length; k++) {
                highlighted[k] = false;
            }
            if(activeAction == 17 || activeAction == 18) {
                for(byte unitSlot = 0; unitSlot < MAX_PARTY; unitSlot++) {
                    if(acted[unitSlot] && !units[unitSlot].dead && isLegalMove(activeUnit.posX, activeUnit.posY, units[unitSlot].posX, units[unitSlot].posY, activeAction, false)) {
                        highlighted[unitSlot] = true;
                    }
                }

            } else {
                for(byte enemySlot = 0; enemySlot < 40; enemySlot++) {
                    if(enemyUnits[enemySlot] != null && !enemyUnits[enemySlot].dead && isLegalMove(activeUnit.posX, activeUnit.posY, enemyUnits[enemySlot].posX, enemyUnits[enemySlot].posY, activeAction, false)) {
                        highlighted[enemySlot] = true;
                    }
                }

            }
            break;

        case 6:
        case 7:
        case 15:
        case 20:
        {
            defeatedCount = 0;
            if((newMode == 7 || newMode == 20) && (targetKind == 2 || targetKind == 0)) {
                clampViewX((activeUnit.posX + cursorX) * 25 / 2 + 12 - 120);
            }
            if(newMode == 7) {
                activeUnit.setAction(activeAction, false);
            } else if(newMode == 20) {
                targetUnit.setAction(defenderWeapon, false);
            }
            animFrame = 0;
            SpriteAtlas.resetAnimation(0, false);
            SpriteAtlas.resetAnimation(1, false);
            if(newMode != 7 && newMode != 20) {
                pathStep = 0;
                if(activeUnit.hasAnimation(32)) {
                    activeUnit.pose = 32;
                } else {
                    activeUnit.pose = 33;
                }
                activeUnit.setAction(activeUnit.pose, false);
                break;
            }
            boolean activeStrikes;
            // Picks who spends ammo. A kind-5 target with a kind 0 or 1 defender weapon makes mode
            // 20 count as the attacker's shot. In every other case only mode 7 or 22 does.
            if(targetUnit != null && targetUnit.kind == 5 && defenderWeapon != -1 && (SLOT_KIND[defenderWeapon] == 0 || SLOT_KIND[defenderWeapon] == 1)) {
                activeStrikes = newMode == 20;
            } else {
                activeStrikes = newMode == 7 || newMode == 22;
            }
            byte weapon;
            if(!activeStrikes) {
                weapon = defenderWeapon;
                targetUnit.pose = weapon;
                int i1 = 0;
                // Finds the slot that holds the weapon. If no slot holds it, the index becomes 4
                // and ammoLeft[4] goes out of range, so the weapon must be equipped. A count of -1
                // is unlimited and is not lowered.
                while(i1 < 4 && targetUnit.weaponIds[i1] != weapon) {
                    i1++;
                }
                if(targetUnit.ammoLeft[i1] != -1) {
                    targetUnit.ammoLeft[i1]--;
                }
            } else {
                weapon = activeAction;
                activeUnit.pose = weapon;
                int l = 0;
                while(l < 4 && activeUnit.weaponIds[l] != weapon) {
                    l++;
                }
                if(activeUnit.ammoLeft[l] != -1) {
                    activeUnit.ammoLeft[l]--;
                }
            }

            // Weapon 6 gets a deadline of 10000 and an attackStart of -1, so it has no real time
            // limit. Weapon 14 gets 14 ticks and all others get 4.
            if(weapon == 6) {
                attackDeadline = 10000;
                attackStart = -1;
            } else if(weapon == 14) {
                attackDeadline = 14;
            } else {
                attackDeadline = 4;
            }
            attackMade = false;
            for(int j1 = 0; j1 < 12; j1++) {
                hitDamage[j1] = -1;
            }

            // In turn phases 0 and 2 facing follows cursorX. Otherwise attacker and target turn to
            // face each other, and equal columns keep the old facing.
            if(targetKind == 2 || targetKind == 0) {
                if(activeUnit.posX < cursorX) {
                    activeUnit.facing = 0;
                } else if(activeUnit.posX > cursorX) {
                    activeUnit.facing = 1;
                }
            } else if(activeUnit.posX < targetUnit.posX) {
                activeUnit.facing = 0;
                targetUnit.facing = 1;
            } else if(activeUnit.posX > targetUnit.posX) {
                activeUnit.facing = 1;
                targetUnit.facing = 0;
            }
            for(int row = 0; row < rows; row++) {
                for(int col = 0; col < columns; col++) {
                    marked[indexOf(col, row)] = false;
                }

            }

            break;
        }

        case 4:
            cursorX = 1;
            animFrame = 0;
            cursorY = 0;
            break;

        case 16:
            cursorX = 2;
            animFrame = 0;
            cursorY = 0;
            break;

        case 8:
            comboCount = 0;
            textLines = bodyText.wrapText(idleWarningMessage().toCharArray(), 150);
            listIndex = 1;
            break;

        case 17:
            SoundManager.play(0, false);
            break;

        case 21:
            clampViewX((activeUnit.posX + targetUnit.posX) * 25 / 2 + 12 - 120);
            break;

        case 23:
            activeFlagCount++;
            break;

        case 24:
            listIndex = 0;
            break;

        case 26:
        {
            // The text width is the screen width of 240, less the portrait frame width and a
            // 15-pixel margin.
            int lineWidth = 240 - SpriteAtlas.frameWidths[24] - 15;
            listIndex = 0;
            textLines = bodyText.wrapText(GameData.scenes[sceneId][listIndex].toCharArray(), lineWidth);
            scrollOffset = 0;
            linePitch = 10;
            visibleCount = 4;
            break;
        }

        case 12:
            // stageResult is called again in the else-if, so its result must stay the same between
            // the two calls.
            if(stageResult() == 0) {
                enterMode((byte) 23);
            } else if(stageResult() == 1) {
                sceneId = 6;
                if(currentStage == 1 && !units[0].dead) {
                    sceneId = 7;
                }
                if(currentStage == 5 && !units[0].dead) {
                    sceneId = 8;
                }
                if(currentStage == 7 && !units[0].dead) {
                    sceneId = 9;
                }
                enterMode((byte) 26);
            } else if(phase == 0) {
                phase = 1;
                playBattleMusic();
                sortSlotsByValue();
                for(int i1 = 0; i1 < MAX_PARTY; i1++) {
                    if(deployed[i1] && units[i1].dead && units[i1].turnState == 0) {
                        units[i1].turnState = 2;
                    }
                }

                for(int j1 = 0; j1 < 40; j1++) {
                    if(enemyUnits[j1] != null && !enemyUnits[j1].dead) {
                        enemyUnits[j1].ap += 8;
                        for(int l1 = 2; l1 < 4; l1++) {
                            if(enemyUnits[j1].weaponIds[l1] == 23) {
                                enemyUnits[j1].ap += 2;
                            }
                        }

                        if(enemyUnits[j1].ap > enemyUnits[j1].getMaxAp()) {
                            enemyUnits[j1].ap = enemyUnits[j1].getMaxAp();
                        }
                        enemyUnits[j1].turnState = 0;
                    }
                }

            } else {
                // The cursor ends on the last living enemy by index.
                for(int k = 0; k < 40; k++) {
                    if(enemyUnits[k] != null && !enemyUnits[k].dead) {
                        cursorX = enemyUnits[k].posX;
                        cursorY = enemyUnits[k].posY;
                    }
                }

                turnNumber++;
                phase = 0;
                playBattleMusic();
                for(int l = 0; l < 40; l++) {
                    if(enemyUnits[l] != null && enemyUnits[l].dead && enemyUnits[l].turnState == 0) {
                        enemyUnits[l].turnState = 2;
                    }
                }

                for(int i2 = 0; i2 < MAX_PARTY; i2++) {
                    if(acted[i2] && !units[i2].dead) {
                        units[i2].ap += 8;
                        for(int j2 = 2; j2 < 4; j2++) {
                            if(units[i2].weaponIds[j2] == 23) {
                                units[i2].ap += 2;
                            }
                        }

                        if(units[i2].ap > units[i2].getMaxAp()) {
                            units[i2].ap = units[i2].getMaxAp();
                        }
                        units[i2].turnState = 0;
                    }
                }

            }
            break;

        case 13:
            for(int row = 0; row < rows; row++) {
                for(int col = 0; col < columns; col++) {
                    marked[indexOf(col, row)] = false;
                }

            }

            // targetIndex is a row-major cell index, so col is targetIndex % columns and row is
            // targetIndex / columns.
            floodFill(targetIndex % columns, targetIndex / columns);
            for(int row = 0; row < rows; row++) {
                for(int col = 0; col < columns; col++) {
                    // Clears the flooded cells whose band is 0 or 2. Band 1 cells are never marked
                    // by floodFill, so they stay.
                    if(marked[indexOf(col, row)] && (bandOf(cellLinks[indexOf(col, row)]) == 2 || bandOf(cellLinks[indexOf(col, row)]) == 0)) {
                        cellLinks[indexOf(col, row)] = -1;
                    }
                }

            }

            break;

        case 22:
            defeatedCount = 0;
            for(int row = 0; row < rows; row++) {
                for(int col = 0; col < columns; col++) {
                    if(isLegalMove(col, row, activeUnit.posX, activeUnit.posY, 29, false)) {
                        if(bandOf(cellLinks[indexOf(col, row)]) == 4 || bandOf(cellLinks[indexOf(col, row)]) == -1) {
                            marked[indexOf(col, row)] = true;
                        }
                    } else {
                        marked[indexOf(col, row)] = false;
                    }
                }

            }

            for(int k5 = 0; k5 < 12; k5++) {
                hitDamage[k5] = -1;
            }

            if(cursorX > activeUnit.posX) {
                units[0].facing = 0;
                activeUnit.facing = 0;
            } else {
                units[0].facing = 1;
                activeUnit.facing = 1;
            }
            targetUnit = null;
            animFrame = 0;
            attackCount = 7;
            cursorY = 0;
            cursorX = 0;
            clampViewX((activeUnit.posX + units[0].posX) * 25 / 2 + 12 - 120);
            break;

        case 19:
            cursorX = 0;
            break;

        case 25:
            // Kills every actor gathered in the pool and frees its cell. Only the first defeatedCount
            // entries are valid.
            for(int l5 = 0; l5 < defeatedCount; l5++) {
                defeatedUnits[l5].dead = true;
                cellLinks[indexOf(defeatedUnits[l5].posX, defeatedUnits[l5].posY)] = -1;
            }

            break;

        default:
            break;
        }
    }

    // Marks the cells connected to (col, row), spreading only through cells of band 0.
    private void floodFill(int col, int row) {
        // Marked cells are never entered twice, so the recursion ends. Deep recursion on a large
        // open area can still run up a long call stack.
        if(!marked[indexOf(col, row)]) {
            if(bandOf(cellLinks[indexOf(col, row)]) != 1) {
                marked[indexOf(col, row)] = true;
            }
            if(bandOf(cellLinks[indexOf(col, row)]) == 0) {
                if(col - 1 >= 0) {
                    floodFill(col - 1, row);
                }
                if(col + 1 < columns) {
                    floodFill(col + 1, row);
                }
                if(row - 1 >= 0) {
                    floodFill(col, row - 1);
                }
                if(row + 1 < rows) {
                    floodFill(col, row + 1);
                }
            }
        }
    }



    private void endUnitAction() {
        boolean triggered = false;
        // Centres the view on the unit: 25 pixels per column plus 12 for half a cell, minus 120
        // for half of a 240-wide view. For posX 10 this gives 142 before clamping.
        clampViewX(activeUnit.posX * 25 + 12 + 0 - 120);
        if (animating == true) {
            enterMode((byte) 25);
        } else {
            activeUnit.turnState++;
            boolean fullStep = true;
            if (mode2 != 1) {
                for (int slot = 0; slot < 4; ++slot) {
                    if (activeUnit.weaponIds[slot] == 21 && !activeUnit.dead && activeUnit.ap > 0) {
                        fullStep = false;
                    }
                }
            }

            if (fullStep) {
                ++activeUnit.turnState;
            }

            // turnState is raised once or twice above, so it equals 1 here only when it started at
            // 0 and the loop over weaponIds cleared fullStep.
            if (activeUnit.turnState == 1) {
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < columns; ++col) {
                        // Every cell must start at -1 so floodReach treats it as unvisited; cells
                        // left from the last search would block or cap new paths.
                        saveData[indexOf(col, row)] = -1;
                    }
                }

                // The step budget is the unit's move range less pathLength, and points start from
                // ap.
                floodReach(activeUnit.rank, activeUnit.getMoveRange() - pathLength, activeUnit.ap, activeUnit.posX, activeUnit.posY, activeKind);
                enterMode((byte) 14);
            } else {
                if (phase == 0) {
                    // Stage scripted events
                    switch (currentStage) {
                        case 0: {
                            if (currentPhase == 0 && targetKind == 2 && targetColumn == 13) {
                                currentPhase = 1;
                                for (int k = 0; k < 40; k++) {
                                    if (enemyUnits[k] != null && enemyUnits[k].kind != 10
                                            && (enemyUnits[k].aiMode == 1 || enemyUnits[k].aiMode == 2)) {
                                        enemyUnits[k].aiMode = 0;
                                    }
                                }
                            }
                            boolean othersDefeated = true;
                            Unit leader = null;
                            for (int k = 0; k < 40; k++) {
                                Unit enemy = enemyUnits[k];
                                if (enemy != null) {
                                    if (enemy.kind == 10) {
                                        leader = enemy;
                                    } else if (!enemy.dead) {
                                        othersDefeated = false;
                                    }
                                }
                            }
                            // leader is still null if no enemy has type 10, and this line then
                            // throws. It also runs when othersDefeated is true only because no
                            // other enemies exist.
                            if (othersDefeated) {
                                leader.aiMode = 0;
                            }
                            break;
                        }
                        case 1:
                            if (currentPhase == 0 && activeUnit.kind == 0) {
                                int targetY = -1;
                                int targetX = -1;
                                cursorX = activeUnit.posX;
                                cursorY = activeUnit.posY;
                                for (int k = 0; k < 40; k++) {
                                    if (enemyUnits[k] != null && enemyUnits[k].kind == 6) {
                                        targetX = enemyUnits[k].posX;
                                        targetY = enemyUnits[k].posY;
                                    }
                                }
                                // Fires only when the active unit is orthogonally next to the last
                                // type 6 enemy found (Manhattan distance 1). targetX stays -1 when
                                // there is none.
                                if (targetX != -1 && Math.abs(activeUnit.posX - targetX) + Math.abs(activeUnit.posY - targetY) == 1) {
                                    triggered = true;
                                    sceneId = 1;
                                    currentPhase = 1;
                                    enterMode((byte) 26);
                                }
                            }
                            break;
                        case 2: {
                            boolean noneIdle = true;
                            for (int k = 0; k < 40; k++) {
                                Unit enemy = enemyUnits[k];
                                if (enemy != null && enemy.aiMode == 0 && !enemy.dead) {
                                    noneIdle = false;
                                }
                            }
                            if (noneIdle) {
                                for (int k = 0; k < 40; k++) {
                                    Unit enemy = enemyUnits[k];
                                    if (enemy != null && enemy.aiMode == 1 && !enemy.dead) {
                                        enemy.aiMode = 0;
                                    }
                                }
                            }
                            break;
                        }
                        case 3:
                            // The check reads cells at column 19, rows 2 and 3, so the map needs
                            // at least 20 columns and 4 rows.
                            if (currentPhase == 0 && (activeUnit.posX >= 20 || cellLinks[indexOf(19, 2)] == -1 || cellLinks[indexOf(19, 3)] == -1)) {
                                currentPhase = 1;
                                for (int k = 0; k < 40; k++) {
                                    Unit enemy = enemyUnits[k];
                                    if (enemy != null && !enemy.dead && enemy.aiMode == 2) {
                                        enemy.aiMode = 0;
                                    }
                                }
                            }
                            break;
                        case 4:
                            if (currentPhase == 0 && activeUnit.posX >= 16) {
                                currentPhase = 1;
                                enterMode((byte) 17);
                                triggered = true;
                                cursorX = activeUnit.posX;
                                cursorY = activeUnit.posY;
                            }
                            break;
                        case 5:
                            if (currentPhase == 0 && activeUnit.posX >= 10 && activeUnit.kind != 1) {
                                currentPhase = 1;
                                // Rows start at 1, so row 0 of the column keeps its link.
                                for (int row = 1; row < rows; row++) {
                                    cellLinks[indexOf(19, row)] = -1;
                                }
                                enterMode((byte) 17);
                                triggered = true;
                                cursorX = activeUnit.posX;
                                cursorY = activeUnit.posY;
                            }
                            break;
                        case 6:
                            if (currentPhase == 0 && activeUnit.posX >= 23) {
                                currentPhase = 1;
                                enterMode((byte) 17);
                                triggered = true;
                                cursorX = activeUnit.posX;
                                cursorY = activeUnit.posY;
                            }
                            break;
                        case 7:
                            switch (currentPhase) {
                                case 0: {
                                    boolean allPassed = true;
                                    for (int k = 0; k < 40; k++) {
                                        if (enemyUnits[k] != null && !enemyUnits[k].dead && enemyUnits[k].posX < 13) {
                                            allPassed = false;
                                        }
                                    }
                                    if (allPassed) {
                                        currentPhase = 1;
                                        for (int row = 1; row < rows; row++) {
                                            cellLinks[indexOf(13, row)] = -1;
                                        }
                                        for (int k = 0; k < 40; k++) {
                                            if (enemyUnits[k] != null && !enemyUnits[k].dead && enemyUnits[k].posX > 13
                                                    && enemyUnits[k].posX < 24 && enemyUnits[k].aiMode == 2) {
                                                enemyUnits[k].aiMode = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 1: {
                                    boolean allPassed = true;
                                    for (int k = 0; k < 40; k++) {
                                        if (enemyUnits[k] != null && !enemyUnits[k].dead && enemyUnits[k].posX < 24) {
                                            allPassed = false;
                                        }
                                    }
                                    if (allPassed) {
                                        // Records the turn this phase opened. stageResult counts
                                        // the loss rule from it: losing after turn timerStartTurn + 6.
                                        timerStartTurn = turnNumber;
                                        currentPhase = 2;
                                        for (int row = 1; row < rows; row++) {
                                            cellLinks[indexOf(24, row)] = -1;
                                        }
                                        enterMode((byte) 17);
                                        triggered = true;
                                        cursorX = activeUnit.posX;
                                        cursorY = activeUnit.posY;
                                    }
                                    break;
                                }
                                case 2: {
                                    boolean noneFallen = true;
                                    for (int k = 0; k < 40; k++) {
                                        if (enemyUnits[k] != null && enemyUnits[k].groupId == 2 && enemyUnits[k].dead) {
                                            noneFallen = false;
                                        }
                                    }
                                    if (!noneFallen) {
                                        enterMode((byte) 17);
                                        triggered = true;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    // A scripted event has already chosen the next mode, so the normal turn
                    // hand-off is skipped.
                    if (!triggered) {
                        boolean anyReady = false;
                        for (int k = 0; k < MAX_PARTY; k++) {
                            if (deployed[k] && !units[k].dead && units[k].turnState == 0) {
                                anyReady = true;
                            }
                        }
                        if (anyReady) {
                            cursorX = bestPosition[0];
                            cursorY = bestPosition[1];
                            enterMode((byte) 0);
                        } else {
                            enterMode((byte) 12);
                        }
                    }
                } else {
                    boolean opened = false;
                    if (currentStage == 7) {
                        switch (currentPhase) {
                            case 0: {
                                boolean allPassed = true;
                                for (int k = 0; k < 40; k++) {
                                    if (enemyUnits[k] != null && !enemyUnits[k].dead && enemyUnits[k].posX < 13) {
                                        allPassed = false;
                                    }
                                }
                                if (allPassed) {
                                    currentPhase = 1;
                                    for (int row = 1; row < rows; row++) {
                                        cellLinks[indexOf(13, row)] = -1;
                                    }
                                    for (int k = 0; k < 40; k++) {
                                        if (enemyUnits[k] != null && !enemyUnits[k].dead && enemyUnits[k].posX > 13
                                                && enemyUnits[k].posX < 24 && enemyUnits[k].aiMode == 2) {
                                            enemyUnits[k].aiMode = 0;
                                        }
                                    }
                                }
                                break;
                            }
                            case 1: {
                                boolean allPassed = true;
                                for (int k = 0; k < 40; k++) {
                                    if (enemyUnits[k] != null && !enemyUnits[k].dead && enemyUnits[k].posX < 24) {
                                        allPassed = false;
                                    }
                                }
                                if (allPassed) {
                                    timerStartTurn = turnNumber;
                                    currentPhase = 2;
                                    for (int row = 1; row < rows; row++) {
                                        cellLinks[indexOf(24, row)] = -1;
                                    }
                                    enterMode((byte) 17);
                                    opened = true;
                                    cursorX = activeUnit.posX;
                                    cursorY = activeUnit.posY;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (!opened) {
                        // Puts priorityOrder in descending scoreFor order before the enemy side
                        // acts.
                        sortSlotsByValue();
                        boolean anyReady = false;
                        for (int k = 0; k < 40; k++) {
                            if (enemyUnits[k] != null && !enemyUnits[k].dead && enemyUnits[k].turnState == 0) {
                                anyReady = true;
                            }
                        }
                        if (anyReady) {
                            cursorX = bestPosition[0];
                            cursorY = bestPosition[1];
                            enterMode((byte) 0);
                        } else {
                            enterMode((byte) 12);
                        }
                    }
                }

                // Runs after the mode chosen above, so a win or loss overrides it; skipped when
                // enterMode(12) above has already found and counted the win.
                if (mode2 != 23 && stageResult() == 0) {
                    enterMode((byte) 23);
                } else if (mode2 != 23 && stageResult() == 1) {
                    sceneId = 6;
                    if (currentStage == 1 && !units[0].dead) {
                        sceneId = 7;
                    }

                    if (currentStage == 5 && !units[0].dead) {
                        sceneId = 8;
                    }

                    if (currentStage == 7 && !units[0].dead) {
                        sceneId = 9;
                    }

                    enterMode((byte) 26);
                }
            }
        }

        pickBestUnit();
    }

    /**
     * Starts from the slot of favouriteKind. If no unit has that type, best runs past 8 and
     * indexing units fails. After that the unit with the highest morale wins (slot 0 is not
     * compared), and a tie keeps the earlier pick.
     */
    private void pickBestUnit() {
        boolean searching = true;
        int best = 0;

        while (searching) {
            // Every entry of units must be non-null here, because the search reads kind from each
            // one.
            if (units[best].kind == favouriteKind) {
                searching = false;
            } else {
                ++best;
            }
        }

        for (int i = 1; i < MAX_PARTY; ++i) {
            if (units[i].morale > units[best].morale) {
                best = i;
                favouriteKind = units[i].kind;
            }
        }
    }

    private void clampViewX(int value) {
        scrollX = value;
        if (scrollX < 0) {
            scrollX = 0;
        }

        // This is checked after the low bound, so on a map narrower than 240 the result is
        // negative rather than 0.
        if (scrollX > mapWidth - 240) {
            scrollX = mapWidth - 240;
        }
    }

    private void moveCursor() {
        boolean move = false;
        // Slow repeat for the first frames, then every frame
        if ((keyHoldTicks >= 0) && ((keyHoldTicks <= 6) ? (keyHoldTicks % 3 == 0) : (keyHoldTicks % 1 == 0))) {
            move = true;
        }

        // The count drops back to 20, not 0, so a held key keeps the fast repeat and the short
        // counter does not overflow.
        if (keyHoldTicks >= 100) {
            keyHoldTicks = 20;
        }

        if (move) {
            // The four flags are checked in a fixed order, so when several are set only the first
            // one moves the cursor on this frame. Each move stays within columns and rows.
            if (leftPressed) {
                if (cursorX > 0) {
                    --cursorX;
                }
            } else if (rightPressed) {
                if (cursorX + 1 < columns) {
                    ++cursorX;
                }
            } else if (upPressed) {
                if (cursorY > 0) {
                    --cursorY;
                }
            } else if (downPressed) {
                if (cursorY + 1 < rows) {
                    ++cursorY;
                }
            }
        }

        ++keyHoldTicks;
    }

    private void sortSlotsByValue() {
        boolean swapped = true;

        // A bubble sort that stops after a pass with no swaps. Higher scoreFor values move to the
        // front.
        for (int i = 0; i < priorityOrder.length - 1; i++) {
            if (swapped == true) {
                swapped = false;

                for (int j = 0; j < priorityOrder.length - 1 - i; j++) {
                    if (units[priorityOrder[j]].scoreFor(currentStage) < units[priorityOrder[j + 1]].scoreFor(currentStage)) {
                        byte tmp = priorityOrder[j];
                        priorityOrder[j] = priorityOrder[j + 1];
                        priorityOrder[j + 1] = tmp;
                        swapped = true;
                    }
                }
            }
        }
    }

    // Returns 0 when the stage is won, 1 when it is lost and 2 while it goes on
    private byte stageResult() {
        byte result = 2;

        int k;
        // Losing unit 0 always loses the stage. The checks below only add other ways to lose.
        if (units[0].dead) {
            result = 1;
        }

        if (currentStage == 1) {
            if (currentPhase == 0) {
                for (k = 0; k < 40; ++k) {
                    if (enemyUnits[k] != null && enemyUnits[k].kind == 6 && enemyUnits[k].dead) {
                        result = 1;
                    }
                }
            }
        } else if (currentStage == 5) {
            if (units[1].dead) {
                result = 1;
            }
        } else if (currentStage == 7) {
            short swimmerHp = 0;

            for (k = 0; k < 40; ++k) {
                if (enemyUnits[k] != null && enemyUnits[k].rank == 5) {
                    swimmerHp = enemyUnits[k].hp;
                }
            }

            // timerStartTurn of -1 means the timer has not started. The stage is lost once more than 6
            // turns pass while the class 5 enemy, the last one found, still has hp.
            if (timerStartTurn != -1 && turnNumber > timerStartTurn + 6 && swimmerHp != 0) {
                result = 1;
            }
        }

        // The win checks run only when no loss was found, so a loss always takes priority.
        if (result != 1) {
            if (currentStage == 4) {
                result = 0;

                for (k = 0; k < MAX_PARTY; ++k) {
                    // Stage 4 is won only when every unit in acted is either defeated or past
                    // column 29.
                    if (acted[k] && !units[k].dead && units[k].posX <= 29) {
                        result = 2;
                    }
                }
            } else if (currentStage == 5) {
                result = 0;

                for (k = 0; k < 40; ++k) {
                    if (enemyUnits[k] != null && !enemyUnits[k].dead) {
                        result = 2;
                    }
                }
            } else if (currentStage == 7) {
                result = 0;

                for (k = 0; k < 40; ++k) {
                    if (enemyUnits[k] != null && (enemyUnits[k].rank == 5 || (enemyUnits[k].kind == 14)) && !enemyUnits[k].dead) {
                        result = 2;
                    }
                }
            } else {
                result = 0;

                for (k = 0; k < 40; ++k) {
                    if (enemyUnits[k] != null && !enemyUnits[k].dead) {
                        result = 2;
                    }
                }
            }

            // Stage-specific targets can end the stage early even while other enemies remain.
            if (result == 2) {
                switch (currentStage) {
                    case 0:
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 10 && enemyUnits[k].dead) {
                                result = 0;
                            }
                        }
                        break;
                    case 1:
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 11 && enemyUnits[k].dead) {
                                result = 0;
                            }
                        }

                        // In stage 1 the stage goes on while any type 6 enemy is alive, whatever
                        // the first loop found.
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 6 && !enemyUnits[k].dead) {
                                result = 2;
                            }
                        }
                        break;
                    case 2:
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 12 && enemyUnits[k].dead) {
                                result = 0;
                            }
                        }
                        break;
                    case 3:
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 13 && enemyUnits[k].dead) {
                                result = 0;
                            }
                        }
                        break;
                    case 5:
                        if (turnNumber > 12) {
                            result = 0;
                        }
                        break;
                    case 6:
                        for (k = 0; k < 40; ++k) {
                            if (enemyUnits[k] != null && enemyUnits[k].kind == 14 && enemyUnits[k].dead) {
                                result = 0;
                            }
                        }
                }
            }
        }

        if (result == 0) {
            score = 99;
            // Every turn over the stage's par in parTurns costs 20 points. For example, par
            // 10 with turn 13 gives 99 - 60 = 39.
            if (turnNumber > parTurns[currentStage]) {
                score -= 20 * (turnNumber - parTurns[currentStage]);
            }

            for (k = 0; k < 40; ++k) {
                if (enemyUnits[k] != null && !enemyUnits[k].dead) {
                    score -= 5;
                }
            }

            int hpSum = 0;
            int maxHpSum = 0;

            for (k = 0; k < MAX_PARTY; ++k) {
                if (acted[k]) {
                    maxHpSum += units[k].maxHp;
                    hpSum += units[k].hp;
                    if (units[k].dead) {
                        score -= 10;
                    }
                }
            }

            // Scales the party's lost hit points to a 0..15 penalty, e.g. 120 max and 80 left
            // gives 40*15/120 = 5. A zero maxHpSum, when no unit in acted is set, divides by zero.
            score -= (maxHpSum - hpSum) * 15 / maxHpSum;
            // Each continue counted for this stage costs 20 points before clamping.
            score -= continuesUsed[currentStage] * 20;
            if (score < 0) {
                score = 0;
            }

            boolean earned = false;
            int turnLimit = 0;
            switch (currentStage) {
                case 0:
                case 4:
                case 5:
                    if (currentStage == 0) {
                        // 999 is high enough that stage 0 has no real turn limit.
                        turnLimit = 999;
                    } else if (currentStage == 4) {
                        turnLimit = 16;
                    } else if (currentStage == 5) {
                        turnLimit = 12;
                    }

                    boolean allDefeated = true;

                    for (int e = 0; e < 40; ++e) {
                        if (enemyUnits[e] != null && !enemyUnits[e].dead) {
                            allDefeated = false;
                        }
                    }

                    if (allDefeated && turnLimit >= turnNumber) {
                        earned = true;
                    }
                    break;
                case 1:
                    for (k = 0; k < 40; ++k) {
                        if (enemyUnits[k] != null && enemyUnits[k].kind == 6 && enemyUnits[k].hp == enemyUnits[k].maxHp) {
                            earned = true;
                        }
                    }
                    break;
                case 2:
                    if (turnNumber <= 12) {
                        earned = true;
                    }
                    break;
                case 3:
                    earned = true;

                    for (int col = 0; col < columns; ++col) {
                        for (int row = 0; row < rows; ++row) {
                            // Stage 3 earns the bonus only if no cell's link is in band 2 or 0.
                            if (bandOf(cellLinks[indexOf(col, row)]) == 2 || bandOf(cellLinks[indexOf(col, row)]) == 0) {
                                earned = false;
                            }
                        }
                    }
                    break;
                case 6:
                    earned = true;

                    for (k = 0; k < MAX_PARTY; ++k) {
                        if (acted[k] && units[k].dead) {
                            earned = false;
                        }
                    }
                    break;
                default:
                    break;
            }

            // Each participating unit other than kind 0 gains 10 level, up to a cap of 100.
            if (earned) {
                for (k = 0; k < MAX_PARTY; ++k) {
                    if (acted[k] && units[k].kind != 0) {
                        units[k].morale += 10;
                        if (units[k].morale > 100) {
                            units[k].morale = 100;
                        }
                    }
                }
            } else {
                score -= 20;
            }

            // A second clamp is needed because the missed-bonus penalty can push the score below
            // zero again.
            if (score < 0) {
                score = 0;
            }

            // Reward grows with score in steps of 20, e.g. score 65 gives 65/20+1 = 4, so bonus =
            // stageClearBonus[activeFlagCount]*4/5. activeFlagCount must index stageClearBonus.
            bonus = stageClearBonus[activeFlagCount] * (score / 20 + 1) / 5;
            rankScore += score;
            gold += bonus;
            cumulativeTurns += turnNumber;
            totalDefeats += defeatCount;
        }

        return result;
    }

    // Stores on each reachable cell the most movement points left on arrival
    private void floodReach(byte moveClass, int steps, int points, int x, int y, int targetBand) {
        // A cell is revisited only when it is reached with more points than before, so the
        // recursion stops once no path improves on a stored value. Values are kept as bytes, so
        // points above 127 wrap.
        if (saveData[columns * y + x] == -1 || points > saveData[columns * y + x]) {
            saveData[columns * y + x] = (byte) points;
            // steps limits path length separately from points. With steps 0 only the start cell is
            // marked; a negative start marks nothing beyond it.
            --steps;
            if (steps >= 0) {
                for (int dir = 0; dir <= 3; ++dir) {
                    int nextX = x;
                    int nextY = y;
                    if (dir == 0) {
                        nextX = x + 1;
                    } else if (dir == 1) {
                        nextX = x - 1;
                    } else if (dir == 2) {
                        nextY = y + 1;
                    } else if (dir == 3) {
                        nextY = y - 1;
                    }

                    if (nextX >= 0 && nextX < columns && nextY >= 0 && nextY < rows && terrainCodes[indexOf(nextX, nextY)] != -1) {
                        // Terrain code -1 was excluded just above, so the code is a valid column
                        // of Unit.moveCost only if the terrain table holds no other negative
                        // values.
                        int left = points - Unit.moveCost[moveClass][terrainCodes[indexOf(nextX, nextY)]];
                        short band = bandOf(cellLinks[indexOf(nextX, nextY)]);
                        // A neighbour is entered only if the move cost leaves points at or above
                        // zero and its band is -1, the target band, or 2 or 0 when moveClass is 2.
                        if (left >= 0 && (band == -1 || band == targetBand || moveClass == 2 && (band == 2 || band == 0))) {
                            floodReach(moveClass, steps, left, nextX, nextY, targetBand);
                        }
                    }
                }
            }
        }

    }



   // Walks back from (x, y) to the start cell over the cost map and records the route in pathX/pathY.
   private int traceRoute(byte moveClass, int startX, int startY, int x, int y) {
      int step = 0;
      if(x == startX && y == startY) {
         this.pathX[0] = x;
         this.pathY[0] = y;
         step = 0;
      } else {
         // The neighbour this cell was reached from holds this cell's cost minus its own entry
         // cost, so a neighbour matching that value lies one step nearer the start.
         byte expected = (byte)(this.saveData[this.columns * y + x] + Unit.moveCost[moveClass][this.terrainCodes[this.indexOf(x, y)]]);
         // Neighbours are tried in the fixed order down, up, right, left, so ties between
         // equal-cost routes always resolve the same way.
         if(y + 1 < this.rows && this.saveData[this.columns * (y + 1) + x] == expected) {
            // The step count comes back from the start end, so index 0 is the start cell and each
            // later index is one cell closer to (x, y).
            step = this.traceRoute(moveClass, startX, startY, x, y + 1) + 1;
         } else if(y - 1 >= 0 && this.saveData[this.columns * (y - 1) + x] == expected) {
            step = this.traceRoute(moveClass, startX, startY, x, y - 1) + 1;
         } else if(x + 1 < this.columns && this.saveData[this.columns * y + x + 1] == expected) {
            step = this.traceRoute(moveClass, startX, startY, x + 1, y) + 1;
         } else if(x - 1 >= 0 && this.saveData[this.columns * y + x - 1] == expected) {
            step = this.traceRoute(moveClass, startX, startY, x - 1, y) + 1;
         }

         // If no neighbour matches, step stays 0 and this cell overwrites slot 0; pathX and pathY
         // hold 24 entries, so routes longer than 23 steps run past the arrays.
         this.pathX[step] = x;
         this.pathY[step] = y;
      }

      return step;
   }

   private int indexOf(int x, int y) {
      return this.columns * y + x;
   }

   /**
    * Splits a value into five bands of width 2, 14, 15, 9 and the rest; -1 maps to band -1. For
    * example 20 falls in band 2.
    */
   private static byte bandOf(short value) {
      byte band;
      if(value == -1) {
         band = -1;
      } else if(value < 2) {
         band = 0;
      } else if(value < 16) {
         band = 1;
      } else if(value < 31) {
         band = 2;
      } else if(value < 40) {
         band = 3;
      } else {
         band = 4;
      }

      return band;
   }

   /**
    * Offset inside the band chosen by bandOf; for example 20 gives 20 - 2 - 14 = 4.
    */
   private static byte bandOffset(short value) {
      byte offset;
      if(value < 2) {
         offset = (byte)value;
      } else if(value < 16) {
         offset = (byte)(value - 2);
      } else if(value < 31) {
         offset = (byte)(value - 2 - 14);
      } else if(value < 40) {
         offset = (byte)(value - 2 - 14 - 15);
      } else {
         offset = (byte)(value - 2 - 14 - 15 - 9);
      }

      return offset;
   }

   /**
    * Inverse of bandOf and bandOffset: band 2 with offset 4 gives 4 + 2 + 14 = 20. Any band above
    * 3, including -1, is treated as the last band.
    */
   private static short bandToValue(byte band, short offset) {
      short value;
      if(band == 0) {
         value = offset;
      } else if(band == 1) {
         value = (short)(offset + 2);
      } else if(band == 2) {
         value = (short)(offset + 2 + 14);
      } else if(band == 3) {
         value = (short)(offset + 2 + 14 + 15);
      } else {
         value = (short)(offset + 2 + 14 + 15 + 9);
      }

      return value;
   }

   /**
    * Adds 2% per point of attackStat with integer division; for example power 50 at attackStat 5 gives 50 * 110 / 100
    * = 55.
    */
   private static int scaledValue(int weaponId, byte attackStat) {
      return attackPowers[weaponId] * (attackStat * 2 + 100) / 100;
   }

   // Hit chance in percent, clamped to 0..100.
   private byte evaluateMove(byte action, Unit attacker, Unit defender, boolean counter) {
      int leaderY = -1;
      int leaderX = -1;
      int supportY = -1;
      int supportX = -1;
      if(!this.units[0].dead) {
         leaderX = this.units[0].posX;
         leaderY = this.units[0].posY;
      }

      // The distance term uses the active and target units rather than attacker and defender, so a
      // counter is penalised by the same gap as the first strike, 3 points per tile.
      int chance = 100 + accuracies[action] + attacker.speed - defender.speed - terrainPenalty[this.terrainCodes[this.indexOf(defender.posX, defender.posY)]]
            - (Math.abs(this.activeUnit.posX - this.targetUnit.posX) + Math.abs(this.activeUnit.posY - this.targetUnit.posY)) * 3;
      if(defender.kind == 4) {
         chance -= 15;
      }

      for(int slot = 0; slot < MAX_PARTY; ++slot) {
         if(this.acted[slot] && this.units[slot].kind == 1 && !this.units[slot].dead) {
            supportX = this.units[slot].posX;
            supportY = this.units[slot].posY;
            break;
         }
      }

      // Support only applies when neither side is itself kind 1; the first acted, living kind 1
      // unit is the one counted.
      if(supportX != -1 && attacker.kind != 1 && defender.kind != 1) {
         // This test decides whether the attacker is on the side of kind 3 for the first strike or
         // kind 4 for a counter. That side gains from nearby support and the leader's charge, and
         // the other side loses by them.
         if(!counter && this.activeKind == 3 || counter && this.activeKind == 4) {
            if(Math.abs(attacker.posX - supportX) + Math.abs(attacker.posY - supportY) <= 3) {
               chance += 10;
            }
         } else if(Math.abs(defender.posX - supportX) + Math.abs(defender.posY - supportY) <= 3) {
            chance -= 10;
         }
      }

      if(!counter && this.activeKind == 3 || counter && this.activeKind == 4) {
         short charge = attacker.morale;
         // The leader's charge only counts above 25 and within 3 tiles; units of kind 0 get no
         // bonus.
         if(leaderX != -1 && attacker.kind != 0 && Math.abs(leaderX - attacker.posX) + Math.abs(leaderY - attacker.posY) <= 3 && charge > 25) {
            if(charge <= 50) {
               chance += 10;
            } else if(charge <= 75) {
               chance += 20;
            } else {
               chance += 30;
            }
         }
      } else {
         short charge = defender.morale;
         if(leaderX != -1 && defender.kind != 0 && Math.abs(leaderX - defender.posX) + Math.abs(leaderY - defender.posY) <= 3 && charge > 25) {
            if(charge <= 50) {
               chance -= 5;
            } else if(charge <= 75) {
               chance -= 10;
            } else {
               chance -= 15;
            }
         }
      }

      if(chance > 100) {
         chance = 100;
      }

      if(chance < 0) {
         chance = 0;
      }

      // The clamp keeps the result within 0..100, so the byte cast cannot overflow.
      return (byte)chance;
   }

   private int randomizedScore(int damage) {
      // Action 29 has no entry in the range tables. A kind 6 unit gains 20% at range 1 and a kind
      // 7 unit gains 20% at longer ranges.
      if(this.activeAction != 29 && (maxRanges[this.activeAction] == 1 && this.activeUnit.kind == 6 || maxRanges[this.activeAction] > 1 && this.activeUnit.kind == 7)) {
         damage = damage * 120 / 100;
      }

      short charge;
      if(this.activeKind == 4 && !this.units[0].dead && this.targetUnit.kind != 0 && Math.abs(this.units[0].posX - this.targetUnit.posX) + Math.abs(this.units[0].posY - this.targetUnit.posY) <= 3 && (charge = this.targetUnit.morale) > 25) {
         int percent;
         if(charge <= 50) {
            percent = 95;
         } else if(charge <= 75) {
            percent = 90;
         } else {
            percent = 80;
         }

         damage = damage * percent / 100;
      }

      // Damage up to 29 spreads by about plus or minus 20%, larger damage by about plus or minus
      // 10%; for example 20 becomes 16..24 and 50 becomes 45..55 if Game.random(n) returns 0..n-1.
      if(damage / 10 <= 2) {
         return damage + Game.random(damage / 5 * 2 + 1) - damage / 5;
      }

      return damage + Game.random(damage / 10 * 2 + 1) - damage / 10;
   }

   private boolean isLegalMove(int fromX, int fromY, int toX, int toY, int action, boolean counter) {
      Unit unit = this.activeUnit;
      if(counter) {
         unit = this.targetUnit;
      }

      boolean result = false;
      boolean reachable;
      if(action != 29) {
         int maxRange = maxRanges[action];
         // Type 2 units gain one extra tile of range, but only for actions whose range is above 1.
         if(unit.kind == 2 && maxRange > 1) {
            maxRange++;
         }

         if(STRAIGHT_LINE_ONLY[action] == 1) {
            // straight line along a row or a column
            if((fromX != toX || Math.abs(toY - fromY) < minRanges[action] || Math.abs(toY - fromY) > maxRange)
                  && (fromY != toY || Math.abs(toX - fromX) < minRanges[action] || Math.abs(toX - fromX) > maxRange)) {
               return result;
            }

            reachable = true;
         } else {
            if(STRAIGHT_LINE_ONLY[action] != 0 || Math.abs(toY - fromY) + Math.abs(toX - fromX) < minRanges[action]
                  || Math.abs(toY - fromY) + Math.abs(toX - fromX) > maxRange) {
               return result;
            }

            reachable = true;
         }
      } else {
         // The facing sign comes from cursorX, so every forward distance below is measured toward
         // the cursor side.
         int dir = this.cursorX >= toX ? 1 : -1;
         switch(unit.kind) {
         case 1:
         case 3:
            if((fromX - toX) * dir <= 2 && (fromX - toX) * dir >= 1) {
               break;
            }

            return result;
         case 2:
            // A result set here survives the return below, so kind 2 also reaches 2 to 4 tiles
            // straight ahead, besides the 1-tile forward arc.
            if((fromX - toX) * dir >= 1 && (fromX - toX) * dir <= 4 && toY == fromY) {
               result = true;
            }

            if((fromX - toX) * dir == 1 && Math.abs(toY - fromY) <= 1) {
               break;
            }

            return result;
         case 4:
            if((fromX - toX) * dir <= 3 && (fromX - toX) * dir >= 1 && Math.abs(fromY - toY) <= 1) {
               break;
            }

            return result;
         case 5:
            if((fromX - toX) * dir >= 1 && (fromX - toX) * dir <= 2 && toY == fromY) {
               result = true;
            }

            if((fromX - toX) * dir == 1 && Math.abs(toY - fromY) <= 1) {
               break;
            }

            return result;
         case 6:
            if(Math.abs(fromX - toX) <= 1 && Math.abs(fromY - toY) <= 1) {
               break;
            }

            return result;
         case 7:
            if((fromX - toX) * dir <= 5 && (fromX - toX) * dir >= 3 && Math.abs(fromY - toY) <= 1) {
               break;
            }

            return result;
         case 8:
            if((fromX - toX) * dir <= 6 && (fromX - toX) * dir >= 2 && toY == fromY) {
               break;
            }

            return result;
         default:
            return result;
         }

         reachable = true;
      }

      result = reachable;
      return result;
   }

   /**
    * Picks a track from phase and currentStage: 4 when phase is 0, otherwise 1 up to level 6 and 2
    * after that. It plays without looping.
    */
   public static void playBattleMusic() {
      byte track;
      if(phase == 0) {
         track = 4;
      } else if(currentStage <= 6) {
         track = 1;
      } else {
         track = 2;
      }

      SoundManager.play(track, false);
   }

   public final void paint(ImageBank images) {
      switch(this.mode) {
      case 0:
         this.drawScene(images);
         return;
      case 1:
      case 3:
         this.drawLoadingScreen(images);
         break;
      case 2:
         this.drawScreen(images);
         return;
      default:
         break;
      }
   }



  private void drawScene(ImageBank bank) {
    drawBoardStatus(bank);
    bank.resetClip();
    bank.setColorValue(6382687);
    bank.fillRect(0, 0, 240, 186);
    drawTerrain(bank);
    drawUnits(bank);
    SpriteAtlas.drawCellAt(bank, 88, 0, 0, 0);
    this.loadingFont.drawString(bank, 6, 4, (new StringBuffer()).append("STAGE0").append(currentStage + 
          1).toString());
    this.whiteBodyText.drawString(bank, 182, 4, "TURN:");
    // Adding 1000 and dropping the first character gives a zero-padded three-digit turn, for
    // example 7 becomes "1007" and then "007". Turn 1000 or more would lose its leading digit.
    this.pageFont.drawString(bank, 216, 5, ((new StringBuffer()).append(this.turnNumber + 1000)
        .append("").toString())
        .substring(1));
    if (this.animating && this.mode2 == 25)
      for (int i = 0; i < this.defeatedCount; i++)
        SpriteAtlas.drawCellAt(bank, 28, this.defeatedUnits[i].posX * 25 - this.scrollX + 12, 18 + (this.defeatedUnits[i]
            .posY + 1) * 24, 0);  
    if ((this.mode2 == 0 || this.mode2 == 5 || this.mode2 == 3 || this.mode2 == 14) && this.attackCount == 10) {
      // Tooltip with name and HP of the unit under the cursor
      byte band = bandOf(this.cellLinks[indexOf(this.cursorX, this.cursorY)]);
      byte offset = bandOffset(this.cellLinks[indexOf(this.cursorX, this.cursorY)]);
      if (band == 3 || band == 4) {
        bank.resetClip();
        int frameX = (this.cursorX + 1) * 25 - this.scrollX - 3;
        int textCenterX = frameX + 35;
        // A negative value means the tooltip would start above the top of the screen. The tall
        // frame 32 is then drawn below the cursor row instead.
        int frameY = 18 + this.cursorY * 24 - bank.getImageHeight(50) + 6;
        int offsetY = 0;
        if (frameY < 0) {
          offsetY = 2;
          frameY += SpriteAtlas.frameHeights[32] + 24 - 8;
          // Past x 160 the frame is mirrored and shifted to the left of the cursor so it stays on
          // the 240-wide screen.
          if (frameX > 160) {
            frameX = this.cursorX * 25 - this.scrollX - SpriteAtlas.frameWidths[32];
            textCenterX = frameX + 36;
            SpriteAtlas.drawSpriteFlipped(bank, 32, frameX, frameY, 1);
          } else {
            SpriteAtlas.drawSpriteById(bank, 32, frameX, frameY);
          } 
        } else if (frameX > 160) {
          frameX = this.cursorX * 25 - this.scrollX - SpriteAtlas.frameWidths[31];
          textCenterX = frameX + 36;
          SpriteAtlas.drawSpriteFlipped(bank, 31, frameX, frameY, 1);
        } else {
          SpriteAtlas.drawSpriteById(bank, 31, frameX, frameY);
        } 
        String hpText = "Hp ";
        if (band == 3) {
          hpText = (new StringBuffer()).append(hpText).append(this.units[offset].hp).append("/")
            
            .append(this.units[offset].maxHp).toString();
        } else {
          // Enemies whose hp and maxHp are both 1000 or more show "???/???" instead of their
          // numbers.
          hpText = (this.enemyUnits[offset].maxHp >= 1000 && this.enemyUnits[offset].hp >= 1000) ? (new StringBuffer()).append(hpText).append("???/???").toString() : (new StringBuffer()).append(hpText).append(this.enemyUnits[offset].hp).append("/")
            
            .append(this.enemyUnits[offset].maxHp).toString();
        }
        String nameText = (band == 3) ? Texts.pilotNames[this.units[offset].kind] : Texts.pilotNames[this.enemyUnits[offset].kind];
        this.arrowText.drawAligned(bank, textCenterX, frameY + 3 + offsetY, nameText, (byte)1);
        this.arrowText.drawAligned(bank, textCenterX, frameY + 12 + 3 + offsetY, hpText, (byte)1);
      } 
    } else if (this.mode2 == 25 && !this.animating) {
      int frameX = (this.cursorX + 1) * 25 - this.scrollX - 3;
      int textCenterX = frameX + 35;
      int offsetY = 0;
      int frameY = 18 + this.cursorY * 24 - bank.getImageHeight(50) + 6;
      if (frameY < 0) {
        offsetY = 2;
        frameY += SpriteAtlas.frameHeights[32] + 24 - 8;
        if (frameX > 160) {
          frameX = this.cursorX * 25 - this.scrollX - SpriteAtlas.frameWidths[32];
          textCenterX = frameX + 33;
          SpriteAtlas.drawSpriteFlipped(bank, 32, frameX, frameY, 1);
        } else {
          SpriteAtlas.drawSpriteById(bank, 32, frameX, frameY);
        } 
      } else if (frameX > 160) {
        frameX = this.cursorX * 25 - this.scrollX - SpriteAtlas.frameWidths[31];
        textCenterX = frameX + 33;
        SpriteAtlas.drawSpriteFlipped(bank, 31, frameX, frameY, 1);
      } else {
        SpriteAtlas.drawSpriteById(bank, 31, frameX, frameY);
      } 
      this.arrowText.drawAligned(bank, textCenterX, frameY + 3 + offsetY, "DEFEATED!!", (byte)1);
      this.arrowText.drawAligned(bank, textCenterX, frameY + 12 + 3 + offsetY, (new StringBuffer())
          .append("SP +").append(this.animSpeed).toString(), (byte)1);
    } else {
      if (this.mode2 == 7 || 
        this.mode2 == 20 || (this.mode2 == 22 && this.animFrame > 61)) {
        if (this.targetKind == 2 || this.targetKind == 0) {
          if (this.animFrame > this.attackDeadline && !this.attackMade) {
            // targetIndex is a flat cell index in row-major order. Dividing by columns gives the
            // row and the remainder gives the column.
            int hitX = this.targetIndex % this.columns;
            int hitY = this.targetIndex / this.columns;
            int x = hitX * 25 - this.scrollX + 12;
            int y = 18 + (hitY + 1) * 24;
            if (SLOT_KIND[this.activeAction] == 0 || SLOT_KIND[this.activeAction] == 1)
              if (this.activeAction == 0 || this.activeAction == 11 || this.activeAction == 13) {
                SpriteAtlas.drawCellAt(bank, 0, x, y, 0);
              } else if (this.activeAction == 1) {
                SpriteAtlas.drawCellAt(bank, 1, x, y, 0);
              } else {
                SpriteAtlas.drawCell(bank, 68, 1, x, y, 0);
              }  
          }
        } else if (this.animFrame > this.attackDeadline) {
          // If the target is kind 5 and holds a counter weapon of kind 0 or 1, the active unit is
          // the attacker only in mode 20. Otherwise the active unit attacks in modes 7 and 22.
          boolean activeStrikes = (this.targetUnit.kind == 5 && this.defenderWeapon != -1 && (SLOT_KIND[this.defenderWeapon] == 0 || SLOT_KIND[this.defenderWeapon] == 1)) ? ((this.mode2 == 20)) : ((this.mode2 == 7 || this.mode2 == 22));
          int hitX;
          int hitY;
          Unit struckUnit;
          byte weaponType;
          if (!activeStrikes) {
            hitX = this.activeUnit.posX;
            hitY = this.activeUnit.posY;
            struckUnit = this.activeUnit;
            weaponType = this.defenderWeapon;
          } else {
            hitX = this.targetUnit.posX;
            hitY = this.targetUnit.posY;
            struckUnit = this.targetUnit;
            weaponType = this.activeAction;
          } 
          int x = hitX * 25 - this.scrollX + 12;
          int y = 18 + (hitY + 1) * 24;
          if (SLOT_KIND[weaponType] == 0 || SLOT_KIND[weaponType] == 1)
            if (weaponType == 0 || weaponType == 11 || weaponType == 13) {
              struckUnit.drawEffect(bank, 35, x, y);
            } else if (weaponType == 1) {
              struckUnit.drawEffect(bank, 36, x, y);
            } else {
              struckUnit.drawEffect(bank, 37, x, y);
            }  
          hitX = hitX * 25 - this.scrollX;
          int yPos = 18 + (hitY + 1) * 24 - 12 - SpriteAtlas.cellOffsetYs[8];
          int state;
          if (this.mode2 == 22) {
            this.hitFont.drawAligned(bank, hitX + this.hitOffsetX[0], yPos + this.hitOffsetY[0] - this.attackCount * 2, (new StringBuffer())
                
                .append(this.hitDamage[0]).append("").toString(), (byte)1);
          } else {
            // Damage numbers rise one after another; -2 is a miss, -1 shows nothing
            for (int p = 0; p < 12; p++) {
              // Each damage number p starts 2 frames after the one before it and rises 2 pixels
              // per frame. Entries with state 4 or above are not drawn.
              state = this.attackCount - p * 2;
              if (state <= 3)
                if (this.hitDamage[p] == -2) {
                  this.hitFont.drawAligned(bank, hitX + this.hitOffsetX[p], yPos + this.hitOffsetY[p] - state * 2, "miss", (byte)1);
                } else if (this.hitDamage[p] != -1) {
                  this.hitFont.drawAligned(bank, hitX + this.hitOffsetX[p], yPos + this.hitOffsetY[p] - state * 2, (new StringBuffer())
                      
                      .append(this.hitDamage[p]).append("").toString(), (byte)1);
                }  
            } 
          } 
        } 
      } else {
        if (this.mode2 == 12) {
          drawCircleWipe(bank);
        } else if (this.mode2 == 21) {
          bank.resetClip();
          // The projectile moves in 7 steps from the attacker's cell to the target's cell. At
          // attackCount 7 it reaches the target.
          bank.drawImage(51, this.activeUnit.posX * 25 + 0 + this.attackCount * (this.targetUnit.posX - this.activeUnit.posX) * 25 / 7 - this.scrollX, this.activeUnit.posY * 24 + 18 + this.attackCount * (this.targetUnit.posY - this.activeUnit.posY) * 24 / 7);
        } else if (this.mode2 == 22) {
          int boardRadius = 0;
          if (Math.abs(this.units[0].posY - 3) > 0)
            boardRadius = Math.abs(this.units[0].posY - 3); 
          // The check uses posY+1, but the value stored uses posY. The wider of the two
          // distances from row 3 narrows the border.
          if (Math.abs(this.activeUnit.posY + 1 - 3) > boardRadius)
            boardRadius = Math.abs(this.activeUnit.posY - 3); 
          int maxBorderWidth = 3 - boardRadius;
          // The border grows over the first 6 frames, up to 24 pixels per remaining row, and then
          // stays fixed.
          int clipHeight = (this.animFrame <= 6) ? (24 * maxBorderWidth * this.animFrame / 6) : (24 * maxBorderWidth);
          clipHeight -= 12;
          if (this.animFrame < 29) {
            if (this.animFrame > 6)
              bank.drawImage(62, 0, 18 + 48 + SpriteAtlas.cellHeights[88]); 
            // The ally sprite slides in from the right during frames 10 to 18. At frame 10 the
            // offset is 10+8*230/8, which is 240.
            int horizontalOffset = (this.animFrame > 18) ? 10 : (10 + (18 - this.animFrame) * 230 / 8);
            // The enemy sprite slides in during frames 18 to 25. At frame 18 the offset is 187+53,
            // which is 240.
            int enemyOffset = (this.animFrame > 25) ? 187 : (187 + (25 - this.animFrame) * 53 / 7);
            if (this.animFrame > 18)
              SpriteAtlas.drawSpriteById(bank, SpriteAtlas.portraitSprites[this.activeUnit.kind], enemyOffset, 6 + 48 + SpriteAtlas.cellHeights[88]); 
            if (this.animFrame > 10)
              SpriteAtlas.drawSpriteById(bank, SpriteAtlas.portraitSprites[0], horizontalOffset, 6 + 48 + SpriteAtlas.cellHeights[88]); 
          } 
          // Clouds are placed once at frame 29. Each cloud is 24 to 143 pixels to the right of the
          // previous one, wrapping at 240.
          if (this.animFrame == 29) {
            this.cloudX[0] = Game.random(240);
            this.cloudY[0] = 24 + Game.random(60);
            for (int i = 1; i < 10; i++) {
              this.cloudX[i] = (this.cloudX[i - 1] + 24 + Game.random(120)) % 240;
              this.cloudY[i] = 24 + Game.random(60);
            } 
          } 
          bank.resetClip();
          if (maxBorderWidth != 0)
            drawBorder(bank, clipHeight); 
        } 
      } 
    } 
    if (this.mode2 == 23 || this.mode2 == 24) {
      SpriteAtlas.drawCellAt(bank, 32, 10, 30, 0);
      SpriteAtlas.drawSpriteById(bank, 154, 28, 65);
      this.captionFont.drawString(bank, 55, 74, "Total turns:");
      this.bodyText.drawString(bank, 162, 74, (new StringBuffer()).append(this.turnNumber).append("").toString());
      if (this.mode2 == 23) {
        this.titleFont.drawAligned(bank, 120, 51, "MISSION COMPLETED!!", (byte)1);
        this.captionFont.drawString(bank, 55, 84, "Defeats:");
        this.bodyText.drawString(bank, 162, 84, (new StringBuffer()).append(this.defeatCount).append("").toString());
        this.captionFont.drawString(bank, 55, 94, "Continue:");
        this.bodyText.drawString(bank, 162, 94, (new StringBuffer()).append(this.continuesUsed[currentStage]).append("").toString());
        this.captionFont.drawString(bank, 55, 104, "Rank:");
        // The rank sprite is score/20, from 0 to 4. A score of 100 or more draws no rank.
        switch (this.score / 20) {
          case 0:
            SpriteAtlas.drawSpriteById(bank, 119, 162, 105);
            break;
          case 1:
            SpriteAtlas.drawSpriteById(bank, 120, 162, 105);
            break;
          case 2:
            SpriteAtlas.drawSpriteById(bank, 121, 162, 105);
            break;
          case 3:
            SpriteAtlas.drawSpriteById(bank, 122, 162, 105);
            break;
          case 4:
            SpriteAtlas.drawSpriteById(bank, 123, 162, 105);
            break;
        } 
        this.captionFont.drawString(bank, 55, 124, "Bonus:");
        this.bodyText.drawString(bank, 162, 124, (new StringBuffer()).append(this.bonus).append("").toString());
      } else {
        this.titleFont.drawAligned(bank, 120, 51, "MISSION FAILED!!", (byte)1);
        this.captionFont.drawString(bank, 79, 91, "Retry");
        this.captionFont.drawString(bank, 79, 101, "Back to Title");
        this.arrowFont.drawString(bank, 71, 91 + this.listIndex * 10, ">");
      } 
    } else if ((this.mode2 == 1 && this.attackCount >= 3) || this.mode2 == 2 || this.mode2 == 16 || this.mode2 == 8 || this.mode2 == 4 || this.mode2 == 9) {
      drawMenu(bank);
    } else if (this.mode2 == 19) {
      SpriteAtlas.drawBar(bank, 0, 56, 240);
      SpriteAtlas.drawGroup(bank, 15, 27 + 100 * this.cursorX, 107);
      SpriteAtlas.drawSpriteById(bank, 134, 27 + 100 * this.cursorX + 5 - this.animFrame % 3, 110);
      SpriteAtlas.drawSpriteById(bank, 132, 27 + 100 * this.cursorX + 75 + this.animFrame % 3, 110);
      this.arrowText.drawAligned(bank, 70, 63, Texts.pilotNames[this.activeUnit.kind], (byte)1);
      this.arrowText.drawAligned(bank, 170, 63, Texts.pilotNames[this.targetUnit.kind], (byte)1);
      this.arrowText.drawAligned(bank, 120, 63, "VS", (byte)1);
      this.numberFont.drawString(bank, 21, 71, "HP");
      this.numberFont.drawString(bank, 21, 83, "Act");
      this.numberFont.drawString(bank, 21, 95, "Acc");
      // Only hp is checked here. Any unit with hp of 1000 or more shows "???/???".
      if (this.activeUnit.hp >= 1000) {
        this.arrowText.drawAligned(bank, 70, 73, "???/???", (byte)1);
      } else {
        this.arrowText.drawAligned(bank, 70, 73, (new StringBuffer())
            .append(this.activeUnit.hp).append("/").append(this.activeUnit.maxHp).toString(), (byte)1);
      } 
      if (this.targetUnit.hp >= 1000) {
        this.arrowText.drawAligned(bank, 170, 73, "???/???", (byte)1);
      } else {
        this.arrowText.drawAligned(bank, 170, 73, (new StringBuffer())
            .append(this.targetUnit.hp).append("/").append(this.targetUnit.maxHp).toString(), (byte)1);
      } 
      if (this.activeAction != -1)
        this.arrowText.drawAligned(bank, 70, 85, Texts.weaponNames[this.activeAction], (byte)1); 
      if (this.defenderWeapon != -1) {
        this.arrowText.drawAligned(bank, 170, 85, Texts.weaponNames[this.defenderWeapon], (byte)1);
      } else {
        // A defender with no weapon (-1) shows weaponNames[28] instead.
        this.arrowText.drawAligned(bank, 170, 85, Texts.weaponNames[28], (byte)1);
      } 
      this.arrowText.drawAligned(bank, 70, 97, (new StringBuffer())
          .append(evaluateMove(this.activeAction, this.activeUnit, this.targetUnit, false)).append("%").toString(), (byte)1);
      // Accuracy is hidden when the defender has no weapon or has weapon 27.
      if (this.defenderWeapon != -1 && this.defenderWeapon != 27)
        this.arrowText.drawAligned(bank, 170, 97, (new StringBuffer())
            .append(evaluateMove(this.defenderWeapon, this.targetUnit, this.activeUnit, true)).append("%").toString(), (byte)1); 
      this.arrowText.drawAligned(bank, 70, 110, "Select Weapon", (byte)1);
      this.arrowText.drawAligned(bank, 170, 110, "Confirm", (byte)1);
    } else if (this.mode2 == 26) {
      boolean evenPage = (this.listIndex % 2 == 0);
      // Even listIndex values pass true for both flags, and odd values pass false for both.
      drawDialoguePanel(bank, evenPage, evenPage, pageSpeakers[this.sceneId][this.listIndex]);
    } 
    this.bodyText.drawAligned(bank, 120, 188, this.message, (byte)1);
  }



  private void drawCircleWipe(ImageBank bank) {
    bank.resetClip();
    bank.setRgbColor(0, 0, 0);
    if (this.attackCount <= 18) {
      // Blocks grow diagonally across the 8x8 grid to cover the screen
      int diagonalRank, frame = this.attackCount;
      bank.setColorValue(0);

      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 8; j++) {
          diagonalRank = i - j;
          // Cells are ranked by their diagonal distance from the top-left corner: above the
          // diagonal it is 2i-j, below it is 2j-i. A cell joins the wipe when this rank falls
          // within the last 4 values of the frame. Its size then counts up, for example rank 2 at
          // frame 5 gives size 3.
          diagonalRank = (diagonalRank > 0) ? (i + diagonalRank) : (j - diagonalRank);
          if (diagonalRank >= frame - 3 && diagonalRank <= frame) {
            this.wipeSizes[i][j] = frame - diagonalRank;
          }
          // wipeSizes keeps each cell's last size between frames. A cell that has dropped out of
          // the four-value window keeps its final size, so the covered area only grows.
          if (this.wipeSizes[i][j] > 0) {
            int blockSize = this.wipeSizes[i][j];
            // Size 3 is a full cell of 240/8 by 168/8, which is 30 by 21 pixels. The +1 pixel
            // overlaps neighbouring cells so no seam lines show between them.
            int width = (240 * blockSize / 3 / 8 + 1);
            int height = (168 * blockSize / 3 / 8 + 1);
            int drawX = 240 * i / 8 + 15 - width / 2;
            int drawY = 168 * j / 8 + 10 - height / 2;

            bank.fillRect(drawX, drawY + 0 + 18 + 1, width, height);
          }
        }
      }
    } else {
      int width, height;

      // Blocks shrink from the opposite corner to reveal the screen again
      this.wipeFrame = 18 - (this.attackCount - 18 - 10);
      bank.setColorValue(0);
      for (int i = 0; i < 8; i++) {
        for (int j = 0; j < 8; j++) {
          int diagonalRank = i - j;
          diagonalRank = (diagonalRank > 0) ? (i + diagonalRank) : (j - diagonalRank);

          if (diagonalRank >= this.wipeFrame - 3 && diagonalRank <= this.wipeFrame) {
            // The rank is measured from the top-left, but the write goes to the mirrored cell.
            // That makes the reveal start from the bottom-right corner.
            this.wipeSizes[8 - i - 1][8 - j - 1] = this.wipeFrame - diagonalRank;
          }

          if (this.wipeSizes[i][j] > 0) {
            int blockSize = this.wipeSizes[i][j];
            // Here there is no +1, unlike the covering pass. Size 0 draws nothing, so fully shrunk
            // cells leave the screen visible.
            width = 240 * blockSize / 3 / 8;
            height = 168 * blockSize / 3 / 8;
            int drawX = 240 * i / 8 + 15 - width / 2;
            int drawY = 168 * j / 8 + 10 - height / 2;

            bank.fillRect(drawX, drawY + 0 + 18, width, height);
          }
        }
      }

      int x = (240 - bank.getImageWidth(60)) / 2;
      int y = (186 - bank.getImageHeight(60)) / 2;

      // The phase field chooses which of the two centred banner images appears over the wipe.
      if (phase == 0) {
        bank.drawImage(60, x, y);
      } else {
        bank.drawImage(59, x, y);
      }
    }
  }

  /**
   * The frame 156 sprite is drawn as a bottom corner on the left, then flipped into the
   * bottom-right corner. Each text is centred over its own corner.
   */
  public static void drawBanner(ImageBank bank, String leftText, String rightText) {
    short frameWidth = SpriteAtlas.frameWidths[156];
    short frameHeight = SpriteAtlas.frameHeights[156];

    ActionTable font = new ActionTable((short)77, Assets.nameFontChars, (byte)12, Assets.nameFontWidths);

    font.setOverlap(2);
    bank.resetClip();
    SpriteAtlas.drawSpriteById(bank, 156, 0, 240 - frameHeight);
    SpriteAtlas.drawSpriteFlipped(bank, 156, 240 - frameWidth, 240 - frameHeight, 1);

    font.drawAligned(bank, frameWidth >> 1, 240 - font.getHeight(), leftText, (byte)1);
    font.drawAligned(bank, 240 - frameWidth / 2, 240 - font.getHeight(), rightText, (byte)1);
  }


  private void drawLoadingScreen(ImageBank bank) {
    bank.setColorValue(0);
    bank.fillRect(0, 0, 240, 240);
    // preloadIndex is scaled so that 113 fills the 100-pixel bar. The outline is 103 wide and starts
    // 2 pixels before the fill.
    int barWidth = this.preloadIndex * 100 / 113;
    bank.resetClip();
    bank.setColorValue(16777215);
    bank.strokeRect(68, 124, 103, 9);
    bank.fillRect(70, 126, barWidth, 6);
    String text = "Now Loading ";

    for (int i = 0; i < this.animFrame; i++) {
      text = text.concat(".");
    }

    // Only "Now Loading" is measured for centring. Adding dots grows the text to the right without
    // shifting it.
    this.loadingFont.drawString(bank, 
        120 - this.loadingFont.charsWidth("Now Loading".toCharArray()) / 2, 
        120 - this.loadingFont
        .getHeight(), text);
  }

  /**
   * Redraws the whole frame each call. The branch taken depends on mode2; every branch may set the
   * two soft-key labels, which are drawn last by drawBanner.
   */
  private void drawScreen(final ImageBank bank) {
    int styleIndex;
    // The clip is reset before and after the three background cells so that no clip left over from
    // the previous frame cuts them.
    bank.resetClip();
    SpriteAtlas.drawCellAt(bank, 30, 0, 0, 0);
    SpriteAtlas.drawCellAt(bank, 31, 0, 0, 0);
    SpriteAtlas.drawCellAt(bank, 29, 22, 22, 0);
    bank.resetClip();
    // Empty labels mean no soft-key text; modes that set no label leave both keys blank.
    String leftLabel = "";
    String rightLabel = "";

    if (this.mode2 == MODE_STORY) {
      this.titleFont.drawAligned(bank, 175, 25, "STORY", (byte) 1);
      this.headerText.drawAligned(bank, 120, 4, "NEW GAME", (byte) 1);
      drawScrollList(bank, 40, 75, this.bodyText);
      rightLabel = "SKIP";
    } else if (this.mode2 == MODE_NAME_ENTRY) {
      // widest glyph width, used as the fixed spacing of the name characters
      styleIndex = 0;
      for (int i = 0; i < Assets.itemFontWidths.length; i++) {
        if (Assets.itemFontWidths[i] > styleIndex) {
          styleIndex = Assets.itemFontWidths[i];
        }
      }
      this.headerText.drawAligned(bank, 120, 4, "NEW GAME", (byte) 1);
      drawMessageBox(bank, false, 71, (byte) 1, "Please Input Your\nName.");
      SpriteAtlas.drawSpriteById(bank, SpriteAtlas.portraitSprites[0], 32, 145);
      bank.resetClip();
      SpriteAtlas.drawGroup(bank, 11, 78, 140);
      // cursorY 0 is the name row, with arrows above and below the current character. cursorY 1 is
      // the Start Game row.
      if (this.cursorY == 0) {
        SpriteAtlas.drawGroup(bank, 15, 103, 165);
        // animFrame % 3 moves the arrows by 0 to 2 pixels, making them bob. The up arrow moves up
        // and the down arrow moves down.
        SpriteAtlas.drawSpriteById(bank, 133, 120 + this.cursorX * styleIndex, 162 - this.animFrame % 3);
        SpriteAtlas.drawSpriteById(bank, 131, 120 + this.cursorX * styleIndex, 176 + this.animFrame % 3);
        leftLabel = "CONFIRM";
        rightLabel = "RESET";
      } else if (this.cursorY == 1) {
        SpriteAtlas.drawGroup(bank, 15, 103, 182);
        leftLabel = "SELECT";
        rightLabel = "CANCEL";
      }
      // substring(i, i + 1) requires callSign to hold at least six characters. It starts as six
      // spaces for this reason.
      for (int i = 0; i < 6; i++) {
        this.bodyText.drawString(bank, 121 + styleIndex * i, 167, this.callSign.substring(i, i + 1));
      }
      this.captionFont.drawAligned(bank, 143, 149, "Your Name", (byte) 1);
      this.captionFont.drawAligned(bank, 143, 184, "Start Game", (byte) 1);
    } else if (this.mode2 == MODE_VICTORY || this.mode2 == 8) {
      this.headerText.drawAligned(bank, 120, 4, "ENDING", (byte) 1);
      drawScrollList(bank, 40, 120, this.bodyText);
      bank.resetClip();
      // Fills the ending picture area before the group for mode 7 or mode 8 is drawn on top of it.
      bank.setColorValue(5199710);
      bank.fillRect(38, 58, 177, 56);
      if (this.mode2 == MODE_VICTORY) {
        SpriteAtlas.drawGroup(bank, 8, 57, 65);
      } else {
        SpriteAtlas.drawGroup(bank, 7, 57, 65);
      }
    } else if (this.mode2 == MODE_PILOT_MESSAGE) {
      this.headerText.drawAligned(bank, 120, 4, "ENDING", (byte) 1);
      // favouriteKind must be 1 or greater here, because endingTexts is indexed from
      // favouriteKind - 1.
      drawMessageBox(bank, false, 62, this.favouriteKind, Texts.endingTexts[this.favouriteKind - 1]);
    } else if (this.mode2 == 10) {
      this.headerText.drawAligned(bank, 120, 4, "ENDING", (byte) 1);
      drawScrollList(bank, 40, 75, this.bodyText);
    } else if (this.mode2 == MODE_SELECT_MISSION) {
      // On the stage map the portrait normally follows favouriteKind. When cursorX is 5 it
      // falls back to entry 0 of portraitSprites and pilotNames.
      styleIndex = this.favouriteKind;
      if (this.cursorX == 5) {
        styleIndex = 0;
      }
      bank.drawImage(100, 36, 60);
      this.titleFont.drawAligned(bank, 165, 25, "STAGE", (byte) 1);
      // cursorX is zero-based, so the displayed stage number is cursorX + 1.
      this.captionFont.drawAligned(bank, 198, 24, new StringBuffer().append("").append(this.cursorX + 1).toString(), (byte) 1);
      this.headerText.drawAligned(bank, 120, 4, "MAP", (byte) 1);
      // Eight map nodes match the eight entries of cleared. Node sprites are offset by the map
      // image origin (36, 60) plus 17 pixels to the right.
      for (int i = 0; i < 8; i++) {
        SpriteAtlas.drawSpriteById(bank, 125, SpriteAtlas.elementXs[i] + 36 + 17, SpriteAtlas.elementYs[i] + 60);
        // A cleared node draws sprite 125 a second time and skips the available-node marker.
        if (this.cleared[i]) {
          SpriteAtlas.drawSpriteById(bank, 125, SpriteAtlas.elementXs[i] + 36 + 17, SpriteAtlas.elementYs[i] + 60);
          continue;
        }
        // While activeFlagCount is 3 or less, nodes 0 to 3 are all marked available. After that,
        // only the node whose index equals activeFlagCount is marked.
        if (this.activeFlagCount <= 3) {
          if (i <= 3) {
            SpriteAtlas.drawSpriteById(bank, 126, SpriteAtlas.elementXs[i] + 36 + 17, SpriteAtlas.elementYs[i] + 60);
          }
        } else if (i == this.activeFlagCount) {
          SpriteAtlas.drawSpriteById(bank, 126, SpriteAtlas.elementXs[i] + 36 + 17, SpriteAtlas.elementYs[i] + 60);
        }
      }
      // The preview and selection marker appear only when the cursor is on an uncleared node that
      // the rule above treats as available.
      if (!this.cleared[this.cursorX] && (this.activeFlagCount <= 3 && this.cursorX <= 3 || this.activeFlagCount == this.cursorX)) {
        // The preview box appears only for nodes 0 to 3. stageRecruits maps each of these nodes to a unit
        // index, which picks both the sprite and the name. stageRecruits entries 4 to 7 are -1 and are
        // never read here, because cursorX is 3 or less on this path.
        if (this.activeFlagCount <= 3 && this.cursorX <= 3) {
          bank.resetClip();
          int spriteId = SpriteAtlas.portraitSprites[this.stageRecruits[this.cursorX]];
          bank.setColorValue(16777215);
          // The white box is 4 pixels wider and taller than the sprite, and the sprite is drawn 2
          // pixels inside it at (132, 67). The line joins the node to the box.
          bank.fillRect(130, 65, SpriteAtlas.frameWidths[spriteId] + 4, SpriteAtlas.frameHeights[spriteId] + 4);
          bank.drawLine(SpriteAtlas.elementXs[this.cursorX] + 36 + 17, SpriteAtlas.elementYs[this.cursorX] + 60 + 3, 132, SpriteAtlas.elementYs[this.cursorX] + 60 + 3);
          SpriteAtlas.drawSpriteById(bank, spriteId, 132, 67);
          this.hitFont.drawAligned(bank, 152, 110, Texts.pilotNames[this.stageRecruits[this.cursorX]], (byte) 1);
        }
        SpriteAtlas.drawSpriteById(bank, 127, SpriteAtlas.elementXs[this.cursorX] + 36 + 17, SpriteAtlas.elementYs[this.cursorX] + 60);
      }
      // The cursor ring is hidden on every fifth frame (animFrame % 5 == 0), which makes it blink.
      if (this.animFrame % 5 != 0) {
        SpriteAtlas.drawSpriteById(bank, 124, SpriteAtlas.elementXs[this.cursorX] + 36 - 6 + 17, SpriteAtlas.elementYs[this.cursorX] + 60 - 6);
      }
      SpriteAtlas.drawSpriteById(bank, SpriteAtlas.portraitSprites[styleIndex], 36, 146);
      this.hitFont.drawAligned(bank, 56, 192, Texts.pilotNames[styleIndex], (byte) 1);
      SpriteAtlas.drawGroup(bank, 13, 81, 144);
      // Shows a window of visibleCount lines starting at scrollOffset. scrollOffset + visibleCount
      // must not exceed textLines.length.
      for (int i = 0; i < this.visibleCount; i++) {
        this.bodyText.drawString(bank, 96, 152 + i * 11, this.textLines[this.scrollOffset + i]);
      }
      // The up arrow shows when earlier lines exist, and the down arrow shows when lines remain
      // below the window.
      if (this.scrollOffset != 0) {
        this.arrowText.drawString(bank, 206, 150 - this.animFrame % 3, "^");
      }
      if (this.scrollOffset + this.visibleCount < this.textLines.length) {
        this.arrowText.drawString(bank, 206, 185 + this.animFrame % 3, "@");
      }
      leftLabel = "SELECT";
      rightLabel = "MENU";
    } else {
      // Three inactive tab bars are drawn first. Each mode case then redraws its own tab from image 80
      // so that it stands out.
      SpriteAtlas.drawSprite(bank, 116, 7, 37, 19);
      SpriteAtlas.drawSprite(bank, 116, 9, 52, 19);
      SpriteAtlas.drawSprite(bank, 116, 10, 67, 19);
      // tabIndex is the tab (0 status, 1 upgrade, 2 ready). It positions the tab arrows drawn after
      // the switch.
      int tabIndex = 0;
      this.headerText.drawAligned(bank, 120, 4, "PARADE", (byte) 1);
      switch (this.mode2) {
        case 0: {
          rightLabel = "BACK";
          String rankLetter = "";
          SpriteAtlas.drawSprite(bank, 80, 7, 37, 19);
          bank.resetClip();
          SpriteAtlas.drawGroup(bank, 12, 32, 63);
          SpriteAtlas.drawGroup(bank, 10, 81, 105);
          SpriteAtlas.drawSpriteById(bank, SpriteAtlas.portraitSprites[this.activeUnit.kind], 32, 105);
          bank.resetClip();
          SpriteAtlas.drawSpriteById(bank, 149, 32, 158);
          bank.resetClip();
          this.activeUnit.drawPortrait(bank, false, 31, 54, 200);
          bank.resetClip();
          bank.setColorValue(5199710);
          bank.fillRect(87, 195, 126, 12);
          for (int i2 = 0; i2 < 3; i2++) {
            SpriteAtlas.drawSpriteById(bank, 157, 87, 165 + i2 * 14);
          }
          leftLabel = "SELECT";
          // Rank is the quotient rankScore / (activeFlagCount * 20). Skipping it when
          // activeFlagCount is 0 avoids a division by zero. With 3 flags, a score of 130 gives 130
          // / 60 = 2, which is "B". A quotient above 4 matches no case, so the letter is left
          // blank.
          if (this.activeFlagCount != 0) {
            switch (this.rankScore / (this.activeFlagCount * 20)) {
              case 0:
                rankLetter = "D";
                break;
              case 1:
                rankLetter = "C";
                break;
              case 2:
                rankLetter = "B";
                break;
              case 3:
                rankLetter = "A";
                break;
              case 4:
                rankLetter = "S";
                break;
            }
            this.bodyText.drawString(bank, 174, 67, "Rank");
            this.captionFont.drawString(bank, 205, 67, new StringBuffer().append("").append(rankLetter).toString());
          }
          if (this.cursorY == 1) {
            SpriteAtlas.drawGroup(bank, 15, 82, 107);
            SpriteAtlas.drawSpriteById(bank, 134, 87 - this.animFrame % 3, 110);
            SpriteAtlas.drawSpriteById(bank, 132, 156 + this.animFrame % 3, 110);
          } else if (this.cursorY >= 2) {
            leftLabel = "";
            // cursorY 2 to 5 select weaponIds[0..3]. A value of -1 means the slot is empty, and no
            // stats are shown for it.
            styleIndex = this.activeUnit.weaponIds[this.cursorY - 2];
            if (this.cursorY < 4) {
              SpriteAtlas.drawGroup(bank, 15, 85, 166 + (this.cursorY - 2) * 14);
              SpriteAtlas.drawSpriteById(bank, 133, 123, 166 + (this.cursorY - 2) * 14 - 2 - this.animFrame % 3);
              SpriteAtlas.drawSpriteById(bank, 131, 123, 166 + (this.cursorY - 2) * 14 + 10 + this.animFrame % 3);
            } else {
              SpriteAtlas.drawGroup(bank, 15, 85, 166 + (this.cursorY - 4) * 14);
              SpriteAtlas.drawSpriteById(bank, 133, 123, 166 + (this.cursorY - 4) * 14 - 2 - this.animFrame % 3);
              if (this.cursorY != 5) {
                SpriteAtlas.drawSpriteById(bank, 131, 123, 166 + (this.cursorY - 4) * 14 + 10 + this.animFrame % 3);
              }
            }
            if (styleIndex != -1 && (SLOT_KIND[styleIndex] == 0 || SLOT_KIND[styleIndex] == 1)) {
              int maxRange = maxRanges[styleIndex];
              // For unit kind 2, the upper range bound goes up by one, but only when the base
              // value is above 1. For example, a base of 3 shows "3-4" when the lower bound
              // differs from the base.
              if (this.activeUnit.kind == 2 && maxRange > 1) {
                maxRange++;
              }
              // When the lower bound equals the base range, a single value is shown instead of a
              // span.
              if (minRanges[styleIndex] == maxRanges[styleIndex]) {
                this.whiteBodyText.drawString(bank, 167, 197, new StringBuffer().append("Dis:  ").append(minRanges[styleIndex]).toString());
              } else {
                this.whiteBodyText.drawString(bank, 167, 197, new StringBuffer().append("Dis:  ").append(minRanges[styleIndex]).append("-").append(maxRange).toString());
              }
              this.whiteBodyText.drawString(bank, 98, 196, new StringBuffer().append("Atk:  ").append(attackPowers[styleIndex]).append("x").append(HITS_PER_ATTACK[styleIndex]).toString());
            }
          }
          this.captionFont.drawAligned(bank, 125, 108, Texts.pilotNames[this.activeUnit.kind], (byte) 1);
          this.bodyText.drawString(bank, 90, 121, "Age");
          this.bodyText.drawString(bank, 134, 121, "Height");
          // An age of -1 is shown as "??".
          if (Unit.ages[this.activeUnit.kind] == -1) {
            this.bodyText.drawString(bank, 109, 121, ": ??");
          } else {
            this.bodyText.drawString(bank, 109, 121, new StringBuffer().append(": ").append(Unit.ages[this.activeUnit.kind]).toString());
          }
          // Height is shown as "1." followed by the per-kind decimal digits, for example 7 becomes
          // "1.7m".
          this.bodyText.drawString(bank, 164, 121, new StringBuffer().append(": 1.").append(Unit.heightDecimals[this.activeUnit.kind]).append("m").toString());
          // Kind 0 has no attribute, so both the icon and the attribute text are skipped.
          if (this.activeUnit.kind != 0) {
            drawGauge(bank, 178, 108, this.activeUnit.morale);
          }
          if (this.activeUnit.kind != 0) {
            String[] attribLines = this.bodyText.wrapText(new StringBuffer().append("Attribute: ").append(Texts.attributeNames[this.activeUnit.kind]).toString().toCharArray(), 115);
            for (int i2 = 0; i2 < attribLines.length; i2++) {
              this.bodyText.drawString(bank, 90, 133 + i2 * 10, attribLines[i2]);
            }
          }
          this.captionFont.drawString(bank, 90, 155, "Warrior:");
          this.captionFont.drawString(bank, 140, 155, Texts.warriorNames[this.activeUnit.classId]);
          // scrollOffset pages the four weapon slots two at a time: page 0 shows slots 0 and 1,
          // and page 1 shows slots 2 and 3.
          if (this.scrollOffset == 0) {
            this.arrowText.drawString(bank, 213, 188 + this.animFrame % 3, "@");
            for (int i2 = 0; i2 < 2; i2++) {
              String weaponLabel = this.activeUnit.weaponIds[i2] == -1 ? "None" : Texts.weaponNames[this.activeUnit.weaponIds[i2]];
              this.bodyText.drawString(bank, 91, 168 + i2 * 14, weaponLabel);
            }
          } else if (this.scrollOffset == 1) {
            this.arrowText.drawString(bank, 213, 154 - this.animFrame % 3, "^");
            for (int i2 = 2; i2 < 4; i2++) {
              String weaponLabel = this.activeUnit.weaponIds[i2] == -1 ? "None" : Texts.weaponNames[this.activeUnit.weaponIds[i2]];
              this.bodyText.drawString(bank, 91, 168 + (i2 - 2) * 14, weaponLabel);
            }
          }
          this.bodyText.drawString(bank, 45, 67, "Turns");
          this.bodyText.drawAligned(bank, 95, 67, new StringBuffer().append(this.cumulativeTurns).append("").toString(), (byte) 2);
          this.bodyText.drawString(bank, 107, 67, "Defeats");
          this.bodyText.drawAligned(bank, 162, 67, new StringBuffer().append(this.totalDefeats).append("").toString(), (byte) 2);
          this.bodyText.drawString(bank, 107, 79, "Mech-Warriors");
          // Counts the deployed units among the nine. styleIndex is reused here as a counter.
          styleIndex = 0;
          for (int i3 = 0; i3 < MAX_PARTY; i3++) {
            if (this.deployed[i3]) {
              styleIndex++;
            }
          }
          this.bodyText.drawAligned(bank, 188, 79, new StringBuffer().append(styleIndex).append("").toString(), (byte) 2);
          this.bodyText.drawString(bank, 45, 79, "Scrap");
          this.bodyText.drawAligned(bank, 95, 79, new StringBuffer().append(this.totalContinues).append("").toString(), (byte) 2);
          SpriteAtlas.drawSpriteById(bank, 131, 36, 53);
          this.captionFont.drawString(bank, 46, 52, "Statistics");
          SpriteAtlas.drawSpriteById(bank, 131, 36, 96);
          this.captionFont.drawString(bank, 46, 95, "Profile");
          this.titleFont.drawAligned(bank, 175, 25, "STATUS", (byte) 1);
          tabIndex = 0;
          break;
        }
        case 1:
        case 6:
        case 13: {
          rightLabel = "BACK";
          leftLabel = "SELECT";
          SpriteAtlas.drawSprite(bank, 80, 9, 52, 19);
          bank.resetClip();
          SpriteAtlas.drawSpriteById(bank, 149, 32, 68);
          bank.resetClip();
          this.activeUnit.draw(bank, 31, 54, 110);
          SpriteAtlas.drawSpriteById(bank, 150, 32, 118);
          bank.resetClip();
          SpriteAtlas.drawSpriteById(bank, 150, 32, 143);
          bank.resetClip();
          SpriteAtlas.drawGroup(bank, 9, 81, 68);
          bank.resetClip();
          bank.setColorValue(5199710);
          bank.fillRect(87, 187, 126, 21);
          drawUnitStats(bank, 90, 74, this.activeUnit);
          this.captionFont.drawString(bank, 36, 56, new StringBuffer().append("Warrior: ").append(Texts.warriorNames[this.activeUnit.classId]).toString());
          this.captionFont.drawString(bank, 93, 112, "Custom Weapons");
          SpriteAtlas.drawSpriteById(bank, 157, 90, 122);
          bank.resetClip();
          this.captionFont.drawString(bank, 42, 147, "SP");
          this.bodyText.drawString(bank, 62, 147, new StringBuffer().append(this.gold).append("").toString());
          this.captionFont.drawString(bank, 42, 122, "AP");
          this.bodyText.drawString(bank, 62, 122, new StringBuffer().append("").append(this.activeUnit.getMaxAp()).toString());
          for (int i2 = 2; i2 < 4; i2++) {
            SpriteAtlas.drawSpriteById(bank, 157, 90, 136 + (i2 - 2) * 14);
          }
          // Mode 1 is browsing. Modes 6 and 13 highlight the slot row given by buySlot (2 or
          // 3). Mode 6 also shows one scroll arrow, chosen by cursorY.
          if (this.mode2 == 1) {
            if (this.cursorY == 1) {
              SpriteAtlas.drawGroup(bank, 15, 85, 42);
              SpriteAtlas.drawSpriteById(bank, 134, 92 - this.animFrame % 3, 45);
              SpriteAtlas.drawSpriteById(bank, 132, 158 + this.animFrame % 3, 45);
            } else if (this.cursorY == 2) {
              SpriteAtlas.drawGroup(bank, 15, 91, 172);
              SpriteAtlas.drawSpriteById(bank, 134, 95 - this.animFrame % 3, 175);
              SpriteAtlas.drawSpriteById(bank, 132, 166 + this.animFrame % 3, 175);
            }
          } else {
            rightLabel = "CANCEL";
            SpriteAtlas.drawGroup(bank, 15, 88, 123 + (this.buySlot - 2) * 14);
            if (this.mode2 == 6) {
              if (this.cursorY == 2) {
                SpriteAtlas.drawSpriteById(bank, 133, 130, 123 + (this.buySlot - 2) * 14 - 4 - this.animFrame % 3);
              } else {
                SpriteAtlas.drawSpriteById(bank, 131, 130, 123 + (this.buySlot - 2) * 14 + 9 + this.animFrame % 3);
              }
            }
          }
          for (int i2 = 2; i2 < 4; i2++) {
            String weaponLabel = this.activeUnit.weaponIds[i2] == -1 ? "None" : Texts.weaponNames[this.activeUnit.weaponIds[i2]];
            this.bodyText.drawString(bank, 94, 125 + (i2 - 2) * 14, weaponLabel);
          }
          // styleIndex is reused as the cost shown next to "Cost". It stays 0 for slot kinds not
          // handled below.
          styleIndex = 0;
          // Kind 4 is a part upgrade. Actions 24, 25 and 26 read the hp, attack and speed tables for
          // the unit's rank and current level. Any other action leaves the cost and the bonus at
          // 0.
          if (SLOT_KIND[this.activeAction] == 4) {
            int statGain = 0;
            switch (this.activeAction) {
              case 24:
                styleIndex = Unit.headCosts[this.activeUnit.hpLevel];
                statGain = Unit.hpGrowth[this.activeUnit.rank][this.activeUnit.hpLevel];
                break;
              case 25:
                styleIndex = Unit.armCosts[this.activeUnit.attackLevel];
                statGain = Unit.attackGrowth[this.activeUnit.rank][this.activeUnit.attackLevel];
                break;
              case 26:
                styleIndex = Unit.legCosts[this.activeUnit.speedLevel];
                statGain = Unit.speedGrowth[this.activeUnit.rank][this.activeUnit.speedLevel];
                break;
            }
            this.whiteBodyText.drawString(bank, 95, 188, new StringBuffer().append("+  ").append(statGain).toString());
          } else if (SLOT_KIND[this.activeAction] == 1) {
            styleIndex = ITEM_PRICES[this.activeAction];
            int maxRange = maxRanges[this.activeAction];
            if (this.activeUnit.kind == 2 && maxRange > 1) {
              maxRange++;
            }
            if (minRanges[this.activeAction] == maxRanges[this.activeAction]) {
              this.whiteBodyText.drawString(bank, 95, 188, new StringBuffer().append("Dis:  ").append(minRanges[this.activeAction]).toString());
            } else {
              this.whiteBodyText.drawString(bank, 95, 188, new StringBuffer().append("Dis:  ").append(minRanges[this.activeAction]).append(" - ").append(maxRange).toString());
            }
            this.whiteBodyText.drawString(bank, 95, 198, new StringBuffer().append("Atk:  ").append(attackPowers[this.activeAction]).append(" x ").append(HITS_PER_ATTACK[this.activeAction]).toString());
            String ammoLabel = "Ammo: ";
            if (ammo[this.activeAction] == -1) {
              ammoLabel = new StringBuffer().append(ammoLabel).append("/").toString();
            } else {
              ammoLabel = new StringBuffer().append(ammoLabel).append(ammo[this.activeAction]).toString();
            }
            this.whiteBodyText.drawString(bank, 165, 188, ammoLabel);
            String accuracyLabel = "Acc: ";
            // A negative accuracy already prints its own minus sign. Zero gets ";" as a prefix,
            // and positive values get "+".
            if (accuracies[this.activeAction] < 0) {
              accuracyLabel = new StringBuffer().append(accuracyLabel).toString();
            } else if (accuracies[this.activeAction] == 0) {
              accuracyLabel = new StringBuffer().append(accuracyLabel).append(";").toString();
            } else {
              accuracyLabel = new StringBuffer().append(accuracyLabel).append("+").toString();
            }
            accuracyLabel = new StringBuffer().append(accuracyLabel).append(accuracies[this.activeAction]).toString();
            this.whiteBodyText.drawString(bank, 165, 198, accuracyLabel);
          } else if (SLOT_KIND[this.activeAction] == 2) {
            // Kind 2 shows a distance only when it is a single value. A span is not shown for this
            // kind.
            if (minRanges[this.activeAction] == maxRanges[this.activeAction]) {
              this.whiteBodyText.drawString(bank, 95, 188, new StringBuffer().append("Dis:  ").append(minRanges[this.activeAction]).toString());
            }
            styleIndex = ITEM_PRICES[this.activeAction];
            String ammoLabel = "Ammo: ";
            if (ammo[this.activeAction] == -1) {
              ammoLabel = new StringBuffer().append(ammoLabel).append("/").toString();
            } else {
              ammoLabel = new StringBuffer().append(ammoLabel).append(ammo[this.activeAction]).toString();
            }
            this.whiteBodyText.drawString(bank, 165, 188, ammoLabel);
          } else if (SLOT_KIND[this.activeAction] == 3) {
            styleIndex = ITEM_PRICES[this.activeAction];
            // Starts as one empty line, so actions without a description draw nothing.
            String[] feedbackLines = new String[] {""};
            if (this.activeAction == 20) {
              feedbackLines = this.whiteBodyText.wrapText("MOB + 1".toCharArray(), 110);
            } else if (this.activeAction == 23) {
              feedbackLines = this.whiteBodyText.wrapText("AP + 2 upon completion of a turn".toCharArray(), 110);
            } else if (this.activeAction == 21) {
              feedbackLines = this.whiteBodyText.wrapText("Granted an extra move after attack".toCharArray(), 110);
            }
            for (int i2 = 0; i2 < feedbackLines.length; i2++) {
              this.whiteBodyText.drawString(bank, 95, 188 + i2 * 10, feedbackLines[i2]);
            }
          }
          this.captionFont.drawString(bank, 180, 174, "Cost");
          this.bodyText.drawString(bank, 207, 174, new StringBuffer().append(styleIndex).append("").toString());
          this.titleFont.drawAligned(bank, 175, 25, "UPGRADE", (byte) 1);
          this.captionFont.drawAligned(bank, 134, 174, Texts.weaponNames[this.activeAction], (byte) 1);
          this.captionFont.drawString(bank, 93, 159, "Get");
          SpriteAtlas.drawSpriteById(bank, 157, 90, 169);
          bank.resetClip();
          this.captionFont.drawAligned(bank, 128, 43, Texts.pilotNames[this.activeUnit.kind], (byte) 1);
          tabIndex = 1;
          // The purchase confirmation overlays the upgrade screen. cursorY 1 or 2 selects YES or
          // NO.
          if (this.mode2 == 13) {
            SpriteAtlas.drawBar(bank, 57, 125, 128);
            SpriteAtlas.drawGroup(bank, 14, 95, 164 + (this.cursorY - 1) * 11);
            this.bodyText.drawString(bank, 113, 166, "YES");
            this.bodyText.drawString(bank, 113, 177, "NO");
            this.bodyText.drawAligned(bank, 121, 145, "Confirm to buy?", (byte) 1);
          }
          break;
        }
        case 2:
        case 5: {
          rightLabel = "BACK";
          leftLabel = "SELECT";
          this.captionFont.drawAligned(bank, 120, 43, "Select Pilot", (byte) 1);
          SpriteAtlas.drawSprite(bank, 80, 10, 67, 19);
          bank.resetClip();
          bank.drawImage(91, 32, 58);
          SpriteAtlas.drawSpriteById(bank, 150, 32, 103);
          bank.resetClip();
          SpriteAtlas.drawSpriteById(bank, 149, 32, 125);
          bank.resetClip();
          SpriteAtlas.drawSpriteById(bank, 150, 32, 175);
          bank.resetClip();
          SpriteAtlas.drawGroup(bank, 10, 81, 107);
          this.activeUnit.draw(bank, 31, 54, 167);
          drawUnitStats(bank, 90, 126, this.activeUnit);
          if (this.activeUnit.kind != 0) {
            drawGauge(bank, 180, 112, this.activeUnit.morale);
          }
          this.captionFont.drawString(bank, 92, 112, Texts.warriorNames[this.activeUnit.classId]);
          SpriteAtlas.drawSpriteById(bank, 157, 90, 122);
          this.captionFont.drawString(bank, 92, 164, "Custom Weapons");
          SpriteAtlas.drawSpriteById(bank, 157, 90, 174);
          for (int i2 = 2; i2 < 4; i2++) {
            String weaponLabel = this.activeUnit.weaponIds[i2] == -1 ? "None" : Texts.weaponNames[this.activeUnit.weaponIds[i2]];
            this.bodyText.drawString(bank, 92, 178 + (i2 - 2) * 14, weaponLabel);
            SpriteAtlas.drawSpriteById(bank, 157, 90, 188 + (i2 - 2) * 14);
          }
          this.captionFont.drawString(bank, 42, 178, "AP");
          this.bodyText.drawString(bank, 62, 178, new StringBuffer().append("").append(this.activeUnit.getMaxAp()).toString());
          styleIndex = 0;
          // In the pilot grid, columns are 63 pixels apart and rows 12 pixels apart. Mode 5 keeps
          // the cursor box but drops the selection frame, because the launch dialog is open.
          if (this.cursorY >= 1) {
            int boxX = 35 + this.cursorX * 63;
            if (this.mode2 != 5) {
              SpriteAtlas.drawGroup(bank, 14, boxX, 61 + (this.cursorY - 1) * 12);
            } else {
              rightLabel = "CANCEL";
            }
            bank.resetClip();
            bank.setColorValue(9478578);
            bank.fillRect(boxX + 5, 65 + (this.cursorY - 1) * 12, 6, 6);
          }
          int selectedCount = 0;
          // Deployed units fill a grid of three columns in order. Only deployed units use a cell,
          // so the grid has no gaps. Selected (acted) units get a filled check box and are
          // counted.
          for (int i2 = 0; i2 < MAX_PARTY; i2++) {
            if (this.deployed[i2]) {
              int nameX = 48 + styleIndex % SQUAD_GRID_COLUMNS * 63;
              this.bodyText.drawString(bank, nameX, 63 + styleIndex / SQUAD_GRID_COLUMNS * 12, Texts.pilotNames[this.units[i2].kind]);
              if (this.acted[i2]) {
                selectedCount++;
                bank.resetClip();
                bank.setColorValue(26334);
                bank.fillRect(nameX - 8, 65 + styleIndex / SQUAD_GRID_COLUMNS * 12, 6, 6);
                bank.setColorValue(65535);
                bank.fillRect(nameX - 7, 66 + styleIndex / SQUAD_GRID_COLUMNS * 12, 4, 4);
              }
              styleIndex++;
            }
          }
          this.bodyText.drawAligned(bank, 50, 106, new StringBuffer().append(selectedCount).append(" / ").toString(), (byte) 1);
          // Shows selected / limit. squadSizes is indexed by currentStage.
          this.captionFont.drawAligned(bank, 62, 106, new StringBuffer().append("").append(squadSizes[currentStage]).toString(), (byte) 1);
          this.titleFont.drawAligned(bank, 175, 25, "READY", (byte) 1);
          tabIndex = 2;
          if (this.mode2 == 5) {
            SpriteAtlas.drawBar(bank, 57, 125, 128);
            String[] launchLines = this.bodyText.wrapText("Are you sure to launch?".toCharArray(), 90);
            for (int i2 = 0; i2 < launchLines.length; i2++) {
              this.bodyText.drawAligned(bank, 121, 140 + i2 * 10, launchLines[i2], (byte) 1);
            }
            // Launch is offered only when the first unit slot is selected. Otherwise the dialog
            // shows the player's name with a notice instead of YES/NO.
            if (this.acted[0]) {
              SpriteAtlas.drawGroup(bank, 14, 95, 164 + (this.cursorY - 1) * 11);
              this.bodyText.drawString(bank, 113, 166, "YES");
              this.bodyText.drawString(bank, 113, 177, "NO");
            } else {
              launchLines = this.bodyText.wrapText(new StringBuffer().append(this.callSign).append(" have not been selected.").toString().toCharArray(), 100);
              for (int i2 = 0; i2 < launchLines.length; i2++) {
                this.bodyText.drawAligned(bank, 121, 155 + i2 * 10, launchLines[i2], (byte) 1);
              }
            }
          }
          break;
        }
        default:
          break;
      }
      // cursorY 0 means the cursor is on the tab row, so arrows flank the current tab, spaced 15
      // pixels per tab.
      if (this.cursorY == 0) {
        SpriteAtlas.drawSpriteById(bank, 134, 31 + tabIndex * 15 - this.animFrame % 3, 22);
        SpriteAtlas.drawSpriteById(bank, 132, 51 + tabIndex * 15 + this.animFrame % 3, 22);
      }
    }
    drawBanner(bank, leftLabel, rightLabel);
  }


    private void drawDialoguePanel(ImageBank bank, boolean portraitLeft, boolean atTop,
                               byte speaker) {
        int topY = 6;
        int panelTop;
        // Unless atTop is set, the panel sits at the bottom of the 240-pixel screen, above sprite
        // 139's height, and the text top moves down with it.
        if (!atTop) { panelTop = 240 - SpriteAtlas.frameHeights[139]; topY += panelTop; }
        else panelTop = 0;
        int stripX = portraitLeft ? 0 : SpriteAtlas.frameWidths[139];
        int lineX = portraitLeft ? 54 : 9;
        for (int j = 0; j < 4; j++) {
            SpriteAtlas.drawSpriteById(bank, 137, stripX + j * SpriteAtlas.frameWidths[137], panelTop);
        }
        if (portraitLeft) {
            SpriteAtlas.drawSpriteById(bank, SpriteAtlas.portraitSprites[speaker], 3, panelTop + 3);
            SpriteAtlas.drawSpriteById(bank, 139, 240 - SpriteAtlas.frameWidths[139], panelTop);
            nameFont.drawAligned(bank, 24, panelTop + 49, Texts.pilotNames[speaker],
                    (byte) 1);
        } else {
            SpriteAtlas.drawSpriteById(bank, SpriteAtlas.portraitSprites[speaker],
                    240 - SpriteAtlas.frameWidths[SpriteAtlas.portraitSprites[speaker]], panelTop);
            SpriteAtlas.drawSpriteById(bank, 139, 0, panelTop);
            nameFont.drawAligned(bank,
                    240 - SpriteAtlas.frameWidths[SpriteAtlas.portraitSprites[speaker]] + 20, panelTop + 46,
                    Texts.pilotNames[speaker], (byte) 1);
        }
        // Only visibleCount lines starting at scrollOffset are drawn, and the loop stops early at
        // the end of textLines.
        for (int j = scrollOffset; j < textLines.length
                && j < visibleCount + scrollOffset; j++) {
            whiteBodyText.drawString(bank, lineX, topY
                    + linePitch * (j - scrollOffset), textLines[j]);
        }
    }

    private void drawMessageBox(ImageBank bank, boolean portraitLeft, int boxY, byte speaker,
                                String messageText) {
        String[] lines = bodyText.wrapText(messageText.toCharArray(), 100);
        int iconX, textX;
        boolean facing;
        if (portraitLeft) {
            iconX = 24;
            textX = 70;
            facing = true;
        } else {
            iconX = 171;
            textX = 36;
            facing = false;
        }
        SpriteAtlas.drawGroupMirrored(bank, 13, textX, boxY,
                facing ? 1 : 0);
        SpriteAtlas.drawSpriteById(bank, SpriteAtlas.portraitSprites[speaker], iconX, boxY);
        nameFont.drawAligned(bank, iconX + 20, boxY + 46,
                Texts.pilotNames[speaker], (byte) 1);
        for (int j = 0; j < lines.length; j++) {
            bodyText.drawString(bank, textX + 17, boxY + 5
                    + j * 10, lines[j]);
        }
    }

    private void drawScrollList(ImageBank bank, int x, int topY, ActionTable font) {
        // The list drifts up one pixel every two frames and wraps every linePitch pixels; with
        // linePitch = 10 and animFrame = 25 the offset is -(12 % 10) = -2. linePitch must not be
        // zero, or this division throws.
        int driftY = -(animFrame / 2) % linePitch;
        for (int j = scrollOffset; j < scrollOffset + visibleCount
                && j < textLines.length; j++) {
            font.drawString(bank, x, topY + driftY
                    + (j - scrollOffset) * linePitch,
                    textLines[j]);
        }

        // These four clipped copies cover the row just above the list and the last visible row in
        // two 90-pixel halves at x 35 and 125, so lines that scroll past either edge are hidden.
        bank.drawInClip(90, 35, topY - linePitch, 90,
                linePitch, -58, -(topY - linePitch - 22));
        bank.drawInClip(90, 125, topY - linePitch, 90,
                linePitch, -58, -(topY - linePitch - 22));
        bank.drawInClip(90, 35, topY + (visibleCount - 1)
                * linePitch, 90, linePitch, -58, -(topY
                + (visibleCount - 1) * linePitch - 22));
        bank.drawInClip(90, 125, topY + (visibleCount - 1)
                * linePitch, 90, linePitch, -58, -(topY
                + (visibleCount - 1) * linePitch - 22));
    }

    private static void drawGauge(ImageBank bank, int x, int y, int fillPercent) {
        SpriteAtlas.drawSpriteById(bank, 21, x, y);
        bank.resetClip();
        bank.setColorValue(0x5b6772);
        bank.fillRect(x + 8, y + 1, 17, 5);
        bank.setColorValue(0xffcc00);
        bank.fillRect(x + 9, y + 2, 15, 3);
        bank.setColorValue(0x253441);
        // The dark bar covers the missing share of the 15-pixel gold bar from its right end; fillPercent =
        // 60 gives (100 - 60) * 15 / 100 = 6 pixels starting at x + 18. fillPercent is read as a percentage
        // from 0 to 100, and values outside that range make the width negative or larger than the
        // bar.
        bank.fillRect(x + 24 - (100 - fillPercent) * 15 / 100, y + 2,
                (100 - fillPercent) * 15 / 100, 3);
    }

    private void drawBoardStatus(ImageBank bank) {
        bank.resetClip();
        bank.drawImage(61, 0, 186);
        loadingFont.drawString(bank, 9, 208, "PLAYER");
        loadingFont.drawString(bank, 198, 208, "ENEMY");
        for (int j = 1; j < rows; j++) {
            for (int i = 0; i < columns; i++) {
                // Band 3 marks a player unit and band 4 an enemy in the minimap; row 0 is skipped
                // and each cell is a 3-pixel dot on a 4-pixel pitch.
                if (bandOf(cellLinks[indexOf(i, j)]) == 3) {
                    bank.setColorValue(0x01FEFE);
                    bank.fillRect(56 + i * 4, 209 + (j - 1) * 4,
                            3, 3);
                }
                if (bandOf(cellLinks[indexOf(i, j)]) == 4) {
                    bank.setColorValue(0xFE01FE);
                    bank.fillRect(56 + i * 4, 209 + (j - 1) * 4,
                            3, 3);
                }
                // The && binds tighter than ||, so mode 0 counts only when attackCount is 10,
                // while modes 3 and 14 always count. activeUnit must be non-null whenever this
                // holds.
                if (mode2 == 3 || mode2 == 14 || mode2 == 0
                        && attackCount == 10) {
                    bank.setColorValue(0xFF0201);
                    // A cell is shown as reachable when it is the active unit's own cell or its
                    // link is -1, and saveData is not -1 there; drawUnits uses the same test, so
                    // the two must stay in step.
                    if ((i == activeUnit.posX
                            && j == activeUnit.posY || cellLinks[indexOf(i, j)] == -1)
                            && saveData[indexOf(i, j)] != -1) {
                        bank.fillRect(56 + i * 4, 209 + (j - 1) * 4,
                                3, 3);
                    }
                }
            }
        }
        int totalP = 0;
        for (int j = 0; j < MAX_PARTY; j++) {
            if (acted[j] && !units[j].dead) {
                totalP++;
            }
        }
        // Adding 100 and dropping the first digit pads the count to two digits
        totalP += 100;
        // Adding 100 before converting to text forces three characters, so dropping the first one
        // leaves a two-digit count; 7 becomes "107" and then "07". A count of 100 or more keeps
        // only its last two digits.
        String pStr = totalP + "";
        pStr = pStr.substring(1);
        loadingFont.drawAligned(bank, 28, 222, pStr,
                (byte) 1);
        int totalE = 0;
        for (int j = 0; j < 40; j++) {
            if (enemyUnits[j] != null
                    && !enemyUnits[j].dead) {
                totalE++;
            }
        }
        // Same padding as the player count; up to 40 enemies fit, so the result is always two
        // digits, for example 12 becomes "112" and then "12".
        totalE += 100;
        String eStr = totalE + "";
        eStr = eStr.substring(1);
        loadingFont.drawAligned(bank, 213, 222, eStr,
                (byte) 1);
    }

    private void drawTerrain(ImageBank bank) {
        // Tiles are 25 pixels wide, so this is the first column that can be on screen; a negative
        // scroll is clamped to column 0. Eleven columns cover the 240-pixel width plus a partial
        // tile.
        int i = scrollX / 25;
        if (i < 0) {
            i = 0;
        }
        for (int h = 0; h < 7; h++) {
            for (int g = i; g < i + 11; g++) {
                if (g >= columns) {
                    continue;
                }
                if (g * 25 - scrollX < 240) {
                    SpriteAtlas.drawTile(bank, currentStage, SpriteAtlas.oddIndices,
                            scrollX, g, h);
                }
                if (cellOccupied[indexOf(g, h)]
                        && (terrainCodes[indexOf(g, h)] == 0 || terrainCodes[indexOf(g, h)] == 1)) {
                    bank.resetClip();
                    bank.drawImage(70,
                            g * 25 - scrollX, 18 + h * 24);
                }
            }
        }
    }

    private void drawUnits(ImageBank bank) {
        // The start goes three columns further left than the terrain pass, so sprites that stand
        // in a column left of the screen but reach into it are still drawn.
        int i = scrollX / 25 - 3;
        if (i < 0) {
            i = 0;
        }
        bank.resetClip();
        for (int h = 0; h < 7; h++) {
            for (int g = i; g < i + 11 + 3; g++) {
                if ((mode2 == 3 || mode2 == 14 || mode2 == 0
                        && attackCount == 10) && g < columns
                        && (g == activeUnit.posX
                        && h == activeUnit.posY || cellLinks[indexOf(g, h)] == -1)
                        && g * 25 - scrollX < 240
                        && saveData[indexOf(g, h)] != -1) {
                    SpriteAtlas.drawCellAt(bank, 86,
                            g * 25 - scrollX, 18 + h * 24,
                            0);
                }
                if (mode2 == 5 && g < columns
                        && g * 25 - scrollX < 240
                        && isLegalMove(g, h, bestPosition[0],
                        bestPosition[1], activeAction,
                        false)) {
                    SpriteAtlas.drawCellAt(bank, 87,
                            g * 25 - scrollX, 18 + h * 24,
                            0);
                }
            }
        }

        for (int j = 0; j < 7; j++) {
            for (int k1 = i; k1 < i + 11 + 3; k1++) {
                if (k1 < columns && k1 * 25 - scrollX < 240) {
                    byte band = bandOf(cellLinks[indexOf(k1, j)]);
                    // Bands 0 to 2 draw the overlay tile, and bands 0 and 2 also get a marker
                    // sprite at the right edge of the cell.
                    if (band == 2 || band == 1 || band == 0) {
                        SpriteAtlas.drawTile(bank, currentStage, SpriteAtlas.evenIndices, scrollX,
                                k1, j);
                    }
                    if (band == 2) {
                        SpriteAtlas.drawSpriteById(bank, 33, (k1 + 1)
                                * 25 - scrollX + 0 - 8, j
                                * 24 + 18 + 6);
                    } else if (band == 0) {
                        SpriteAtlas.drawSpriteById(bank, 34, (k1 + 1)
                                * 25 - scrollX + 0 - 8, j
                                * 24 + 18 + 6);
                    }
                    if ((mode2 == 0 || mode2 == 5 || mode2 == 3
                            || mode2 == 14)
                            && k1 == cursorX && j == cursorY
                            && phase == 0) {
                        bank.resetClip();
                        SpriteAtlas.drawCellAt(bank, 85,
                                cursorX * 25 - scrollX, 18 + cursorY
                                * 24, 0);
                    }
                    if (band == 3 || band == 4) {
                        byte k = bandOffset(cellLinks[indexOf(k1, j)]);
                        Unit unit = bandOf(cellLinks[indexOf(k1, j)]) == 3 ? units[k]
                                : enemyUnits[k];
                        boolean drawUnit = true;
                        // The moving unit is left out of its grid cell during modes 6 and 15
                        // because the path pass below draws it between cells.
                        if (activeKind == band && activeIndex == k
                                && (mode2 == 6 || mode2 == 15)) {
                            drawUnit = false;
                        }
                        // The selected unit blinks while choosing a move or target
                        if ((mode2 == 5 || mode2 == 3 || mode2 == 14)
                                && activeKind == band && activeIndex == k
                                && animFrame % 8 == 0) {
                            drawUnit = false;
                        }
                        if (drawUnit) {
                            int sx = k1 * 25 - scrollX + 12;
                            int sy = 18 + (j + 1) * 24;
                            int tIdx = SpriteAtlas.modelCells[unit.classId][0];
                            // Pose 31 is drawn in this pass, under the health bar; poses 31 to 33
                            // are skipped in the later per-row pass so they are not drawn twice.
                            if (unit.pose == 31) {
                                unit.draw(bank, unit.pose, sx, sy);
                            }
                            bank.resetClip();
                            bank.setColorValue(0);
                            bank.fillRect(sx - 11, sy - 6 - SpriteAtlas.cellOffsetYs[tIdx], 22,
                                    3);
                            bank.setColorValue(band == 3 ? 0x00ffff
                                    : 0xff0000);
                            if (unit.hp != 0) {
                                bank.fillRect(sx - 11 + 1, sy - 5 - SpriteAtlas.cellOffsetYs[tIdx],
                                        1, 1);
                            }
                            // The bar width is 20 * hp / maxHp, so hp 7 of maxHp 10 gives 14
                            // pixels; maxHp must be non-zero. The single pixel above keeps a
                            // sliver visible when integer division rounds a small hp down to 0.
                            bank.fillRect(sx - 11 + 1, sy - 5 - SpriteAtlas.cellOffsetYs[tIdx],
                                    20 * unit.hp / unit.maxHp,
                                    1);
                            boolean showAP = false;
                            // Without brackets, && binds first: the AP label shows for the cursor
                            // unit in mode 0 with attackCount 10, for the active unit in modes 1,
                            // 3, 5 and 14, and in mode 21 for either the active unit or the
                            // target.
                            if (mode2 == 0 && attackCount == 10 && k1 == cursorX
                                    && j == cursorY || (mode2 == 3 || mode2 == 5
                                    || mode2 == 1 || mode2 == 14)
                                    && k == activeIndex
                                    && activeKind == band || mode2 == 21
                                    && (activeKind == band && activeIndex == k || targetKind == band
                                    && targetIndex == k)) {
                                showAP = true;
                            }
                            if (unit.rank == 5) {
                                showAP = false;
                            }
                            if (showAP) {
                                if (sx
                                        + arrowFont.textWidth("AP " + unit.ap) > 0 && sx < 240) {
                                    arrowFont.drawAligned(bank, sx, sy
                                                    - 4 - SpriteAtlas.cellOffsetYs[tIdx] - arrowFont.getHeight(),
                                            "AP " + unit.ap,
                                            (byte) 1);
                                }
                            }
                        }
                    }
                    if (band == 4) {
                        byte k = bandOffset(cellLinks[indexOf(k1, j)]);
                        Unit unit = enemyUnits[k];
                        if (unit.rank == 5 && k1 == cursorX
                                && j == cursorY) {
                            bank.resetClip();
                            SpriteAtlas.drawCellAt(bank, 85,
                                    cursorX * 25 - scrollX, 18 + cursorY
                                    * 24, 0);
                        }
                    }
                }
                if ((mode2 == 6 || mode2 == 15)
                        && pathX[pathStep] == k1
                        && pathY[pathStep] == j) {
                    int stepX = 0;
                    int stepY = 0;
                    // The step direction comes from comparing this path point with the next one,
                    // so pathX and pathY must hold pathStep + 1; with arrays of 24 entries,
                    // pathStep has to stay below 23.
                    if (pathX[pathStep] < pathX[pathStep + 1]) {
                        stepX = 1;
                        stepY = 0;
                    } else if (pathX[pathStep] > pathX[pathStep + 1]) {
                        stepX = -1;
                        stepY = 0;
                    } else if (pathY[pathStep] < pathY[pathStep + 1]) {
                        stepX = 0;
                        stepY = 1;
                    } else {
                        stepX = 0;
                        stepY = -1;
                    }
                    // The sprite moves half a tile per animFrame, so frames 0 and 1 carry it from
                    // one cell to the next: 0 and then 12 pixels across or down.
                    int sx = pathX[pathStep] * 25 - scrollX + 12
                            + animFrame * stepX * 25 / 2;
                    int sy = 18 + (pathY[pathStep] + 1)
                            * 24 + animFrame * (stepY * 24)
                            / 2;
                    int tIdx = SpriteAtlas.modelCells[activeUnit.classId][1];
                    activeUnit.draw(bank, activeUnit.pose, sx, sy);
                    bank.resetClip();
                    bank.setColorValue(0);
                    bank.fillRect(sx - 11, sy - 6 - SpriteAtlas.cellOffsetYs[tIdx], 22,
                            3);
                    bank.setColorValue(activeKind == 3 ? 0x00ffff
                            : 0xff0000);
                    if (activeUnit.hp != 0) {
                        bank.fillRect(sx - 11 + 1, sy - 5 - SpriteAtlas.cellOffsetYs[tIdx],
                                1, 1);
                    }
                    bank.fillRect(sx - 11 + 1, sy - 5 - SpriteAtlas.cellOffsetYs[tIdx],
                            20 * activeUnit.hp / activeUnit.maxHp,
                            1);
                }
            }

            if (effectAnimId == 33) {
                // targetIndex is a flat cell index; column = index % columns and row = index /
                // columns, so with 10 columns, 23 is column 3 of row 2.
                SpriteAtlas.drawCellAt(bank, 33, targetIndex % columns
                                * 25 - scrollX + 12, 18 + (targetIndex / columns + 1)
                        * 24, 0);
                for (int row = 0; row < rows; row++) {
                    for (int col = 0; col < columns; col++) {
                        if (marked[indexOf(col, row)]) {
                            SpriteAtlas.drawCellAt(bank, 33, col * 25
                                            - scrollX + 12, 18 + (row + 1) * 24,
                                    0);
                        }
                    }
                }
            }

            for (int i1 = i; i1 < i + 11 + 3; i1++) {
                if (i1 >= columns) {
                    continue;
                }
                int sx = i1 * 25 - scrollX + 12;
                int sy = 18 + (j + 1) * 24;
                byte band = bandOf(cellLinks[indexOf(i1, j)]);
                if (band == 4 || band == 3) {
                    Unit unit = (band == 4 ? enemyUnits
                            : units)[bandOffset(cellLinks[indexOf(i1,
                            j)])];
                    if (unit.pose != 31
                            && unit.pose != 33
                            && unit.pose != 32) {
                        unit.draw(bank, unit.pose, sx, sy);
                    }
                }
            }

            if (mode2 == 20 || mode2 == 7) {
                // Decides which side of the exchange is currently throwing
                boolean flip = false;
                // When the target has kind 5 and a slot of kind 0 or 1 as its weapon, the sides
                // swap in mode 20; otherwise they swap only in mode 7.
                if (targetUnit != null
                        && targetUnit.kind == 5
                        && defenderWeapon != -1
                        && (SLOT_KIND[defenderWeapon] == 0 || SLOT_KIND[defenderWeapon] == 1)) {
                    if (mode2 == 20) {
                        flip = true;
                    }
                } else if (mode2 == 7) {
                    flip = true;
                }
                Unit receiver = !flip ? activeUnit : targetUnit;
                Unit shooter = !flip ? targetUnit : activeUnit;
                byte atkType = !flip ? defenderWeapon : activeAction;
                // A projectile is drawn only with atkType 6 and inside the window from attackStart
                // to attackDeadline; the divisions below require attackDeadline to differ from
                // attackStart.
                if (attackStart != -1
                        && animFrame < attackDeadline && atkType == 6) {
                    boolean alongX = true;
                    int aimX, aimY;
                    if (targetKind == 4 || targetKind == 3) {
                        aimX = receiver.posX;
                        aimY = receiver.posY;
                    } else {
                        aimX = targetIndex % columns;
                        aimY = targetIndex / columns;
                    }
                    // The projectile moves along the axis with the larger distance; along that
                    // axis it travels half a tile per frame, and the other axis is spread across
                    // the attack window.
                    if (Math.abs(shooter.posY - aimY) > Math.abs(aimX - shooter.posX)) {
                        alongX = false;
                    }
                    int flipH = shooter.posX > aimX ? 1 : 0;
                    int px, py;
                    if (alongX) {
                        px = shooter.posX
                                * 25
                                + 12
                                - scrollX + (shooter.posX > aimX ? -1 : 1)
                                * (animFrame - attackStart) * 25 / 2;
                        py = shooter.posY
                                * 24
                                + 18
                                - 5
                                + (aimY - shooter.posY) * (animFrame - attackStart) * 24
                                / (attackDeadline - attackStart);
                    } else {
                        px = shooter.posX * 25 - scrollX + (aimX - shooter.posX)
                                * (animFrame - attackStart) * 25 / (attackDeadline - attackStart);
                        py = shooter.posY
                                * 24
                                + 12
                                + 18
                                - 5
                                + (shooter.posY > aimY ? -1 : 1)
                                * (animFrame - attackStart) * 24 / 2;
                    }
                    SpriteAtlas.drawSpriteFlipped(bank, 107, px, py,
                            flipH);
                }
            }
        }

        bank.resetClip();
        // Phase 0 marks only player units in turnState 2, and phase 1 only enemies.
        if (phase == 0) {
            for (int j = 0; j < MAX_PARTY; j++) {
                if (acted[j] && !units[j].dead
                        && units[j].turnState == 2) {
                    int sx = units[j].posX * 25 - scrollX + 12
                            + 6;
                    int sy = 18 + (units[j].posY + 1) * 24
                            - 15;
                    if (!SpriteAtlas
                            .isOutside(sx, sy, SpriteAtlas.imageWidths[58],
                                    SpriteAtlas.imageHeights[58])) {
                        bank.drawImage(58, sx, sy);
                    }
                }
            }
        } else if (phase == 1) {
            for (int j = 0; j < 40; j++) {
                if (enemyUnits[j] != null && !enemyUnits[j].dead
                        && enemyUnits[j].turnState == 2) {
                    int sx = enemyUnits[j].posX
                            * 25
                            - scrollX
                            + 12
                            + 6;
                    int sy = 18 + (enemyUnits[j].posY + 1)
                            * 24 - 15;
                    if (!SpriteAtlas.isOutside(sx, sy, SpriteAtlas.imageWidths[58],
                            SpriteAtlas.imageHeights[58])) {
                        bank.drawImage(58, sx, sy);
                    }
                }
            }
        }
    }

    private static void drawBorder(ImageBank bank, int borderHeight) {
        bank.setColorValue(0);
        bank.fillRect(0, 0 + SpriteAtlas.cellHeights[88], 240, borderHeight - 5);
        bank.fillRect(0, borderHeight - 4 + SpriteAtlas.cellHeights[88], 240,
                2);
        bank.fillRect(0, borderHeight - 1 + SpriteAtlas.cellHeights[88], 240,
                1);
        // The lower band mirrors the upper one about a 169-pixel area, and is drawn only once borderHeight
        // goes past 5 so the heights stay positive.
        if (borderHeight > 5) {
            bank.fillRect(0, 169 - borderHeight + 5 + SpriteAtlas.cellHeights[88], 240,
                    borderHeight - 5);
            bank.fillRect(0, 169 - borderHeight + 2 + SpriteAtlas.cellHeights[88],
                    240, 2);
            bank.fillRect(0, 169 - borderHeight + SpriteAtlas.cellHeights[88], 240,
                    1);
        }
        bank.setColorValue(0x363636);
    }

    private void drawUnitStats(ImageBank bank, int x, int y, Unit unit) {
        bodyText.drawString(bank, x + 2, y, "HP");
        bodyText.drawString(bank, x + 72, y, unit.hp + "");
        for (int i = 0; i < 3; i++) {
            bodyText.drawString(bank, x + 93, y + i * 10,
                    "[");
            bodyText.drawString(bank, x + 113, y + i * 10,
                    "]");
        }
        numberFont.drawString(bank, x + 97, y, "+ " + unit.hpLevel);
        bodyText.drawString(bank, x + 2, y + 10, "Atk");
        bodyText.drawString(bank, x + 72, y + 10, unit.attack + "");
        numberFont.drawString(bank, x + 97, y + 10, "+ " + unit.attackLevel);
        bodyText.drawString(bank, x + 2, y + 20, "Spd");
        bodyText.drawString(bank, x + 72, y + 20, unit.speed + "");
        numberFont.drawString(bank, x + 97, y + 20, "+ " + unit.speedLevel);
        bank.resetClip();
        bank.setColorValue(0x5b6772);
        bank.fillRect(x + 40, y + 2, 22, 5);
        bank.fillRect(x + 40, y + 12, 22, 5);
        bank.fillRect(x + 40, y + 22, 22, 5);
        bank.setColorValue(0xffcc00);
        bank.fillRect(x + 41, y + 3, 20, 3);
        bank.fillRect(x + 41, y + 13, 20, 3);
        bank.fillRect(x + 41, y + 23, 20, 3);
        bank.setColorValue(0x253441);
        // Each bonus point shows 3 of the 20 gold pixels, so the bonus is treated as running from
        // 0 to 5; hpLevel = 2 darkens (5 - 2) * 3 = 9 pixels ending at x + 61.
        bank.fillRect(x + 61 - (5 - unit.hpLevel) * 3, y + 3,
                (5 - unit.hpLevel) * 3, 3);
        bank.fillRect(x + 61 - (5 - unit.attackLevel) * 3, y + 13,
                (5 - unit.attackLevel) * 3, 3);
        bank.fillRect(x + 61 - (5 - unit.speedLevel) * 3, y + 23,
                (5 - unit.speedLevel) * 3, 3);
        SpriteAtlas.drawSpriteById(bank, 157, x, y + 9);
        SpriteAtlas.drawSpriteById(bank, 157, x, y + 19);
        SpriteAtlas.drawSpriteById(bank, 157, x, y + 29);
    }

    /**
     * 전투 화면의 메뉴(상태·무기·대기, 턴 종료·저장·목표·후퇴 창) 그리기.
     */


    private void drawMenu(ImageBank imagebank)
    {
        // 왼쪽 패널 틀
        SpriteAtlas.drawCellAt(imagebank, 32, 10, 30, 0);
        // These are the three tab icons drawn at the left in mode 8. Each dialog fills them in its
        // own order, so the dialog's tab appears highlighted in the middle.
        int[] tabIcons = new int[3];
        // Modes 8 and 9 are the system windows picked by comboCount. Every other mode shows the
        // unit tabs picked by cursorX.
        if (mode2 != 8 && mode2 != 9)
        {
            if (cursorX == 0) // 상태
            {
                this.bodyText.drawString(imagebank, 33, 67, "Warrior: ");
                this.bodyText.drawString(imagebank, 33, 79, Texts.warriorNames[this.activeUnit.classId]);
                // HP values of 1000 or more are hidden and shown as "???/???".
                if (this.activeUnit.hp >= 1000)
                    this.bodyText.drawString(imagebank, 33, 93, "HP: ???/???");
                else
                    this.bodyText.drawString(imagebank, 33, 93, "HP: " + this.activeUnit.hp + "/" + this.activeUnit.maxHp);
                this.bodyText.drawString(imagebank, 33, 107, "Atk: " + this.activeUnit.attack);
                this.bodyText.drawString(imagebank, 33, 121, "Spd: " + this.activeUnit.speed);
                // The energy gauge is shown only for the activeKind 3 side, and only when a pilot
                // is assigned.
                if (activeKind == 3 && this.activeUnit.kind != 0)
                    drawGauge(imagebank, 162, 132, this.activeUnit.morale);
                // The draw calls below need a fixed facing: 0 when activeKind is 3, 1 otherwise.
                // The unit's own facing is saved here and put back after drawing, so the game
                // state is left as it was.
                byte savedFacing = this.activeUnit.facing;
                this.activeUnit.facing = (byte) (activeKind == 3 ? 0 : 1);
                // Pilot indexes 9 and up have no portrait. They get a one-line pilot caption, with
                // the unit drawn larger and placed lower.
                if (this.activeUnit.kind < 9) // 편대가 아닐 때는 조종사 얼굴과 이름까지
                {
                    this.bodyText.drawString(imagebank, 171, 65, "Pilot");
                    SpriteAtlas.drawSpriteById(imagebank, SpriteAtlas.portraitSprites[this.activeUnit.kind], 159, 75);
                    nameFont.drawAligned(imagebank, 182, 119, Texts.pilotNames[this.activeUnit.kind], (byte) 1);
                    this.activeUnit.draw(imagebank, 31, 120, 120);
                }
                else
                {
                    this.bodyText.drawAligned(imagebank, 142, 121, "Pilot: " + Texts.pilotNames[this.activeUnit.kind], (byte) 1);
                    this.activeUnit.draw(imagebank, 31, 142, 110);
                }
                // This restores the facing saved above. It must run after both draw branches.
                this.activeUnit.facing = savedFacing;
                this.titleFont.drawAligned(imagebank, 172, 32, "STATUS", (byte) 1);
            }
            else if (cursorX == 1) // 무기
            {
                SpriteAtlas.drawGroup(imagebank, 16, 20, 68 + cursorY * 11);
                // Subtracting and adding animFrame % 3 makes the up and down arrows pulse 0-2
                // pixels apart.
                SpriteAtlas.drawSpriteById(imagebank, 133, 100, 64 + cursorY * 11 - animFrame % 3);
                SpriteAtlas.drawSpriteById(imagebank, 131, 100, 78 + cursorY * 11 + animFrame % 3);
                int row = 0;
                Unit unit;
                // In mode 2 the list belongs to the unit being controlled. Otherwise it belongs to
                // the active side's chosen unit when activeKind is 3, or to the unit whose turn it
                // is.
                if (mode2 == 2)
                    unit = this.activeUnit;
                else if (activeKind == 3)
                    unit = units[this.activeIndex];
                else
                    unit = units[targetIndex];
                // At most four rows are shown from listIndex, and never past historyIndex.
                // Empty (-1) slots are skipped without using a row, so the row number can lag
                // behind the slot number.
                for (int slot = listIndex; slot < listIndex + 4 && slot < historyIndex; slot++)
                {
                    if (inventory[slot] != -1)
                    {
                        if (SLOT_KIND[inventory[slot]] == 0 || SLOT_KIND[inventory[slot]] == 1 || SLOT_KIND[inventory[slot]] == 2)
                        {
                            int maxRange = maxRanges[inventory[slot]];
                            // Pilot 2 gets one extra maximum range, but only on weapons that
                            // already reach past 1. For example, a 2-4 weapon shows as 2-5, while
                            // a melee weapon with range 1 stays 1.
                            if (unit.kind == 2 && maxRange > 1)
                                maxRange++;
                            // When minimum and maximum are equal after the pilot bonus, one number
                            // is shown; otherwise it is shown as "min-max". The bonus can turn a
                            // 2-2 weapon into "2-3".
                            String range = minRanges[inventory[slot]] == maxRange
                                    ? minRanges[inventory[slot]] + ""
                                    : minRanges[inventory[slot]] + "-" + maxRange;
                            this.bodyText.drawString(imagebank, 110, 70 + row * 11, range);
                            // 유닛이 가진 무기 칸을 찾아 남은 탄약을 두 자리로 보인다.
                            int ammoSlot;
                            // This scans the unit's three weapon slots for the listed weapon id.
                            // The loop stops at the first match, or at 3 if nothing matches.
                            for (ammoSlot = 0; ammoSlot < 3 && inventory[slot] != unit.weaponIds[ammoSlot]; ammoSlot++) {}
                            String ammoText = unit.ammoLeft[ammoSlot] == -1 ? "/"
                                    : (100 + unit.ammoLeft[ammoSlot] + "").substring(1);
                            this.bodyText.drawString(imagebank, 170, 70 + row * 11, ammoText);
                        }
                        // Weapon id 29 takes its AP cost from the pilot's table rather than the
                        // weapon table, and it never gets the '*' mark.
                        if (inventory[slot] == 29)
                        {
                            this.bodyText.drawString(imagebank, 140, 70 + row * 11, Unit.SKILL_AP_COST[unit.kind] + "");
                        }
                        else
                        {
                            if (STRAIGHT_LINE_ONLY[inventory[slot]] == 1)
                                this.bodyText.drawString(imagebank, 26, 72 + row * 11, "*");
                            this.bodyText.drawString(imagebank, 140, 70 + row * 11, apCost[inventory[slot]] + "");
                        }
                        this.bodyText.drawString(imagebank, 35, 70 + row * 11, Texts.weaponNames[inventory[slot]]);
                        row++;
                    }
                }
                captionFont.drawString(imagebank, 35, 52, "WEAPON");
                captionFont.drawString(imagebank, 110, 52, "Dis");
                captionFont.drawString(imagebank, 140, 52, "AP");
                captionFont.drawString(imagebank, 170, 52, "Ammo");
                imagebank.setColorValue(0);
                imagebank.drawLine(33, 65, 200, 65);
                SpriteAtlas.drawGroup(imagebank, 12, 26, 130);
                // The detail box reads the selected weapon directly from the inventory, without
                // the -1 check the list above uses. cursorY + listIndex must therefore point at a
                // real weapon id.
                byte selected = inventory[cursorY + listIndex];
                if (SLOT_KIND[selected] == 0 || SLOT_KIND[selected] == 1)
                {
                    captionFont.drawString(imagebank, 41, 134, "Atk: ");
                    this.bodyText.drawString(imagebank, 79, 134, attackPowers[selected] + "x" + HITS_PER_ATTACK[selected]);
                    String sign;
                    if (accuracies[selected] > 0)
                        sign = "+";
                    else if (accuracies[selected] == 0)
                        sign = ";";
                    else
                        sign = "";
                    String accuracy = sign + accuracies[selected];
                    captionFont.drawString(imagebank, 41, 147, "Acc: ");
                    this.bodyText.drawString(imagebank, 79, 147, accuracy);
                }
                if (mode2 == 2)
                    this.titleFont.drawAligned(imagebank, 172, 32, "WEAPON", (byte) 1);
                else
                    this.titleFont.drawAligned(imagebank, 172, 32, "ATTACK", (byte) 1);
                captionFont.drawAligned(imagebank, 210, 120, "Remaining AP: " + unit.ap, (byte) 2);
            }
            else if (cursorX == 2) // 대기
            {
                String[] lines = this.bodyText.wrapText("Stay still and wait until this turn completes. Are you sure?".toCharArray(), 150);
                for (int j = 0; j < lines.length; j++)
                {
                    this.bodyText.drawString(imagebank, 35, 63 + 12 * j, lines[j]);
                }
                // The wait tab uses cursorY as its YES/NO choice, unlike the dialogs, which use
                // listIndex.
                SpriteAtlas.drawGroup(imagebank, 14, 94, 112 + cursorY * 12);
                this.bodyText.drawAligned(imagebank, 120, 114, "YES", (byte) 1);
                this.bodyText.drawAligned(imagebank, 120, 126, "NO", (byte) 1);
                SpriteAtlas.drawSpriteById(imagebank, 133, 115, 108 + cursorY * 12 - animFrame % 3);
                SpriteAtlas.drawSpriteById(imagebank, 131, 115, 122 + cursorY * 12 + animFrame % 3);
                this.titleFont.drawAligned(imagebank, 172, 32, "WAIT", (byte) 1);
            }
        }
        else if (comboCount == 0)
        {
            // In the yes/no dialogs, listIndex is reused as the YES/NO choice (0 or 1) and moves
            // the highlight by 12 pixels per row.
            SpriteAtlas.drawGroup(imagebank, 14, 94, 112 + listIndex * 12);
            this.bodyText.drawAligned(imagebank, 120, 114, "YES", (byte) 1);
            this.bodyText.drawAligned(imagebank, 120, 126, "NO", (byte) 1);
            SpriteAtlas.drawSpriteById(imagebank, 133, 115, 108 + listIndex * 12 - animFrame % 3);
            SpriteAtlas.drawSpriteById(imagebank, 131, 115, 122 + listIndex * 12 + animFrame % 3);
            // The highlighted middle slot (index 1) holds the current dialog's icon. Its
            // neighbours are the dialogs on either side.
            tabIcons[0] = 17;
            tabIcons[1] = 14;
            tabIcons[2] = 18;
            for (int j = 0; j < textLines.length; j++)
            {
                this.bodyText.drawString(imagebank, 35, 63 + 12 * j, textLines[j]);
            }
            this.titleFont.drawAligned(imagebank, 172, 32, "END TURN", (byte) 1);
        }
        else if (comboCount == 1)
        {
            SpriteAtlas.drawGroup(imagebank, 14, 94, 112 + listIndex * 12);
            this.bodyText.drawAligned(imagebank, 120, 114, "YES", (byte) 1);
            this.bodyText.drawAligned(imagebank, 120, 126, "NO", (byte) 1);
            SpriteAtlas.drawSpriteById(imagebank, 133, 115, 108 + listIndex * 12 - animFrame % 3);
            SpriteAtlas.drawSpriteById(imagebank, 131, 115, 122 + listIndex * 12 + animFrame % 3);
            tabIcons[0] = 14;
            tabIcons[1] = 18;
            tabIcons[2] = 16;
            for (int j = 0; j < textLines.length; j++)
            {
                this.bodyText.drawString(imagebank, 35, 63 + 12 * j, textLines[j]);
            }
            this.titleFont.drawAligned(imagebank, 172, 32, "SAVE", (byte) 1);
        }
        else if (comboCount == 2)
        {
            tabIcons[0] = 18;
            tabIcons[1] = 16;
            tabIcons[2] = 17;
            // Only visibleCount lines are drawn, starting at scrollOffset. That range must stay
            // inside textLines.
            for (int j = 0; j < visibleCount; j++)
            {
                this.bodyText.drawString(imagebank, 35, 63 + 12 * j, textLines[scrollOffset + j]);
            }
            // 위·아래로 더 볼 줄이 있으면 화살표
            if (scrollOffset != 0)
                SpriteAtlas.drawSpriteById(imagebank, 133, 203, 53 - animFrame % 3);
            // The down arrow appears only while lines remain below the visible window; the up
            // arrow appears whenever the window is scrolled at all.
            if (scrollOffset + visibleCount < textLines.length)
                SpriteAtlas.drawSpriteById(imagebank, 131, 203, 143 + animFrame % 3);
            // Style 1 is set only for this title and reset to 0 straight after, so other titles
            // keep the default style.
            this.titleFont.setOverlap(1);
            this.titleFont.drawAligned(imagebank, 172, 32, "OBJECTIVES", (byte) 1);
            this.titleFont.setOverlap(0);
        }
        else if (comboCount == 3)
        {
            SpriteAtlas.drawGroup(imagebank, 14, 94, 112 + listIndex * 12);
            this.bodyText.drawAligned(imagebank, 120, 114, "YES", (byte) 1);
            this.bodyText.drawAligned(imagebank, 120, 126, "NO", (byte) 1);
            SpriteAtlas.drawSpriteById(imagebank, 133, 115, 108 + listIndex * 12 - animFrame % 3);
            SpriteAtlas.drawSpriteById(imagebank, 131, 115, 122 + listIndex * 12 + animFrame % 3);
            tabIcons[0] = 16;
            tabIcons[1] = 17;
            tabIcons[2] = 14;
            for (int j = 0; j < textLines.length; j++)
            {
                this.bodyText.drawString(imagebank, 35, 63 + 12 * j, textLines[j]);
            }
            this.titleFont.drawAligned(imagebank, 172, 32, "RETREAT", (byte) 1);
        }
        else if (comboCount == 4)
        {
            tabIcons[0] = 14;
            tabIcons[1] = 18;
            tabIcons[2] = 16;
            this.titleFont.drawAligned(imagebank, 172, 32, "SAVE", (byte) 1);
            this.bodyText.drawAligned(imagebank, 120, 90, "The game is saved.", (byte) 1);
        }

        // 왼쪽 탭 아이콘과 선택 화살표
        if (mode2 == 8)
        {
            for (int i = 0; i < 3; i++)
            {
                // The middle tab (i == 1) uses the highlighted frame 80; the outer tabs use 116.
                imagebank.drawInClip(i == 1 ? 80 : 116, 16 + 14 * i, 28,
                        SpriteAtlas.frameWidths[tabIcons[i]], SpriteAtlas.frameHeights[tabIcons[i]],
                        SpriteAtlas.spriteOffsetXs[tabIcons[i]], SpriteAtlas.spriteOffsetYs[tabIcons[i]]);
            }
            SpriteAtlas.drawSpriteById(imagebank, 134, 23 - animFrame % 3, 31);
            SpriteAtlas.drawSpriteById(imagebank, 132, 44 + animFrame % 3, 31);
        }
        else if (mode2 == 1)
        {
            // Each tab is highlighted (80) only when cursorX matches it.
            SpriteAtlas.drawSprite(imagebank, cursorX != 0 ? 116 : 80, 13, 16, 28);
            SpriteAtlas.drawSprite(imagebank, cursorX != 1 ? 116 : 80, 11, 30, 28);
            SpriteAtlas.drawSprite(imagebank, cursorX != 2 ? 116 : 80, 14, 44, 28);
            SpriteAtlas.drawSpriteById(imagebank, 134, 9 - animFrame % 3 + 14 * cursorX, 31);
            SpriteAtlas.drawSpriteById(imagebank, 132, 30 + animFrame % 3 + 14 * cursorX, 31);
        }
        else if (mode2 == 2)
        {
            // Mode 2 shows only two tabs, and the highlighted one follows cursorX.
            if (cursorX == 1)
            {
                SpriteAtlas.drawSprite(imagebank, 116, 13, 24, 28);
                SpriteAtlas.drawSprite(imagebank, 80, 11, 38, 28);
            }
            else
            {
                SpriteAtlas.drawSprite(imagebank, 80, 13, 24, 28);
                SpriteAtlas.drawSprite(imagebank, 116, 11, 38, 28);
            }
            SpriteAtlas.drawSpriteById(imagebank, 134, 17 - animFrame % 3 + cursorX * 14, 31);
            SpriteAtlas.drawSpriteById(imagebank, 132, 38 + animFrame % 3 + cursorX * 14, 31);
        }
    }

    public final void onKey(int keyCode)
    {
        // Any key press restarts the hold counter. clearKeys sets it to -1 to mean that no key is
        // held.
        keyHoldTicks = 0;
        // Any key press dismisses the pending message.
        if (message != "")
        {
            message = "";
        }
        // 방향키·소프트키와 숫자 키패드(2/4/5/6/8)를 같은 플래그로 받는다.
        switch (keyCode)
        {
            case -7:
                softRightPressed = true;
                return;
            case -6:
                softLeftPressed = true;
                return;
            // Negative codes are the device's direction, select and soft keys. 50, 52, 53, 54 and
            // 56 are the characters '2', '4', '5', '6' and '8', so the keypad works like the
            // arrows.
            case -5:
            case 53:
                firePressed = true;
                return;
            case -4:
            case 54:
                rightPressed = true;
                return;
            case -3:
            case 52:
                leftPressed = true;
                return;
            case -2:
            case 56:
                downPressed = true;
                return;
            case -1:
            case 50:
                upPressed = true;
                return;
            // This case falls out with break instead of return. Both simply end the method here.
            case 48:
                key0Pressed = true;
                break;
            case 49:
                key1Pressed = true;
                return;
            case 51:
                key3Pressed = true;
                return;
            default:
                break;
        }
    }

    public final void clearPendingKey()
    {
        keyReleasePending = true;
    }

    /**
     * This clears every key flag when a key is released (and on a few screen changes); a held key
     * keeps its flag across ticks for the repeat in moveCursor.
     */
    private void clearKeys()
    {
        key0Pressed = false;
        firePressed = false;
        key3Pressed = false;
        key1Pressed = false;
        softRightPressed = false;
        softLeftPressed = false;
        leftPressed = false;
        rightPressed = false;
        downPressed = false;
        upPressed = false;
        keyHoldTicks = -1;
    }
}
