import data.GameData;

public final class BattleScreen implements Controller {
    private ActionTable arrowFont = new ActionTable((short) 73, Assets.arrowFontImage, (byte) 9, Assets.arrowFontWidths);
    private ActionTable numberFont;
    private ActionTable bodyText = new ActionTable((short) 75, Assets.bodyFontImage, (byte) 10, Assets.bodyFontWidths);
    private ActionTable dropAction = new ActionTable((short) 115, Assets.dropFontImage, (byte) 10, Assets.dropFontWidths);
    private ActionTable loadingFont = new ActionTable((short) 114, Assets.loadingFontImage, (byte) 10, Assets.loadingFontWidths);
    private ActionTable iconRenderer = new ActionTable((short) 77, Assets.iconImage, (byte) 12, Assets.iconWidths);

    public static final byte[] TILE_KIND;
    public static final byte[] UNIT_ICON;
    public static final byte[] SLOT_ICON;
    public static final byte[] SLOT_KIND;

    public byte[] saveData;

    public int turnCount;
    public int animFrame;
    public int attackCount;
    public int cursorX;
    public int cursorY;
    public int rows;
    public int columns;

    public static int currentStage;
    public byte mode2;
    public int[] pathX = new int[24];
    public int[] pathY = new int[24];
    public int[] bestPosition = new int[2];

    private byte activeKind;
    private byte activeIndex;
    private Unit activeUnit;
    private byte activeAction;
    public byte turnPhase;
    public Unit targetUnit;
    public int targetIndex;
    private byte defenderWeapon;
    private boolean[] acted;

    private static byte phase;
    private int scrollX;

    private byte[] terrainCodes;
    private short[] cellLinks;
    private boolean[] cellOccupied;
    private boolean[] marked;

    public Unit[] units = new Unit[9];
    public Unit[] enemyUnits = new Unit[40];

    public byte effectSprite;
    public int attackDeadline;
    public int attackStart;
    public String[] textLines;
    public int visibleCount;
    public byte cursorY2;
    public int scrollOffset;

    public static final byte[] levelData;

    private void drawPartyList(ImageBank ac, boolean flag, boolean side,
                               byte handle) {
        int topY = 6;
        int slotW;
        // Unless side is set, the panel sits at the bottom of the 240-pixel screen, above sprite
        // 139's height, and the text top moves down with it.
        if (!side) { slotW = 240 - Sprites.heights[139]; topY += slotW; }
        else slotW = 0;
        int bg = flag ? 0 : Sprites.widths[139];
        int ox = flag ? 54 : 9;
        int oy = ox;
        for (int j = 0; j < 4; j++) {
            Sprites.drawSprite(ac, 137, bg + j * Sprites.widths[137], slotW);
        }
        if (flag) {
            Sprites.drawSprite(ac, Sprites.characterSprites[handle], 3, slotW + 3);
            Sprites.drawSprite(ac, 139, 240 - Sprites.widths[139], slotW);
            iconRenderer.drawTextStyled(ac, 24, slotW + 49, GameData.slotPortraits[handle],
                    (byte) 1);
        } else {
            Sprites.drawSprite(ac, Sprites.characterSprites[handle],
                    240 - Sprites.widths[Sprites.characterSprites[handle]], slotW);
            Sprites.drawSprite(ac, 139, 0, slotW);
            iconRenderer.drawTextStyled(ac,
                    240 - Sprites.widths[Sprites.characterSprites[handle]] + 20, slotW + 46,
                    GameData.slotPortraits[handle], (byte) 1);
        }
        // Only visibleCount lines starting at scrollOffset are drawn, and the loop stops early at
        // the end of textLines.
        for (int j = scrollOffset; j < textLines.length
                && j < visibleCount + scrollOffset; j++) {
            dropAction.drawText(ac, oy, topY
                    + cursorY2 * (j - scrollOffset), textLines[j]);
        }
    }

