/*
 * Runs a fighting character as a tick-driven animation state machine with a five-slot projectile
 * pool. Each tick, update counts idle ticks and calls updateMovement to advance the current
 * state's frame, applying each frame's x and y steps, or the bounce and fall physics for states 5,
 * 6 and 14 to 17. It then runs the box calls, counts down hitFlag and updates active projectiles
 * unless GameData.paused is set. handleAction and changeState start new states, and changeFrame
 * also plays the new state's first frame at once. Projectiles spawn on set frames into slots built
 * by createSprites, so none appear until it has run; the ground line is y = 275.
 */
package main;

import unnamed.Actor;
import unnamed.Camera;
import unnamed.Sprite;

/*
 * A character driven by animation states that can fire projectiles.
 */
public final class Player extends Actor
{
	protected byte worldType;

	protected byte spareByte;

	protected int maxHp;

	protected int guardLimit;

	protected int spareS;

	protected int power;

	protected int energy;

	protected int attack;

	protected int timer;

	protected int hp;

	protected int animTimer;

	protected int defence;

	protected int limit;

	protected int spareQ;

	/**
	 * The player's current ammunition.
	 */
	protected int ammo;

	protected byte mode;

	protected byte spareC4;

	protected byte spareE3;

	/**
	 * Animation data indexed by state and frame: sprite, x step and y step.
	 */
	byte[][][] animations;

	/**
	 * The player's current state.
	 */
	byte state;

	/**
	 * When true, updateMovement does nothing.
	 */
	boolean inputLocked;

	protected boolean grounded;

	/**
	 * Counts ticks spent in states 0, 1, 2, 9 and 10; update advances it and handleAction resets
	 * it.
	 */
	private byte idleCounter;

	/**
	 * Pose used for the shooting states 11 to 13.
	 */
	protected byte pose;

	/**
	 * Set to 1 once state 14 has been used, reset by the idle and jump
	 * states.
	 */
	private byte airActionCount;

	boolean isBlocking;

	boolean attacking;

	boolean jumpLocked;

	boolean stateChanged;

	int guard;

	int maxEnergy;

	byte direction;

	/**
	 * True while the player is above the ground line.
	 */
	boolean airborne;

	int heightAboveGround;

	boolean enabled = true;

	boolean specialUsed;

	Sprite[] sprites;

	boolean keepFiring;

	int roundsWon;

	/**
	 * Index into the transition animations 30 and 31.
	 */
	private byte transitionFrame;

	boolean recovering;

	/**
	 * Ticks state 8 has spent past its last frame while recovering; three of them return the
	 * player to idle.
	 */
	private int recoverTicks;

	boolean blocked;

	byte crouchState;

	boolean wasSolid;

	byte blink;

	/**
	 * Knockback distance for the next tick, set by cooldown and reduced by pushDecay in
	 * updateMovement until it is 0 or less.
	 */
	private int pushSpeed;

	private int pushDecay;

	/**
	 * Ticks left during which update clears canBeHit; a special from handleAction and the recovery
	 * from state 18 both set it to 3.
	 */
	byte hitFlag;

	/**
	 * Read together with grounded: when both are set, the per-frame x step is skipped.
	 */
	boolean keepOffset;

	/**
	 * True while rising after startBounce.
	 */
	private boolean bouncing;

	/**
	 * Upward speed while bouncing and downward speed while falling, in pixels per tick.
	 */
	private int verticalSpeed;

	/**
	 * Per-tick x motion in airborne states, added along the facing direction; a negative value
	 * moves the player backward.
	 */
	private int horizontalSpeed;

	/**
	 * Amount verticalSpeed changes on each airborne tick.
	 */
	private int verticalAccel;

	/**
	 * The state before the last state change.
	 */
	protected byte previousState;

	/*
	 * Read and written only by Battle, Display and GameData; no slot above holds them.
	 */
	int comboCount;

	int comboTimer;

	int aiTicks;

	int spareI4;

	boolean clearedFlag;

	/**
	 * Starts a knockback that updateMovement applies against the facing direction on later ticks,
	 * unless inputLocked is set.
	 */
	protected final void cooldown()
	{
		pushSpeed = 6;
		pushDecay = 3;
	}

