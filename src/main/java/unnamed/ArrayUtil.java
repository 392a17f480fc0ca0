package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Static helpers shared by the game: numbered record-store slots, images and data tables from
 * the class path, random numbers, byte-array lists and the rectangle-overlap test.
 */
public final class ArrayUtil {
    private static RecordStore store;
    private static String storeName;
    private static Random generator = new Random();

    // ------------------------------------------------------------------ record store

    /**
     * Opens the store and keeps it open. A new (empty) store gets empty records 1 to
     * records - 1 so that every slot can be set, and only then is 1 returned.
     */
    public static int openStore(String name, int records) {
        storeName = name;
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(name, true);
            }
            if (store.getNumRecords() > 0) {
                return 0;
            }
            for (int i = 1; i < records; i++) {
                store.addRecord(null, 0, 0);
            }
            return 1;
        } catch (Exception e) {
            return -1;
        }
    }

    public static void finish() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        store = null;
    }

    // Reads and writes reopen the store when it was closed in between.
    private static RecordStore store() throws Exception {
        if (store == null) {
            store = RecordStore.openRecordStore(storeName, true);
        }
        return store;
    }

    public static void writeBytes(byte[] data, int slot) {
        try {
            store().setRecord(slot, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    public static void writeByte(byte value, int slot) {
        writeBytes(new byte[]{value}, slot);
    }

    public static void writeInt(int value, int slot) {
        writeInts(new int[]{value}, slot, 1);
    }

    // The first count values, 4 bytes each, big-endian.
    public static void writeInts(int[] values, int slot, int count) {
        byte[] data = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            data[i * 4] = (byte) (values[i] >> 24);
            data[i * 4 + 1] = (byte) (values[i] >> 16);
            data[i * 4 + 2] = (byte) (values[i] >> 8);
            data[i * 4 + 3] = (byte) values[i];
        }
        writeBytes(data, slot);
    }

    // An empty record reads as null.
    public static byte[] readBytes(int slot) {
        try {
            byte[] data = store().getRecord(slot);
            return data == null || data.length == 0 ? null : data;
        } catch (Exception e) {
            return null;
        }
    }

    // The last byte, so an int record reads as its low byte.
    public static byte readByte(int slot) {
        byte[] data = readBytes(slot);
        return data[data.length - 1];
    }

    public static int readInt(int slot) {
        return readIntArray(slot, 1)[0];
    }

    public static int[] readIntArray(int slot, int count) {
        byte[] data = readBytes(slot);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = (data[i * 4] << 24) | ((data[i * 4 + 1] & 0xff) << 16)
                    | ((data[i * 4 + 2] & 0xff) << 8) | (data[i * 4 + 3] & 0xff);
        }
        return values;
    }

    // ------------------------------------------------------------------ class-path resources

    // A missing image is an error, not a null.
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    // dir + "/0.png" to dir + "/" + (count - 1) + ".png"
    public static Image[] loadImages(String dir, int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++) {
            images[i] = loadImage(dir + "/" + i + ".png");
        }
        return images;
    }

    // Callers drop their references first; no image is cached here.
    public static void releaseImages() {
        System.gc();
    }

    private static DataInputStream open(String path) {
        InputStream in = ArrayUtil.class.getResourceAsStream(path);
        if (in == null) {
            throw new RuntimeException(path);
        }
        return new DataInputStream(in);
    }

    // Nested table, big-endian: u16 count of tables, then each byte[][] as u16 count of rows,
    // each row a u16 length and that many s8 values.
    public static byte[][][] loadTable3(String path) {
        DataInputStream in = open(path);
        try {
            byte[][][] table = readTable3(in);
            in.close();
            return table;
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    // Nested table, big-endian: u16 count, then that many tables in the loadTable3 layout.
    public static byte[][][][] loadTable4(String path) {
        DataInputStream in = open(path);
        try {
            byte[][][][] table = new byte[in.readUnsignedShort()][][][];
            for (int i = 0; i < table.length; i++) {
                table[i] = readTable3(in);
            }
            in.close();
            return table;
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    private static byte[][][] readTable3(DataInputStream in) throws IOException {
        byte[][][] table = new byte[in.readUnsignedShort()][][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new byte[in.readUnsignedShort()][];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = new byte[in.readUnsignedShort()];
                in.readFully(table[i][j]);
            }
        }
        return table;
    }

    // Nested table, big-endian: u16 count at each of the three levels, leaves read by readUTF.
    public static String[][][] loadTextArrays(String path) {
        DataInputStream in = open(path);
        try {
            String[][][] table = new String[in.readUnsignedShort()][][];
            for (int i = 0; i < table.length; i++) {
                table[i] = new String[in.readUnsignedShort()][];
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = new String[in.readUnsignedShort()];
                    for (int k = 0; k < table[i][j].length; k++) {
                        table[i][j][k] = in.readUTF();
                    }
                }
            }
            in.close();
            return table;
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    // No header: count rows of width s16 values (a .mou file: width 5), big-endian.
    public static short[][] loadSprite(int count, int width, String path) {
        DataInputStream in = open(path);
        try {
            short[][] rows = readRows(in, count, width);
            in.close();
            return rows;
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    // No headers: the .fl file holds count u8 row counts, one per frame; the .frm file holds
    // the rows of all frames in frame order, each width s16 values, big-endian.
    public static short[][][] loadSpriteSet(int count, int width, String flPath, String frmPath) {
        DataInputStream fl = open(flPath);
        DataInputStream frm = open(frmPath);
        try {
            short[][][] frames = new short[count][][];
            for (int i = 0; i < count; i++) {
                frames[i] = readRows(frm, fl.readUnsignedByte(), width);
            }
            fl.close();
            frm.close();
            return frames;
        } catch (IOException e) {
            throw new RuntimeException(frmPath);
        }
    }

    private static short[][] readRows(DataInputStream in, int count, int width) throws IOException {
        short[][] rows = new short[count][width];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < width; j++) {
                rows[i][j] = in.readShort();
            }
        }
        return rows;
    }

    // ------------------------------------------------------------------ random numbers

    // 0 to n - 1
    public static int random(int n) {
        return Math.abs(generator.nextInt() % n);
    }

    // min to max, both included
    public static int randomBetween(int min, int max) {
        return min + random(max - min + 1);
    }

    // Reseeds the random source.
    public static void cleanUp() {
        generator = new Random();
    }

    // ------------------------------------------------------------------ byte arrays

    public static byte[] append(byte value, byte[] array) {
        byte[] result = new byte[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = value;
        return result;
    }

    // Every occurrence of value is left out.
    public static byte[] remove(byte value, byte[] array) {
        return keep(array, new byte[]{value}, false);
    }

    // The entries of array that also occur in wanted, in array's order.
    public static byte[] filter(byte[] wanted, byte[] array) {
        return keep(array, wanted, true);
    }

    private static byte[] keep(byte[] array, byte[] values, boolean listed) {
        byte[] result = new byte[0];
        for (int i = 0; i < array.length; i++) {
            boolean found = false;
            for (int j = 0; j < values.length; j++) {
                if (array[i] == values[j]) {
                    found = true;
                }
            }
            if (found == listed) {
                result = append(array[i], result);
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ geometry

    // Boxes as left, top, right, bottom; boxes that only touch do not overlap.
    public static boolean overlaps(int left1, int top1, int right1, int bottom1,
            int left2, int top2, int right2, int bottom2) {
        return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
    }
}
