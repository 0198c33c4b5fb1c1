import data.GameData;

/**
 * 전투 화면의 메뉴(상태·무기·대기, 턴 종료·저장·목표·후퇴 창) 그리기와 키 입력 처리.
 */
public final class BattleScreen implements Controller
{
    public static final byte[] LOOKUP_BYTES;
    /** 무기별 AP 소모량. */
    public static final byte[] WEAPON_AP_COSTS;
    /** 무기별 공격력. */
    public static final int[] WEAPON_ATTACKS;
    /** 무기별 공격 횟수. */
    public static final byte[] WEAPON_HITS;
    /** 무기별 명중 보정. */
    public static final byte[] WEAPON_ACCURACIES;
    /** 1이면 무기 이름 앞에 '*' 표시. */
    public static final byte[] WEAPON_MARKS;
    /** 무기 종류(0, 1, 2 일 때 사거리·탄약을 보여 준다). */
    public static final byte[] WEAPON_KINDS;
    /** 무기별 최소 사거리. */
    public static final byte[] WEAPON_MIN_RANGES;
    /** 무기별 최대 사거리. */
    public static final byte[] WEAPON_MAX_RANGES;
    public static final int[] LOOKUP_INTS;
    public static final byte[] LOOKUP_CODES;
    public Game board;
    public byte[] saveData;
    public static boolean enabled;
    private BitmapFont titleFont = new BitmapFont((short) 78, GameData.titleFontChars, (byte) 8, GameData.titleFontWidths);
    private BitmapFont bodyText = new BitmapFont((short) 75, GameData.bodyFontChars, (byte) 10, GameData.bodyFontWidths);
    private BitmapFont captionFont = new BitmapFont((short) 76, GameData.captionFontChars, (byte) 10, GameData.captionFontWidths);
    private BitmapFont nameFont = new BitmapFont((short) 77, GameData.nameFontChars, (byte) 12, GameData.nameFontWidths);

    /** 키 눌림 플래그(틱당 1회). */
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
    public boolean interrupted;
    /** 키를 누른 뒤 지난 틱 수(-1 이면 눌린 키 없음). */
    public short keyHoldTicks;
    public int animFrame;              // 화면 움직임용 프레임 카운터
    public int blinkPhase;
    public int cursorX;                // 메뉴 탭 선택
    public int cursorY;                // 목록 안 선택
    public int dialogKind;             // 창 종류: 0 턴 종료, 1 저장, 2 목표, 3 후퇴, 4 저장 완료
    public int listOffset;             // 목록 첫 줄 위치
    public boolean[] switches = new boolean[8];
    /** 화면 모드: 1 유닛 메뉴, 2 무기 메뉴, 8·9 시스템 창. */
    public byte mode;
    public int[] stats = new int[24];
    /** 현재 턴 진영 번호. */
    private byte activeKind;
    /** 현재 턴 진영이 조종 중인 유닛의 목록 인덱스. */
    private byte activeIndex;
    private Unit activeUnit;
    public int turnUnitIndex;
    public Unit[] units = new Unit[9];
    public String message = "";
    /** 인벤토리에 든 무기 수. */
    public int inventoryCount = 0;
    public byte[] inventory = new byte[20];
    public String[] textLines;
    public int visibleCount;
    public int scrollOffset;