	/**
	 * Builds the five projectile slots, each set up with worldType and the inherited image and
	 * frame data. spawnShots, spawnSprite, drawShots and the sprite loop in update all do nothing
	 * until this has run.
	 */
	protected final void createSprites()
	{
		sprites = new Sprite[5];

		for (byte n = 0; n < sprites.length; n++)
		{
			sprites[n] = new Sprite();
			sprites[n].setup(worldType, images, frameBoxes, frameParts);
		}
	}

	/**
	 * Starts the rising phase of an airborne state. With startBounce(32, 0, 6) the player rises
	 * 32, 26, 20, 14, 8 and 2 pixels, 102 in all; the speed then reaches -4, is zeroed, and the
	 * fall begins, gaining 6 pixels per tick.
	 */
	protected final void startBounce(int yForce, int xForce, int gravity)
	{
		bouncing = true;
		verticalSpeed = yForce;
		horizontalSpeed = xForce;
		verticalAccel = gravity;
	}

	/**
	 * Switches state and restarts its animation at frame 0, clearing grounded, attacking,
	 * recoverTicks and the transition index. Jumps 15, 16 and 17 re-arm state 14 and start a
	 * bounce whose side speed is 0, forward or backward; world 5 jumps higher and falls faster. It
	 * does not advance a frame; changeFrame does that.
	 */
	protected final void changeState(byte newState)
	{
		grounded = false;
		previousState = state;
		keyDown = 0;
		frame = 0;
		state = newState;
		transitionFrame = -1;
		// Math.abs lets a negative state read the row of its positive value.
		frameId = animations[Math.abs(state)][frame][0];
		recoverTicks = 0;
		attacking = false;

		switch (state)
		{
			case 9:
				Display.addEffect((byte) 8, posX, y, facingRight);
				break;
			case 10:
				Display.addEffect((byte) 8, posX, y, !facingRight);
				break;
			case 15:
				airActionCount = 0;

				if (worldType == 5)
				{
					startBounce(35, 0, 9);
				}
				else
				{
					startBounce(32, 0, 6);
				}

				Display.addEffect((byte) 8, posX, y, facingRight);
				break;
			case 16:
				airActionCount = 0;

				if (worldType == 5)
				{
					startBounce(35, 14, 9);
				}
				else
				{
					startBounce(32, 8, 6);
				}

				Display.addEffect((byte) 8, posX, y, facingRight);
				break;
			case 17:
				airActionCount = 0;

				if (worldType == 5)
				{
					startBounce(35, -14, 9);
				}
				else
				{
					startBounce(32, -8, 6);
				}

				Display.addEffect((byte) 8, posX, y, facingRight);
				break;
			// States 5 and 6 show the last frame of animation 3. Only state 5 gets a new bounce,
			// so state 6 keeps whatever vertical speed and bounce flag were already set.
			default:
				if (state == 6)
				{
					frameId = animations[3][animations[3].length - 1][0];
				}
				else if (state == 5)
				{
					frameId = animations[3][animations[3].length - 1][0];
					startBounce(12, 0, 4);
				}
				break;
		}
	}

	/**
	 * Enters a state and plays its first frame in the same call. Because changeState zeroed
	 * keyDown, the nested updateMovement sets frame 0 and leaves keyDown at 1.
	 */
	protected final void changeFrame(byte state)
	{
		changeState(state);
		updateMovement();
	}

