/*
 * Runs a fighter's animation state machine on top of Actor. animTable[anim][step] gives {frameId,
 * x step, y step}, and advanceFrame moves one step per tick, applies that motion, starts sounds
 * and particles on chosen steps, and picks the next animation when a table runs out. Jumps and
 * falls use velocityY and gravity with the ground at posY 275, where a smaller posY is higher.
 * Requests arrive through handleAction, startAction or setAnimation. update then advances the
 * frame, recomputes both boxes from the new frameId, and ticks the particle pool that
 * createParticles fills with five Sprites.
 */
package unnamed;

public final class Player extends Actor {
    // Identity and render
    public byte kind;
    /**
     * Null until createParticles runs; every particle method here returns at once while it is
     * null.
     */
    public Sprite[] particles;

    // State flags
    public byte recoilTimer;
    public boolean defended;
    public boolean canStep;
    public boolean canAct;
    public boolean jumping;
    public boolean inAction;
    public boolean airborne;
    public boolean stunned;
    public boolean grounded;
    public boolean holding;
    public boolean powered;
    public boolean shooting;
    public boolean invincible;
    public boolean finished;
    public boolean knockedDown;
    public boolean inTransition;

    // Animation
    public byte animId;
    /**
     * While 1, tryStartAnim ignores requests; update resets it to 0 during the idle-type
     * animations, and so do jumps 15 to 17.
     */
    public byte idleFlag;
    public byte prevAnimId;
    /**
     * Set to -1 by setAnimation; counts kind 1's follow-up frames after idle starts and the
     * falling steps of anim 31.
     */
    public byte attackCombo;
    public byte idleTicks;
    public byte hitBoxType;

    // Stats
    public int health;
    public int score;
    public int charge;
    public int ammo;
    public int speedY;
    /**
     * Horizontal, not vertical: advanceFrame adds it to posX toward the facing side on each
     * airborne tick.
     */
    public int accelY;
    public int hitCount;
    public int damage;
    public int lives;
    public int energy;

    // Jump physics
    public int velocityY;
    public int gravity;

    // Timers
    public byte pauseTimer;
    public int bounceTimer;
    public int bounceDecay;
    public byte hopStep;
    public byte hitStun;

    // Ground and layout
    public int groundLimit;
    /**
     * 275 minus posY, refreshed at the end of each advanceFrame; above 0 means the player is off
     * the ground.
     */
    public int heightAboveGround;
    public int comboTimeout;
    public int attackStep;
    public int stunTimer;
    public int cooldownTicks;
    public int bounceCooldown;
    public int jumpFrames;
    public int frameSkip;

    public byte variant;
    public byte stance;
    public byte team;
    public byte rank;

    // Tables
    public byte[][][] animTable;

    public Player() {
        grounded = true;
    }

    /**
     * Pushes the player back, opposite the facing direction, by 6 and then 3 units over the next
     * two updateBounce calls, 9 units in all.
     */
    public final void startBounce() {
        bounceTimer = 6;
        bounceDecay = 3;
    }

    public final void updateBounce() {
        if (bounceTimer > 0) {
            if (facingRight) {
                posX -= bounceTimer;
            } else {
                posX += bounceTimer;
            }
            bounceTimer -= bounceDecay;
        } else {
            bounceTimer = 0;
        }
    }

    public final void createParticles() {
        // Each Sprite gets this player's kind and shares its images and frame tables.
        particles = new Sprite[5];
        for (byte index = 0; index < particles.length; index++) {
            particles[index] = new Sprite();
            particles[index].setup(kind, images, frameBoxes, frameParts);
        }
    }

    /**
     * velocity is the initial upward speed per tick and gravity slows it each tick; accel becomes
     * accelY, the sideways step.
     */
    public final void setMotion(int velocity, int accel, int grav) {
        jumping = true;
        velocityY = velocity;
        accelY = accel;
        gravity = grav;
    }

