/*
 * Holds the global game state, saves it to numbered slots of a persistent record through MathUtil
 * and restores it from them, and runs the action menu and the battle start. When
 * MathUtil.recordExists reports 1, writeFixedFields writes a baseline value into slots 1–40,
 * skipping 34. Each save method calls it first, then overwrites only the slots its action changed,
 * then calls MathUtil.close(). loadRecord reads the slots back and, when slot 1 holds 1, rebuilds
 * the map through startNewGame. The input handlers pick an option from display.indexes and set
 * battleAction. rollActionSuccess or onDialogResult confirms it, and startAction applies the
 * effect and saves.
 */
package unnamed;

public final class Game 
{
    public SoundManager display;
    /**
     * State passed to setGameState when the back mask is pressed on the option list.
     */
    public static byte defaultMenuItem;
    public static byte stage;
    public static byte battleState;
    public static byte currentMenuItem;
    public static byte secondaryMenuItem;
    public static byte currentItem;
    public static byte rank;
    public static int currentHp;
    public static byte lives;
    public static int balance;
    /**
     * One flag per event id; finishEvent sets entry cursor2 to 1, and a full save stores the array
     * in slot 17.
     */
    public static byte[] eventFlags = new byte[23];
    public static byte cursor2;
    public static byte col;
    public static boolean eventRepeat;
    public BattleController battleController;
    public static short countdown;
    public byte count;
    public static byte phase;
    public static int phaseTicks;
    /**
     * Set to 1 together with savedGameActive only when loadRecord finds a full save (slot 1 equal
     * to 1), otherwise 0.
     */
    public byte savedGameLoaded;
    public byte savedGameActive;
    public byte[] cellTypes;
    /**
     * Indexed by animFrame in battle phase 4; the value found there is the cell id recorded as
     * captured.
     */
    public byte[] defenseTable;
    public byte animFrame;
    public byte battleOutcome;
    public byte pendingAction;
    /**
     * Indexes into expTable[0]; option 27 goes ahead only while at least one of those entries is
     * below 20.
     */
    public static byte[] bonusTargets;
    public byte campY;
    public static byte confirmFlag;
    /**
     * Snapshot copy of dialogIndex taken when action 2 starts a battle.
     */
    public static byte[] menuOptions;
    public static byte[] dialogIndex;
    public static Unit group0;
    public static Unit forestRegion;
    public static Unit group2;
    public static Unit group3;
    public static Unit bossScene;
    public static Unit bridgeRegion;
    public static Unit cityRegion;
    public static Unit fortRegion;
    public static Unit baseRegion;
    /**
     * prepareTables walks this list in order to derive groupTypes, colGroups and rowGroups.
     * generals[0].neighbors also seeds rngState and receives captured cells.
     */
    public static Unit[] generals;
    /**
     * One byte per cell id, the same 55-entry range as rowGroups; resetState sets the entries for
     * generals[0].neighbors to 1, and a full save stores it in slot 31.
     */
    public static byte[] rngState = new byte[55];
    /**
     * Slot 30 payload; loadRecord replaces a null read with an empty array.
     */
    public static byte[] emptyBuffer = new byte[0];
    /**
     * Two int rows of 57 entries stored in slots 14 and 15. Row 0 is copied to and from
     * enabledSlots and compared against 20 for option 27.
     */
    public static int[][] expTable;
    /**
     * Five rows; startAction never raises lives above the last row index, 4.
     */
    public static short[][] levelTable =
    {
        {10, 1, 0, 500, 500},
        {15, 5, 10000, 750, 500},
        {23, 9, 17000, 1150, 500},
        {35, 13, 20000, 1750, 500},
        {53, 17, 30000, 2650, 500}
    };
    public static int[] levelExp;
    public byte cursorCol;
    /**
     * Passed with the record name to MathUtil.recordExists.
     */
    public byte checksumSeed = 41;
    public byte[] bonusSlots =
    {
        1, 0, 0
    };
    /**
     * Slot 22 payload.
     */
    public byte[] equipSlots = new byte[3];
    /**
     * Per-stage marker in slot 18: resetState sets it to 0 and saveFullRecord to 1.
     */
    public byte[] cursorPos = new byte[6];
    /**
     * Two blocks of per-stage bytes; stage / 3 picks the block and stage % 3 picks a pair of
     * slotIndexes within it.
     */
    public byte[] enabledSlots = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Slot 21 payload; action 3 writes the pending monsterIds pairs into it.
     */
    public static byte[] defaultActive = 
    {
        1, 1, 0, 0, 0, 0
    };
    /**
     * 55 entries indexed by cell id; set to 1 when a capture is recorded, stored in slot 29.
     */
    public byte[] capturedFlags;
    /**
     * Hours, minutes and seconds advanced by tickClock; while null the clock does not run. Stored
     * in slot 16.
     */
    public int[] clockHms;
    public int clickCount;
    public boolean clockRunning;
    /**
     * 39 entries indexed by unit position, holding that unit's group type or -1 for none; slot 10.
     */
    public static byte[] colGroups;
    /**
     * 55 entries indexed by neighbor cell, holding a group type or -1; slot 11.
     */
    public byte[] rowGroups;
    /**
     * One group type per generals entry, in generals order; slot 12.
     */
    public byte[] groupTypes;
    /**
     * Slot 13 payload; prepareTables points it at baseRegion.neighbors, and buildGroups hands that
     * same array back to the new baseRegion.
     */
    public byte[] blockedTiles =
    {
        -1, -1, -1, -1, -1, -1
    };
    /**
     * Selected pair in monsterIds, kept in range by handleMainMenuInput.
     */
    public byte lastAction;
    /**
     * Row of the current choice inside a five-row window (0–4), while endPhase is its absolute
     * index in display.indexes.
     */
    public static byte hoverIndex;
    public static byte endPhase;
    /**
     * Nonzero codes 1–3 come from refused options and freeze list navigation until a key in mask
     * 458784 clears it.
     */
    public byte stepCount;
    public boolean battleEnded;
    /**
     * 0 browses pages, 2 follows a rejected confirmation, 3 is set on success just before
     * startAction, and 4 means the action is done.
     */
    public byte battlePhase;
    /**
     * Selects the startAction branch (0–7) and the tutorialText and actionCosts row used to
     * confirm it.
     */
    public byte battleAction;
    public byte battleSubAction;
    /**
     * Entry 0 is the state to leave to before an action finishes, and entry 1 the state to leave
     * to after phase 4.
     */
    public byte[] inputDigits = new byte[2];
    public boolean actionSucceeded = false;
    public byte commandLevel;
    public byte cursorRow2;
    /**
     * Indexed by stage % 3; set to 1 once action 3 has been applied for that group; slot 36.
     */
    public static byte[] bonusTurns = new byte[3];
    /**
     * Flat (defaultActive index, value) pairs, so the pair count is length / 2; slot 37.
     */
    public static byte[] monsterIds = new byte[0];
    public static byte bonusFlag;
    /**
     * Per-stage count of action 5 uses; slot 38.
     */
    public static byte[] hasBonus = new byte[6];
    public static int[] levelCaps = new int[6];
    public static byte captureFlag;
    /**
     * One cost for each of actions 0–7, passed to display.sendPayment.
     */
    public int[] actionCosts = {20, 20, 20, 20, 20, 20, 20, 20};