	/**
	 * Starts an attack state from an input. States 11 to 13 always start and mark the player
	 * grounded, 14 starts once per air phase, and 24 to 29 start only with ammo, pausing
	 * projectile updates and arming three ticks without canBeHit.
	 */
	protected final void handleAction(byte startAction)
	{
		switch (startAction)
		{
			case 11:
			case 12:
			case 13:
				changeState(startAction);
				isBlocking = false;
				idleCounter = 0;
				// Must follow changeState, which clears grounded. With keepOffset set, a
				// grounded shot gets no x step from its frames.
				grounded = true;
				attacking = true;
				jumpLocked = false;
				break;
			case 14:
				if (airActionCount == 0)
				{
					changeState(startAction);
					airActionCount = 1;
					isBlocking = false;
					idleCounter = 0;
					grounded = false;
					attacking = true;
				}
				break;
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				// With ammo at 0 a special is refused and the state is left unchanged.
				if (ammo > 0)
				{
					changeState(startAction);
					isBlocking = false;
					grounded = false;
					idleCounter = 0;
					attacking = true;

					// In world 3, states 24 and 25 start with keepFiring cleared; updateMovement
					// then cuts them at frame 8.
					if (worldType == 3)
					{
						if (state == 24 || state == 25)
						{
							keepFiring = false;
						}
					}

					specialUsed = true;
					// While GameData.paused is set, update skips projectile updates and clears
					// hasAttackBox.
					GameData.paused = true;
					GameData.baseMorale = 0;

					// In GameData.mode 2 specials cost no ammo.
					if (GameData.mode != 2)
					{
						// When ammo is 5 before spending, animTimer is also zeroed.
						if (ammo == 5)
						{
							animTimer = 0;
						}

						ammo--;
					}

					// update counts this down, clearing canBeHit on each of the next three updates.
					hitFlag = 3;
				}
				break;
			default:
				break;
		}

		// Runs on the current state whether or not the action was taken. A refused 14 or an
		// out-of-ammo special still recomputes pose, and any state other than 11 to 13
		// resets it to 0.
		switch (state)
		{
			case 13:
				if (worldType == 9)
				{
					pose = 1;
				}
				else
				{
					pose = 3;
				}
				break;
			case 12:
				if (worldType == 9)
				{
					pose = 3;
				}
				else
				{
					pose = 2;
				}
				break;
			case 11:
				pose = 1;
				break;
			default:
				pose = 0;
				break;
		}
	}

