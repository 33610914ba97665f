/*
 * Loads the game's strings from a UTF-8 resource at class setup and offers small persistence
 * helpers over MIDP record stores. Each record holds a list of byte fields, written as a one-byte
 * count followed by, for every field, a two-byte length and its bytes; ints are kept as four-byte
 * big-endian fields. Stores are opened lazily and cached in stores until resetSlot closes one.
 * Read failures return no fields, so absent data reads as 0 or empty.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import javax.microedition.rms.RecordStore;

public final class Texts
{
  public static String[] text;

  // the record stores, opened once: store n is "store" + n, record r its record r + 1
  private static RecordStore[] stores = new RecordStore[7];

  static
  {
    // one entry a line; "\n" in a line is a line break
    String[] read = new String[256];
    int n = 0;
    StringBuffer line = new StringBuffer();
    try {
      // Only text ended by a newline becomes an entry; a backslash followed by 'n' turns into a
      // line break and carriage returns are dropped.
      Reader in = new InputStreamReader(Texts.class.getResourceAsStream("/texts.txt"), "UTF-8");
      for (int c = in.read(); c != -1; c = in.read()) {
        if (c == '\n') {
          read[n++] = line.toString();
          line.setLength(0);
        } else if ((c == 'n') && (line.length() > 0) && (line.charAt(line.length() - 1) == '\\')) {
          line.setCharAt(line.length() - 1, '\n');
        } else if (c != '\r') {
          line.append((char)c);
        }
      }
      in.close();
    } catch (Exception e) {
    }
    text = new String[n];
    System.arraycopy(read, 0, text, 0, n);
  }

  /**
   * These arrays follow the static block in the source, so text is filled before they are built;
   * entry 3 is not among the slot names.
   */
  public static final String[] slotNames = { text[0], text[1], text[2], text[4], text[5], text[6], text[7], text[8] };
  public static final String[] typeNames = { text[126], text[127], text[128] };
  public static final String[] modeNames = { text[129], text[130], text[131] };
  public static final String[] optionLabelsA = { text[132], text[133] };
  public static final String[] optionLabelsB = { text[134], text[135] };

  public static String format(int id, String arg)
  {
    return format(id, new String[] { arg });
  }

  public static String format(int id, String[] args)
  {
    String result = text[id];
    for (int i = 0; i < args.length; i++)
      result = GameCanvas.replaceText(result, "%U", args[i]);
    return result;
  }

  public static int loadInt(int store, int record, int field)
  {
    byte[] b = loadBytes(store, record, field);
    if (b.length < 4)
      return 0;
    // Bytes 0, 0, 1, 2 give 258; the first byte keeps its sign, so negative values come back
    // intact.
    return (b[0] << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
  }

  public static void storeInt(int store, int record, int field, int value)
  {
    storeBytes(store, record, field, new byte[] { (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value });
  }

  public static byte[] loadBytes(int store, int record, int field)
  {
    byte[][] fields = loadRecord(store, record);
    return field < fields.length ? fields[field] : new byte[0];
  }

  public static void storeBytes(int store, int record, int field, byte[] value)
  {
    byte[][] fields = loadRecord(store, record);
    if (field >= fields.length) {
      // Missing fields before the new one are written as empty.
      byte[][] grown = new byte[field + 1][];
      System.arraycopy(fields, 0, grown, 0, fields.length);
      fields = grown;
    }
    fields[field] = value;
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeByte(fields.length);
      for (int i = 0; i < fields.length; i++) {
        byte[] f = fields[i] == null ? new byte[0] : fields[i];
        out.writeShort(f.length);
        out.write(f);
      }
      byte[] data = bytes.toByteArray();
      RecordStore rs = open(store);
      // Record IDs start at 1: writing record 2 to a new store first adds empty records with IDs
      // 1, 2 and 3, then sets ID 3.
      while (rs.getNextRecordID() <= record + 1)
        rs.addRecord(null, 0, 0);
      rs.setRecord(record + 1, data, 0, data.length);
    } catch (Exception e) {
    }
  }

  // closes the store (it must be closed before it is deleted)
  public static void resetSlot(int store)
  {
    try {
      stores[store].closeRecordStore();
    } catch (Exception e) {
    }
    stores[store] = null;
  }

  // deletes the store: all it held reads 0 or empty again
  public static void clearSlot(int store)
  {
    try {
      RecordStore.deleteRecordStore("store" + store);
    } catch (Exception e) {
    }
  }

  private static RecordStore open(int store) throws Exception
  {
    if (stores[store] == null)
      stores[store] = RecordStore.openRecordStore("store" + store, true);
    return stores[store];
  }

  // the fields of one record, each a length and its bytes; none when never stored
  private static byte[][] loadRecord(int store, int record)
  {
    try {
      RecordStore rs = open(store);
      // An ID not yet handed out means nothing was stored; any read error also falls through to
      // the empty result.
      if (record + 1 < rs.getNextRecordID()) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(record + 1)));
        byte[][] fields = new byte[in.readByte()][];
        for (int i = 0; i < fields.length; i++) {
          fields[i] = new byte[in.readShort()];
          in.readFully(fields[i]);
        }
        return fields;
      }
    } catch (Exception e) {
    }
    return new byte[0][];
  }
}
