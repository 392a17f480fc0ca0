/*
 * Checks the resources on the class path without running the game. One test builds every image
 * path from SETS (dir/i.png for each i below the count), adds fixed paths and actor paths, and
 * collects all that cannot be opened, so a single failure names every missing file. It then checks
 * the minimum sizes in SIZED. Other tests load each fighter kind's tables through ArrayUtil with
 * the counts in MODULES, FRAMES and IMGS, check the shape of the AI and dialogue tables, and parse
 * the six MIDI tracks.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import org.junit.Test;
import unnamed.ArrayUtil;

/**
 * Every class-path file the game's loaders ask for exists (the paths are built as the code builds
 * them), images cut by drawRegion tables are large enough, and the data files read through
 * ArrayUtil give every caller the indices it reads. See ../shared/design/RESOURCES.md.
 */
public class ResourcesTest {
    /** Sets loaded as loadImages(dir, n), which reads dir/0.png .. dir/(n-1).png. */
    private static final Object[] SETS = {"/vsHeadImage", 13, "/headImage", 11, "/vsImage", 4, "/menu", 4,
            "/qq", 7, "/choicePlayer/mode", 3, "/choicePlayer/player", 6, "/choicePlayer/surface", 8,
            "/interface/load", 2, "/interface/lay", 37, "/interface/title", 25, "/interface/botton", 8,
            "/interface/word", 28, "/nums", 23, "/otherInterface", 26, "/cityName", 34, "/soldierName", 13,
            "/effect", 6, "/ready", 4, "/fightResult", 4, "/hitImage", 13, "/hitImage1", 12,
            "/damageImage", 20, "/cloud", 1, "/roleCloud", 9, "/dialogName", 10, "/playerDialogHead", 6,
            "/money", 11, "/buffer/action", 6, "/name", 57, "/fightInterface/other", 11,
            "/fightInterface/danderAction", 1, "/fightInterface/dander", 5, "/fightInterface/leavel", 10,
            "/fightInterface/time", 10, "/weapon/weaponTeXiao", 1, "/buffer/0", 3, "/buffer/1", 3,
            "/buffer/2", 3, "/buffer/3", 3, "/buffer/4", 3, "/buffer/5", 3, "/buffer/6", 3,
            "/weapon/0", 4, "/weapon/1", 4, "/weapon/2", 4, "/weapon/3", 4, "/weapon/4", 4, "/weapon/5", 4,
            "/map", 1, "/map/date", 12, "/map/menu", 8, "/stage/0", 3, "/stage/1", 3, "/stage/2", 3, "/stage/3", 3,
            "/stage/4", 3, "/stage/5", 3};

    /** Minimum sizes {w, h} of images cut by drawRegion tables (Display buttonRects, clipRects, ...). */
    private static final Object[] SIZED = {"/menu/2.png", 72, 177, "/effect/0.png", 110, 65,
            "/effect/1.png", 222, 87, "/effect/2.png", 219, 71, "/effect/3.png", 46, 62, "/effect/4.png", 102, 57,
            "/effect/5.png", 90, 60, "/cloud/0.png", 159, 159, "/actors/5/follow.png", 287, 201,
            "/fightInterface/danderAction/0.png", 220, 71, "/weapon/0/3.png", 106, 36, "/weapon/1/3.png", 26, 78,
            "/weapon/2/3.png", 23, 98, "/weapon/3/3.png", 33, 76, "/weapon/4/3.png", 76, 22, "/weapon/5/3.png", 33, 69};

    // Battle.loadActorAssets: .mou rows, frames, image slots per kind; the weapon fills one slot of kinds 0-5
    private static final int[] MODULES = {155, 51, 121, 110, 182, 132, 143, 118, 149, 100, 100, 98};
    /**
     * Frame count per kind; every animation step must name a frame index below it.
     */
    private static final int[] FRAMES = {66, 75, 51, 64, 63, 65, 77, 72, 76, 39, 53, 53};
    /**
     * Image slots per fighter kind, the files /actors/k/0.png upward.
     */
    private static final int[] IMGS = {4, 2, 4, 3, 3, 4, 3, 3, 3, 4, 4, 4};
    /**
     * For kinds 0-5, the slot the weapon image fills, so no actor file is needed there. Example:
     * kind 0 has 4 slots and slot 2 is the weapon, so 0.png, 1.png and 3.png are required.
     */
    private static final int[] WEAPON_SLOT = {2, 1, 2, 1, 1, 1};

    /**
     * Each stream is closed by try-with-resources; comparing with an empty list prints every
     * missing path at once.
     */
    private static void assertFound(List<String> paths) throws Exception {
        List<String> missing = new ArrayList<>();
        for (String path : paths) {
            try (InputStream in = ResourcesTest.class.getResourceAsStream(path)) {
                if (in == null) missing.add(path);
            }
        }
        assertEquals("missing resources", new ArrayList<String>(), missing);
    }