    /**
     * Only when MathUtil.recordExists returns 1 for this record name and checksumSeed does this
     * write anything. Scalars come from current values, while most tables get zero arrays of their
     * saved sizes (57 ints for the experience rows, 55 bytes for slots 29 and 31) or one-byte
     * placeholders. Every save and load calls it before its own writes, so the later writes win.
     */
    private void writeFixedFields()
    {
        if (MathUtil.recordExists("ZWSG_SMS", checksumSeed) == 1)
        {
            MathUtil.writeByte(cursorCol, 1);
            MathUtil.writeByte(stage, 2);
            MathUtil.writeByte(rank, 3);
            MathUtil.writeInt(TurnController.round, 4);
            MathUtil.writeBytes(new byte[]
            {
                0
            }, 5);
			// Two zero ints stand for the clock pair that saveFullRecord writes from
			// TurnController.clock.
			MathUtil.writeInts(new int[2], 6,2);
            MathUtil.writeInt(currentHp, 7);
            MathUtil.writeInt(balance, 8);
            MathUtil.writeByte(lives, 9);
            // Slots 10–12 get a one-byte -1 placeholder; saveFullRecord replaces them with the
            // 39-entry, 55-entry and per-general group tables.
            MathUtil.writeBytes(new byte[]
            {
                -1
            }, 10);
            MathUtil.writeBytes(new byte[]
            {
                -1
            }, 11);
            MathUtil.writeBytes(new byte[]
            {
                -1
            }, 12);
            MathUtil.writeBytes(blockedTiles, 13);
            MathUtil.writeInts(new int[57], 14,57);
            MathUtil.writeInts(new int[57], 15, 57);
            MathUtil.writeInts(new int[3], 16, 3);
            MathUtil.writeBytes(new byte[eventFlags.length], 17);
            MathUtil.writeBytes(cursorPos, 18);
            MathUtil.writeBytes(bonusSlots, 19);
            MathUtil.writeBytes(enabledSlots, 20);
            MathUtil.writeBytes(defaultActive, 21);
            MathUtil.writeBytes(equipSlots, 22);
            MathUtil.writeBytes(new byte[6], 23);
            MathUtil.writeBytes(new byte[6], 24);
            MathUtil.writeBytes(new byte[6], 25);
            MathUtil.writeBytes(new byte[6], 26);
            MathUtil.writeBytes(new byte[6], 27);
            MathUtil.writeBytes(new byte[6], 28);
            MathUtil.writeBytes(new byte[55], 29);
            MathUtil.writeBytes(new byte[]
            {
                0
            }, 30);
            MathUtil.writeBytes(new byte[rngState.length], 31);
            MathUtil.writeByte(commandLevel, 32);
            MathUtil.writeByte(cursorRow2, 33);
            MathUtil.writeByte(bonusFlag, 35);
            MathUtil.writeBytes(new byte[3], 36);
            MathUtil.writeBytes(new byte[]
            {
                0
            }, 37);
            MathUtil.writeBytes(hasBonus, 38);
            MathUtil.writeInts(levelCaps, 39, levelCaps.length);
            MathUtil.writeByte(captureFlag, 40);
        }
    }