    /**
     * Resets the step counters, hitCount and attackCombo, and shows step 0 of the new table. Anim
     * 0 also snaps posY to the ground line.
     */
    public final void setAnimation(byte anim) {
        if (anim == 0) {
            posY = 275;
        }
        inAction = false;
        prevAnimId = animId;
        frameStep = 0;
        frameIndex = 0;
        animId = anim;
        attackCombo = -1;
        frameId = animTable[Math.abs(animId)][frameIndex][0];
        hitCount = 0;
        inTransition = false;

        // 15, 16 and 17 jump straight up, toward the facing side and away from it, with kind 5
        // using larger values. With 32 and gravity 6 the rise per tick is 32, 26, 20, 14, 8 and 2,
        // 102 units in all, before velocityY clamps to 0.
        if (animId == 15) {
            idleFlag = 0;
            if (kind == 5) {
                setMotion(35, 0, 9);
            } else {
                setMotion(32, 0, 6);
            }
            SoundManager.playEffect((byte) 8, posX, posY, facingRight);
        } else if (animId == 16) {
            idleFlag = 0;
            if (kind == 5) {
                setMotion(35, 14, 9);
            } else {
                setMotion(32, 8, 6);
            }
            SoundManager.playEffect((byte) 8, posX, posY, facingRight);
        } else if (animId == 17) {
            idleFlag = 0;
            if (kind == 5) {
                setMotion(35, -14, 9);
            } else {
                setMotion(32, -8, 6);
            }
            SoundManager.playEffect((byte) 8, posX, posY, facingRight);
        } else if (animId == 6) {
            frameId = animTable[3][animTable[3].length - 1][0];
        } else if (animId == 5) {
            frameId = animTable[3][animTable[3].length - 1][0];
            setMotion(12, 0, 4);
        } else if (animId == 9) {
            SoundManager.playEffect((byte) 8, posX, posY, facingRight);
        } else if (animId == 10) {
            // 10 plays the same effect as 9 with the facing flag inverted.
            SoundManager.playEffect((byte) 8, posX, posY, !facingRight);
        }
    }

    /**
     * Setting idleFlag to 1 means a repeated request cannot restart the animation until update
     * clears the flag in an idle-type animation.
     */
    private void tryStartAnim(byte anim) {
        if (idleFlag == 0) {
            setAnimation(anim);
            idleFlag = 1;
            holding = false;
            idleTicks = 0;
            inAction = false;
            inTransition = true;
        }
    }

    /**
     * Applies step 0 at once, so that step's movement, sounds and particles happen in the same
     * tick as the switch.
     */
    public final void startAction(byte anim) {
        setAnimation(anim);
        advanceFrame();
    }

    /**
     * The first switch starts the requested animation if allowed. The second switch reads animId
     * afterwards, so when a request is refused (no ammo, or idleFlag set), hitBoxType follows the
     * animation that is already playing.
     */
    public final void handleAction(byte anim) {
        switch (anim) {
            case 11:
            case 12:
            case 13:
                setAnimation(anim);
                holding = false;
                idleTicks = 0;
                inAction = true;
                inTransition = true;
                canStep = false;
                break;
            case 14:
                tryStartAnim(anim);
                break;
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                // Moves 24 to 29 need ammo; starting one sets Game.frozen, zeroes the combo count
                // and sets a 3-tick pause.
                if (ammo > 0) {
                    setAnimation(anim);
                    holding = false;
                    inAction = false;
                    idleTicks = 0;
                    inTransition = true;

                    // With defended cleared, advanceFrame cuts kind 3's move off at step 8 unless
                    // defended is set again first.
                    if (kind == 3 && (animId == 24 || animId == 25)) {
                        defended = false;
                    }

                    shooting = true;
                    Game.frozen = true;
                    Game.comboCount = 0;

                    // Outside battle mode 2 each use costs one ammo, and starting from a full 5
                    // also empties charge: ammo 5 gives charge 0 and ammo 4, while ammo 4 gives
                    // ammo 3 and keeps charge.
                    if (Game.battleMode != 2) {
                        if (ammo == 5) {
                            charge = 0;
                        }
                        ammo--;
                    }
                    pauseTimer = 3;
                }
                break;
            default:
                break;
        }

        // 11 gives type 1; 12 gives 2 and 13 gives 3, which become 3 and 1 for kind 9; any other
        // animation gives 0.
        switch (animId) {
            case 11:
                hitBoxType = 1;
                return;
            case 12:
                if (kind == 9) {
                    hitBoxType = 3;
                } else {
                    hitBoxType = 2;
                }
                return;
            case 13:
                if (kind == 9) {
                    hitBoxType = 1;
                } else {
                    hitBoxType = 3;
                }
                return;
            default:
                hitBoxType = 0;
        }
    }