    private void drawMenu(ImageBank imagebank)
    {
        // 왼쪽 패널 틀
        SpriteAtlas.drawCellAt(imagebank, 32, 10, 30, 0);
        // These are the three tab icons drawn at the left in mode 8. Each dialog fills them in its
        // own order, so the dialog's tab appears highlighted in the middle.
        int[] tabIcons = new int[3];
        // Modes 8 and 9 are the system windows picked by dialogKind. Every other mode shows the
        // unit tabs picked by cursorX.
        if (mode != 8 && mode != 9)
        {
            if (cursorX == 0) // 상태
            {
                this.bodyText.drawString(imagebank, 33, 67, "Warrior: ");
                this.bodyText.drawString(imagebank, 33, 79, GameData.unitNames[this.activeUnit.classIndex]);
                // HP values of 1000 or more are hidden and shown as "???/???".
                if (this.activeUnit.hp >= 1000)
                    this.bodyText.drawString(imagebank, 33, 93, "HP: ???/???");
                else
                    this.bodyText.drawString(imagebank, 33, 93, "HP: " + this.activeUnit.hp + "/" + this.activeUnit.maxHp);
                this.bodyText.drawString(imagebank, 33, 107, "Atk: " + this.activeUnit.attack);
                this.bodyText.drawString(imagebank, 33, 121, "Spd: " + this.activeUnit.speed);
                // The energy gauge is shown only for the activeKind 3 side, and only when a pilot
                // is assigned.
                if (activeKind == 3 && this.activeUnit.pilot != 0)
                    drawGauge(imagebank, 162, 132, this.activeUnit.energy);
                // The draw calls below need a fixed facing: 0 when activeKind is 3, 1 otherwise.
                // The unit's own facing is saved here and put back after drawing, so the game
                // state is left as it was.
                byte savedFacing = this.activeUnit.facing;
                this.activeUnit.facing = (byte) (activeKind == 3 ? 0 : 1);
                // Pilot indexes 9 and up have no portrait. They get a one-line pilot caption, with
                // the unit drawn larger and placed lower.
                if (this.activeUnit.pilot < 9) // 편대가 아닐 때는 조종사 얼굴과 이름까지
                {
                    this.bodyText.drawString(imagebank, 171, 65, "Pilot");
                    SpriteAtlas.drawSpriteById(imagebank, SpriteAtlas.pilotPortraits[this.activeUnit.pilot], 159, 75);
                    nameFont.drawString(imagebank, 182, 119, GameData.pilotNames[this.activeUnit.pilot], (byte) 1);
                    this.activeUnit.draw(imagebank, 31, 120, 120);
                }
                else
                {
                    this.bodyText.drawString(imagebank, 142, 121, "Pilot: " + GameData.pilotNames[this.activeUnit.pilot], (byte) 1);
                    this.activeUnit.draw(imagebank, 31, 142, 110);
                }
                // This restores the facing saved above. It must run after both draw branches.
                this.activeUnit.facing = savedFacing;
                this.titleFont.drawString(imagebank, 172, 32, "STATUS", (byte) 1);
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
                if (mode == 2)
                    unit = this.activeUnit;
                else if (activeKind == 3)
                    unit = units[this.activeIndex];
                else
                    unit = units[turnUnitIndex];
                // At most four rows are shown from listOffset, and never past inventoryCount.
                // Empty (-1) slots are skipped without using a row, so the row number can lag
                // behind the slot number.
                for (int slot = listOffset; slot < listOffset + 4 && slot < inventoryCount; slot++)
                {
                    if (inventory[slot] != -1)
                    {
                        if (WEAPON_KINDS[inventory[slot]] == 0 || WEAPON_KINDS[inventory[slot]] == 1 || WEAPON_KINDS[inventory[slot]] == 2)
                        {
                            int maxRange = WEAPON_MAX_RANGES[inventory[slot]];
                            // Pilot 2 gets one extra maximum range, but only on weapons that
                            // already reach past 1. For example, a 2-4 weapon shows as 2-5, while
                            // a melee weapon with range 1 stays 1.
                            if (unit.pilot == 2 && maxRange > 1)
                                maxRange++;
                            // When minimum and maximum are equal after the pilot bonus, one number
                            // is shown; otherwise it is shown as "min-max". The bonus can turn a
                            // 2-2 weapon into "2-3".
                            String range = WEAPON_MIN_RANGES[inventory[slot]] == maxRange
                                    ? WEAPON_MIN_RANGES[inventory[slot]] + ""
                                    : WEAPON_MIN_RANGES[inventory[slot]] + "-" + maxRange;
                            this.bodyText.drawString(imagebank, 110, 70 + row * 11, range);
                            // 유닛이 가진 무기 칸을 찾아 남은 탄약을 두 자리로 보인다.
                            int ammoSlot;
                            // This scans the unit's three weapon slots for the listed weapon id.
                            // The loop stops at the first match, or at 3 if nothing matches.
                            for (ammoSlot = 0; ammoSlot < 3 && inventory[slot] != unit.weaponIds[ammoSlot]; ammoSlot++) {}
                            String ammo = unit.ammoLeft[ammoSlot] == -1 ? "/"
                                    : (100 + unit.ammoLeft[ammoSlot] + "").substring(1);
                            this.bodyText.drawString(imagebank, 170, 70 + row * 11, ammo);
                        }
                        // Weapon id 29 takes its AP cost from the pilot's table rather than the
                        // weapon table, and it never gets the '*' mark.
                        if (inventory[slot] == 29)
                        {
                            this.bodyText.drawString(imagebank, 140, 70 + row * 11, Unit.pilotApCosts[unit.pilot] + "");
                        }
                        else
                        {
                            if (WEAPON_MARKS[inventory[slot]] == 1)
                                this.bodyText.drawString(imagebank, 26, 72 + row * 11, "*");
                            this.bodyText.drawString(imagebank, 140, 70 + row * 11, WEAPON_AP_COSTS[inventory[slot]] + "");
                        }
                        this.bodyText.drawString(imagebank, 35, 70 + row * 11, GameData.weaponNames[inventory[slot]]);
                        row++;
                    }
                }
                captionFont.drawString(imagebank, 35, 52, "WEAPON");
                captionFont.drawString(imagebank, 110, 52, "Dis");
                captionFont.drawString(imagebank, 140, 52, "AP");
                captionFont.drawString(imagebank, 170, 52, "Ammo");
                imagebank.setColor(0);
                imagebank.drawLine(33, 65, 200, 65);
                SpriteAtlas.drawGroup(imagebank, 12, 26, 130);
                // The detail box reads the selected weapon directly from the inventory, without
                // the -1 check the list above uses. cursorY + listOffset must therefore point at a
                // real weapon id.
                byte selected = inventory[cursorY + listOffset];
                if (WEAPON_KINDS[selected] == 0 || WEAPON_KINDS[selected] == 1)
                {
                    captionFont.drawString(imagebank, 41, 134, "Atk: ");
                    this.bodyText.drawString(imagebank, 79, 134, WEAPON_ATTACKS[selected] + "x" + WEAPON_HITS[selected]);
                    String sign;
                    if (WEAPON_ACCURACIES[selected] > 0)
                        sign = "+";
                    else if (WEAPON_ACCURACIES[selected] == 0)
                        sign = ";";
                    else
                        sign = "";
                    String accuracy = sign + WEAPON_ACCURACIES[selected];
                    captionFont.drawString(imagebank, 41, 147, "Acc: ");
                    this.bodyText.drawString(imagebank, 79, 147, accuracy);
                }
                if (mode == 2)
                    this.titleFont.drawString(imagebank, 172, 32, "WEAPON", (byte) 1);
                else
                    this.titleFont.drawString(imagebank, 172, 32, "ATTACK", (byte) 1);
                captionFont.drawString(imagebank, 210, 120, "Remaining AP: " + unit.remainingAp, (byte) 2);
            }
            else if (cursorX == 2) // 대기
            {
                String[] lines = this.bodyText.wrap("Stay still and wait until this turn completes. Are you sure?".toCharArray(), 150);
                for (int j = 0; j < lines.length; j++)
                {
                    this.bodyText.drawString(imagebank, 35, 63 + 12 * j, lines[j]);
                }
                // The wait tab uses cursorY as its YES/NO choice, unlike the dialogs, which use
                // listOffset.
                SpriteAtlas.drawGroup(imagebank, 14, 94, 112 + cursorY * 12);
                this.bodyText.drawString(imagebank, 120, 114, "YES", (byte) 1);
                this.bodyText.drawString(imagebank, 120, 126, "NO", (byte) 1);
                SpriteAtlas.drawSpriteById(imagebank, 133, 115, 108 + cursorY * 12 - animFrame % 3);
                SpriteAtlas.drawSpriteById(imagebank, 131, 115, 122 + cursorY * 12 + animFrame % 3);
                this.titleFont.drawString(imagebank, 172, 32, "WAIT", (byte) 1);
            }
        }
        else if (dialogKind == 0)
        {
            // In the yes/no dialogs, listOffset is reused as the YES/NO choice (0 or 1) and moves
            // the highlight by 12 pixels per row.
            SpriteAtlas.drawGroup(imagebank, 14, 94, 112 + listOffset * 12);
            this.bodyText.drawString(imagebank, 120, 114, "YES", (byte) 1);
            this.bodyText.drawString(imagebank, 120, 126, "NO", (byte) 1);
            SpriteAtlas.drawSpriteById(imagebank, 133, 115, 108 + listOffset * 12 - animFrame % 3);
            SpriteAtlas.drawSpriteById(imagebank, 131, 115, 122 + listOffset * 12 + animFrame % 3);
            // The highlighted middle slot (index 1) holds the current dialog's icon. Its
            // neighbours are the dialogs on either side.
            tabIcons[0] = 17;
            tabIcons[1] = 14;
            tabIcons[2] = 18;
            for (int j = 0; j < textLines.length; j++)
            {
                this.bodyText.drawString(imagebank, 35, 63 + 12 * j, textLines[j]);
            }
            this.titleFont.drawString(imagebank, 172, 32, "END TURN", (byte) 1);
        }
        else if (dialogKind == 1)
        {
            SpriteAtlas.drawGroup(imagebank, 14, 94, 112 + listOffset * 12);
            this.bodyText.drawString(imagebank, 120, 114, "YES", (byte) 1);
            this.bodyText.drawString(imagebank, 120, 126, "NO", (byte) 1);
            SpriteAtlas.drawSpriteById(imagebank, 133, 115, 108 + listOffset * 12 - animFrame % 3);
            SpriteAtlas.drawSpriteById(imagebank, 131, 115, 122 + listOffset * 12 + animFrame % 3);
            tabIcons[0] = 14;
            tabIcons[1] = 18;
            tabIcons[2] = 16;
            for (int j = 0; j < textLines.length; j++)
            {
                this.bodyText.drawString(imagebank, 35, 63 + 12 * j, textLines[j]);
            }
            this.titleFont.drawString(imagebank, 172, 32, "SAVE", (byte) 1);
        }
        else if (dialogKind == 2)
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
            this.titleFont.setStyle(1);
            this.titleFont.drawString(imagebank, 172, 32, "OBJECTIVES", (byte) 1);
            this.titleFont.setStyle(0);
        }
        else if (dialogKind == 3)
        {
            SpriteAtlas.drawGroup(imagebank, 14, 94, 112 + listOffset * 12);
            this.bodyText.drawString(imagebank, 120, 114, "YES", (byte) 1);
            this.bodyText.drawString(imagebank, 120, 126, "NO", (byte) 1);
            SpriteAtlas.drawSpriteById(imagebank, 133, 115, 108 + listOffset * 12 - animFrame % 3);
            SpriteAtlas.drawSpriteById(imagebank, 131, 115, 122 + listOffset * 12 + animFrame % 3);
            tabIcons[0] = 16;
            tabIcons[1] = 17;
            tabIcons[2] = 14;
            for (int j = 0; j < textLines.length; j++)
            {
                this.bodyText.drawString(imagebank, 35, 63 + 12 * j, textLines[j]);
            }
            this.titleFont.drawString(imagebank, 172, 32, "RETREAT", (byte) 1);
        }
        else if (dialogKind == 4)
        {
            tabIcons[0] = 14;
            tabIcons[1] = 18;
            tabIcons[2] = 16;
            this.titleFont.drawString(imagebank, 172, 32, "SAVE", (byte) 1);
            this.bodyText.drawString(imagebank, 120, 90, "The game is saved.", (byte) 1);
        }