    /**
     * Rewrites only the selection and slot tables in slots 18–22 over the baseline, then closes
     * the record.
     */
    private void saveLiteRecord()
    {
        writeFixedFields();
        MathUtil.writeBytes(cursorPos, 18);
        MathUtil.writeBytes(bonusSlots, 19);
        MathUtil.writeBytes(enabledSlots, 20);
        MathUtil.writeBytes(defaultActive, 21);
        MathUtil.writeBytes(equipSlots, 22);
        MathUtil.close();
    }

    /**
     * Writes the whole game. Setting cursorCol to 1 marks slot 1 as a full save, which loadRecord
     * checks before restoring slots 2–17 and 23–30.
     */
    private void saveFullRecord()
    {
        writeFixedFields();
        cursorCol = 1;
        MathUtil.writeByte(cursorCol, 1);
        MathUtil.writeByte(stage, 2);
        MathUtil.writeByte(rank, 3);
        MathUtil.writeInt(TurnController.round, 4);
        // With no triggered events, slot 5 still receives one zero byte.
        if (EventScript.triggered != null)
        {
            MathUtil.writeBytes(EventScript.triggered, 5);
        }
        else
        {
            MathUtil.writeBytes(new byte[]
            {
                0
            }, 5);
        }
		MathUtil.writeInts(TurnController.clock, 6,2);
        MathUtil.writeInt(currentHp, 7);
        MathUtil.writeInt(balance, 8);
        MathUtil.writeByte(lives, 9);
        // The group tables must be derived from the current generals before slots 10–12 are
        // written, or the previous arrays would be stored.
        prepareTables();
        MathUtil.writeBytes(colGroups, 10);
        MathUtil.writeBytes(rowGroups, 11);
        MathUtil.writeBytes(groupTypes, 12);
        MathUtil.writeBytes(blockedTiles, 13);
        MathUtil.writeInts(expTable[0], 14,expTable[0].length);
        MathUtil.writeInts(expTable[1], 15, expTable[1].length);
        MathUtil.writeInts(clockHms, 16, 3);
        MathUtil.writeBytes(eventFlags, 17);
        // Marks the current stage as saved in the slot 18 table.
        cursorPos[stage] = 1;
        for (byte idx = 0; idx < 2; idx++)
        {
            // Copies the stage's two tracked expTable[0] entries into enabledSlots, which goes to
            // slot 20. Stage 4, for example, uses slotIndexes entries 2 and 3 and shifts into the
            // second block by one slotIndexes length. The cast keeps only the low eight bits of
            // each int.
            enabledSlots[display.slotIndexes[stage % 3 * 2 + idx] + display.slotIndexes.length * (stage / 3)] = (byte)expTable[0][display.slotIndexes[stage % 3 * 2 + idx]];
        }
        MathUtil.writeBytes(cursorPos, 18);
        MathUtil.writeBytes(bonusSlots, 19);
        MathUtil.writeBytes(enabledSlots, 20);
        MathUtil.writeBytes(defaultActive, 21);
        MathUtil.writeBytes(equipSlots, 22);
        MathUtil.writeBytes(display.stageRecords[0], 23);
        MathUtil.writeBytes(display.stageRecords[1], 24);
        MathUtil.writeBytes(display.stageRecords[2], 25);
        MathUtil.writeBytes(display.stageRecords[3], 26);
        MathUtil.writeBytes(display.stageRecords[4], 27);
        MathUtil.writeBytes(display.stageRecords[5], 28);
        MathUtil.writeBytes(capturedFlags, 29);
        MathUtil.writeBytes(emptyBuffer, 30);
        MathUtil.writeBytes(rngState, 31);
        MathUtil.writeByte(bonusFlag, 35);
        MathUtil.writeBytes(monsterIds, 37);
        MathUtil.writeBytes(hasBonus, 38);
        MathUtil.writeInts(levelCaps, 39, levelCaps.length);
        // Slots 32, 33, 36 and 40 are not written here; they keep the baseline or the values left
        // by the smaller saves.
        MathUtil.close();
    }