    public final void advanceFrame() {
        // While finished is true nothing advances, not even the bounce.
        if (finished) {
            return;
        }

        updateBounce();
        // Airborne animations play their steps once and hold the last one, except 14, which
        // returns to prevAnimId. Their vertical motion comes from velocityY and gravity rather
        // than from the table.
        if (animId == 15 || animId == 16 || animId == 17 || animId == 14 || animId == 6 || animId == 5) {
            if (frameStep < animTable[animId].length) {
                frameIndex = frameStep;
                frameStep++;
            } else if (animId == 14) {
                animId = prevAnimId;
                frameId = 0;
                frameIndex = 0;
                frameStep = 0;
            }

            // 6 and 5 skip this lookup so the frame chosen by setAnimation stays while rising; the
            // code below still reloads frameId from their own table at the apex and on every
            // falling tick.
            if (animId != 6 && animId != 5) {
                frameId = animTable[animId][frameIndex][0];
            }

            if (jumping) {
                posY -= velocityY;
                velocityY -= gravity;
                if (velocityY <= 0) {
                    velocityY = 0;
                    jumping = false;
                    frameId = animTable[animId][frameIndex][0];
                }
            } else {
                // With gravity 6, the falling drops are 6, 12, 18, 24, 30 and 36, so a 102-unit
                // jump lands on the sixth falling tick and is clamped to 275.
                frameId = animTable[animId][frameIndex][0];
                velocityY += gravity;
                posY += velocityY;

                if (posY >= 275) {
                    posY = 275;
                    // Normal jumps land straight into idle, with effect 7 played for both facings;
                    // 6 and 5 go through handleLanding instead.
                    if (animId != 6 && animId != 5) {
                        startAction((byte) 0);
                        SoundManager.playEffect((byte) 7, posX, posY, facingRight);
                        SoundManager.playEffect((byte) 7, posX, posY, !facingRight);
                    } else {
                        handleLanding();
                    }
                }
            }

            if (facingRight) {
                posX += accelY;
            } else {
                posX -= accelY;
            }

            spawnFrameEffects();
        } else {
            if (frameStep < animTable[animId].length) {
                // kind 1 plays follow-up frames from tables 30/31 before idling
                if (kind == 1 && animId == 0) {
                    // After anim 1 or 9 it shows table 30, and after 2 or 10 table 31. attackCombo
                    // runs from -1 up to 3, giving four extra frames, and each one returns before
                    // the step counter or the position moves.
                    if (prevAnimId != 1 && prevAnimId != 9) {
                        if ((prevAnimId == 2 || prevAnimId == 10) && attackCombo < 3) {
                            attackCombo++;
                            frameId = animTable[31][attackCombo][0];
                            return;
                        }
                    } else if (attackCombo < 3) {
                        attackCombo++;
                        frameId = animTable[30][attackCombo][0];
                        return;
                    }
                }

                frameIndex = frameStep;
                frameStep++;
                frameId = animTable[animId][frameIndex][0];

                // The x step is skipped only when inAction and knockedDown are both true; the y
                // step always applies.
                if (!inAction || !knockedDown) {
                    if (facingRight) {
                        posX += animTable[animId][frameIndex][1];
                    } else {
                        posX -= animTable[animId][frameIndex][1];
                    }
                }

                posY += animTable[animId][frameIndex][2];
                spawnFrameEffects();

                if (kind == 3 && (animId == 24 || animId == 25) && frameIndex >= 8 && !defended) {
                    startAction((byte) 0);
                }

                // finished is set before startAction, so the advanceFrame inside it returns at
                // once: anim 30 keeps the frame setAnimation chose, and no further steps run while
                // finished stays true.
                if (kind == 4 && Game.counterReady && (animId == 26 || animId == 27) && frameIndex == animTable[animId].length - 1) {
                    finished = true;
                    Game.counterState = 0;
                    startAction((byte) 30);
                    inTransition = true;
                }

                if (animId == 21 && frameIndex == 4) {
                    canMove = false;
                }

                if (animId == 18 && frameIndex == 4) {
                    SoundManager.playEffect((byte) 7, this.posX, 275, facingRight);
                    SoundManager.playEffect((byte) 7, this.posX, 275, !facingRight);
                } else if (kind != 10 && kind != 11 && kind != 1) {
                    if (animId == 13 && frameIndex == 1) {
                        int baseX = posX;
                        int effectX;
                        if (facingRight) {
                            // The effect is placed behind the player by the hurt box width,
                            // |hurtLeft - hurtRight|.
                            effectX = baseX - Math.abs(hurtLeft - hurtRight);
                        } else {
                            effectX = baseX + Math.abs(hurtLeft - hurtRight);
                        }
                        SoundManager.playEffect((byte) 8, effectX, posY, facingRight);
                    }
                }
            } else {
                // The table is used up, so this picks what comes next. Any case that changes
                // nothing holds the last frame, because frameStep is not reset.
                switch (animId) {
                    case 0:
                    case 1:
                    case 2:
                        startAction(animId);
                        break;
                    case 8:
                        // hurt recovery
                        if (powered) {
                            hitCount++;
                            if (hitCount >= 3) {
                                powered = false;
                                hitCount = 0;
                                startAction((byte) 0);
                            }
                        }
                        break;
                    case 18:
                        // With no health left, anim 18 holds its last frame.
                        if (health > 0) {
                            startAction((byte) 0);
                            pauseTimer = 3;
                        }
                        break;
                    case 22:
                        // jump landing
                        canMove = false;
                        // Still above the ground: this switches to anim 15 directly rather than
                        // through setAnimation, so no jump sound plays and idleFlag is left alone.
                        // Zeroing jumping and velocityY makes the player fall from where it is,
                        // and the recursive call applies the first falling tick now.
                        if (275 - posY > 0) {
                            prevAnimId = animId;
                            frameStep = 0;
                            frameIndex = 0;
                            animId = 15;
                            attackCombo = -1;
                            frameId = animTable[Math.abs(animId)][frameIndex][0];
                            setMotion(30, 0, 6);
                            jumping = false;
                            velocityY = 0;
                            advanceFrame();
                        } else {
                            posY = 275;
                            startAction((byte) 0);
                        }
                        break;
                    case 23:
                        if (kind == 0 || kind == 4) {
                            startAction(animId);
                        } else {
                            startAction((byte) 0);
                        }
                        break;
                    case 24:
                    case 25:
                        if (kind == 1 && particles != null) {
                            // Starts at -1 so the count stays negative only when no particle is
                            // active.
                            byte activeCount = -1;
                            for (byte index = 0; index < particles.length; index++) {
                                if (particles[index].active) {
                                    activeCount++;
                                }
                            }
                            // return to idle once no particle is active
                            if (activeCount < 0) {
                                startAction((byte) 0);
                            }
                        } else {
                            startAction((byte) 0);
                        }
                        break;
                    case 30:
                        // prevAnimId here is the animation that ran before 30, so kind 5 chains 26
                        // or 27 through 30 into 31.
                        if (kind == 5 && (prevAnimId == 26 || prevAnimId == 27)) {
                            startAction((byte) 31);
                        } else {
                            startAction((byte) 0);
                        }
                        break;
                    case 31:
                        if (kind == 5) {
                            // Each tick past the end drops by the last step's y value times
                            // attackCombo + 2. setAnimation left attackCombo at -1, so a y step of
                            // 10 gives drops of 20, 30, 40 and so on until the ground.
                            attackCombo++;
                            posY += (attackCombo + 2) * animTable[animId][frameIndex][2];
                            if (posY - 275 >= 0) {
                                posY = 275;
                                startAction((byte) 0);
                                SoundManager.playEffect((byte) 7, posX, 275, facingRight);
                                SoundManager.playEffect((byte) 7, posX, 275, !facingRight);
                            }
                        } else {
                            startAction((byte) 0);
                        }
                        break;
                    default:
                        startAction((byte) 0);
                        break;
                }
            }

            // hit effect sound
            if (kind == 0 && animId == 26) {
                if (frameIndex == 1) {
                    SoundManager.playEffect((byte) 8, this.posX, posY, facingRight);
                } else if (frameIndex == animTable[animId].length - 1) {
                    SoundManager.playEffect((byte) 7, this.posX, 275, facingRight);
                    SoundManager.playEffect((byte) 7, this.posX, 275, !facingRight);
                }
            } else if (kind == 0 && animId == 27) {
                if (frameIndex == 1 || frameIndex == animTable[animId].length - 7) {
                    SoundManager.playEffect((byte) 8, this.posX, posY, facingRight);
                } else if (frameIndex == 5 || frameIndex == animTable[animId].length - 1) {
                    SoundManager.playEffect((byte) 7, this.posX, 275, facingRight);
                    SoundManager.playEffect((byte) 7, this.posX, 275, !facingRight);
                }
            } else if (kind == 5 && (animId == 26 || animId == 27)) {
                if (frameIndex == 2) {
                    SoundManager.playEffect((byte) 8, this.posX, 275, facingRight);
                } else if (frameIndex == animTable[animId].length - 1) {
                    SoundManager.playEffect((byte) 7, this.posX, 275, facingRight);
                    SoundManager.playEffect((byte) 7, this.posX, 275, !facingRight);
                }
            } else if (kind == 3 && (animId == 26 || animId == 27)) {
                if (frameIndex == 1) {
                    SoundManager.playEffect((byte) 8, this.posX, posY, facingRight);
                } else if (frameIndex == animTable[animId].length - 6) {
                    SoundManager.playEffect((byte) 7, this.posX, 275, facingRight);
                    SoundManager.playEffect((byte) 7, this.posX, 275, !facingRight);
                }
            } else if (kind == 4 && (animId == 28 || animId == 29)) {
                if (frameIndex == 1) {
                    SoundManager.playEffect((byte) 8, this.posX, posY, facingRight);
                } else if (frameIndex == animTable[animId].length - 2) {
                    SoundManager.playEffect((byte) 7, this.posX, 275, facingRight);
                    SoundManager.playEffect((byte) 7, this.posX, 275, !facingRight);
                }
            }
        }

        // Recomputed every tick from posY, whichever branch ran.
        heightAboveGround = 275 - posY;
        if (heightAboveGround > 0) {
            airborne = true;
        } else {
            airborne = false;
        }

        // Anim 14 ends as soon as the player touches the ground, even partway through its table.
        if (!airborne && animId == 14) {
            posY = 275;
            startAction((byte) 0);
            SoundManager.playEffect((byte) 7, this.posX, posY, facingRight);
            SoundManager.playEffect((byte) 7, this.posX, posY, !facingRight);
        }
    }

