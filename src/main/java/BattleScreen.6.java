import data.GameData;

/**
 * Holds the battle state and writes it to two save slots: a full one in store "s" and a compact
 * one in store "i".
 */
public final class BattleScreen implements Controller {
  public static final byte[] UNIT_ICON;
  public static final byte[] SLOT_ICON;
  public static final byte[] levelData;
  public Game board;
  public byte[] saveData;
  public static boolean dirty;
  public static boolean debugMode2;
  public int turnCount;
  public int blinkPhase;
  public int rows;
  public int columns;
  public int activeFlagCount;
  public boolean[] cleared = new boolean[8];
  public static int currentStage;
  private boolean[] deployed;
  private boolean[] acted;
  private int gold;
  private static byte phase;
  private int turnNumber = 1;
  private String callSign = "      ";
  private short[] cellLinks;
  private boolean[] cellOccupied;
  public Unit[] units = new Unit[9];
  public Unit[] enemyUnits = new Unit[40];
  public int actionCount;
  public int cumulativeTurns;
  public int cumulativeCost;
  public int checksum;
  public byte[] continuesLeft = new byte[8];
  public int currentPhase;
  public int rankScore;
  public static int bonusValue;

  private String idleWarningMessage() {
    int count = 0;

    for (int slot = 0; slot < 9; ++slot) {
      if (this.acted[(int) slot] && !this.units[(int) slot].destroyed && this.units[(int) slot].actionState == 0) {
        ++count;
      }
    }

    String message;
    return message = new StringBuffer().append("There are ").append(count).append(" mech-warriors left idle. \nAre you sure to end all activities in this turn?").toString();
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
    for (slot = 0; slot < 9; ++slot) {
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
      // index 66 of a 68-byte buffer.
      buffer = new byte[62 + occupiedCount * 2];
    } else {
      buffer = new byte[63 + occupiedCount * 2];
    }

    row = this.gold;
    System.arraycopy(SaveStore.intToBytes(row), 0, buffer, 0, 4);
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

    for (slot = 0; slot < 9; ++slot) {
      buffer[pos + slot] = (byte) (this.deployed[slot] ? 1 : 0);
    }

    pos += 9;

    for (slot = 0; slot < 9; ++slot) {
      buffer[pos + slot] = (byte) (this.acted[slot] ? 1 : 0);
    }

    pos += 9;
    buffer[pos++] = (byte) this.currentPhase;
    System.arraycopy(SaveStore.intToBytes(this.cumulativeTurns), 0, buffer, pos, 4);
    pos += 4;
    System.arraycopy(SaveStore.intToBytes(this.turnNumber), 0, buffer, pos, 4);
    pos += 4;
    buffer[pos++] = phase;
    System.arraycopy(SaveStore.intToBytes(this.cumulativeCost), 0, buffer, pos, 4);
    pos += 4;
    System.arraycopy(SaveStore.intToBytes(this.actionCount), 0, buffer, pos, 4);
    pos += 4;

    for (int i = 0; i < 8; ++i) {
      buffer[pos++] = this.continuesLeft[i];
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
    for (byte t = 0; t < 9; ++t) {
      if (this.deployed[t]) {
        unit = this.units[t];
        // The slot index is written first so loading can put the unit back into the same array
        // position.
        unitData[idx++] = t;
        unitData[idx++] = (byte) unit.level;
        unitData[idx++] = (byte) unit.power;
        unitData[idx++] = (byte) unit.armor;
        unitData[idx++] = (byte) unit.mobility;
        System.arraycopy(SaveStore.intToBytes(unit.maxHealth), 0, unitData, idx, 4);
        idx += 4;
        unitData[idx++] = unit.pilotId;
        unitData[idx++] = unit.frameType;
        unitData[idx++] = unit.parts[2];
        unitData[idx++] = unit.parts[3];

        for (k = 0; k < 4; ++k) {
          unitData[idx++] = unit.cooldowns[k];
        }

        unitData[idx++] = unit.actionState;
        unitData[idx++] = (byte) (unit.destroyed ? 1 : 0);
        unitData[idx++] = (byte) unit.gridX;
        unitData[idx++] = (byte) unit.gridY;
        System.arraycopy(SaveStore.intToBytes(unit.health), 0, unitData, idx, 4);
        idx += 4;
        unitData[idx++] = unit.energy;
        unitData[idx++] = (byte) (unit.boosted ? 1 : 0);
      }
    }

    // Enemies are written in ascending slot order and only non-null ones, matching the count
    // stored at the end of record 2.
    for (byte l = 0; l < 40; ++l) {
      if (this.enemyUnits[l] != null) {
        unit = this.enemyUnits[l];
        unitData[idx++] = l;

        for (k = 0; k < 4; ++k) {
          unitData[idx++] = unit.cooldowns[k];
        }

        unitData[idx++] = unit.actionState;
        unitData[idx++] = (byte) (unit.destroyed ? 1 : 0);
        unitData[idx++] = (byte) unit.gridX;
        unitData[idx++] = (byte) unit.gridY;
        System.arraycopy(SaveStore.intToBytes(unit.health), 0, unitData, idx, 4);
        idx += 4;
        unitData[idx++] = unit.energy;
        unitData[idx++] = unit.aiMode;
      }
    }

    // Stage 7 alone keeps its bonus value as the trailing byte of the unit record.
    if (currentStage == 7) {
      unitData[idx] = (byte) bonusValue;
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
        // Characters are appended one at a time, so names[0] ends up as the full call sign once
        // the loop is done.
        if ((ch = buffer[offset++]) != -1) {
          this.callSign = this.callSign.concat(new StringBuffer().append((char) ch).append("").toString());
          GameData.names[0] = this.callSign;
        }
      }

      for (int i = 0; i < 9; ++i) {
        this.deployed[i] = buffer[offset + i] == 1;
      }

      offset += 9;

      for (int i = 0; i < 9; ++i) {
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
      this.cumulativeCost = SaveStore.bytesToInt(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3]);
      offset += 4;
      this.actionCount = SaveStore.bytesToInt(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3]);
      offset += 4;
      this.checksum = 0;

      for (int i = 0; i < 8; ++i) {
        this.continuesLeft[i] = buffer[offset++];
        // The checksum is the plain sum of the eight continue bytes; eight entries of 3 give 24.
        this.checksum += this.continuesLeft[i];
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

      byte enemyCount = buffer[offset];
      int deployedCount = 0;

      for (int i = 0; i < 9; ++i) {
        if (this.deployed[i]) {
          ++deployedCount;
        }
      }

      byte[] carrier = SaveStore.readRecord("s", 3);
      int pos = 0;

      Unit unit;
      for (int i = 0; i < deployedCount; ++i) {
        // The index byte selects the array slot, so it must be a valid position in units.
        short idx = (short) carrier[pos++];
        (unit = this.units[idx]).level = (short) carrier[pos++];
        unit.power = carrier[pos++];
        unit.armor = carrier[pos++];
        unit.mobility = carrier[pos++];
        unit.maxHealth = (short) SaveStore.bytesToInt(carrier[pos], carrier[pos + 1], carrier[pos + 2], carrier[pos + 3]);
        pos += 4;
        unit.pilotId = carrier[pos++];
        unit.frameType = carrier[pos++];
        unit.parts[2] = carrier[pos++];
        unit.parts[3] = carrier[pos++];

        for (int k = 0; k < 4; ++k) {
          unit.cooldowns[k] = carrier[pos++];
        }

        unit.actionState = carrier[pos++];
        unit.destroyed = carrier[pos++] == 1;
        unit.gridX = carrier[pos++];
        unit.gridY = carrier[pos++];
        // Only units that have acted and are still standing are linked back into the grid, in band
        // 3 with their slot index.
        if (this.acted[idx] && !unit.destroyed) {
          this.cellLinks[this.indexOf(unit.gridX, unit.gridY)] = this.bandToValue((byte) 3, idx);
        }

        unit.health = (short) SaveStore.bytesToInt(carrier[pos], carrier[pos + 1], carrier[pos + 2], carrier[pos + 3]);
        pos += 4;
        unit.energy = carrier[pos++];
        unit.boosted = carrier[pos++] == 1;
      }

      for (int i = 0; i < enemyCount; ++i) {
        short idx = (short) carrier[pos++];
        unit = this.enemyUnits[idx];

        for (int k = 0; k < 4; ++k) {
          unit.cooldowns[k] = carrier[pos++];
        }

        unit.actionState = carrier[pos++];
        unit.destroyed = carrier[pos++] == 1;
        unit.gridX = carrier[pos++];
        unit.gridY = carrier[pos++];
        // Every enemy still standing is linked into the grid in band 4; destroyed enemies leave
        // their cell as it was.
        if (!unit.destroyed) {
          this.cellLinks[this.indexOf(unit.gridX, unit.gridY)] = this.bandToValue((byte) 4, idx);
        }

        unit.health = (short) SaveStore.bytesToInt(carrier[pos], carrier[pos + 1], carrier[pos + 2], carrier[pos + 3]);
        pos += 4;
        unit.energy = carrier[pos++];
        unit.aiMode = carrier[pos++];
      }

      // Only stage 7 has the trailing bonus byte, so it is read only for that stage.
      if (currentStage == 7) {
        bonusValue = carrier[pos];
      }

      setSkillLevel();
    }
  }