    /**
     * writeFixedFields runs first, so when it writes, slot 1 receives the current cursorCol before
     * being read back. The value read then decides whether a full save is restored.
     */
    private void loadRecord()
    {
        writeFixedFields();
        cursorCol = MathUtil.readByte(1);
        if (cursorCol == 1)
        {
            stage = MathUtil.readByte(2);
            rank = MathUtil.readByte(3);
            TurnController.round = MathUtil.readInt(4);
            EventScript.triggered = MathUtil.readBytes(5);
			TurnController.clock = MathUtil.readInts(6, 2);
            currentHp = MathUtil.readInt(7);
            balance = MathUtil.readInt(8);
            lives = MathUtil.readByte(9);
            colGroups = MathUtil.readBytes(10);
            rowGroups = MathUtil.readBytes(11);
            groupTypes = MathUtil.readBytes(12);
            blockedTiles = MathUtil.readBytes(13);
            // Both experience rows are replaced by fresh 57-entry arrays rather than filled in
            // place.
            expTable = new int[2][];
            expTable[0] = MathUtil.readInts(14, 57);
            expTable[1] = MathUtil.readInts(15, 57);
            clockHms = MathUtil.readInts(16, 3);
            eventFlags = MathUtil.readBytes(17);
            display.stageRecords[0] = MathUtil.readBytes(23);
            display.stageRecords[1] = MathUtil.readBytes(24);
            display.stageRecords[2] = MathUtil.readBytes(25);
            display.stageRecords[3] = MathUtil.readBytes(26);
            display.stageRecords[4] = MathUtil.readBytes(27);
            display.stageRecords[5] = MathUtil.readBytes(28);
            capturedFlags = MathUtil.readBytes(29);
            emptyBuffer = MathUtil.readBytes(30);
            // A null read is replaced with an empty array.
            if (emptyBuffer == null)
            {
                emptyBuffer = new byte[0];
            }
        }
        // Slots 18–22 and 31–40 are read in every case, so these fields are restored even without
        // a full save.
        cursorPos = MathUtil.readBytes(18);
        bonusSlots = MathUtil.readBytes(19);
        enabledSlots = MathUtil.readBytes(20);
        defaultActive = MathUtil.readBytes(21);
        equipSlots = MathUtil.readBytes(22);
        rngState = MathUtil.readBytes(31);
        commandLevel = MathUtil.readByte(32);
        cursorRow2 = MathUtil.readByte(33);
        bonusFlag = MathUtil.readByte(35);
        bonusTurns = MathUtil.readBytes(36);
        monsterIds = MathUtil.readBytes(37);
        // handleMainMenuInput and startAction read monsterIds.length, so a null read becomes an
        // empty array.
        if (monsterIds == null)
        {
            monsterIds = new byte[0];
        }
        hasBonus = MathUtil.readBytes(38);
        levelCaps = MathUtil.readInts(39, levelCaps.length);
        captureFlag = MathUtil.readByte(40);
        if (cursorCol == 1)
        {
            for (byte idx = 0; idx < 2; idx++)
            {
                // Reverse of the copy in saveFullRecord: the stage's two enabledSlots bytes go
                // back into expTable[0]. enabledSlots must be read first, which the reads above
                // ensure.
                expTable[0][display.slotIndexes[stage % 3 * 2 + idx]] = enabledSlots[display.slotIndexes[stage % 3 * 2 + idx] + display.slotIndexes.length * (stage / 3)];
            }
            savedGameActive = 1;
            savedGameLoaded = 1;
            // Runs after groupTypes, rowGroups and colGroups are loaded, because buildGroups
            // rebuilds the units from them.
            startNewGame();
        }
        else
        {
            savedGameActive = 0;
            savedGameLoaded = 0;
        }
        MathUtil.close();
    }

    private void saveQuickRecord()
    {
        writeFixedFields();
        MathUtil.writeByte(commandLevel, 32);
        MathUtil.writeBytes(defaultActive, 21);
        MathUtil.writeInts(expTable[0], 14, expTable[0].length);
        MathUtil.writeInts(expTable[1], 15, expTable[1].length);
        MathUtil.close();
    }
    
    private void saveTimerRecord()
    {
        writeFixedFields();
        MathUtil.writeInt(balance, 8);
        MathUtil.close();
    }

    private void saveScoreRecord()
    {
        writeFixedFields();
        MathUtil.writeBytes(defaultActive, 21);
        MathUtil.writeByte(bonusFlag, 35);
        MathUtil.writeBytes(bonusTurns, 36);
        MathUtil.writeBytes(monsterIds, 37);
        MathUtil.close();
    }

    private void saveTrainingRecord()
    {
        writeFixedFields();
        MathUtil.writeByte(cursorRow2, 33);
        MathUtil.close();
    }

    private void saveRankRecord()
    {
        writeFixedFields();
        MathUtil.writeInt(currentHp, 7);
        MathUtil.writeByte(lives, 9);
        MathUtil.writeBytes(hasBonus, 38);
        MathUtil.writeInts(levelCaps, 39,levelCaps.length);
        MathUtil.close();
    }

    private void saveBonusRecord()
    {
        writeFixedFields();
        MathUtil.writeByte(captureFlag, 40);
        MathUtil.close();
    }