    /**
     * advanceFrame calls this after clamping posY to 275. velocityY is never negative by the
     * check, so both branches finish on the ground in anim 18 with the two-sided effect 7.
     */
    private void handleLanding() {
        if (airborne) {
            velocityY += gravity;
            if (velocityY < 0) {
                velocityY = 30;
                gravity = 10;
            }

            posY += velocityY;
            if (275 - posY <= 0) {
                posY = 275;
                startAction((byte) 18);
                SoundManager.playEffect((byte) 7, posX, posY, facingRight);
                SoundManager.playEffect((byte) 7, posX, posY, !facingRight);
            }
        } else {
            posY = 275;
            startAction((byte) 18);
            SoundManager.playEffect((byte) 7, posX, posY, facingRight);
            SoundManager.playEffect((byte) 7, posX, posY, !facingRight);
        }
    }

    /**
     * Chooses particles by animation, kind and step, with positions relative to posX and posY; any
     * spawn that finds no free slot is dropped by spawnParticle.
     */
    private void spawnFrameEffects() {
        if (particles == null) {
            return;
        }

        switch (animId) {
            case 11:
            case 12:
            case 13:
                if (kind == 10) {
                    if (frameIndex == animTable[animId].length - 3) {
                        spawnParticle((byte) 0, this.posX, posY, facingRight);
                    }
                } else if (kind == 11) {
                    if (frameIndex == 1) {
                        spawnParticle((byte) 0, this.posX, posY, facingRight);
                    }
                }
                break;
            case 14:
                if (frameIndex == animTable[animId].length - 1) {
                    if (kind == 10) {
                        spawnParticle((byte) 1, this.posX, posY, facingRight);
                    } else if (kind == 11) {
                        spawnParticle((byte) 1, this.posX, posY, facingRight);
                    }
                }
                break;
            case 24:
                if (kind == 10) {
                    // Kind 10 spawns on odd steps; kind 11 alternates types 3 and 2, but only up
                    // to step 5.
                    if (frameIndex % 2 != 0) {
                        spawnParticle((byte) 2, this.posX, posY, facingRight);
                    }
                } else if (kind == 11) {
                    if (frameIndex > 5) {
                        return;
                    }

                    if (frameIndex % 2 != 0) {
                        spawnParticle((byte) 3, this.posX, posY, facingRight);
                    } else {
                        spawnParticle((byte) 2, this.posX, posY, facingRight);
                    }
                } else if (kind == 4) {
                    // Kind 4 spawns on every fifth step, farther ahead each time: step 5 uses 160
                    // and step 10 uses 200, so with posX 300 facing left, step 10 puts the
                    // particle at 100.
                    if (frameIndex % 5 == 0 && frameIndex != 0) {
                        int baseX = this.posX;
                        int[] offsets = {160, 200};
                        int effectX;
                        if (facingRight) {
                            effectX = baseX + offsets[frameIndex / 5 - 1];
                        } else {
                            effectX = baseX - offsets[frameIndex / 5 - 1];
                        }
                        spawnParticle((byte) 0, effectX, posY, facingRight);
                    }
                } else if (kind == 1) {
                    if (frameIndex == 1) {
                        if (facingRight) {
                            spawnParticle((byte) 0, this.posX + 50, posY, facingRight);
                        } else {
                            spawnParticle((byte) 0, this.posX - 50, posY, facingRight);
                        }
                    }
                } else if (kind == 5) {
                    // Kind 5 places its particle 50 ahead of the player and 45 above it.
                    if (frameIndex == 1) {
                        if (facingRight) {
                            spawnParticle((byte) 0, this.posX + 50, posY - 45, facingRight);
                        } else {
                            spawnParticle((byte) 0, this.posX - 50, posY - 45, facingRight);
                        }
                    }
                }
                break;
            case 25:
                if (kind == 4) {
                    if (frameIndex % 5 == 0 && frameIndex != 0) {
                        int baseX = this.posX;
                        // Same pattern as anim 24 with four distances, reaching 280 at step 20.
                        int[] offsets = {160, 200, 240, 280};
                        int effectX;
                        if (facingRight) {
                            effectX = baseX + offsets[frameIndex / 5 - 1];
                        } else {
                            effectX = baseX - offsets[frameIndex / 5 - 1];
                        }
                        spawnParticle((byte) 0, effectX, posY, facingRight);
                    }
                } else if (kind == 1) {
                    if (frameIndex == 1) {
                        if (facingRight) {
                            spawnParticle((byte) 1, this.posX + 50, posY, facingRight);
                        } else {
                            spawnParticle((byte) 1, this.posX - 50, posY, facingRight);
                        }
                    }
                } else if (kind == 5) {
                    if (frameIndex == 1 || frameIndex == 7) {
                        if (facingRight) {
                            spawnParticle((byte) 1, this.posX + 50, posY - 45, facingRight);
                        } else {
                            spawnParticle((byte) 1, this.posX - 50, posY - 45, facingRight);
                        }
                    }
                }
                break;
            case 26:
                // Kind 0 spawns 60 above posY at fixed steps in 26 and 27, and at steps counted
                // from the end in 28 and 29.
                if (kind == 0 && frameIndex == 4) {
                    spawnParticle((byte) 0, this.posX, posY - 60, facingRight);
                }
                break;
            case 27:
                if (kind == 0 && (frameIndex == 3 || frameIndex == 13)) {
                    spawnParticle((byte) 0, this.posX, posY - 60, facingRight);
                }
                break;
            case 28:
                if (kind == 0 && frameIndex == animTable[animId].length - 3) {
                    spawnParticle((byte) 0, this.posX, posY - 60, facingRight);
                }
                break;
            case 29:
                if (kind == 0 && (frameIndex == animTable[animId].length - 3 || frameIndex == animTable[animId].length - 12)) {
                    spawnParticle((byte) 0, this.posX, posY - 60, facingRight);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: advanceFrame sets frameId and position first, so both boxes below describe
     * the new frame.
     */
    public final void update(Camera camera) {
        // idle transition
        if (animId == 0 || animId == 1 || animId == 2 || animId == 9 || animId == 10) {
            idleFlag = 0;
            if (idleTicks < 5) {
                idleTicks++;
            } else {
                idleTicks = 10;
                inAction = false;
                canStep = false;
            }
        }

        advanceFrame();
        computeAttackBox();
        computeHurtBox();

        // pauseTimer is set to 3 by handleAction for moves 24 to 29 and when anim 18 ends with
        // health left, so hasHurtBox is blanked for the next three updates.
        if (pauseTimer > 0) {
            pauseTimer--;
            hasHurtBox = false;
        }

        // While the game is frozen, the attack box just computed is dropped and the particles do
        // not move.
        if (Game.frozen) {
            hasAttackBox = false;
            return;
        }

        updateParticles(camera);
    }

    /**
     * Draws only the body; particles are drawn by the separate drawParticles call.
     */
    public final void draw(Camera camera) {
        if (active) {
            drawFrame(camera);
        }
    }

    /**
     * Uses the first inactive slot; when every slot is active the request is dropped.
     */
    public final void spawnParticle(byte type, int x, int y, boolean flip) {
        if (particles == null) {
            return;
        }

        for (byte index = 0; index < particles.length; index++) {
            if (!particles[index].active) {
                particles[index].spawn(type, x, y, flip);
                return;
            }
        }
    }

    private void updateParticles(Camera camera) {
        if (particles == null) {
            return;
        }

        for (byte index = 0; index < particles.length; index++) {
            if (particles[index].active) {
                particles[index].update(camera);
            }
        }
    }

    public final void drawParticles(Camera camera) {
        if (particles == null) {
            return;
        }

        for (byte index = 0; index < particles.length; index++) {
            if (particles[index].active) {
                particles[index].render(camera);
            }
        }
    }
}
