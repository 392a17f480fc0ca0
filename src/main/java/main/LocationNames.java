/*
 * Holds the state and constant drawing tables of a MIDP Canvas that also implements Runnable:
 * images, counters, mode flags and many small byte and short tables. Most tables form chains: a
 * sequence picks a layout, a layout lists parts as rect index, transform, x offset and y offset,
 * and a rect gives a source region of an image, with array sizes matching so every index stays in
 * range. For example, the last group in layoutGroups, {37..42}, selects clipLayouts[37] =
 * {41,0,-15,-15}, and clipRects[41] is a 30 by 30 region of image 5, so the -15 offsets centre it
 * on the anchor. Static fields are shared by every instance, while instance fields start fresh
 * with each canvas.
 */
package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class LocationNames extends Canvas implements Runnable {

	/**
	 * Six entries, the same count as frameLayouts, so one index in 0..5 is valid for both arrays.
	 */
	private byte[] effectIds = { 24, 25, 22, 33, 33, 33 };

	/**
	 * Sixteen frames of three parts each, every part four signed bytes. All frames share the same
	 * third part {17,0,-29,-121} and the same offsets -28 and 29 for their first two parts; only
	 * the leading value of those two parts changes from row to row.
	 */
	private byte[][][] frameData = {
			{ { 15, 0, -28, -120 }, { 15, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 14, 0, -28, -120 }, { 14, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 13, 0, -28, -120 }, { 13, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 12, 0, -28, -120 }, { 12, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 0, 0, -28, -120 }, { 0, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 11, 0, -28, -120 }, { 11, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 9, 0, -28, -120 }, { 9, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 10, 0, -28, -120 }, { 10, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 6, 0, -28, -120 }, { 6, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 5, 0, -28, -120 }, { 5, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 7, 0, -28, -120 }, { 7, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 8, 0, -28, -120 }, { 8, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 2, 0, -28, -120 }, { 2, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 1, 0, -28, -120 }, { 1, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 4, 0, -28, -120 }, { 4, 2, 29, -120 }, { 17, 0, -29, -121 }, },
			{ { 3, 0, -28, -120 }, { 3, 2, 29, -120 }, { 17, 0, -29, -121 }, }, };

	/**
	 * The 4 by 4 grid holds each value 0..15 once, so it has as many entries as frameData has
	 * rows.
	 */
	private byte[][] buttonMap = { { 0, 1, 2, 3 }, { 4, 5, 6, 7 },
			{ 8, 9, 10, 11 }, { 12, 13, 14, 15 }, };

	/**
	 * Seven rows of x, y, width and height, indexed 0..6 by the first field of frameLayouts parts.
	 * Every value fits in a signed byte, so a rect wider or taller than 127 can't be stored here.
	 */
	private byte[][] spriteRects = { { 0, 0, 23, 98 }, { 0, 0, 33, 76 },
			{ 0, 1, 76, 21 }, { 6, 0, 27, 69 }, { 0, 39, 26, 39 },
			{ 41, 0, 65, 33 }, { 0, 33, 46, 3 }, };

	/**
	 * Parts follow the rect index, transform, x offset, y offset form and use spriteRects rows
	 * 0..6; entry 0 is the only one with two parts.
	 */
	private byte[][][] frameLayouts = {
			{ { 5, 6, -17, -39 }, { 6, 5, 1, -53 }, },
			{ { 4, 0, -13, -77 }, },
			{ { 0, 0, -11, -104 }, },
			{ { 1, 0, -16, -94 }, },
			{ { 2, 5, 10, -96 }, },
			{ { 3, 0, -13, -97 }, }, };

	/**
	 * Static, so any images loaded into it are shared by every instance of the canvas.
	 */
	private static Image[][] imageBank;

	private Image[] bannerImages;

	/**
	 * A 6 by 6 table of strings; skillNames has the same shape, so one pair of indices works for
	 * both.
	 */
	private String weaponNames[][] = {
			{ "\u6d51" + "\u94c1\u67aa", "\u4e4c\u91d1\u67aa",
					"\u51ff\u91d1\u9f99\u7259", "\u78a7\u8840\u9f99\u67aa",
					"\u82cd\u9f99\u9006\u9cde", "\u771f\u9f99\u65e0\u53cc" },
			{ "\u7fbd\u6247", "\u91d1\u7fbd\u6247", "\u6d6e\u4e91\u7fce\u7fbd",
					"\u9752\u677e\u660e\u6708", "\u82cd\u9f99\u5165\u4e91",
					"\u5367\u9f99\u6d85\u69c3" },
			{ "\u7384\u94c1\u5251", "\u9752\u91ed\u5251", "\u4e7e\u5764\u5927\u5251",
					"\u9e92\u9e9f\u4e4b\u5203", "\u864e\u8d32\u964d\u9f99",
					"\u4e5d\u5929\u7834\u519b" },
			{ "\u53cc\u621f", "\u53cc\u94c1\u621f", "\u94c1\u7259\u6218\u621f",
					"\u6d74\u8840\u5929\u621f", "\u864e\u8d32\u7ea2\u83b2",
					"\u706d\u4e16\u6218\u795e" },
			{ "\u62a4\u8eab\u5251", "\u767d\u8679\u5251", "\u7eef\u4e91\u62a4\u4f53",
					"\u8d64\u58c1\u6d41\u661f", "\u6731\u96c0\u5fa1\u706b",
					"\u8fd0\u7b79\u534e\u590f" },
			{ "\u53cc\u5f2f\u5200", "\u91d1\u53cc\u5203", "\u91d1\u8749\u53cc\u5b50",
					"\u5915\u5f71\u8840\u8587", "\u9f99\u9b42\u6731\u96c0",
					"\u7edd\u4ee3\u53cc\u5a07" }, };

	private String skillNames[][] = {
			{ "\u767d\u9f99\u88ad", "\u86df\u9f99\u51fa\u6d77", "\u771f\u9f99\u4e71\u821e",
					"\u89c1\u9f99\u5728\u7530", "\u6ca7\u6d77\u5347\u9f99",
					"\u4ea2\u9f99\u6709\u6094" },
			{ "\u4e1c\u98ce\u4f7f\u8005", "\u6653\u98ce\u821e", "\u6b8b\u98ce\u843d\u96c1",
					"\u4e09\u501f\u4e1c\u98ce", "\u70c8\u98ce\u821e",
					"\u6c90\u6d74\u6625\u98ce" },
			{ "\u593a\u547d\u8fce\u98ce\u65a9", "\u529b\u62d4\u5343\u519b", "\u957f\u6cb3\u843d\u65e5",
					"\u5929\u9738\u5c01\u795e\u65a9", "\u6a2a\u626b\u5343\u519b",
					"\u6c14\u8d2f\u957f\u8679" },
			{ "\u94c1\u725b\u5954\u817e", "\u9738\u738b\u964d\u4e16", "\u767e\u9b3c\u5486\u54ee",
					"\u4e07\u517d\u5954\u817e", "\u6218\u795e\u5929\u4e0b",
					"\u7f57\u5239\u5486\u54ee" },
			{ "\u7206\u708e\u65a9", "\u5374\u708e\u706b\u5f71", "\u708e\u9f99\u7f20\u8eab",
					"\u964d\u708e\u88ad", "\u75be\u98ce\u706b\u5f71", "\u6d74\u706b\u51e4\u51f0" },
			{ "\u5706\u6708\u5f2f\u5200", "\u98ce\u95f4\u884c\u8005",
					"\u7edd\u4ee3\u98ce\u534e", "\u6708\u5f71\u78a7\u7a7a",
					"\u591c\u98ce\u884c\u8005", "\u98ce\u534e\u4e71\u821e" }, };

	protected int level;

	private String cityText;
	private int frameCount;
	boolean menuVisible = false;

	private static boolean initialized;
	private static byte gameMode;

	private byte heroIndex;
	private Image[] hitImages;
	private Image[] buttonImages4;
	private Image[] bossImages;
	private Image[] effectImages;
	Image fightResultImage;

	/**
	 * Static, so its value carries across instances of the canvas.
	 */
	static byte screenState;

	// Each row: image index, x, y, width, height
	private short[][] panelRects = { { 0, 80, 80, 79, 79 }, { 0, 0, 80, 79, 79 },
			{ 0, 80, 0, 79, 80 }, { 0, 0, 0, 79, 79 } };

	// Each entry: rect index, transform, x offset, y offset
	private int[][][] panelLayouts = {
			{ { 1, 0, -79, -79 }, { 1, 1, -79, 79 }, { 1, 3, 79, 79 }, { 1, 2, 79, -79 } },
			{ { 0, 3, 79, 79 }, { 0, 1, -79, 79 }, { 0, 0, -79, -79 }, { 0, 2, 79, -79 } },
			{ { 3, 0, -79, -79 }, { 3, 1, -79, 79 }, { 3, 2, 79, -79 }, { 3, 3, 79, 79 } },
			{ { 2, 0, -79, -79 }, { 2, 2, 79, -79 }, { 2, 1, -79, 79 }, { 2, 3, 79, 79 } },
			new int[0][] };

	/**
	 * Each step picks a panelLayouts entry, and each entry draws one panelRects region four times
	 * at offsets of ±79. Because the rects are about 79 wide and tall, the four copies meet at the
	 * anchor. For example, part {1,0,-79,-79} takes panelRects[1], a 79 by 79 region at (0,80) in
	 * image 0, and draws it ending at the anchor. Layouts 0 to 3 last four, two, two and two
	 * steps, and the final value 4 picks the empty layout, so that step draws nothing.
	 */
	private byte[] panelSequence = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4 };

	private Image[] menuImages;
	private Image[] menuImages2;
	private Image[] menuImages3;

	/**
	 * Nine regions, all from image 0. Rows 0 to 2 are about 41 by 77, rows 3, 4 and 8 are about
	 * 116 by 99, and rows 5 to 7 are about 83 by 32.
	 */
	private short[][] menuRects = { { 0, 245, 106, 42, 77 }, { 0, 242, 6, 40, 77 },
			{ 0, 204, 111, 41, 77 }, { 0, 85, 102, 116, 99 }, { 0, 116, 1, 117, 99 },
			{ 0, 0, 169, 83, 32 }, { 0, 0, 135, 84, 32 }, { 0, 0, 102, 83, 32 },
			{ 0, 0, 0, 116, 99 } };

	/**
	 * Each of the three layouts takes one rect from each size group in menuRects and places them
	 * at similar offsets: the large one near (-86,-65), the narrow one near (30,-43) and the short
	 * one at (-75,34).
	 */
	private short[][][] menuLayouts = {
			{ { 3, 0, -86, -65 }, { 5, 0, -75, 34 }, { 0, 0, 29, -43 } },
			{ { 6, 0, -75, 34 }, { 1, 0, 31, -43 }, { 4, 0, -86, -65 } },
			{ { 7, 0, -75, 34 }, { 2, 0, 30, -43 }, { 8, 0, -86, -65 } } };

	/**
	 * The last layout appears twice, so the final step holds layout 2 for one extra step.
	 */
	private byte[] menuSequence = { 0, 1, 2, 2 };

	private Image[] auxImagesS;

	/**
	 * Java sets all 36 ints to zero when the canvas is created.
	 */
	int[][] damageGrid = new int[4][9];
	byte attackPhase;
	byte missCount;

	private Image[][] actionFrames;
	private Image[] actionIcons2;
	int cameraX;
	int cameraY;

	private Image[] auxImagesU;
	private Image[] auxImagesV;
	private Image[] auxImagesW;
	private Image[] levelImages;
	private Image[] barImages2;
	private Image[] heroImages;

	/**
	 * Six regions of image 0, read by the parts in effectPatterns.
	 */
	private short[][] frameRects = {
			{ 0, 183, 38, 37, 30 }, { 0, 184, 8, 23, 28 }, { 0, 88, 29, 94, 39 },
			{ 0, 100, 0, 84, 28 }, { 0, 0, 30, 87, 41 }, { 0, 0, 0, 94, 30 } };

	/**
	 * Nine patterns, each with at most one part taken from frameRects rows 0..5. Patterns 2, 3 and
	 * 4 are empty.
	 */
	private short[][][] effectPatterns = { 
			{ { 0, 0, -3, 12 } },
			{ { 1, 0, 5, 12 } }, 
			new short[0][], 
			new short[0][],
			new short[0][], 
			{ { 3, 0, 10, 14 } }, 
			{ { 2, 0, 5, 8 } },
			{ { 4, 0, 13, 7 } }, 
			{ { 5, 0, 8, 1 } }, };

	/**
	 * Positions 2 to 6 hold 2, 3, 2, 3 and 4, all empty patterns, so five steps in a row draw
	 * nothing before patterns 5 to 8 follow.
	 */
	private byte[] effectSequence = { 0, 1, 2, 3, 2, 3, 4, 5, 6, 7, 8 };

	Image[] digitImages;

	/**
	 * A static pair of ints, so every instance sees the same two values.
	 */
	private static int[] keyState = new int[2];

	private static int savedValue;
	private static int bossTimer;

	private static byte difficulty;

	private static String dialogText;

	protected static boolean active = false;
	protected static byte dialogIndex;
	/**
	 * Starts null and is static; code that reads it must handle the null case until an array is
	 * assigned.
	 */
	protected static String[][] dialogScript = null;

	private static Image bgImage;

	private static Image cursorImage;

	protected static Image boxImage;

	boolean confirmed;

	private Image[] fontImages;
	private Image[] fontImages2;
	private Image[] fontImages3;
	private Image[] fontImages4;
	private Image[] fontImages5;
	protected Image[] cityNameImages;
	private Image[] fontImages6;
	private Image[] fontImages7;
	private Image[] fontImages8;

	/**
	 * The 39 entries contain every value from 0 to 33. Value 1 appears six times, at indices 1, 8,
	 * 11, 22, 28 and 32, so several inputs end up at the same result.
	 */
	byte[] charMap = { 0, 1, 2, 3, 4, 27, 14, 19, 1, 8, 25, 1, 29, 9, 17, 10,
			21, 26, 31, 12, 18, 32, 1, 33, 13, 11, 20, 7, 1, 23, 30, 24, 1, 6,
			22, 5, 28, 16, 15 };

	/**
	 * A static counter byte, shared by every instance like the other static fields.
	 */
	protected static byte panelCounter;

	// Groups of indices into clipLayouts
	private byte[][] layoutGroups = { { 4, 5, 6 }, { 7, 8, 9 }, { 10, 11, 12 },
			{ 13, 14, 15 }, { 16, 17, 18 }, { 19, 20, 21 }, { 0, 1, 2, 3 },
			{ 27, 28, 29, 30 }, { 22, 23, 24, 25, 26 }, { 31, 32, 33, 34, 35, 36 },
			{ 37, 38, 39, 40, 41, 42 } };

	// Each row: image index, x, y, width, height
	private short[][] clipRects = { { 0, 46, 35, 53, 30 }, { 0, 54, 1, 56, 34 },
			{ 0, 0, 39, 45, 26 }, { 0, 0, 0, 54, 39 }, { 1, 188, 3, 34, 80 },
			{ 1, 0, 73, 165, 6 }, { 1, 0, 79, 188, 4 }, { 1, 0, 86, 199, 1 },
			{ 1, 87, 40, 83, 33 }, { 1, 89, 0, 92, 40 }, { 1, 0, 40, 87, 33 },
			{ 1, 4, 4, 83, 36 }, { 2, 186, 0, 33, 62 }, { 2, 139, 0, 47, 62 },
			{ 2, 98, 0, 40, 67 }, { 2, 45, 2, 53, 65 }, { 2, 0, 0, 45, 71 },
			{ 3, 20, 31, 26, 31 }, { 3, 11, 58, 9, 2 }, { 3, 0, 31, 20, 23 },
			{ 3, 19, 0, 23, 31 }, { 3, 0, 21, 19, 10 }, { 3, 0, 0, 13, 19 },
			{ 4, 77, 23, 25, 34 }, { 4, 47, 35, 30, 22 }, { 4, 21, 32, 26, 25 },
			{ 4, 0, 44, 19, 13 }, { 4, 0, 22, 21, 22 }, { 4, 65, 0, 37, 23 },
			{ 4, 40, 0, 25, 27 }, { 4, 21, 0, 19, 24 }, { 4, 0, 0, 21, 22 },
			{ 4, 78, 49, 2, 2 }, { 4, 51, 25, 2, 2 }, { 4, 27, 51, 4, 4 },
			{ 4, 66, 9, 7, 4 }, { 5, 60, 30, 30, 30 }, { 5, 30, 30, 30, 30 },
			{ 5, 0, 30, 30, 30 }, { 5, 60, 0, 30, 30 }, { 5, 30, 0, 30, 30 },
			{ 5, 0, 0, 30, 30 } };

	// Each entry: clip rect index, transform, x offset, y offset
	private short[][][] clipLayouts = {
			{ { 3, 0, -19, -39 }, { 3, 1, -19, 39 } }, { { 1, 0, -20, -34 }, { 1, 1, -20, 34 } },
			{ { 2, 0, -20, -26 }, { 2, 1, -20, 26 } }, { { 0, 0, -20, -30 }, { 0, 1, -20, 30 } },
			{ { 5, 0, -165, -7 }, { 5, 2, 165, -7 }, { 5, 1, -165, 5 }, { 5, 3, 165, 5 } },
			{ { 6, 0, -188, -4 }, { 6, 1, -188, 4 }, { 6, 2, 188, -4 }, { 6, 3, 188, 4 } },
			{ { 7, 0, -190, 0 }, { 7, 0, 9, 0 } },
			{ { 11, 0, -81, -5 }, { 10, 0, -153, 31 }, { 11, 3, 79, 5 }, { 10, 3, 151, -31 } },
			{ { 9, 0, -91, -3 }, { 8, 0, -166, 37 }, { 9, 3, 92, 3 }, { 8, 3, 166, -37 } },
			{ { 4, 5, 160, -68 }, { 4, 5, 80, -34 }, { 4, 5, 0, 0 }, { 4, 5, -79, 33 } },
			{ { 11, 2, 81, -5 }, { 10, 2, 153, 31 }, { 11, 1, -79, 5 }, { 10, 1, -151, -31 } },
			{ { 9, 2, 91, -3 }, { 8, 2, 166, 37 }, { 9, 1, -92, 3 }, { 8, 1, -166, -37 } },
			{ { 4, 4, -160, -68 }, { 4, 4, -80, -34 }, { 4, 4, 0, 0 }, { 4, 4, 79, 33 } },
			{ { 5, 5, 6, -165 }, { 5, 7, 6, 165 }, { 5, 4, -6, -165 }, { 5, 6, -6, 165 } },
			{ { 6, 5, 4, -188 }, { 6, 4, -4, -188 }, { 6, 7, 4, 188 }, { 6, 6, -4, 188 } },
			{ { 7, 5, 0, -190 }, { 7, 5, 0, 9 } },
			{ { 11, 5, 5, -81 }, { 10, 5, -31, -153 }, { 11, 6, -5, 79 }, { 10, 6, 31, 151 } },
			{ { 9, 5, 3, -91 }, { 8, 5, -37, -166 }, { 9, 6, -3, 92 }, { 8, 6, 37, 166 } },
			{ { 4, 3, 68, 160 }, { 4, 3, 34, 80 }, { 4, 3, 0, 0 }, { 4, 3, -33, -79 } },
			{ { 11, 4, -5, -81 }, { 10, 4, 31, -153 }, { 11, 7, 5, 79 }, { 10, 7, -31, 151 } },
			{ { 9, 4, -3, -91 }, { 8, 4, 37, -166 }, { 9, 7, 3, 92 }, { 8, 7, -37, 166 } },
			{ { 4, 1, -68, 160 }, { 4, 1, -34, 80 }, { 4, 1, 0, 0 }, { 4, 1, 33, -79 } },
			{ { 13, 0, -47, -62 } }, { { 15, 0, -53, -65 } }, { { 16, 0, -45, -71 } },
			{ { 14, 0, -45, -67 } }, { { 12, 0, -47, -59 } },
			{ { 20, 0, 19, -31 }, { 21, 0, 0, -10 } }, { { 17, 0, 21, -31 }, { 18, 0, 12, -4 } },
			{ { 19, 0, 26, -24 } }, { { 22, 0, 35, -24 } }, { { 31, 0, -21, -22 } },
			{ { 30, 0, -44, -49 }, { 23, 0, -25, -35 } },
			{ { 24, 0, -46, -51 }, { 29, 0, -28, -31 } },
			{ { 28, 0, -46, -52 }, { 25, 0, -29, -29 } },
			{ { 26, 0, -41, -49 }, { 27, 0, -26, -30 }, { 32, 0, -44, -39 }, { 33, 0, -40, -27 },
					{ 32, 0, -21, -5 }, { 32, 0, -31, -34 } },
			{ { 33, 0, -33, -39 }, { 32, 0, -38, -41 }, { 34, 0, -32, -28 }, { 35, 0, -22, -23 } },
			{ { 41, 0, -15, -15 } }, { { 40, 0, -15, -15 } }, { { 39, 0, -15, -15 } },
			{ { 38, 0, -15, -15 } }, { { 37, 0, -15, -15 } }, { { 36, 0, -15, -15 } } };

	/**
	 * 30 slots of six ints each, all zero at start. unitStates uses the same 30 slots.
	 */
	private static int[][] unitData = new int[30][6];

	/**
	 * Rows 0 to 3 hold twelve entries and rows 4 and 5 hold six, so code must take each row's own
	 * length.
	 */
	private static byte[][] unitPatterns = { { 0, 1, 1, 1, 1, 2, 1, 0, 1, 0, 0, 2 },
			{ 0, 0, 0, 1, 1, 2, 1, 0, 1, 0, 0, 2 }, { 1, 1, 1, 1, 1, 2, 1, 0, 1, 0, 0, 2 },
			{ 1, 1, 3, 2, 2, 2, 3, 3, 2, 0, 0, 2 }, { 1, 0, 1, 1, 0, 2 }, { 1, 0, 2, 2, 1, 2 } };

	/**
	 * Inclusive pairs within 0..6. The last pair, {0,6}, covers all seven rows of unitStats, and
	 * {6,6} covers only its last row.
	 */
	private static byte[][] unitRanges = { { 0, 2 }, { 3, 5 }, { 6, 6 }, { 0, 6 } };

	private Image[] unitImages;

	/**
	 * Seven rows of six values each, the same width as a unitData slot.
	 */
	private static byte[][] unitStats = { { 7, 7, 11, 10, 6, 6 }, { 5, 5, 5, 5, 6, 6 },
			{ 13, 13, 10, 10, 10, 10 }, { 15, 15, 25, 35, 50, 40 }, { 10, 10, 8, 7, 10, 10 },
			{ 20, 15, 50, 60, 15, 15 }, { 20, 20, 20, 35, 20, 20 } };

	/**
	 * 30 slots of five ints each, all zero at start and shared by every instance because the field
	 * is static.
	 */
	private static int[][] unitStates = new int[30][5];

}