    @Test
    public void everyImageTheCodeLoadsIsFoundAndCutRegionsFit() throws Exception {
        List<String> paths = new ArrayList<>();
        // SETS alternates path and count, so s steps by 2; "/menu", 4 gives /menu/0.png to
        // /menu/3.png.
        for (int s = 0; s < SETS.length; s += 2)
            for (int i = 0; i < (Integer) SETS[s + 1]; i++) paths.add(SETS[s] + "/" + i + ".png");
        // i and j are joined as digits: /qq/00.png, /qq/01.png up to /qq/21.png, six files.
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 2; j++) paths.add("/qq/" + i + j + ".png");
        paths.add("/qq/loading.png");
        paths.add("/logo/0.png");
        paths.add("/logo/3.png");
        paths.add("/actors/5/follow.png");
        // Kind 11 starts at slot 2, so its slots 0 and 1 are not required; for kinds 6-11 the k >=
        // 6 test comes first, so WEAPON_SLOT, with six entries, is never indexed past its end.
        for (int k = 0; k < 12; k++)
            for (int i = k == 11 ? 2 : 0; i < IMGS[k]; i++)
                if (k >= 6 || i != WEAPON_SLOT[k]) paths.add("/actors/" + k + "/" + i + ".png");
        assertFound(paths);
        // The images are read only after assertFound has passed, so a missing file is reported as
        // a list rather than by a failing read.
        for (int s = 0; s < SIZED.length; s += 3) {
            BufferedImage image = ImageIO.read(ResourcesTest.class.getResourceAsStream((String) SIZED[s]));
            // Example: /menu/2.png must be at least 72 wide and 177 high.
            assertTrue(SIZED[s] + " too small", image.getWidth() >= (Integer) SIZED[s + 1]
                    && image.getHeight() >= (Integer) SIZED[s + 2]);
        }
    }

    @Test
    public void fighterDataGivesEveryKindItsAnimationsModulesAndFrames() throws Exception {
        for (int k = 0; k < 12; k++) {
            String dir = "/actors/" + k;
            // 32 animations; animation 3 needs at least 3 steps. Each step is 3 bytes whose first
            // is a frame index in [0, FRAMES[k]); for kind 9 (39 frames) that is 0 to 38.
            byte[][][] anims = ArrayUtil.loadTable3(dir + "/0.thumb");
            assertEquals(32, anims.length);
            assertTrue(anims[3].length >= 3);
            for (byte[][] anim : anims)
                for (byte[] step : anim) assertTrue(dir, step.length == 3 && step[0] >= 0 && step[0] < FRAMES[k]);
            // Rows of 5 shorts; the count and the width of the last row are checked.
            short[][] modules = ArrayUtil.loadSprite(MODULES[k], 5, dir + "/0.mou");
            assertEquals(MODULES[k], modules.length);
            assertEquals(5, modules[MODULES[k] - 1].length);
            // Frames are read from both .fl and .frm; each needs at least two rows, and its last
            // row must be 4 wide.
            short[][][] frames = ArrayUtil.loadSpriteSet(FRAMES[k], 4, dir + "/0.fl", dir + "/0.frm");
            assertEquals(FRAMES[k], frames.length);
            for (short[][] frame : frames) assertTrue(dir, frame.length >= 2 && frame[frame.length - 1].length == 4);
        }
    }

    @Test
    public void aiAndTextTablesHoldWhatTheirCallersIndex() throws Exception {
        // The sizes are checked along the path of the highest indices read, down to ai[2][2][6],
        // which needs 11 entries.
        byte[][][][] ai = ArrayUtil.loadTable4("/actors/ai.dat");
        assertEquals(3, ai.length);
        assertEquals(3, ai[2].length);
        assertEquals(7, ai[2][2].length);
        assertEquals(11, ai[2][2][6].length);
        for (int c = 0; c < 3; c++) {
            for (String name : new String[] {"meetingStr", "afterWar_k", "afterWar_c", "afterWar_l"}) {
                String[][][] text = ArrayUtil.loadTextArrays("/meetingStr/" + c + "/" + name + ".thumb");
                // afterWar_k is read at [activeIndex] up to 5; afterWar_c at [random(text[0].length)]
                assertTrue(text.length >= 6 && text.length >= text[0].length && text[1].length >= 4);
                // text[1][3][0] must parse as a byte, or parseByte throws and fails the test; that
                // entry must hold exactly two strings.
                Byte.parseByte(text[1][3][0]);
                assertEquals(2, text[1][3].length);
            }
        }
    }

    @Test
    public void everyMusicTrackIsAMidiFile() throws Exception {
        List<String> paths = new ArrayList<>();
        // /sound/00.mid to /sound/05.mid.
        for (int track = 0; track < 6; track++) paths.add("/sound/0" + track + ".mid");
        assertFound(paths);
        // getSequence throws when a file is not valid MIDI, which fails the test; the sequence
        // itself is discarded.
        for (String path : paths) MidiSystem.getSequence(ResourcesTest.class.getResourceAsStream(path));
    }
}