    /**
     * Starts the current stage from scratch: regions, tiles, screen, tables, clock and stage data
     * are set up, then progress fields are cleared and balance starts at 5000.
     */
    private void resetState(byte mode)
    {
        resetCampState();
        initRegions(stage);
        loadTileCodes(stage);
        Screen.resetScreen(stage);
        initTables(stage);
        TurnController.initClock(stage);
        resetStageData(stage);
        rank = 0;
        TurnController.round = 0;
        // Events are loaded after rank is reset, so rank 0 events are used.
        EventScript.loadEvents(stage, rank);
        emptyBuffer = new byte[0];
        currentHp = 0;
        lives = 0;
        balance = 5000;
        clockHms = new int[3];
        display.stageRecords = new byte[6][6];
        // Clears in place, so eventFlags keeps its length of 23.
        for (byte idx = 0; idx < eventFlags.length; idx++)
        {
            eventFlags[idx] = 0;
        }
        capturedFlags = new byte[55];
        cursorCol = 0;
        monsterIds = new byte[0];
        bonusFlag = 0;
        cursorPos[stage] = 0;
        // Mode 1 restores this stage's two expTable[0] entries from enabledSlots, using the same
        // index formula as saveFullRecord.
        if (mode == 1)
        {
            for (byte idx = 0; idx < 2; idx++)
            {
                expTable[0][display.slotIndexes[stage % 3 * 2 + idx]] = enabledSlots[display.slotIndexes[stage % 3 * 2 + idx] + display.slotIndexes.length * (stage / 3)];
            }
        }
        // Marks each neighbor cell of generals[0] with 1 in rngState.
        for (byte idx = 0; idx < generals[0].neighbors.length; idx++)
        {
            rngState[generals[0].neighbors[idx]] = 1;
        }
    }

    /**
     * Rebuilds a loaded stage. Unlike resetState it does not call initTables,
     * TurnController.initClock or resetStageData, gives levelExp 57 fresh entries, and rebuilds
     * the units from the saved group tables through buildGroups.
     */
    private void startNewGame()
    {
        resetCampState();
        initRegions(stage);
        loadTileCodes(stage);
        Screen.resetScreen(stage);
        levelExp = new int[57];
        EventScript.loadEvents(stage, rank);
        buildGroups();
    }

    /**
     * Flattens generals into per-cell lookup tables. When two units list the same cell, the later
     * unit in generals wins. Example: if generals[2] has type 5 and positions {3, 7}, colGroups[3]
     * and colGroups[7] become 5.
     */
    private void prepareTables()
    {
        groupTypes = new byte[generals.length];
        for (byte idx = 0; idx < groupTypes.length; idx++)
        {
            groupTypes[idx] = indexOfPattern(generals[idx]);
        }
        colGroups = new byte[39];
        for (byte idx = 0; idx < colGroups.length; idx++)
        {
            colGroups[idx] = -1;
        }
        rowGroups = new byte[55];
        for (byte idx = 0; idx < rowGroups.length; idx++)
        {
            rowGroups[idx] = -1;
        }
        for (byte idx = 0; idx < generals.length; idx++)
        {
            for (byte j = 0; j < generals[idx].positions.length; j++)
            {
                colGroups[generals[idx].positions[j]] = groupTypes[idx];
            }
            for (byte j = 0; j < generals[idx].neighbors.length; j++)
            {
                rowGroups[generals[idx].neighbors[j]] = groupTypes[idx];
            }
        }
        // blockedTiles now shares baseRegion.neighbors rather than holding a copy.
        blockedTiles = baseRegion.neighbors;
    }

    /**
     * Inverse of prepareTables. For each saved type 0–7 it creates an empty Unit in the matching
     * static field and registers it with addPattern; other type values create nothing. The cells
     * then come from the tables: each non-negative rowGroups entry is re-added as a mark and each
     * colGroups entry as a tag on the unit patternAt returns for that type.
     */
    private void buildGroups()
    {
        // generals starts empty, and units are registered in groupTypes order.
        generals = new Unit[0];
        for (byte idx = 0; idx < groupTypes.length; idx++)
        {
            if (groupTypes[idx] == 0)
            {
                group0 = new Unit();
                group0.positions = new byte[0];
                group0.neighbors = new byte[0];
                addPattern(group0);
            }
            else if (groupTypes[idx] == 1)
            {
                forestRegion = new Unit();
                forestRegion.positions = new byte[0];
                forestRegion.neighbors = new byte[0];
                addPattern(forestRegion);
            }
            else if (groupTypes[idx] == 2)
            {
                group2 = new Unit();
                group2.positions = new byte[0];
                group2.neighbors = new byte[0];
                addPattern(group2);
            }
            else if (groupTypes[idx] == 3)
            {
                group3 = new Unit();
                group3.positions = new byte[0];
                group3.neighbors = new byte[0];
                addPattern(group3);
            }
            else if (groupTypes[idx] == 4)
            {
                bossScene = new Unit();
                bossScene.positions = new byte[0];
                bossScene.neighbors = new byte[0];
                addPattern(bossScene);
            }
            else if (groupTypes[idx] == 5)
            {
                bridgeRegion = new Unit();
                bridgeRegion.positions = new byte[0];
                bridgeRegion.neighbors = new byte[0];
                addPattern(bridgeRegion);
            }
            else if (groupTypes[idx] == 6)
            {
                cityRegion = new Unit();
                cityRegion.positions = new byte[0];
                cityRegion.neighbors = new byte[0];
                addPattern(cityRegion);
            }
            else if (groupTypes[idx] == 7)
            {
                fortRegion = new Unit();
                fortRegion.positions = new byte[0];
                fortRegion.neighbors = new byte[0];
                addPattern(fortRegion);
            }
        }
        // The base region gets fixed positions and the saved blockedTiles as its neighbors.
        baseRegion = new Unit();
        baseRegion.neighbors = blockedTiles;
        baseRegion.positions = new byte[]
        {
            1, 8, 11, 22, 28, 32
        };
        for (byte idx = 0; idx < rowGroups.length; idx++)
        {
            if (rowGroups[idx] >= 0)
            {
                EventScript.addMark(patternAt(rowGroups[idx]), idx);
            }
        }
        for (byte idx = 0; idx < colGroups.length; idx++)
        {
            if (colGroups[idx] >= 0)
            {
                EventScript.addTag(patternAt(colGroups[idx]), idx);
            }
        }
    }