    private void drawMessageBox(ImageBank ac, boolean flag, int l, byte handle,
                                String t) {
        String[] lines = bodyText.wrap(t.toCharArray(), 100);
        int iconX, textX;
        boolean facing;
        if (flag) {
            iconX = 24;
            textX = 70;
            facing = true;
        } else {
            iconX = 171;
            textX = 36;
            facing = false;
        }
        Sprites.drawSpriteFlipped(ac, 13, textX, l,
                facing ? 1 : 0);
        Sprites.drawSprite(ac, Sprites.characterSprites[handle], iconX, l);
        iconRenderer.drawTextStyled(ac, iconX + 20, l + 46,
                GameData.slotPortraits[handle], (byte) 1);
        for (int j = 0; j < lines.length; j++) {
            bodyText.drawText(ac, textX + 17, l + 5
                    + j * 10, lines[j]);
        }
    }

    private void drawScrollList(ImageBank ac, int x, int topY, ActionTable font) {
        // The list drifts up one pixel every two frames and wraps every cursorY2 pixels; with
        // cursorY2 = 10 and animFrame = 25 the offset is -(12 % 10) = -2. cursorY2 must not be
        // zero, or this division throws.
        int i = -(animFrame / 2) % cursorY2;
        for (int j = scrollOffset; j < scrollOffset + visibleCount
                && j < textLines.length; j++) {
            font.drawText(ac, x, topY + i
                    + (j - scrollOffset) * cursorY2,
                    textLines[j]);
        }

        // These four clipped copies cover the row just above the list and the last visible row in
        // two 90-pixel halves at x 35 and 125, so lines that scroll past either edge are hidden.
        ac.drawInClip(90, 35, topY - cursorY2, 90,
                cursorY2, -58, -(topY - cursorY2 - 22));
        ac.drawInClip(90, 125, topY - cursorY2, 90,
                cursorY2, -58, -(topY - cursorY2 - 22));
        ac.drawInClip(90, 35, topY + (visibleCount - 1)
                * cursorY2, 90, cursorY2, -58, -(topY
                + (visibleCount - 1) * cursorY2 - 22));
        ac.drawInClip(90, 125, topY + (visibleCount - 1)
                * cursorY2, 90, cursorY2, -58, -(topY
                + (visibleCount - 1) * cursorY2 - 22));
    }

    private static void drawGauge(ImageBank ac, int g, int h, int m) {
        Sprites.drawSprite(ac, 21, g, h);
        ac.resetClip();
        ac.setColorValue(0x5b6772);
        ac.fillRect(g + 8, h + 1, 17, 5);
        ac.setColorValue(0xffcc00);
        ac.fillRect(g + 9, h + 2, 15, 3);
        ac.setColorValue(0x253441);
        // The dark bar covers the missing share of the 15-pixel gold bar from its right end; m =
        // 60 gives (100 - 60) * 15 / 100 = 6 pixels starting at g + 18. m is read as a percentage
        // from 0 to 100, and values outside that range make the width negative or larger than the
        // bar.
        ac.fillRect(g + 24 - (100 - m) * 15 / 100, h + 2,
                (100 - m) * 15 / 100, 3);
    }

