import data.GameData;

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

    public static final byte[][] animFrames = {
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

    public static final byte[] TILE_KIND = {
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

    public static final int[] attackCounts = {13, 20, 115, 110, 28, 130, 169, 183, 150, 145, -1, 22, 28, 29, 200,
            -1, -1, 30, -1};

    public static final byte[] UNIT_ICON = {
            8, 6, 1, 1, 4, 1, 1, 1,
            1, // types 0-8
            1, -1, 8, 5, 6, 1, // types 9-14
            -1, -1, 1, 1 // types 15-18
    };

    // -1 = no slot value for this weapon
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

    public static final byte[] SLOT_ICON = {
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

    public static final byte[] ammoCosts = {
            0x01, 0x02, 0x02, 0x01, 0x01, 0x03, 0x04,
            0x02, 0x01, 0x01, -1, 0x01, 0x01, 0x01,
            0x01, 0x01, 0x01,
            0x01, 0x01, 0x01
    };

    public static final byte[] levelData = {2, 3, 4, 1, 1, 5, 6, 4, 3, 1,
            -1,
            3, 1, 3, 3, 1,
            1, 1, 1, 1
    };

    public static final byte[] levelTileTable = {0x0A, 0x08, 0x08, 0x09, 0x0B, 0x0A, 0x0A, 0x0C};

    /**
     * Eight entries, matching the eight entries of levelTileTable and hotkeys.
     */
    public static final int damageBonus[] = {50, 50, 80, 80, 140, 200, 300, 0};

    public static final byte hotkeys[] = {5, 5, 5, 5, 7, 7, 9, 9};

    private int counter = 0;
    private int[][] grid = new int[8][8];

    public static boolean dirty = false;
    public static boolean debugMode2 = false;
    private ActionTable arrowText = new ActionTable((short) 74, Assets.arrowFrames, (byte) 8, Assets.arrowPattern);
    private ActionTable arrowFont = new ActionTable((short) 73, Assets.arrowFontFrames, (byte) 9, Assets.arrowFontPattern);
    private ActionTable downAction = new ActionTable((short) 78, Assets.downFrames, (byte) 8, Assets.downPattern);
    private ActionTable headerText = new ActionTable((short) 113, Assets.headerFrames, (byte) 8, Assets.headerPattern);
    private ActionTable hitFont;
    private ActionTable numberFont;
    private ActionTable bodyText = new ActionTable((short) 75, Assets.bodyFrames, (byte) 10, Assets.bodyPattern);
    private ActionTable dropAction = new ActionTable((short) 115, Assets.dropFrames, (byte) 10, Assets.dropPattern);
    private ActionTable captionFont = new ActionTable((short) 76, Assets.captionFrames, (byte) 10, Assets.captionPattern);
    private ActionTable loadingFont = new ActionTable((short) 114, Assets.loadingFrames, (byte) 10, Assets.loadingPattern);
    private ActionTable iconRenderer = new ActionTable((short) 77, Assets.iconFrames, (byte) 12, Assets.iconPattern);
    private ActionTable pageFont = new ActionTable((short) 79, Assets.pageFrames, (byte) 7, Assets.pagePattern);
    public int turnCount;
    public int boardY;

    private boolean bonusCollected;
    private boolean downPressed;
    private boolean confirmPressed;
    private boolean cancelPressed;
    private boolean confirmPressed2;

    private boolean cancelPressed2;
    private boolean selectPressed;
    private boolean backPressed;
    private boolean cancelRequested;
    private boolean backPressed2;
    public boolean isPaused;
    public short charEditCount;
    public int animFrame;
    public int attackCount;
    public int blinkPhase;
    public int cursorX;
    public int cursorY;
    public int comboCount;
    public int backToBackCount;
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
    public byte turnPhase;
    public Unit targetUnit;
    public int targetCell;
    public int targetIndex;
    private byte defenderWeapon;
    /**
     * One entry for each of the 12 actor pool slots.
     */
    private int cooldowns[] = new int[12];
    private boolean deployed[];
    private boolean acted[];
    private byte shuffleOrder[];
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

    public int actionCount;
    public int cumulativeTurns;
    public int cumulativeCost;
    public int checksum;

    public byte[] continuesLeft = new byte[8];
    public int currentPhase;

    public byte hoverIndex;
    public int rankScore;
    public int score;
    public int bonus;
    public int attackDeadline;
    public int attackStart;
    public boolean attackMade;

    public boolean animating = false;
    public Unit[] actorPool = new Unit[12];
    public byte allyCount;
    public byte dropState;
    public int[] cloudX = new int[10];
    public int[] cloudY = new int[10];
    public int historyIndex = 0;
    public byte[] inventory = new byte[20];
    public byte attackFlags[] = new byte[12];
    public byte attackBonuses[] = new byte[12];
    public int animCursor;
    public int animEnd;
    public boolean menuOpen = false;
    public boolean exitRequested = false;

    public String[] textLines;
    public int visibleCount;
    public byte cursorY2;
    public int scrollOffset;
    public int animSpeed;
    public static boolean debugMode;
    public static int bonusValue;
    public byte animSet;
    public byte lastSelectedType;
    public boolean highlighted[] = new boolean[0x28];
    public int flashFrames;
    /**
     * Entries of -1 mark positions with no mapping.
     */
    public byte keyMap[] = {7, 6, 5, 8, -1, -1, -1, -1};

    public BattleScreen(Game game, Assets assets) {
        this.game = game;
        // These two fonts reuse the arrow-font and body assets under their own ids. They are built
        // in the constructor so a level can be set on them.
        this.hitFont = new ActionTable((short) 117, Assets.arrowFontFrames, (byte) 9, Assets.arrowFontPattern);
        this.hitFont.setLevel(1);
        this.numberFont = new ActionTable((short) 118, Assets.bodyFrames, (byte) 10, Assets.bodyPattern);

        this.arrowFont.setLevel(1);
        this.iconRenderer.setLevel(2);
        this.pageFont.setLevel(1);

        // The first five units start deployed and none has acted. Both arrays are indexed like
        // units, with 9 entries.
        deployed = new boolean[] { true, true, true, true, true, false, false, false, false };
        acted = new boolean[] { false, false, false, false, false, false, false, false, false };
        activeFlagCount = 0;
        cleared = new boolean[]{false, false, false, false, false, false, false, false};
        // Slot name 0 is given this screen's call sign string, which starts as six spaces.
        GameData.slotNames[0] = callSign;
        lastSelectedType = 1;
        gold = 50;
        cumulativeTurns = 0;
        cumulativeCost = 0;
        checksum = 0;
        currentPhase = 0;
        // currentStage is static, so building a new screen resets it for every instance.
        currentStage = 0;
        rankScore = 0;
        blinkPhase = 0;

        for (int i = 0; i < 9; i++) {
            units[i] = new Unit();
        }
        units[0].type = 0;
        units[1].type = 1;
        units[2].type = 2;
        units[3].type = 3;
        units[4].type = 4;
        units[5].type = 5;
        units[6].type = 6;
        units[7].type = 7;
        units[8].type = 8;

        units[0].rank = 1;
        units[5].rank = 1;
        units[4].rank = 1;
        units[6].rank = 1;
        units[1].rank = 0;
        units[2].rank = 0;
        units[3].rank = 3;
        units[7].rank = 2;
        units[8].rank = 2;

        for (int i = 0; i < 9; i++) {
            Unit u = units[i];
            // Base stats, weapons and class by rank
            switch (u.rank) {
                case 0:
                    u.maxHealth = 400;
                    u.weaponIds[0] = 0;
                    u.weaponIds[1] = 2;
                    u.range = 30;
                    u.sight = 10;
                    u.classId = 1;
                    // A rank 0 unit of type 1 overrides the class set just above.
                    if (u.type == 1)
                        u.classId = 7;
                    break;
                case 1:
                    u.maxHealth = 300;
                    u.weaponIds[0] = 0;
                    u.weaponIds[1] = 1;
                    u.range = 20;
                    u.sight = 25;
                    // Type 6 swaps its second weapon to id 3, whose ammo entry is -1.
                    if (u.type == 6)
                        u.weaponIds[1] = 3;
                    // Types at rank 1 that are not listed here keep whatever classId the Unit
                    // already had.
                    switch (u.type) {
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
                    u.maxHealth = 200;
                    u.weaponIds[0] = 0;
                    u.weaponIds[1] = 1;
                    u.range = 10;
                    u.sight = 50;
                    u.classId = 6;
                    break;
                case 3:
                    u.maxHealth = 240;
                    u.weaponIds[0] = 0;
                    u.weaponIds[1] = 17;
                    u.range = 5;
                    u.sight = 15;
                    u.classId = 1;
                    break;
            }
            // Health is set only after the rank switch has chosen maxHealth. A rank outside 0-3
            // matches no case and keeps whatever maxHealth the Unit already had.
            u.health = u.maxHealth;
            u.xp = 0;
            u.level = 0;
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
                u.weaponSlots[j] = (u.weaponIds[j] != -1) ? ammo[u.weaponIds[j]] : -1;
            }
            // This runs after the weapon ids and slots are filled for the unit, so that data is in
            // place when stats are computed.
            u.stats = u.computeStats();
            // All five low action bits are set, so every unit starts with the full action mask.
            u.actionMask = 0x1F;
        }

        charEditCount = -1;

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
        shuffleOrder = new byte[9];
        // Starts as the identity order 0-8, one entry per unit.
        for (int i = 0; i < 9; i++) {
            shuffleOrder[i] = (byte) i;
        }
        // The mode is set last, after units, cursor and tables are ready.
        setMode((byte) 3);

    }

    /**
     * Mode 2 moves to 3 and mode 0 moves to 1 before the game state is checked. This happens on
     * every update.
     */
    public final void update() {
        if (mode == 2) {
            setMode((byte) 3);
        } else if (mode == 0) {
            setMode((byte) 1);
        }
        switch (game.getState()) {
            case 2:
                // When mode2 is 4, the skill level is not changed and only a sound plays.
                if (mode2 == 4) {
                    SoundManager.play(7, false);
                } else {
                    setSkillLevel();
                }
                // Resetting the state to 0 means the state 2 branch runs only once per request.
                game.setState((byte) 0);
                exitRequested = true;
                break;
        }
    }

    public final void onKeyRelease() {
        // phase is static, so its value is shared by every BattleScreen.
        if ((mode2 == 0 || phase == 1) && mode == 0) {
            game.setState((byte) 1);
            game.goTo((byte) 6);
        }
    }

    private void resetInput() {
        game.setState((byte) 1);
        game.goTo((byte) 3);
    }

    public final void onPause() {
    }
};
