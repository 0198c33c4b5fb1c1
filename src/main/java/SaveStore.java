// Record store and resource helper: reads data files from the jar and saves settings and games in RMS.
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class SaveStore {

  // Reads the whole resource into memory, so one read(byte[]) fills the buffer and skip is exact.
  public static DataInputStream openResource(String path) {
    try {
      InputStream in = SaveStore.class.getResourceAsStream(path);
      if (in == null)
        return null;
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      // read returns -1 at the end of the stream, which ends the loop.
      while ((n = in.read(buf)) > 0)
        out.write(buf, 0, n);
      in.close();
      return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    } catch (Exception e) {
      return null;
    }
  }

  public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
    // Big-endian. The & 255 stops sign extension: (0, 0, 1, -1) gives 256 + 255 = 511, where a
    // bare -1 would set all 32 bits.
    return (b0 & 255) << 24 | (b1 & 255) << 16 | (b2 & 255) << 8 | (b3 & 255);
  }

  public static byte[] intToBytes(int v) {
    // Inverse of bytesToInt, high byte first.
    return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
  }

  // The record, or {0} when the store or record is missing or empty.
  public static byte[] readRecord(String store, int id) {
    try {
      javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, false);
      byte[] data = rs.getRecord(id);
      rs.closeRecordStore();
      if (data != null && data.length > 0)
        return data;
    } catch (Exception e) {}
    // A missing record and a stored {0} look the same to the caller.
    return new byte[] { 0 };
  }

  // Creates the store and empty records up to id when needed.
  public static void writeRecord(String store, int id, byte[] data) {
    try {
      javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, true);
      // setRecord needs an existing record, and RMS ids start at 1. Empty records are added until
      // id exists.
      while (rs.getNextRecordID() <= id)
        rs.addRecord(null, 0, 0);
      rs.setRecord(id, data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception e) {}
  }

  public static boolean exists(String store) {
    // listRecordStores gives null when the MIDlet has no stores.
    String[] names = javax.microedition.rms.RecordStore.listRecordStores();
    if (names != null)
      for (int i = 0; i < names.length; i++)
        if (names[i].equals(store))
          return true;
    return false;
  }

  public static void create(String store) {
    try {
      javax.microedition.rms.RecordStore.openRecordStore(store, true).closeRecordStore();
    } catch (Exception e) {}
  }

  public static int addRecord(String store, byte[] data) {
    try {
      javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(store, true);
      int id = rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
      return id;
    } catch (Exception e) {
      // 0 on failure. RMS ids start at 1, so 0 never names a record.
      return 0;
    }
  }
}