    /**
     * Enters event mode (battleState 3) for event id, resets col and SoundManager.lastSelection,
     * and keeps forRepeat in eventRepeat.
     */
    public static final void startEvent(byte id, boolean forRepeat)
    {
        battleState = 3;
        cursor2 = id;
        col = 0;
        eventRepeat = forRepeat;
        SoundManager.lastSelection = 0;
    }

    public static final void finishEvent()
    {
        // The flag is set before cursor2 is cleared; the other order would mark event 0 instead.
        eventFlags[cursor2] = 1;
        cursor2 = 0;
        col = 0;
        eventRepeat = false;
        battleState = 0;
        SoundManager.lastSelection = 0;
    }
	
    /**
     * Advances clockHms, counting 12 calls per second; it does nothing while clockHms is null or
     * clockRunning is false. Example: with {0, 59, 59} and clickCount 11, the next call yields {1,
     * 0, 0}.
     */
    private void tickClock()
    {
        if (clockHms != null && clockRunning)
        {
            clickCount++;
            if (clickCount >= 12)
            {
                clickCount = 0;
                clockHms[2]++;
            }
            if (clockHms[2] >= 60)
            {
                clockHms[2] = 0;
                clockHms[1]++;
            }
            if (clockHms[1] >= 60)
            {
                clockHms[1] = 0;
                clockHms[0]++;
            }
        }
    }

    /**
     * Moves lastAction through the monsterIds pairs. Mask 327712 opens action 3 in state 51, and
     * mask 131072 leaves to inputDigits[0].
     */
    private void handleMainMenuInput()
    {
        if (KeyInput.isPressed(4100))
        {
            lastAction--;
        }
        else if (KeyInput.isPressed(8448))
        {
            lastAction++;
        }
        else if (KeyInput.isPressed(327712))
        {
            battleSubAction = 0;
            battlePhase = 0;
            battleAction = 3;
            setGameState((byte)51);
        }
        else if (KeyInput.isPressed(131072))
        {
            lastAction = 0;
            setGameState(inputDigits[0]);
        }
		// Wraps into 0 to pairs − 1: with three pairs, −1 becomes (−1 + 3) % 3 = 2 and 3 becomes
		// 0.
		lastAction = (byte)((lastAction + monsterIds.length/2) % (monsterIds.length/2));
    }

    /**
     * Navigates display.indexes with endPhase as the choice and hoverIndex as its window row.
     * Confirming an option either sets battleAction and enters state 51, or sets a stepCount code.
     */
    private void handleSelectInput()
    {
        if (stepCount == 0)
        {
            if (KeyInput.isPressed(4100))
            {
                endPhase--;
                if (hoverIndex > 0)
                {
                    hoverIndex--;
                }
                else
                {
                    // From window row 0 the choice jumps to the last option. The row becomes 4, or
                    // the option index itself when fewer than five options exist.
                    endPhase = (byte)(display.indexes.length - 1);
                    if (endPhase < 0)
                    {
                        endPhase = 0;
                    }
                    hoverIndex = 4;
                    {
                        if (endPhase < 4)
                        {
                            hoverIndex = endPhase;
                        }
                    }
                }
            }
            else if (KeyInput.isPressed(8448))
            {
                // Down moves the row only until it reaches 4; past the last option both indexes
                // return to 0.
                if (endPhase < display.indexes.length - 1)
                {
                    endPhase++;
                    {
                        if (hoverIndex < 4)
                        {
                            hoverIndex++;
                        }
                    }
                }
                else
                {
                    endPhase = 0;
                    hoverIndex = 0;
                }
            }
            else if (KeyInput.isPressed(327712))
            {
                // Dispatches on the option id held at the chosen position.
                switch (display.indexes[endPhase])
                {
                case 23:
                    {
                        battleSubAction = 0;
                        battlePhase = 0;
                        battleAction = 1;
                        // Both return states are 49, used by handleBattleInput when leaving early
                        // and after finishing.
                        inputDigits[0] = 49;
                        inputDigits[1] = 49;
                        setGameState((byte)51);
                        break;
                    }
                case 24:
                    {
                        // Option 24 is refused with code 1 once this stage group's bonus is used,
                        // and with code 2 when no monsterIds pairs are pending. Otherwise it opens
                        // state 50 with lastAction reset.
                        if (bonusTurns[stage % 3] == 1)
                        {
                            stepCount = 1;
                        }
                        else if (monsterIds.length/2 <= 0)
                        {
                            stepCount = 2;
                        }
                        else
                        {
                            inputDigits[0] = 49;
                            inputDigits[1] = 49;
                            lastAction = 0;
                            setGameState((byte)50);
                        }
                        break;
                    }
                case 25:
                    {
                        battleSubAction = 0;
                        battlePhase = 0;
                        battleAction = 5;
                        inputDigits[0] = 49;
                        inputDigits[1] = 49;
                        setGameState((byte)51);
                        break;
                    }
                case 26:
                    {
                        // Refused with code 1 once cursorRow2 is 1, which action 4 sets.
                        if (cursorRow2 == 1)
                        {
                            stepCount = 1;
                        }
                        else
                        {
                            battleSubAction = 0;
                            battlePhase = 0;
                            battleAction = 4;
                            inputDigits[0] = 49;
                            inputDigits[1] = 49;
                            setGameState((byte)51);
                        }
                        break;
                    }
                case 27:
                    {
                        clearConfirmFlag();
                        int found = 0;
                        // Any bonusTargets entry below 20 in expTable[0] lets action 7 proceed;
                        // otherwise code 3 is set.
                        for (int k = 0; k < bonusTargets.length; k++)
                        {
                            if (expTable[0][bonusTargets[k]] < 20)
                            {
                                found = 1;
                            }
                        }
                        if (found != 0)
                        {
                            battleSubAction = 0;
                            battlePhase = 0;
                            battleAction = 7;
                            inputDigits[0] = 49;
                            inputDigits[1] = 49;
                            setGameState((byte)51);
                        }
                        else
                        {
                            stepCount = 3;
                        }
                        break;
                    }
                }
            }
            else if (KeyInput.isPressed(131072))
            {
                endPhase = 0;
                setGameState(defaultMenuItem);
            }
            // Brings endPhase back into range after the steps above.
            endPhase = (byte)((endPhase + display.indexes.length) % display.indexes.length);
        }
        else if (KeyInput.isPressed(458784))
        {
            stepCount = 0;
        }
    }