    private void drawBoardStatus(ImageBank ac) {
        ac.resetClip();
        ac.drawImage(61, 0, 186);
        loadingFont.drawText(ac, 9, 208, "PLAYER");
        loadingFont.drawText(ac, 198, 208, "ENEMY");
        for (int j = 1; j < rows; j++) {
            for (int i = 0; i < columns; i++) {
                // Band 3 marks a player unit and band 4 an enemy in the minimap; row 0 is skipped
                // and each cell is a 3-pixel dot on a 4-pixel pitch.
                if (bandOf(cellLinks[indexOf(i, j)]) == 3) {
                    ac.setColorValue(0x01FEFE);
                    ac.fillRect(56 + i * 4, 209 + (j - 1) * 4,
                            3, 3);
                }
                if (bandOf(cellLinks[indexOf(i, j)]) == 4) {
                    ac.setColorValue(0xFE01FE);
                    ac.fillRect(56 + i * 4, 209 + (j - 1) * 4,
                            3, 3);
                }
                // The && binds tighter than ||, so mode 0 counts only when attackCount is 10,
                // while modes 3 and 14 always count. activeUnit must be non-null whenever this
                // holds.
                if (mode2 == 3 || mode2 == 14 || mode2 == 0
                        && attackCount == 10) {
                    ac.setColorValue(0xFF0201);
                    // A cell is shown as reachable when it is the active unit's own cell or its
                    // link is -1, and saveData is not -1 there; drawUnits uses the same test, so
                    // the two must stay in step.
                    if ((i == activeUnit.gridX
                            && j == activeUnit.gridY || cellLinks[indexOf(i, j)] == -1)
                            && saveData[indexOf(i, j)] != -1) {
                        ac.fillRect(56 + i * 4, 209 + (j - 1) * 4,
                                3, 3);
                    }
                }
            }
        }
        int totalP = 0;
        for (int j = 0; j < 9; j++) {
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
        loadingFont.drawTextStyled(ac, 28, 222, pStr,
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
        loadingFont.drawTextStyled(ac, 213, 222, eStr,
                (byte) 1);
    }

    private void drawTerrain(ImageBank ac) {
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
                    Sprites.drawTile(ac, currentStage, Sprites.groundLayer,
                            scrollX, g, h);
                }
                if (cellOccupied[indexOf(g, h)]
                        && (terrainCodes[indexOf(g, h)] == 0 || terrainCodes[indexOf(g, h)] == 1)) {
                    ac.resetClip();
                    ac.drawImage(70,
                            g * 25 - scrollX, 18 + h * 24);
                }
            }
        }
    }

    private void drawUnits(ImageBank ac) {
        // The start goes three columns further left than the terrain pass, so sprites that stand
        // in a column left of the screen but reach into it are still drawn.
        int i = scrollX / 25 - 3;
        if (i < 0) {
            i = 0;
        }
        ac.resetClip();
        for (int h = 0; h < 7; h++) {
            for (int g = i; g < i + 11 + 3; g++) {
                if ((mode2 == 3 || mode2 == 14 || mode2 == 0
                        && attackCount == 10) && g < columns
                        && (g == activeUnit.gridX
                        && h == activeUnit.gridY || cellLinks[indexOf(g, h)] == -1)
                        && g * 25 - scrollX < 240
                        && saveData[indexOf(g, h)] != -1) {
                    Sprites.drawFrame(ac, 86,
                            g * 25 - scrollX, 18 + h * 24,
                            0);
                }
                if (mode2 == 5 && g < columns
                        && g * 25 - scrollX < 240
                        && isLegalMove(g, h, bestPosition[0],
                        bestPosition[1], activeAction,
                        false)) {
                    Sprites.drawFrame(ac, 87,
                            g * 25 - scrollX, 18 + h * 24,
                            0);
                }
            }
        }

        for (int j = 0; j < 7; j++) {
            for (int k1 = i; k1 < i + 11 + 3; k1++) {
                if (k1 < columns && k1 * 25 - scrollX < 240) {
                    byte cood = bandOf(cellLinks[indexOf(k1, j)]);
                    // Bands 0 to 2 draw the overlay tile, and bands 0 and 2 also get a marker
                    // sprite at the right edge of the cell.
                    if (cood == 2 || cood == 1 || cood == 0) {
                        Sprites.drawTile(ac, currentStage, Sprites.overlayLayer, scrollX,
                                k1, j);
                    }
                    if (cood == 2) {
                        Sprites.drawSprite(ac, 33, (k1 + 1)
                                * 25 - scrollX + 0 - 8, j
                                * 24 + 18 + 6);
                    } else if (cood == 0) {
                        Sprites.drawSprite(ac, 34, (k1 + 1)
                                * 25 - scrollX + 0 - 8, j
                                * 24 + 18 + 6);
                    }
                    if ((mode2 == 0 || mode2 == 5 || mode2 == 3
                            || mode2 == 14)
                            && k1 == cursorX && j == cursorY
                            && phase == 0) {
                        ac.resetClip();
                        Sprites.drawFrame(ac, 85,
                                cursorX * 25 - scrollX, 18 + cursorY
                                * 24, 0);
                    }
                    if (cood == 3 || cood == 4) {
                        byte k = bandOffset(cellLinks[indexOf(k1, j)]);
                        Unit unit = bandOf(cellLinks[indexOf(k1, j)]) == 3 ? units[k]
                                : enemyUnits[k];
                        boolean drawUnit = true;
                        // The moving unit is left out of its grid cell during modes 6 and 15
                        // because the path pass below draws it between cells.
                        if (activeKind == cood && activeIndex == k
                                && (mode2 == 6 || mode2 == 15)) {
                            drawUnit = false;
                        }
                        // The selected unit blinks while choosing a move or target
                        if ((mode2 == 5 || mode2 == 3 || mode2 == 14)
                                && activeKind == cood && activeIndex == k
                                && animFrame % 8 == 0) {
                            drawUnit = false;
                        }
                        if (drawUnit) {
                            int sx = k1 * 25 - scrollX + 12;
                            int sy = 18 + (j + 1) * 24;
                            int tIdx = Sprites.unitFrames[unit.spriteSet][0];
                            // Pose 31 is drawn in this pass, under the health bar; poses 31 to 33
                            // are skipped in the later per-row pass so they are not drawn twice.
                            if (unit.pose == 31) {
                                unit.draw(ac, unit.pose, sx, sy);
                            }
                            ac.resetClip();
                            ac.setColorValue(0);
                            ac.fillRect(sx - 11, sy - 6 - Sprites.spriteTops[tIdx], 22,
                                    3);
                            ac.setColorValue(cood == 3 ? 0x00ffff
                                    : 0xff0000);
                            if (unit.hp != 0) {
                                ac.fillRect(sx - 11 + 1, sy - 5 - Sprites.spriteTops[tIdx],
                                        1, 1);
                            }
                            // The bar width is 20 * hp / maxHp, so hp 7 of maxHp 10 gives 14
                            // pixels; maxHp must be non-zero. The single pixel above keeps a
                            // sliver visible when integer division rounds a small hp down to 0.
                            ac.fillRect(sx - 11 + 1, sy - 5 - Sprites.spriteTops[tIdx],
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
                                    && activeKind == cood || mode2 == 21
                                    && (activeKind == cood && activeIndex == k || turnPhase == cood
                                    && targetIndex == k)) {
                                showAP = true;
                            }
                            if (unit.state == 5) {
                                showAP = false;
                            }
                            if (showAP) {
                                if (sx
                                        + arrowFont.textWidth("AP " + unit.ap) > 0 && sx < 240) {
                                    arrowFont.drawTextStyled(ac, sx, sy
                                                    - 4 - Sprites.spriteTops[tIdx] - arrowFont.lineHeight(),
                                            "AP " + unit.ap,
                                            (byte) 1);
                                }
                            }
                        }
                    }
                    if (cood == 4) {
                        byte k = bandOffset(cellLinks[indexOf(k1, j)]);
                        Unit unit = enemyUnits[k];
                        if (unit.state == 5 && k1 == cursorX
                                && j == cursorY) {
                            ac.resetClip();
                            Sprites.drawFrame(ac, 85,
                                    cursorX * 25 - scrollX, 18 + cursorY
                                    * 24, 0);
                        }
                    }
                }
                if ((mode2 == 6 || mode2 == 15)
                        && pathX[turnCount] == k1
                        && pathY[turnCount] == j) {
                    int tmp = 0;
                    int l = 0;
                    // The step direction comes from comparing this path point with the next one,
                    // so pathX and pathY must hold turnCount + 1; with arrays of 24 entries,
                    // turnCount has to stay below 23.
                    if (pathX[turnCount] < pathX[turnCount + 1]) {
                        tmp = 1;
                        l = 0;
                    } else if (pathX[turnCount] > pathX[turnCount + 1]) {
                        tmp = -1;
                        l = 0;
                    } else if (pathY[turnCount] < pathY[turnCount + 1]) {
                        tmp = 0;
                        l = 1;
                    } else {
                        tmp = 0;
                        l = -1;
                    }
                    // The sprite moves half a tile per animFrame, so frames 0 and 1 carry it from
                    // one cell to the next: 12.5 and then 25 pixels across, or 12 and 24 down.
                    int sx = pathX[turnCount] * 25 - scrollX + 12
                            + animFrame * tmp * 25 / 2;
                    int sy = 18 + (pathY[turnCount] + 1)
                            * 24 + animFrame * (l * 24)
                            / 2;
                    int tIdx = Sprites.unitFrames[activeUnit.spriteSet][1];
                    activeUnit.draw(ac, activeUnit.pose, sx, sy);
                    ac.resetClip();
                    ac.setColorValue(0);
                    ac.fillRect(sx - 11, sy - 6 - Sprites.spriteTops[tIdx], 22,
                            3);
                    ac.setColorValue(activeKind == 3 ? 0x00ffff
                            : 0xff0000);
                    if (activeUnit.hp != 0) {
                        ac.fillRect(sx - 11 + 1, sy - 5 - Sprites.spriteTops[tIdx],
                                1, 1);
                    }
                    ac.fillRect(sx - 11 + 1, sy - 5 - Sprites.spriteTops[tIdx],
                            20 * activeUnit.hp / activeUnit.maxHp,
                            1);
                }
            }

            if (effectSprite == 33) {
                // targetIndex is a flat cell index; column = index % columns and row = index /
                // columns, so with 10 columns, 23 is column 3 of row 2.
                Sprites.drawFrame(ac, 33, targetIndex % columns
                                * 25 - scrollX + 12, 18 + (targetIndex / columns + 1)
                        * 24, 0);
                for (int j1 = 0; j1 < rows; j1++) {
                    for (int k1 = 0; k1 < columns; k1++) {
                        if (marked[indexOf(k1, j1)]) {
                            Sprites.drawFrame(ac, 33, k1 * 25
                                            - scrollX + 12, 18 + (j1 + 1) * 24,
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
                byte cood = bandOf(cellLinks[indexOf(i1, j)]);
                if (cood == 4 || cood == 3) {
                    Unit unit = (cood == 4 ? enemyUnits
                            : units)[bandOffset(cellLinks[indexOf(i1,
                            j)])];
                    if (unit.pose != 31
                            && unit.pose != 33
                            && unit.pose != 32) {
                        unit.draw(ac, unit.pose, sx, sy);
                    }
                }
            }

            if (mode2 == 20 || mode2 == 7) {
                // Decides which side of the exchange is currently throwing
                boolean flip = false;
                // When the target has role 5 and a slot of kind 0 or 1 as its weapon, the sides
                // swap in mode 20; otherwise they swap only in mode 7.
                if (targetUnit != null
                        && targetUnit.role == 5
                        && defenderWeapon != -1
                        && (SLOT_KIND[defenderWeapon] == 0 || SLOT_KIND[defenderWeapon] == 1)) {
                    if (mode2 == 20) {
                        flip = true;
                    }
                } else if (mode2 == 7) {
                    flip = true;
                }
                Unit left = !flip ? activeUnit : targetUnit;
                Unit right = !flip ? targetUnit : activeUnit;
                byte atkType = !flip ? defenderWeapon : activeAction;
                // A projectile is drawn only with atkType 6 and inside the window from attackStart
                // to attackDeadline; the divisions below require attackDeadline to differ from
                // attackStart.
                if (attackStart != -1
                        && animFrame < attackDeadline && atkType == 6) {
                    boolean plusX = true;
                    int dx, dy;
                    if (turnPhase == 4 || turnPhase == 3) {
                        dx = left.gridX;
                        dy = left.gridY;
                    } else {
                        dx = targetIndex % columns;
                        dy = targetIndex / columns;
                    }
                    // The projectile moves along the axis with the larger distance; along that
                    // axis it travels half a tile per frame, and the other axis is spread across
                    // the attack window.
                    if (Math.abs(right.gridY - dy) > Math.abs(dx - right.gridX)) {
                        plusX = false;
                    }
                    int flipH = right.gridX > dx ? 1 : 0;
                    int px, py;
                    if (plusX) {
                        px = right.gridX
                                * 25
                                + 12
                                - scrollX + (right.gridX > dx ? -1 : 1)
                                * (animFrame - attackStart) * 25 / 2;
                        py = right.gridY
                                * 24
                                + 18
                                - 5
                                + (dy - right.gridY) * (animFrame - attackStart) * 24
                                / (attackDeadline - attackStart);
                    } else {
                        px = right.gridX * 25 - scrollX + (dx - right.gridX)
                                * (animFrame - attackStart) * 25 / (attackDeadline - attackStart);
                        py = right.gridY
                                * 24
                                + 12
                                + 18
                                - 5
                                + (right.gridY > dy ? -1 : 1)
                                * (animFrame - attackStart) * 24 / 2;
                    }
                    Sprites.drawSpriteTransformed(ac, 107, px, py,
                            flipH);
                }
            }
        }

        ac.resetClip();
        // Phase 0 marks only player units in condition 2, and phase 1 only enemies.
        if (phase == 0) {
            for (int j = 0; j < 9; j++) {
                if (acted[j] && !units[j].dead
                        && units[j].condition == 2) {
                    int sx = units[j].gridX * 25 - scrollX + 12
                            + 6;
                    int sy = 18 + (units[j].gridY + 1) * 24
                            - 15;
                    if (!Sprites
                            .isOffScreen(sx, sy, Sprites.frameWidths[58],
                                    Sprites.frameHeights[58])) {
                        ac.drawImage(58, sx, sy);
                    }
                }
            }
        } else if (phase == 1) {
            for (int j = 0; j < 40; j++) {
                if (enemyUnits[j] != null && !enemyUnits[j].dead
                        && enemyUnits[j].condition == 2) {
                    int sx = enemyUnits[j].gridX
                            * 25
                            - scrollX
                            + 12
                            + 6;
                    int sy = 18 + (enemyUnits[j].gridY + 1)
                            * 24 - 15;
                    if (!Sprites.isOffScreen(sx, sy, Sprites.frameWidths[58],
                            Sprites.frameHeights[58])) {
                        ac.drawImage(58, sx, sy);
                    }
                }
            }
        }
    }

    private static void drawBorder(ImageBank ac, int i) {
        ac.setColorValue(0);
        ac.fillRect(0, 0 + Sprites.offsetsY[88], 240, i - 5);
        ac.fillRect(0, i - 4 + Sprites.offsetsY[88], 240,
                2);
        ac.fillRect(0, i - 1 + Sprites.offsetsY[88], 240,
                1);
        // The lower band mirrors the upper one about a 169-pixel area, and is drawn only once i
        // goes past 5 so the heights stay positive.
        if (i > 5) {
            ac.fillRect(0, 169 - i + 5 + Sprites.offsetsY[88], 240,
                    i - 5);
            ac.fillRect(0, 169 - i + 2 + Sprites.offsetsY[88],
                    240, 2);
            ac.fillRect(0, 169 - i + Sprites.offsetsY[88], 240,
                    1);
        }
        ac.setColorValue(0x363636);
    }

    private void drawUnitStats(ImageBank ac, int x, int y, Unit unit) {
        bodyText.drawText(ac, x + 2, y, "HP");
        bodyText.drawText(ac, x + 72, y, unit.hp + "");
        for (int i = 0; i < 3; i++) {
            bodyText.drawText(ac, x + 93, y + i * 10,
                    "[");
            bodyText.drawText(ac, x + 113, y + i * 10,
                    "]");
        }
        numberFont.drawText(ac, x + 97, y, "+ " + unit.hpBonus);
        bodyText.drawText(ac, x + 2, y + 10, "Atk");
        bodyText.drawText(ac, x + 72, y + 10, unit.attack + "");
        numberFont.drawText(ac, x + 97, y + 10, "+ " + unit.atkBonus);
        bodyText.drawText(ac, x + 2, y + 20, "Spd");
        bodyText.drawText(ac, x + 72, y + 20, unit.speed + "");
        numberFont.drawText(ac, x + 97, y + 20, "+ " + unit.spdBonus);
        ac.resetClip();
        ac.setColorValue(0x5b6772);
        ac.fillRect(x + 40, y + 2, 22, 5);
        ac.fillRect(x + 40, y + 12, 22, 5);
        ac.fillRect(x + 40, y + 22, 22, 5);
        ac.setColorValue(0xffcc00);
        ac.fillRect(x + 41, y + 3, 20, 3);
        ac.fillRect(x + 41, y + 13, 20, 3);
        ac.fillRect(x + 41, y + 23, 20, 3);
        ac.setColorValue(0x253441);
        // Each bonus point shows 3 of the 20 gold pixels, so the bonus is treated as running from
        // 0 to 5; hpBonus = 2 darkens (5 - 2) * 3 = 9 pixels ending at x + 61.
        ac.fillRect(x + 61 - (5 - unit.hpBonus) * 3, y + 3,
                (5 - unit.hpBonus) * 3, 3);
        ac.fillRect(x + 61 - (5 - unit.atkBonus) * 3, y + 13,
                (5 - unit.atkBonus) * 3, 3);
        ac.fillRect(x + 61 - (5 - unit.spdBonus) * 3, y + 23,
                (5 - unit.spdBonus) * 3, 3);
        Sprites.drawSprite(ac, 157, x, y + 9);
        Sprites.drawSprite(ac, 157, x, y + 19);
        Sprites.drawSprite(ac, 157, x, y + 29);
    }

}
