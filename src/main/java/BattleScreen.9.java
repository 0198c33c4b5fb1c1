public final class BattleScreen implements Controller {
   public static final byte[] terrainPenalty = {0, 0, 0, 0, 0};
   public static final byte[] tileKinds;
   public static final int[] attackCounts;
   public static final byte[] unitIcons;
   public static final byte[] accuracies;
   public static final byte[] ammoCosts;
   public static final byte[] slotIcons;
   public static final byte[] minRanges;
   public static final byte[] levelData;
   public byte[] costMap;
   public int cursorX;
   public int rows;
   public int columns;
   public static int levelIndex;
   public byte mode;
   public int[] pathX = new int[24];
   public int[] pathY = new int[24];
   private byte activeKind;
   private Unit activeUnit;
   private byte activeAction;
   public Unit targetUnit;
   private boolean[] acted;
   private static byte phase;
   private byte[] terrainCodes;
   public Unit[] units = new Unit[9];

   // Walks back from (x, y) to the start cell over the cost map and records the route in pathX/pathY.
   private int traceRoute(byte kind, int startX, int startY, int x, int y) {
      int step = 0;
      if(x == startX && y == startY) {
         this.pathX[0] = x;
         this.pathY[0] = y;
         step = 0;
      } else {
         // The neighbour this cell was reached from holds this cell's cost minus its own entry
         // cost, so a neighbour matching that value lies one step nearer the start.
         byte expected = (byte)(this.costMap[this.columns * y + x] + Unit.moveCost[kind][this.terrainCodes[this.indexOf(x, y)]]);
         // Neighbours are tried in the fixed order down, up, right, left, so ties between
         // equal-cost routes always resolve the same way.
         if(y + 1 < this.rows && this.costMap[this.columns * (y + 1) + x] == expected) {
            // The step count comes back from the start end, so index 0 is the start cell and each
            // later index is one cell closer to (x, y).
            step = this.traceRoute(kind, startX, startY, x, y + 1) + 1;
         } else if(y - 1 >= 0 && this.costMap[this.columns * (y - 1) + x] == expected) {
            step = this.traceRoute(kind, startX, startY, x, y - 1) + 1;
         } else if(x + 1 < this.columns && this.costMap[this.columns * y + x + 1] == expected) {
            step = this.traceRoute(kind, startX, startY, x + 1, y) + 1;
         } else if(x - 1 >= 0 && this.costMap[this.columns * y + x - 1] == expected) {
            step = this.traceRoute(kind, startX, startY, x - 1, y) + 1;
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
    * Adds 2% per level with integer division; for example count 50 at level 5 gives 50 * 110 / 100
    * = 55.
    */
   private static int scaledValue(int index, byte level) {
      return attackCounts[index] * (level * 2 + 100) / 100;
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
      int chance = 100 + accuracies[action] + attacker.strength - defender.strength - terrainPenalty[this.terrainCodes[this.indexOf(defender.posX, defender.posY)]]
            - (Math.abs(this.activeUnit.posX - this.targetUnit.posX) + Math.abs(this.activeUnit.posY - this.targetUnit.posY)) * 3;
      if(defender.type == 4) {
         chance -= 15;
      }

      for(int slot = 0; slot < 9; ++slot) {
         if(this.acted[slot] && this.units[slot].type == 1 && !this.units[slot].dead) {
            supportX = this.units[slot].posX;
            supportY = this.units[slot].posY;
            break;
         }
      }

      // Support only applies when neither side is itself type 1; the first acted, living type 1
      // unit is the one counted.
      if(supportX != -1 && attacker.type != 1 && defender.type != 1) {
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
         short charge = attacker.charge;
         // The leader's charge only counts above 25 and within 3 tiles; units of type 0 get no
         // bonus.
         if(leaderX != -1 && attacker.type != 0 && Math.abs(leaderX - attacker.posX) + Math.abs(leaderY - attacker.posY) <= 3 && charge > 25) {
            if(charge <= 50) {
               chance += 10;
            } else if(charge <= 75) {
               chance += 20;
            } else {
               chance += 30;
            }
         }
      } else {
         short charge = defender.charge;
         if(leaderX != -1 && defender.type != 0 && Math.abs(leaderX - defender.posX) + Math.abs(leaderY - defender.posY) <= 3 && charge > 25) {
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

   private int randomizedScore(int score) {
      // Action 29 has no entry in the range tables. A type 6 unit gains 20% at range 1 and a type
      // 7 unit gains 20% at longer ranges.
      if(this.activeAction != 29 && (levelData[this.activeAction] == 1 && this.activeUnit.type == 6 || levelData[this.activeAction] > 1 && this.activeUnit.type == 7)) {
         score = score * 120 / 100;
      }

      short charge;
      if(this.activeKind == 4 && !this.units[0].dead && this.targetUnit.type != 0 && Math.abs(this.units[0].posX - this.targetUnit.posX) + Math.abs(this.units[0].posY - this.targetUnit.posY) <= 3 && (charge = this.targetUnit.charge) > 25) {
         int percent;
         if(charge <= 50) {
            percent = 95;
         } else if(charge <= 75) {
            percent = 90;
         } else {
            percent = 80;
         }

         score = score * percent / 100;
      }

      // Scores up to 29 spread by about plus or minus 40%, larger scores by about plus or minus
      // 10%; for example 50 becomes 45..55 if Dice.roll(n) returns 0..n-1.
      if(score / 10 <= 2) {
         return score + Dice.roll(score / 5 * 2 + 1) - score / 10;
      }

      return score + Dice.roll(score / 10 * 2 + 1) - score / 10;
   }

   private boolean isLegalMove(int fromX, int fromY, int toX, int toY, int action, boolean counter) {
      Unit unit = this.activeUnit;
      if(counter) {
         unit = this.targetUnit;
      }

      boolean result = false;
      boolean reachable;
      if(action != 29) {
         int maxRange = levelData[action];
         // Type 2 units gain one extra tile of range, but only for actions whose range is above 1.
         if(unit.type == 2 && maxRange > 1) {
            maxRange++;
         }

         if(ammoCosts[action] == 1) {
            // straight line along a row or a column
            if((fromX != toX || Math.abs(toY - fromY) < minRanges[action] || Math.abs(toY - fromY) > maxRange)
                  && (fromY != toY || Math.abs(toX - fromX) < minRanges[action] || Math.abs(toX - fromX) > maxRange)) {
               return result;
            }

            reachable = true;
         } else {
            if(ammoCosts[action] != 0 || Math.abs(toY - fromY) + Math.abs(toX - fromX) < minRanges[action]
                  || Math.abs(toY - fromY) + Math.abs(toX - fromX) > maxRange) {
               return result;
            }

            reachable = true;
         }
      } else {
         // The facing sign comes from cursorX, so every forward distance below is measured toward
         // the cursor side.
         int dir = this.cursorX >= toX ? 1 : -1;
         switch(unit.type) {
         case 1:
         case 3:
            if((fromX - toX) * dir <= 2 && (fromX - toX) * dir >= 1) {
               break;
            }

            return result;
         case 2:
            // A result set here survives the return below, so type 2 also reaches 2 to 4 tiles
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
    * Picks a track from phase and levelIndex: 4 when phase is 0, otherwise 1 up to level 6 and 2
    * after that. It plays without looping.
    */
   public static void setSkillLevel() {
      byte track;
      if(phase == 0) {
         track = 4;
      } else if(levelIndex <= 6) {
         track = 1;
      } else {
         track = 2;
      }

      SoundManager.play(track, false);
   }

   public final void drawScreen(ImageBank images) {
      switch(this.mode) {
      case 0:
         this.drawScene(images);
         return;
      case 1:
      case 3:
         this.drawLoadingScreen(images);
         break;
      case 2:
         this.drawOverlay(images);
         return;
      default:
         break;
      }
   }
}