    /**
     * Runs the confirmation screen for battleAction according to battlePhase: 0 and 3 page through
     * display.pageLayout, 2 retries after a rejection, and 4 waits for the back key to leave.
     */
    private void handleBattleInput()
    {
        switch (battlePhase)
        {
        case 0:
        case 3:
            if (KeyInput.isPressed(4100))
            {
                display.currentIndex--;
                display.currentIndex = (display.currentIndex < 0) ? 0 : display.currentIndex;
            }
            else if (KeyInput.isPressed(8448))
            {
                display.currentIndex++;
                display.currentIndex = (display.currentIndex > display.pageLayout.length - 1) ? display.pageLayout.length - 1 : display.currentIndex;
            }
            // The loop body runs once and every path ends in break, so the loop only gives the
            // branches a common exit.
            while (true)
            {
                if (KeyInput.isPressed(65536))
                {
                    // For action 3 with sub-action 1, confirm leaves to inputDigits[0]. Otherwise
                    // confirm advances a page, and on the last page rollActionSuccess decides
                    // between phase 3 (startAction then sets 4) and phase 2.
                    if (battleAction == 3 && battleSubAction == 1)
                    {
                        setGameState(inputDigits[0]);
                        break;
                    }
                    else if (display.currentIndex < display.pageLayout.length - 1 && battlePhase != 2)
                    {
                        display.currentIndex++;
                        break;
                    }
                    else
                    {
                        display.currentIndex = 0;
                        actionSucceeded = rollActionSuccess(battleAction);
                        if (actionSucceeded)
                        {
                            battlePhase = 3;
                            startAction();
                        }
                        else
                        {
                            battlePhase = 2;
                        }
                        // Cleared so the result never carries into the next confirmation.
                        actionSucceeded = false;
                        break;
                    }
                }
                if (KeyInput.isPressed(131072))
                {
                    display.currentIndex = 0;
                    // For action 3 the back key toggles battleSubAction between 0 and 1 instead of
                    // leaving.
                    if (battleAction == 3)
                    {
                        if (battleSubAction == 0)
                        {
                            battleSubAction = 1;
                            break;
                        }
                        else if (battleSubAction == 1)
                        {
                            battleSubAction = 0;
                            break;
                        }
                        else
                        {
                            break;
                        }
                    }
                    else
                    {
                        if (battleAction == 6)
                        {
                            setGameState(inputDigits[0]);
                            battleOutcome = 4;
                        }
                        else
                        {
                            setGameState(inputDigits[0]);
                        }
                    }
                    break;
                }
                break;
            }
            break;
        case 2:
            if (KeyInput.isPressed(65536))
            {
                // Retry after a rejection follows the same success and failure paths as the last
                // page.
                actionSucceeded = rollActionSuccess(battleAction);
                if (actionSucceeded)
                {
                    battlePhase = 3;
                    startAction();
                }
                else
                {
                    battlePhase = 2;
                }
                actionSucceeded = false;
                break;
            }
            if (KeyInput.isPressed(131072))
            {
                if (battleAction == 6)
                {
                    setGameState(inputDigits[0]);
                    battleOutcome = 4;
                }
                else
                {
                    setGameState(inputDigits[0]);
                }
            }
            break;
        case 4:
            if (KeyInput.isPressed(131072))
            {
                // After a completed action 6 with captureFlag set, cell defenseTable[animFrame] is
                // recorded as captured: it is marked on generals[0] and flagged in capturedFlags,
                // and the screen leaves with outcome 6.
                if (battleAction == 6 && captureFlag == 1)
                {
                    EventScript.addMark(generals[0], defenseTable[animFrame]);
                    capturedFlags[defenseTable[animFrame]] = 1;
                    battleOutcome = 6;
                    SoundManager.lastSelection = 0;
                    setGameState(inputDigits[1]);
                    break;
                }
                else
                {
                    setGameState(inputDigits[1]);
                    break;
                }
            }
            break;
        }
    }

