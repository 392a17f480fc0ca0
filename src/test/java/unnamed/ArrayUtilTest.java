/*
 * Checks ArrayUtil against MicroEmulator's in-memory record store, where values written to
 * numbered slots must survive a close and a reopen, and checks its helpers for byte lists, random
 * numbers and rectangle overlap.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ArrayUtilTest {

    @Test
    public void savedSlotsReadBackAfterTheStoreIsReopened() throws Exception {
        Emulator.start();
        String name = "ArrayUtilTest";
        // openStore answers 1 for a store it had to create and 0 for one that already exists, as
        // the reopen below checks.
        assertEquals("a new store", 1, ArrayUtil.openStore(name, 41));
        ArrayUtil.writeByte((byte) 3, 2);
        ArrayUtil.writeInt(300000, 7);
        ArrayUtil.writeInt(258, 9);
        ArrayUtil.writeBytes(new byte[]{-1, 5}, 10);
        ArrayUtil.writeInts(new int[]{-2, 70000, 9}, 14, 2);
        ArrayUtil.writeBytes(new byte[0], 30);
        ArrayUtil.finish();
        // a write after the close reopens the store (GameData.3 writes slots 18-22 so)
        ArrayUtil.writeBytes(new byte[]{1, 2, 3}, 18);
        ArrayUtil.finish();

        assertEquals("an existing store", 0, ArrayUtil.openStore(name, 41));
        assertEquals(3, ArrayUtil.readByte(2));
        assertEquals(300000, ArrayUtil.readInt(7));
        // 258 is 1 * 256 + 2, so reading slot 9 as a byte yields 2.
        assertEquals("an int slot read as a byte gives the low byte", 2, ArrayUtil.readByte(9));
        assertArrayEquals(new byte[]{-1, 5}, ArrayUtil.readBytes(10));
        // The ints were written from a three-element array with count 2, and reading with count 2
        // gives back the first two.
        assertArrayEquals(new int[]{-2, 70000}, ArrayUtil.readIntArray(14, 2));
        // An empty array written to slot 30 reads back as null, not as a zero-length array.
        assertNull("an empty record", ArrayUtil.readBytes(30));
        assertArrayEquals(new byte[]{1, 2, 3}, ArrayUtil.readBytes(18));
        ArrayUtil.finish();
        // Deleting the store lets the next run start from a new store, so the first openStore
        // again returns 1.
        RecordStore.deleteRecordStore(name);
    }

    @Test
    public void byteListsAppendRemoveAndFilter() {
        byte[] list = ArrayUtil.append((byte) 7, ArrayUtil.append((byte) 4, new byte[]{4}));
        assertArrayEquals(new byte[]{4, 4, 7}, list);
        assertArrayEquals(new byte[]{7}, ArrayUtil.remove((byte) 4, list));
        assertArrayEquals(new byte[]{4, 4, 7}, ArrayUtil.remove((byte) 9, list));
        // filter keeps the entries of its second argument that occur in the first, duplicates
        // included: {4, 4, 7} against {1, 4, 5} gives {4, 4}.
        assertArrayEquals(new byte[]{4, 4}, ArrayUtil.filter(new byte[]{1, 4, 5}, list));
        assertEquals(0, ArrayUtil.filter(new byte[]{1}, list).length);
    }

    @Test
    public void randomValuesStayInTheirRange() {
        boolean low = false;
        boolean high = false;
        // Over 2000 draws both ends of 6..11 are expected, showing that randomBetween includes its
        // upper bound.
        for (int i = 0; i < 2000; i++) {
            int r = ArrayUtil.random(6);
            assertTrue(r >= 0 && r < 6);
            int b = ArrayUtil.randomBetween(6, 11);
            assertTrue(b >= 6 && b <= 11);
            low |= b == 6;
            high |= b == 11;
        }
        assertTrue("both ends of the range are reached", low && high);
        ArrayUtil.cleanUp();
        // After cleanUp random still answers, and with bound 1 its only possible value is 0.
        assertTrue(ArrayUtil.random(1) == 0);
    }

    @Test
    public void rectanglesOverlapOnlyWhenTheyShareArea() {
        assertTrue(ArrayUtil.overlaps(0, 0, 50, 50, 30, 30, 80, 80));
        // The first rectangle ends at x 50 where the second starts, so sharing only an edge is not
        // overlap.
        assertFalse("touching edges", ArrayUtil.overlaps(0, 0, 50, 50, 50, 0, 80, 50));
        assertFalse(ArrayUtil.overlaps(0, 0, 50, 50, 0, 60, 50, 90));
    }
}