	/**
	 * Advances the current state by one tick. Every state other than 5, 6 and 14 to 17 steps
	 * through its frames and, past the last one, chooses the next state; those six run the bounce
	 * and fall physics. It can call itself through changeFrame, and does nothing while inputLocked
	 * is set.
	 */
	private void updateMovement()
	{
		if (!inputLocked)
		{
			// Knockback moves against the facing direction and shrinks by pushDecay each tick.
			// With cooldown's 6 and 3 the player moves 6, then 3, then stops, 9 pixels in all.
			if (pushSpeed > 0)
			{
				if (facingRight)
				{
					posX -= pushSpeed;
				}
				else
				{
					posX += pushSpeed;
				}

				pushSpeed -= pushDecay;
			}
			else
			{
				pushSpeed = 0;
			}

			if (state != 15 && state != 16 && state != 17 && state != 14 && state != 6 && state != 5)
			{
				// keyDown holds the index of the next frame; once it reaches the row length the
				// animation has ended.
				if (keyDown < animations[state].length)
				{
					/*
					 * A block to determine whether or not the
					 * transition frame should be used.
					 */
					if (worldType == 1 && state == 0)
					{
						// In world 1, idle entered from 1 or 9 first shows frames 0 to 3 of row
						// 30, and idle entered from 2 or 10 shows those of row 31. transitionFrame
						// starts at -1, so this takes four ticks, each returning early and
						// skipping the rest of the method.
						if (previousState == 1 || previousState == 9)
						{
							if (transitionFrame < 3)
							{
								transitionFrame++;
								frameId = animations[30][transitionFrame][0];
								return;
							}
						}
						else if ((previousState == 2 || previousState == 10) && transitionFrame < 3)
						{
							transitionFrame++;
							frameId = animations[31][transitionFrame][0];
							return;
						}
					}

					frame = keyDown;
					keyDown++;

					frameId = animations[state][frame][0];

					// The x step goes along the facing direction and is skipped only when grounded
					// and keepOffset are both set; the y step always applies.
					if (!grounded || !keepOffset)
					{
						if (facingRight)
						{
							posX += animations[state][frame][1];
						}
						else
						{
							posX -= animations[state][frame][1];
						}
					}

					y += animations[state][frame][2];
					// Called after the step so shots spawn from the new position.
					spawnShots();

					// handleAction clears keepFiring when entering these states. Unless it is set
					// again, the attack is cut off at frame 8.
					if (worldType == 3 && (state == 24 || state == 25) && frame >= 8 && !keepFiring)
					{
						changeFrame((byte) 0);
					}

					if (worldType == 4 && GameData.resultShown && (state == 26 || state == 27) && frame == animations[state].length - 1)
					{
						// inputLocked is set before changeFrame so the nested updateMovement does
						// nothing and state 30 starts on its first frame. attacking is set after
						// the call because changeState clears it.
						inputLocked = true;
						GameData.resultTimer = 0;
						changeFrame((byte) 30);
						attacking = true;
					}

					if (state == 21 && frame == 4)
					{
						blocked = false;
					}

					// 275 is the ground line
					if (state == 18 && frame == 4)
					{
						Display.addEffect((byte) 7, posX, 275, facingRight);
						Display.addEffect((byte) 7, posX, 275, !facingRight);
					}
					else if (worldType != 10 && worldType != 11 && worldType != 1 && state == 13 && frame == 1)
					{
						// The effect is placed one body width behind the player, with the width
						// taken from the inherited body edges.
						int effectX;

						if (facingRight)
						{
							effectX = posX - Math.abs(bodyLeft - bodyRight);
						}
						else
						{
							effectX = posX + Math.abs(bodyLeft - bodyRight);
						}

						Display.addEffect((byte) 8, effectX, y, facingRight);
					}
				}
				else
				{
					// Past the last frame: pick the next state.
					switch (state)
					{
						// Idle and states 1 and 2 loop by re-entering themselves. This sets
						// previousState to the same state, so the world 1 transition only plays on
						// a fresh entry.
						case 0:
						case 1:
						case 2:
							changeFrame(state);
							break;
						case 22:
							blocked = false;

							/*
							 * Drop down onto the ground.
							 */

							if (275 - y > 0)
							{
								// Enters state 15 by hand rather than through changeState, so
								// grounded, attacking, recoverTicks and airActionCount keep their
								// values and no effect is spawned.
								previousState = state;
								keyDown = 0;
								frame = 0;
								state = 15;
								transitionFrame = -1;
								frameId = animations[Math.abs(state)][frame][0];
								// startBounce only serves to set side speed 0 and gravity 6;
								// clearing bouncing and verticalSpeed makes the fall start from
								// rest, dropping 6, then 12, then 18 pixels per tick, the first in
								// the nested call below.
								startBounce(30, 0, 6);
								bouncing = false;
								verticalSpeed = 0;
								updateMovement();
							}
							else
							{
								y = 275;
								changeFrame((byte) 0);
							}

							break;
						// Worlds 0 and 4 loop state 23; other worlds return to idle.
						case 23:
							if (worldType == 0 || worldType == 4)
							{
								changeFrame(state);
							}
							else
							{
								changeFrame((byte) 0);
							}

							break;
						case 24:
						case 25:
							if (worldType == 1)
							{
								if (sprites != null)
								{
									// Stays in the state while any projectile is active.
									byte activeCount = -1;

									for (byte n = 0; n < sprites.length; n++)
									{
										if (sprites[n].active)
										{
											activeCount++;
										}
									}

									if (activeCount < 0)
									{
										changeFrame((byte) 0);
									}
								}
								else
								{
									changeFrame((byte) 0);
								}
							}
							else
							{
								changeFrame((byte) 0);
							}
							break;
						case 18:
							// With hp at 0 or below, the state holds its last frame.
							if (hp > 0)
							{
								changeFrame((byte) 0);
								hitFlag = 3;
							}
							break;
						case 8:
							// State 8 holds its last frame until recovering is set; then three
							// more ticks pass before idle.
							if (recovering == true)
							{
								recoverTicks++;

								if (recoverTicks >= 3)
								{
									recovering = false;
									recoverTicks = 0;
									changeFrame((byte) 0);
								}
							}
							break;
						case 30:
							// In world 5, state 30 entered from special 26 or 27 continues into
							// 31; otherwise it returns to idle.
							if (worldType == 5)
							{
								if (previousState == 26 || previousState == 27)
								{
									changeFrame((byte) 31);
								}
								else
								{
									changeFrame((byte) 0);
								}
							}
							else
							{
								changeFrame((byte) 0);
							}
							break;
						case 31:
							if (worldType == 5)
							{
								// transitionFrame starts at -1 here, so the first tick moves 2
								// times the last frame's y step, the next 3 times, and so on,
								// until y reaches the ground line; landing snaps y to 275 and adds
								// a pair of effects.
								transitionFrame++;

								y += (transitionFrame + 2) * animations[state][frame][2];

								if (y - 275 >= 0)
								{
									y = 275;
									changeFrame((byte) 0);
									Display.addEffect((byte) 7, posX, 275, facingRight);
									Display.addEffect((byte) 7, posX, 275, !facingRight);
								}
							}
							else
							{
								changeFrame((byte) 0);
							}
							break;
						default:
							changeFrame((byte) 0);
							break;
					}
				}

				// Runs after the frame step or state change, so frame and state may already belong
				// to the new state. Each listed world adds one effect 8 early in its specials and
				// a pair of effect 7 at the ground line near their end.
				switch (worldType)
				{
					case 0:
						if (state == 26)
						{
							if (frame == 1)
							{
								Display.addEffect((byte) 8, posX, y, facingRight);
							}
							else if (frame == animations[state].length - 1)
							{
								Display.addEffect((byte) 7, posX, 275, facingRight);
								Display.addEffect((byte) 7, posX, 275, !facingRight);
							}
						}
						else if (state == 27)
						{
							if (frame == 1 || frame == animations[state].length - 7)
							{
								Display.addEffect((byte) 8, posX, y, facingRight);
							}
							else if (frame == 5 || frame == animations[state].length - 1)
							{
								Display.addEffect((byte) 7, posX, 275, facingRight);
								Display.addEffect((byte) 7, posX, 275, !facingRight);
							}
						}
						break;
					case 5:
						if (state == 26 || state == 27)
						{
							if (frame == 2)
							{
								Display.addEffect((byte) 8, posX, 275, facingRight);
							}
							else if (frame == animations[state].length - 1)
							{
								Display.addEffect((byte) 7, posX, 275, facingRight);
								Display.addEffect((byte) 7, posX, 275, !facingRight);
							}
						}
						break;
					case 3:
						if (state == 26 || state == 27)
						{
							if (frame == 1)
							{
								Display.addEffect((byte) 8, posX, y, facingRight);
							}
							else if (frame == animations[state].length - 6)
							{
								Display.addEffect((byte) 7, posX, 275, facingRight);
								Display.addEffect((byte) 7, posX, 275, !facingRight);
							}
						}
						break;
					case 4:
						if (state == 28 || state == 29)
						{
							if (frame == 1)
							{
								Display.addEffect((byte) 8, posX, y, facingRight);
							}
							else if (frame == animations[state].length - 2)
							{
								Display.addEffect((byte) 7, posX, 275, facingRight);
								Display.addEffect((byte) 7, posX, 275, !facingRight);
							}
						}
						break;
					default:
						break;
				}
			}
			else
			{
				/*
				 * Airborne states: rise while bouncing, then fall until
				 * reaching the ground.
				 */

				if (keyDown < animations[state].length)
				{
					frame = keyDown;
					keyDown++;
				}
				else if (state == 14)
				{
					state = previousState;
					frameId = 0;
					frame = 0;
					keyDown = 0;
				}

				// States 5 and 6 keep their frame from changeState here; the later lines still
				// replace it once the rise ends or while falling.
				if (state != 6 && state != 5)
				{
					frameId = animations[state][frame][0];
				}

				if (bouncing)
				{
					y -= verticalSpeed;
					verticalSpeed -= verticalAccel;

					if (verticalSpeed <= 0)
					{
						verticalSpeed = 0;
						bouncing = false;
						frameId = animations[state][frame][0];
					}
				}
				else
				{
					frameId = animations[state][frame][0];
					// Gravity is added before the move, so from rest with a gravity of 6 the drops
					// are 6, 12 and 18 pixels.
					verticalSpeed += verticalAccel;

					y += verticalSpeed;

					if (y >= 275)
					{
						y = 275;

						// States 5 and 6 land into state 18 and other airborne states land into
						// idle; each landing adds a pair of effect 7 facing both ways.
						if (state == 6 || state == 5)
						{
							if (airborne)
							{
								verticalSpeed += verticalAccel;

								if (verticalSpeed < 0)
								{
									verticalSpeed = 30;
									verticalAccel = 10;
								}

								y += verticalSpeed;

								if (275 - y <= 0)
								{
									y = 275;
									changeFrame((byte) 18);
									Display.addEffect((byte) 7, posX, y, facingRight);
									Display.addEffect((byte) 7, posX, y, !facingRight);
								}
							}
							else
							{
								y = 275;
								changeFrame((byte) 18);
								Display.addEffect((byte) 7, posX, y, facingRight);
								Display.addEffect((byte) 7, posX, y, !facingRight);
							}
						}
						else
						{
							changeFrame((byte) 0);
							Display.addEffect((byte) 7, posX, y, facingRight);
							Display.addEffect((byte) 7, posX, y, !facingRight);
						}
					}
				}

				// Side motion still applies on the landing tick, after any state change.
				if (facingRight)
				{
					posX += horizontalSpeed;
				}
				else
				{
					posX -= horizontalSpeed;
				}

				spawnShots();
			}

			// airborne is recomputed from y on each tick; any y above the line, such as 274,
			// counts.
			heightAboveGround = 275 - y;

			if (heightAboveGround > 0)
			{
				airborne = true;
			}
			else
			{
				airborne = false;
			}

			// A state 14 that ends the tick on the ground is cut to idle with landing effects.
			if (airborne == false && state == 14)
			{
				y = 275;
				changeFrame((byte) 0);
				Display.addEffect((byte) 7, posX, y, facingRight);
				Display.addEffect((byte) 7, posX, y, !facingRight);
			}
		}
	}

