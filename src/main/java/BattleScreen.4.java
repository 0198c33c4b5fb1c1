public final class BattleScreen implements Controller {

	public static final byte[] SLOT_ICON;
	public static final byte[] apCost;
	public static final int[] attackCounts;
	public static final byte[] UNIT_ICON;
	public static final byte[] ammo;
	public static final byte[] hotkeys;
	public static final byte[] SLOT_KIND;
	public static final byte[] levelTileTable;
	public static final byte[] levelData;
	public static final int[] levelValues;
	public static final byte[] TILE_KIND;

	public Game board;
	public byte[] saveData;
	public static boolean dirty;
	public static boolean debugMode2;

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
	public int historyIndex;
	public int rows;
	public int columns;
	public byte mode2;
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
	public int targetIndex;
	private byte defenderWeapon;
	private int[] damageBonus = new int[12];
	private boolean[] acted;
	private byte[] shuffleOrder;
	private static byte phase;
	private short[] cellLinks;
	private boolean[] cellOccupied;
	public Unit[] units = new Unit[9];
	public Unit[] enemyUnits = new Unit[40];

	public String message = "";
	public byte hoverIndex;
	public int attackDeadline;
	public int attackStart;
	public boolean attackMade;
	public int menuItemCount = 0;
	public byte[] inventory = new byte[20];
	public byte[] attackFlags = new byte[12];
	public byte[] attackBonuses = new byte[12];

	/** Per-frame update: map cursor input in the player phase, enemy planning otherwise. */
	private void updateInputState() {
		if (phase == 0) {
			if (!confirmPressed2 && !cancelPressed2 && !bonusCollected && !cancelRequested
					&& !cancelPressed && !backPressed2 && !downPressed && !confirmPressed) {
				// The idle counter saturates at 10, so the reach overlay under the cursor is
				// computed once per idle spell; any key press above resets it to 0.
				if (attackCount < 10) {
					attackCount++;
					if (attackCount == 10) {
						// cellLinks packs a band (3 = own unit, 4 = enemy) and an index within
						// that band; bandOf and bandOffset split it back out.
						byte kind = bandOf(cellLinks[indexOf(cursorX, cursorY)]);
						byte bonus = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
						for (int y = 0; y < rows; y++) {
							for (int x = 0; x < columns; x++) {
								// saveData doubles as the reach map: -1 marks an unreached cell
								// and floodReach fills reached cells, so it must be cleared before
								// every flood.
								saveData[indexOf(x, y)] = -1;
							}
						}
						if (kind == 4)
							floodReach(enemyUnits[bonus].moveType, enemyUnits[bonus].getMoveRange(),
									enemyUnits[bonus].getMaxAp(), cursorX, cursorY, 4);
					}
				} else if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 3
						|| bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 4) {
					SpriteAtlas.stepAnimation(86, false);
				}
			} else
				attackCount = 0;

			if (confirmPressed2) {
				byte kind = bandOf(cellLinks[indexOf(cursorX, cursorY)]),
						bonus = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);
				// Only an own unit in state 0 can be ordered to move; a unit in state 2 or any
				// enemy only opens the info view (mode 2).
				if (kind == 3 && units[bonus].state == 0) {
					activeKind = kind;
					activeIndex = bonus;
					activeUnit = units[activeIndex];
					for (int y = 0; y < rows; y++) {
						for (int x = 0; x < columns; x++)
						{
						saveData[indexOf(x, y)] = -1;
						}
					}
					enterMode((byte) 3);
					floodReach(units[bonus].moveType, units[bonus].getMoveRange(), units[bonus].ap, cursorX,
							cursorY, 3);
				} else if (kind == 4 && enemyUnits[bonus].moveType != 5) {
					activeKind = kind;
					activeIndex = bonus;
					activeUnit = enemyUnits[activeIndex];
					enterMode((byte) 2);
				} else if (kind == 3 && units[bonus].state == 2) {
					activeKind = kind;
					activeIndex = bonus;
					activeUnit = units[activeIndex];
					enterMode((byte) 2);
				} else {
					enterMode((byte) 8);
				}
				confirmPressed2 = false;
			} else if (cancelRequested || backPressed2) {
				// Flip through characters
				byte currentUnit = 0;
				if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 3)
					currentUnit = bandOffset(cellLinks[indexOf(cursorX, cursorY)]);

				int nextUnit = currentUnit;
				if (cancelRequested) {
					nextUnit = findNextUnit(currentUnit, true, false);
					cancelRequested = false;
				}
				if (backPressed2) {
					nextUnit = findNextUnit(currentUnit, true, true);
					backPressed2 = false;
				}

				cursorX = units[nextUnit].col;
				cursorY = units[nextUnit].row;
				// 25 is the cell width in pixels and 12 half of it, so this centres the view on
				// the cursor column with a 120-pixel offset; e.g. column 6 gives 6*25+12-120 = 42.
				clampViewX(cursorX * 25 + 12 + 0 - 120);
			} else if (cancelPressed2) {
				if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 4
						|| bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 3) {
					if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 4
							&& enemyUnits[bandOffset(cellLinks[indexOf(cursorX, cursorY)])].moveType == 5)
						return;
					if (bandOf(cellLinks[indexOf(cursorX, cursorY)]) == 4)
						activeUnit = enemyUnits[bandOffset(cellLinks[indexOf(cursorX, cursorY)])];
					else
						activeUnit = units[bandOffset(cellLinks[indexOf(cursorX, cursorY)])];
					activeKind = bandOf(cellLinks[indexOf(cursorX, cursorY)]);
					enterMode((byte) 2);
					cancelPressed2 = false;
				}
			} else if (backPressed) {
				resetInput();
				backPressed = false;
			} else if (selectPressed) {
				onKeyRelease();
				selectPressed = false;
			} else
				advanceFrame();
		} else {
			// Enemy phase: take the first living enemy in state 0 and plan its move.
			int nextUnit = 1;
			// nextUnit doubles as a flag: it stays 1 while no enemy is found and becomes 0 once
			// one is picked, which also ends the loop.
			for (int i = 0; nextUnit == 1 && i < 40; i++) {
				if (enemyUnits[i] != null && !enemyUnits[i].dead && enemyUnits[i].state == 0) {
					nextUnit = 0;
					activeKind = 4;
					activeIndex = (byte) i;
					activeUnit = enemyUnits[i];
				}
			}
			if (nextUnit == 0) {
				// aiMode 0 units chase the first player unit; other modes keep their stored goal.
				if (activeUnit.aiMode == 0) {
					activeUnit.goalCol = units[0].col;
					activeUnit.goalRow = units[0].row;
				}

				for (int y = 0; y < rows; y++) {
					for (int x = 0; x < columns; x++)
						saveData[indexOf(x, y)] = -1;
				}
				floodReach(activeUnit.moveType, activeUnit.getMoveRange(), activeUnit.ap, activeUnit.col,
						activeUnit.row, 4);
				bestPosition[0] = bestPosition[1] = -1;
				int roll = Game.random(10);
				int startUnit = Game.random(9);
				// This loop only ends if some acted[] entry is true; with none set it never
				// returns.
				while (!acted[startUnit])
					startUnit = Game.random(9);

				for (int k = 0; k < 9; k++) {
					int j;
					// Half the time targets are tried in shuffleOrder, otherwise round-robin from
					// a random start, so the same player unit is not always picked first.
					if (roll < 5)
						j = shuffleOrder[k];
					else
						j = (startUnit + k) % 9;
					// Weapon slots are tried from the last down; a stock of -1 means unlimited, so
					// only empty finite stock is skipped.
					for (int i = 3; i >= 0; i--) {
						if (activeUnit.stock[i] <= 0 && activeUnit.stock[i] != -1)
							continue;
						if (bestPosition[0] == -1) {
							activeAction = activeUnit.weapons[i];
							if (acted[j] && !units[j].dead
									&& Math.abs(units[j].col - activeUnit.col)
									+ Math.abs(units[j].row - activeUnit.row) < activeUnit.sightRange) {
								// aiMode 2 units never move: they attack only if the target is
								// reachable from where they stand.
								if (activeUnit.aiMode == 2) {
									if (isLegalMove(units[j].col, units[j].row, activeUnit.col, activeUnit.row,
											activeAction, false)) {
										bestPosition[0] = activeUnit.col;
										bestPosition[1] = activeUnit.row;
										turnPhase = 3;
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
													&& isLegalMove(x, y, units[j].col, units[j].row,
															activeAction, false)
													&& apCost[activeAction] <= saveData[indexOf(x, y)]
													&& (cellLinks[indexOf(x, y)] == -1
															|| x == activeUnit.col && y == activeUnit.row)
													&& (bestPosition[0] == -1 || saveData[indexOf(x,
															y)] > saveData[indexOf(bestPosition[0], bestPosition[1])])) {
												bestPosition[0] = x;
												bestPosition[1] = y;
												turnPhase = 3;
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
					floodReach(activeUnit.moveType, activeUnit.getMoveRange() * 2, activeUnit.ap * 2, activeUnit.col,
							activeUnit.row, 4);
					for (int y = 0; y < rows; y++) {
						for (int x = 0; x < columns; x++) {
							if (saveData[indexOf(x, y)] != -1 && (cellLinks[indexOf(x, y)] == -1
									|| x == activeUnit.col && y == activeUnit.row)) {
								// Cells closer to the goal by Manhattan distance replace the
								// current best.
								if (bestPosition[0] == -1 || Math.abs(x - activeUnit.goalCol)
										+ Math.abs(y - activeUnit.goalRow) < Math.abs(bestPosition[0] - activeUnit.goalCol)
										+ Math.abs(bestPosition[1] - activeUnit.goalRow)
										|| Math.abs(x - activeUnit.goalCol) + Math.abs(y - activeUnit.goalRow) == Math.abs(
												bestPosition[0] - activeUnit.goalCol) + Math.abs(bestPosition[1] - activeUnit.goalRow)
												&& x != bestPosition[1]) {
									bestPosition[0] = x;
									bestPosition[1] = y;
									activeAction = -1;
								}
							}
						}
					}
					traceRoute(activeUnit.moveType, activeUnit.col, activeUnit.row, bestPosition[0], bestPosition[1]);
					// Walk the traced path back from its far end to the furthest step that is
					// affordable with current AP and empty.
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
					floodReach(activeUnit.moveType, activeUnit.getMoveRange(), activeUnit.ap, activeUnit.col,
							activeUnit.row, 4);
				} else if (bestPosition[0] == -1 && (activeUnit.aiMode == 1 || activeUnit.aiMode == 2)) {
					// Units in modes 1 and 2 with no target stay in place and take no action.
					bestPosition[0] = activeUnit.col;
					bestPosition[1] = activeUnit.row;
					activeAction = -1;
				}
				clampViewX(activeUnit.col * 25 + 12 + 0 - 120);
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
		if ((cancelPressed2 || backPressed) && mode2 != 4 || cursorX == 2 && cursorY == 1
				&& confirmPressed2) {
			// Cancel undoes the tentative move: the cell link goes back to the origin, the target
			// cell is cleared unless it is the origin, and AP is restored from the reach map at
			// the origin.
			cellLinks[indexOf(originCell[0], originCell[1])] =
					cellLinks[indexOf(bestPosition[0], bestPosition[1])];
			if (bestPosition[0] != originCell[0] || bestPosition[1] != originCell[1])
				cellLinks[indexOf(bestPosition[0], bestPosition[1])] = -1;

			activeUnit.col = originCell[0];
			activeUnit.row = originCell[1];
			activeUnit.ap = saveData[indexOf(originCell[0], originCell[1])];

			if (mode2 == 1)
				enterMode((byte) 3);
			else
				enterMode((byte) 14);
			clampViewX(activeUnit.col * 25 + 12 - 120);
			resetKeys();
		} else if (bonusCollected && mode2 == 1) {
			// Switch to the previous menu column
			cursorX--;
			cursorY = 0;
			bonusCollected = false;
			if (cursorX < 0)
				cursorX = 2;
		} else if (cancelPressed && mode2 == 1) {
			// Switch to the next menu column
			cursorX++;
			cursorY = 0;
			cancelPressed = false;
			if (cursorX > 2)
				cursorX = 0;
		}
		if (downPressed) {
			switch (cursorX) {
				case 1: {
					if (cursorY == 0) {
						// The weapon list shows four rows at a time; historyIndex is the scroll
						// offset, so the visible item is cursorY + historyIndex, and moving past
						// either end wraps to the other.
						if (historyIndex != 0) {
							historyIndex--;
						} else if (menuItemCount > 4) {
							cursorY = 3;
							historyIndex = (byte) (menuItemCount - 4);
						} else
							cursorY = (byte) (menuItemCount - 1);
					} else
						cursorY--;
					break;
				}
				case 2:
					cursorY = (cursorY + 1) % 2;
					break;
			}
			downPressed = false;
		} else if (confirmPressed) {
			switch (cursorX) {
				case 1: {
					if (cursorY != 3 && cursorY != menuItemCount - 1) {
						cursorY++;
					} else if (historyIndex + 4 < menuItemCount) {
						historyIndex++;
					} else {
						cursorY = 0;
						historyIndex = 0;
					}
					break;
				}
				case 2:
					cursorY = (cursorY + 1) % 2;
					break;
			}
			confirmPressed = false;
		}
		int weaponIndex = -1;
		animFrame = (animFrame + 1) % 1000;
		if (cursorX == 1) {
			int k = 0;
			// Only slots whose kind is 0, 1 or 2 are listed, so the k-th listed entry maps back to
			// a weapon slot index here.
			for (int i = 0; i < 4; i++) {
				if (unit.weapons[i] != -1 && (SLOT_KIND[unit.weapons[i]] == 0 || SLOT_KIND[unit.weapons[i]] == 1
						|| SLOT_KIND[unit.weapons[i]] == 2)) {
					if (k == cursorY + historyIndex) {
						weaponIndex = i;
						break;
					}
					k++;
				}
			}
		}

		// Selections
		if (confirmPressed2 || selectPressed) {
			switch (cursorX) {
				case 1:
					if (inventory[cursorY + historyIndex] == 29) {
						// Item 29 costs the unit-class special cost from both the acting unit and
						// units[0].
						if (units[0].ap < Unit.specialCost[activeUnit.unitClass]
								|| activeUnit.ap < Unit.specialCost[activeUnit.unitClass]) {
							message = "Not enough AP.";
						} else {
							activeAction = inventory[cursorY + historyIndex];
							cursorX = bestPosition[0];
							cursorY = bestPosition[1];
							enterMode((byte) 5);
						}
					} else if (inventory[cursorY + historyIndex] == 28 && mode2 == 4) {
						defenderWeapon = -1;
						enterMode((byte) 19);
						cursorX = 1;
					} else if (inventory[cursorY + historyIndex] == 27 && mode2 == 4) {
						if (unit.ap == 0) {
							message = "Not enough AP.";
						} else {
							defenderWeapon = 27;
							enterMode((byte) 19);
							cursorX = 1;
						}
					} else if (unit.stock[weaponIndex] == 0) {
						message = "No stock.";
					} else if (unit.ap < apCost[inventory[cursorY + historyIndex]]) {
						message = "Not enough AP.";
					} else if (mode2 == 4 && !isLegalMove(activeUnit.col, activeUnit.row,
								targetUnit.col, targetUnit.row, inventory[cursorY + historyIndex], true)) {
						message = "Not in attack range.";
					} else if (mode2 == 4) {
						defenderWeapon = inventory[cursorY + historyIndex];
						enterMode((byte) 19);
						cursorX = 1;
					} else {
						activeAction = inventory[cursorY + historyIndex];
						cursorX = bestPosition[0];
						cursorY = bestPosition[1];
						enterMode((byte) 5);
					}
					break;
				case 2:
					if (cursorY == 0) {
						cursorX = bestPosition[0];
						cursorY = bestPosition[1];
						planTurn();
					}
					break;
			}
			selectPressed = false;
			confirmPressed2 = false;
		}
	}

	/** Called to calculate and show attack damage. */
	private void resolveAttack() {
		/** Who is attacking and who is defending. */
		Unit attacker, defender;
		/** Type of attacker. */
		byte attackerKind;
		/** Tentatively keep what action attacker is taking. */
		byte attackAction;
		boolean swapped;
		// For a unit of class 5 replying with a kind 0 or 1 weapon, roles are swapped in mode 20
		// instead of mode 7, so the counter comes first.
		if (targetUnit != null && targetUnit.unitClass == 5 && defenderWeapon != -1
				&& (SLOT_KIND[defenderWeapon] == 0 || SLOT_KIND[defenderWeapon] == 1))
			swapped = mode2 == 20;
		else
			swapped = mode2 == 7;
		if (swapped) {
			attacker = activeUnit;
			defender = targetUnit;
			attackerKind = turnPhase;
			attackAction = activeAction;
		} else {
			attacker = targetUnit;
			defender = activeUnit;
			attackerKind = activeKind;
			attackAction = defenderWeapon;
		}

		animFrame++;

		/** Whether the attack animation step is triggered this frame. */
		boolean needNewFrame = false;
		// Actions 17 and 18 (heal and restock here) play no hit animation.
		if (attackAction != 18 && attackAction != 17) {
			if (turnPhase != 2 && turnPhase != 0) {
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
		if (!attackMade && !attacker.animate(attackAction, false)) {
			attackMade = true;
			if (attackAction == 6) {
				int targetX, targetY;
				if (attackerKind != 4 && attackerKind != 3) {
					targetX = targetIndex % columns;
					targetY = targetIndex / columns;
				} else {
					targetX = defender.col;
					targetY = defender.row;
				}

				// Travel time uses the Chebyshev distance; each cell adds two frames, so a target
				// 3 columns and 5 rows away sets the deadline 10 frames on.
				int distance = Math.abs(attacker.col - targetX);
				if (Math.abs(attacker.row - targetY) > distance)
					distance = Math.abs(attacker.row - targetY);

				attackStart = animFrame;
				attackDeadline = animFrame + distance * 2;
			}
		}
		if (attackMade)
			attacker.pose = 31;

		if (turnPhase == 0) {
			if (attackMade && animFrame > attackDeadline) {
				enterMode((byte) 13);
				return;
			}
		} else if (turnPhase == 2) {
			if (attackMade && animFrame > attackDeadline) {
				// In turnPhase 2 targetIndex is a cell index rather than a unit index, hence the
				// modulo and divide by columns.
				cellLinks[targetIndex] = -1;
				hoverIndex = 33;
				clampViewX(targetIndex % columns * 25 - 120);

				if (!SpriteAtlas.stepAnimation(33, false)) {
					cellOccupied[targetIndex] = true;
					attacker.ap -= apCost[attackAction];

					planTurn();
					clampViewX(cursorX * 25 + 12 - 120);

					hoverIndex = -1;
					return;
				}
			}
		} else if (animFrame > attackDeadline) {
			// Each hit takes two frames and is resolved on the even one; UNIT_ICON holds the hit
			// count per action, so 3 hits use frames 0 to 5.
			if (attackCount < UNIT_ICON[attackAction] * 2) {
				if (attackCount % 2 == 0) {
					if (attackAction == 18) {
						// Replenish ammo if restocking.
						byte w;
						for (int i = 0; i < 4; i++) {
							if ((w = defender.weapons[i]) != -1
									&& (SLOT_KIND[w] == 0 || SLOT_KIND[w] == 1)
									&& defender.stock[i] != -1) {
								defender.stock[i] = ammo[w];
							}
						}
						defenderWeapon = -1;
					} else if (attackAction == 17) {
						damageBonus[0] =
								defender.maxHp * (attackCounts[attackAction]
										+ (attacker.unitClass == 3 ? 20 : 0)) / 100;
						attackFlags[0] = 12;
						attackBonuses[0] = 0;

						defender.hp += damageBonus[0];
						if (defender.hp > defender.maxHp) {
							// Overheal is removed from the shown amount so damageBonus matches the
							// hp actually gained.
							damageBonus[0] += defender.maxHp - defender.hp;
							defender.hp = defender.maxHp;
						}
						defenderWeapon = -1;
					} else {
						/** Probability of the attack. */
						byte probability = evaluateMove(attackAction, attacker, defender,
								mode2 != 7);

						if (attackAction == 0 || attackAction == 11 || attackAction == 13) {
							if (UNIT_ICON[attackAction] == 1) {
								attackFlags[0] = 12;
								attackBonuses[0] = 0;
							} else {
								attackFlags[attackCount / 2] =
										(byte) (12 + Game.random(6));
								attackBonuses[attackCount / 2] = (byte) Game.random(16);
							}
							if (probability >= Game.random(100) + 1) {
								damageBonus[attackCount / 2] =
										randomizedScore(scaledValue(attackAction, attacker.power));

								// Halve the damage for action 27.
								if (defenderWeapon == 27)
									damageBonus[attackCount / 2] /= 2;

								defender.hp -= damageBonus[attackCount / 2];
							} else
								damageBonus[attackCount / 2] = -2;

							if (defender.hp < 0)
								defender.hp = 0;
						} else {
							for (int j = 0; j < UNIT_ICON[attackAction]; j++) {
								if (damageBonus[j] == -1) {
									if (UNIT_ICON[attackAction] == 1) {
										attackFlags[0] = 12;
										attackBonuses[0] = 0;
									} else {
										attackFlags[j] = (byte) Game.random(25);
										attackBonuses[j] = (byte) (Game.random(16) - 12);
									}
									if (probability >= Game.random(100) + 1) {
										damageBonus[j] =
												randomizedScore(scaledValue(attackAction, attacker.power));
										if (defenderWeapon == 27)
											damageBonus[j] /= 2;

										defender.hp -= damageBonus[j];
									} else
										damageBonus[j] = -2;

									if (defender.hp < 0)
										defender.hp = 0;
								}
							}
						}
					}
				}
			}

			/** Delay until showing who is defeated. */
			int waitEdit = UNIT_ICON[attackAction] * 2 + 3;
			if (attackCount < waitEdit) {
				attackCount++;
			} else {
				if (attackMade) {
					if (attackAction == 17) {
						attacker.experience++;
						if (attacker.experience > 100)
							attacker.experience = 100;
					}

					boolean isDead = false;
					if (defender.hp == 0) {
						isDead = true;

						applyAction(attacker, defender, attackerKind);
						clampViewX(defender.col * 25 + 12 - 120);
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

					planTurn();
					if (isDead) {
						cursorX = defender.col;
						cursorY = defender.row;
					}
					clampViewX(cursorX * 25 + 12 - 120);
				}
			}
		}
	}
}