    /**
     * Applies the effect of battleAction and sets battlePhase to 4. Every branch except 2 then
     * writes the slots it changed through a save method; action 7 writes a full save.
     */
    private void startAction()
    {
        switch (battleAction)
        {
        case 0:
            {
                commandLevel = 1;
                battlePhase = 4;
                updateState();
                saveQuickRecord();
                break;
            }
        case 1:
            {
                balance += 300000;
                battlePhase = 4;
                saveTimerRecord();
                break;
            }
        case 2:
            {
                menuOptions = new byte[dialogIndex.length];
                System.arraycopy(dialogIndex, 0, menuOptions, 0, dialogIndex.length);
                // Refills each party member: health to damage, ammo to 5, and charge to lives.
                for (byte idx = 0; idx < BattleController.party.length; idx++)
                {
                    BattleController.party[idx].health = BattleController.party[idx].damage;
                    BattleController.party[idx].ammo = 5;
                    BattleController.party[idx].charge = BattleController.party[idx].lives;
                }
                for (byte idx = 0; idx < BattleController.enemies.length; idx++)
                {
                    BattleController.enemies[idx].attackStep = 0;
                }
                battleController.rival.attackStep = 0;
                battleController.spawnPlayer(currentItem);
                battleController.resetRival();
                phaseTicks = 0;
                phase = 3;
                countdown = 60;
                BattleController.player.weapon = 0;
                battleController.rival.weapon = 0;
                battleEnded = false;
                // Bars are scaled to 90 with integer division: health 30 of damage 60 gives 90 *
                // 30 / 60 = 45.
                display.ownHpBar = 90 * BattleController.player.health / BattleController.player.damage;
                display.opponentHpBar = 90 * battleController.rival.health / battleController.rival.damage;
                // A side with ammo starts stunned, at slot 0.
                if (BattleController.player.ammo > 0)
                {
                    BattleController.player.stunned = true;
                    BattleController.player.slot = 0;
                }
                if (battleController.rival.ammo > 0)
                {
                    battleController.rival.stunned = true;
                    battleController.rival.slot = 0;
                }
                SkillEffects.buildReport(BattleController.player, battleController.rival);
                battlePhase = 4;
                break;
            }
        case 3:
            {
                // Marks this stage group's bonus as used, applies each pending (index, value) pair
                // to defaultActive, then clears the list.
                bonusTurns[stage % 3] = 1;
                bonusFlag = 1;
                for (byte idx = 0; idx < monsterIds.length; idx += 2)
                {
                    defaultActive[monsterIds[idx]] = monsterIds[idx + 1];
                }
                monsterIds = new byte[0];
                battlePhase = 4;
                saveScoreRecord();
                break;
            }
        case 4:
            {
                cursorRow2 = 1;
                battlePhase = 4;
                saveTrainingRecord();
                break;
            }
        case 5:
            {
                currentHp += 50000;
                hasBonus[stage]++;
                // lives stops at 4, the last levelTable row index.
                if (lives < levelTable.length - 1)
                {
                    lives++;
                }
                // Example: from currentHp 0 the first use gives currentHp 50000, hasBonus 1 and
                // levelCaps 1 * 50000 + 50000 − 50000 = 50000. A second use gives 100000, 2 and
                // 150000.
                levelCaps[stage] = hasBonus[stage] * 50000 + currentHp - 50000;
                battlePhase = 4;
                saveRankRecord();
                break;
            }
        case 6:
            {
                captureFlag = 1;
                battlePhase = 4;
                saveBonusRecord();
                break;
            }
        case 7:
            {
                clearConfirmFlag();
                battlePhase = 4;
                // applyDailyBonus runs before saveFullRecord, so its result is included in the
                // save.
                applyDailyBonus();
                saveFullRecord();
                break;
            }
        }
    }

	/**
	 * Completes the confirmation from a yes/no answer the same way as a successful or failed
	 * rollActionSuccess.
	 */
	public final void onDialogResult(String line1, String line2, String line3, boolean yes)
	{
		if (yes)
		{
			battlePhase = 3;
			startAction();
		}
		else
		{
			battlePhase = 2;
		}
	}

    /**
     * Returns what display.sendPayment reports for the first five entries of tutorialText row
     * battleAction and for cost actionCosts[battleAction], which is 20 for every action. The
     * parameter shadows the field of the same name.
     */
    public final boolean rollActionSuccess(int battleAction)
    {
        boolean result = false;
        result = display.sendPayment(tutorialText[battleAction][0], tutorialText[battleAction][1], tutorialText[battleAction][2], tutorialText[battleAction][3], tutorialText[battleAction][4], actionCosts[battleAction], battleAction);
        return result;
    }
}