	/**
	 * Spawns projectiles on set frames of the attack states, choosing type and offset by
	 * worldType. It runs after each frame step in both branches of updateMovement.
	 */
	private void spawnShots()
	{
		if (sprites != null)
		{
			switch (state)
			{
				case 11:
				case 12:
				case 13:
					if (worldType == 10)
					{
						if (frame == animations[state].length - 3)
						{
							spawnSprite((byte) 0, posX, y, facingRight);
						}
					}
					else if (worldType == 11 && frame == 1)
					{
						spawnSprite((byte) 0, posX, y, facingRight);
					}
					break;
				case 14:
					if (frame == animations[state].length - 1)
					{
						if (worldType == 10)
						{
							spawnSprite((byte) 1, posX, y, facingRight);
						}
						else if (worldType == 11)
						{
							spawnSprite((byte) 1, posX, y, facingRight);
						}
					}
					break;
				case 24:
					if (worldType == 10)
					{
						if (frame % 2 != 0)
						{
							spawnSprite((byte) 2, posX, y, facingRight);
						}
					}
					else if (worldType == 11)
					{
						// World 11 spawns on each of frames 0 to 5, type 2 on even and type 3 on
						// odd frames. With five slots, a spawn finds no free slot while five
						// earlier shots are still active.
						if (frame <= 5)
						{
							if (frame % 2 != 0)
							{
								spawnSprite((byte) 3, posX, y, facingRight);
							}
							else
							{
								spawnSprite((byte) 2, posX, y, facingRight);
							}
						}
					}
					else if (worldType == 4)
					{
						// In world 4 a shot spawns on frames 5 and 10, 160 and 200 pixels ahead;
						// frame 10 gives index 10 / 5 - 1 = 1.
						if (frame % 5 == 0 && frame != 0)
						{
							int plusXArray[] =
							{ 160, 200 };

							if (facingRight)
							{
								spawnSprite((byte) 0, posX + plusXArray[(frame / 5) - 1], y,
										facingRight);
							}
							else
							{
								spawnSprite((byte) 0, posX - plusXArray[(frame / 5) - 1], y,
										facingRight);
							}
						}
					}
					else if (worldType == 1)
					{
						if (frame == 1)
						{
							if (facingRight)
							{
								spawnSprite((byte) 0, posX + 50, y, facingRight);
							}
							else
							{
								spawnSprite((byte) 0, posX - 50, y, facingRight);
							}
						}
					}
					else if (worldType == 5 && frame == 1)
					{
						if (facingRight)
						{
							// World 5 shots start 50 pixels ahead of the player and 45 above its
							// y.
							spawnSprite((byte) 0, posX + 50, y - 45, facingRight);
						}
						else
						{
							spawnSprite((byte) 0, posX - 50, y - 45, facingRight);
						}
					}
					break;
				case 25:
					if (worldType == 4)
					{
						// State 25 in world 4 extends the pattern to frames 5, 10, 15 and 20, with
						// offsets up to 280.
						if (frame % 5 == 0 && frame != 0)
						{
							int plusXArray[] =
							{ 160, 200, 240, 280 };

							if (facingRight)
							{
								spawnSprite((byte) 0, posX + plusXArray[(frame / 5) - 1], y,
										facingRight);
							}
							else
							{
								spawnSprite((byte) 0, posX - plusXArray[(frame / 5) - 1], y,
										facingRight);
							}
						}
					}
					else if (worldType == 1)
					{
						if (frame == 1)
						{
							if (facingRight)
							{
								spawnSprite((byte) 1, posX + 50, y, facingRight);
							}
							else
							{
								spawnSprite((byte) 1, posX - 50, y, facingRight);
							}
						}
					}
					else if (worldType == 5 && (frame == 1 || frame == 7))
					{
						if (facingRight)
						{
							spawnSprite((byte) 1, posX + 50, y - 45, facingRight);
						}
						else
						{
							spawnSprite((byte) 1, posX - 50, y - 45, facingRight);
						}
					}
					break;
				case 26:
					if (worldType == 0 && frame == 4)
					{
						spawnSprite((byte) 0, posX, y - 60, facingRight);
					}
					break;
				case 27:
					if (worldType == 0 && (frame == 3 || frame == 13))
					{
						spawnSprite((byte) 0, posX, y - 60, facingRight);
					}
					break;
				case 28:
					if (worldType == 0 && frame == animations[state].length - 3)
					{
						spawnSprite((byte) 0, posX, y - 60, facingRight);
					}
					break;
				case 29:
					if (worldType == 0 && (frame == animations[state].length - 3
							|| frame == animations[state].length - 12))
					{
						spawnSprite((byte) 0, posX, y - 60, facingRight);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Runs one game tick for the player.
	 */
	protected final void update(Camera graphics)
	{
		// Idle-like states re-arm state 14 and count idle ticks.
		if (state == 0 || state == 1 || state == 2 || state == 9 || state == 10)
		{
			airActionCount = 0;

			// Counts five idle ticks. On the sixth it pins at 10, which clears grounded and
			// jumpLocked. Starting an action resets it to 0.
			if (idleCounter < 5)
			{
				idleCounter++;
			}
			else
			{
				idleCounter = 10;
				grounded = false;
				jumpLocked = false;
			}
		}

		updateMovement();
		// computeAttackBox and computeHurtBox run after updateMovement, so they see this tick's
		// state, frame and position.
		computeAttackBox();
		computeHurtBox();

		// Runs after the box calls, so canBeHit is false at the end of each counted tick.
		if (hitFlag > 0)
		{
			hitFlag--;
			canBeHit = false;
		}

		if (GameData.paused == false)
		{
			if (sprites != null)
			{
				for (byte n = 0; n < sprites.length; n++)
				{
					if (sprites[n].active)
					{
						sprites[n].update(graphics);
					}
				}
			}
		}
		else
		{
			hasAttackBox = false;
		}
	}

	/**
	 * Draws the player's current frame only while active; projectiles are drawn separately by
	 * drawShots.
	 */
	protected final void draw(Camera graphics)
	{
		if (active)
		{
			drawFrame(graphics);
		}
	}

	/**
	 * Fills the first inactive slot. When all five are active, the shot is dropped. The parameters
	 * y shadows the inherited field: type is the projectile's state and x, y the spawn point.
	 */
	private void spawnSprite(byte type, int x, int y, boolean flipped)
	{
		if (sprites != null)
		{
			for (byte n = 0; n < sprites.length; n++)
			{
				if (!sprites[n].active)
				{
					sprites[n].keyDown = 0;
					sprites[n].frame = 0;
					sprites[n].trackId = type;
					// The slot shows the first frame of its new track.
					sprites[n].frameId = sprites[n].track[Math.abs(sprites[n].trackId)][sprites[n].frame][0];
					sprites[n].posX = x;
					sprites[n].y = y;
					sprites[n].facingRight = flipped;
					sprites[n].active = true;
					return;
				}
			}
		}
	}

	/**
	 * Renders each active projectile; it does not check the player's active flag.
	 */
	protected final void drawShots(Camera graphics)
	{
		if (sprites != null)
		{
			for (byte n = 0; n < sprites.length; n++)
			{
				if (sprites[n].active)
				{
					sprites[n].render(graphics);
				}
			}
		}
	}
}