  /**
   * The compact record keeps the deployed unit stats but no grid, no acted flags and no enemy
   * data.
   */
  private void saveCompactGame() {
    byte[] buffer;
    byte[] carrier;
    int deployedCount = 0;
    int enemyCount = 0;
    byte slot = 0;
    byte b = 0;
    byte pos = 0;
    byte row = 0;

    for (byte col = 0; col < 9; ++col) {
      if (this.deployed[col]) {
        ++deployedCount;
      }
    }

    for (row = 0; row < 40; ++row) {
      if (this.enemyUnits[row] != null) {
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

    for (b = 0; b < 9; ++b) {
      buffer[pos + b] = (byte) (this.deployed[b] ? 1 : 0);
    }

    pos = (byte) (pos + 9);
    System.arraycopy(SaveStore.intToBytes(this.cumulativeTurns), 0, buffer, pos, 4);
    pos = (byte) (pos + 4);
    System.arraycopy(SaveStore.intToBytes(this.cumulativeCost), 0, buffer, pos, 4);
    pos = (byte) (pos + 4);

    for (row = 0; row < 8; ++row) {
      buffer[pos++] = this.continuesLeft[row];
    }

    System.arraycopy(SaveStore.intToBytes(this.rankScore), 0, buffer, pos, 4);
    pos = (byte) (pos + 4);
    buffer[pos] = (byte) enemyCount;
    SaveStore.writeRecord("i", 1, new byte[]{1});
    SaveStore.writeRecord("i", 2, buffer);
    int idx = 0;
    b = 0;

    // 13 bytes per unit: slot index, four stats, four bytes of max health and four bytes of pilot,
    // frame and parts.
    for (carrier = new byte[13 * deployedCount]; b < 9; ++b) {
      if (this.deployed[b]) {
        Unit unit = this.units[b];
        carrier[idx++] = b;
        carrier[idx++] = (byte) unit.level;
        carrier[idx++] = (byte) unit.power;
        carrier[idx++] = (byte) unit.armor;
        carrier[idx++] = (byte) unit.mobility;
        System.arraycopy(SaveStore.intToBytes(unit.maxHealth), 0, carrier, idx, 4);
        idx += 4;
        carrier[idx++] = unit.pilotId;
        carrier[idx++] = unit.frameType;
        carrier[idx++] = unit.parts[2];
        carrier[idx++] = unit.parts[3];
      }
    }

    SaveStore.writeRecord("i", 3, carrier);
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
        byte name;
        if ((name = buffer[pos++]) != -1) {
          this.callSign = this.callSign.concat(new StringBuffer().append((char) name).append("").toString());
          GameData.names[0] = this.callSign;
        }
      }

      for (int i = 0; i < 9; ++i) {
        this.deployed[i] = buffer[pos + i] == 1;
      }

      pos += 9;
      this.cumulativeTurns = SaveStore.bytesToInt(buffer[pos], buffer[pos + 1], buffer[pos + 2], buffer[pos + 3]);
      pos += 4;
      this.cumulativeCost = SaveStore.bytesToInt(buffer[pos], buffer[pos + 1], buffer[pos + 2], buffer[pos + 3]);
      pos += 4;
      this.checksum = 0;

      for (int i = 0; i < 8; ++i) {
        this.continuesLeft[i] = buffer[pos++];
        this.checksum += this.continuesLeft[i];
      }

      this.rankScore = SaveStore.bytesToInt(buffer[pos], buffer[pos + 1], buffer[pos + 2], buffer[pos + 3]);
      // The enemy count at byte 40 is not read back; this slot restores only the deployed units.
      int deployedCount = 0;

      for (int i = 0; i < 9; ++i) {
        if (this.deployed[i]) {
          ++deployedCount;
        }
      }

      byte[] carrier = SaveStore.readRecord("i", 3);
      int idxPos = 0;

      for (int i = 0; i < deployedCount; ++i) {
        short idx = (short) carrier[idxPos++];
        Unit unit;
        (unit = this.units[idx]).level = (short) carrier[idxPos++];
        unit.power = carrier[idxPos++];
        unit.armor = carrier[idxPos++];
        unit.mobility = carrier[idxPos++];
        unit.maxHealth = (short) SaveStore.bytesToInt(carrier[idxPos], carrier[idxPos + 1], carrier[idxPos + 2], carrier[idxPos + 3]);
        idxPos += 4;
        unit.pilotId = carrier[idxPos++];
        unit.frameType = carrier[idxPos++];
        unit.parts[2] = carrier[idxPos++];
        unit.parts[3] = carrier[idxPos++];
      }

    }
  }

}