        // 왼쪽 탭 아이콘과 선택 화살표
        if (mode == 8)
        {
            for (int i = 0; i < 3; i++)
            {
                // The middle tab (i == 1) uses the highlighted frame 80; the outer tabs use 116.
                imagebank.drawRegion(i == 1 ? 80 : 116, 16 + 14 * i, 28,
                        SpriteAtlas.frameWidths[tabIcons[i]], SpriteAtlas.frameHeights[tabIcons[i]],
                        SpriteAtlas.spritePalettes[tabIcons[i]], SpriteAtlas.spriteAlphas[tabIcons[i]]);
            }
            SpriteAtlas.drawSpriteById(imagebank, 134, 23 - animFrame % 3, 31);
            SpriteAtlas.drawSpriteById(imagebank, 132, 44 + animFrame % 3, 31);
        }
        else if (mode == 1)
        {
            // Each tab is highlighted (80) only when cursorX matches it.
            SpriteAtlas.drawSprite(imagebank, cursorX != 0 ? 116 : 80, 13, 16, 28);
            SpriteAtlas.drawSprite(imagebank, cursorX != 1 ? 116 : 80, 11, 30, 28);
            SpriteAtlas.drawSprite(imagebank, cursorX != 2 ? 116 : 80, 14, 44, 28);
            SpriteAtlas.drawSpriteById(imagebank, 134, 9 - animFrame % 3 + 14 * cursorX, 31);
            SpriteAtlas.drawSpriteById(imagebank, 132, 30 + animFrame % 3 + 14 * cursorX, 31);
        }
        else if (mode == 2)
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

    public final void keyPressed(int keyCode)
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

    public final void interrupt()
    {
        interrupted = true;
    }

    /**
     * This clears every key flag once per tick, so each press is handled only once.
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
