import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen
{
	static final byte ACTION_NONE = 0;
	byte frame = 0;
	short counter;
	static byte chosenKind = -1;
	byte activeUnit;
	Vector units = null;
	Graphics graphics;
	public byte[] dataBytes = null;
	byte[] buffer2 = null;
	public Image gameOverImage = null;
	public Image topBackImage = null;
	boolean canRetreat = false;
	short carryX;
	byte actionTimer = 0;
	int newCount;
	SpriteSheet animA = null;
	SpriteSheet animB = null;
	public Image chestImage = null;
	public Image enemyImage = null;
	public Image effectImage = null;
	boolean attackedThisTurn = false;
	boolean canAct = true;
	boolean active = false;
	boolean canAct2 = true;
	static short[][] tileData = null;
	static byte enemyId = -1;
	byte comboCount;
	static byte hoveredCard = -1;
	byte currentUnit = 0;
	boolean autoBattle = false;
	byte autoBattleCount = 0;
	int textX;
	int textY;
	boolean gameOver = false;
	boolean allCleared = false;
	short animFrame;
	byte mode2;
	byte state2;
	byte state;
	boolean autoPlay = true;
	static GameCanvas game;
	static byte currentBank = -1;
	int centerX;
	boolean ready = false;

	private void updateState(byte phase) {

		boolean hit = false;

		switch (phase)
		{
		case 7:
		case 5:
		case 0:
		case 4:
		case 6:
		case 11:
		case 13:
		case 14:
		case 15:
		case 10:
		case 1:
		case 2:
			{
				// byte indices limit units to 127 entries.
				for (byte k = 0; k < units.size(); k++)
				{

					// Units whose typeId equals chosenKind or enemyId get their sprites swapped
					// every call. enemyId -1 means no swap.
					if (((UnitType) units.elementAt(k)).typeId == chosenKind)
					{
						((UnitType) units.elementAt(k)).setSprites(
								animA);
						((UnitType) units.elementAt(k)).setSprite(
								chestImage);
					}
					else if (((UnitType) units.elementAt(k)).typeId == enemyId && enemyId != -1)
					{
						((UnitType) units.elementAt(k)).setSprites(
								animB);
						((UnitType) units.elementAt(k)).setSprite(
								enemyImage);
					}

					if (phase != 2 && phase != 10)
					{
						((UnitType)units
								.elementAt(k))
								.drawFrame(
										(byte) 0,
										((UnitType) units
												.elementAt(k)).sprite,
										((UnitType) units
												.elementAt(k)).textX,
										((UnitType) units
												.elementAt(k)).textY,
										Graphics.TOP
												| Graphics.LEFT);
					}
					else
					{
						if (activeUnit == k)
						{
						// With bank 9, the active unit stays in frame 0 until comboCount reaches
						// 8. comboCount rises once per call below and is reset only when case 8
						// finishes a gauge.
						if (phase==10){
							if (currentBank == 9)
				            {
								if (comboCount>=8){
									((UnitType) units.elementAt(k)).drawFrame(
											(byte) 2,
											((UnitType) units.elementAt(k)).sprite,
											((UnitType) units.elementAt(k)).textX,
											((UnitType) units.elementAt(k)).textY,
											Graphics.TOP
													| Graphics.LEFT);
								} else {
									((UnitType) units.elementAt(k)).drawFrame(
											(byte) 0,
											((UnitType) units.elementAt(k)).sprite,
											((UnitType) units.elementAt(k)).textX,
											((UnitType) units.elementAt(k)).textY,
											Graphics.TOP
													| Graphics.LEFT);
								}
				            }
							else
							{
								((UnitType) units.elementAt(k)).drawFrame(
										(byte) 2,
										((UnitType) units.elementAt(k)).sprite,
										((UnitType) units.elementAt(k)).textX,
										((UnitType) units.elementAt(k)).textY,
										Graphics.TOP
												| Graphics.LEFT);
							}
						}
						else
						{
							((UnitType) units.elementAt(k)).drawFrame(
									(byte) 2,
									((UnitType) units.elementAt(k)).sprite,
									((UnitType) units.elementAt(k)).textX,
									((UnitType) units.elementAt(k)).textY,
									Graphics.TOP
											| Graphics.LEFT);
						}

							// selectTarget indexes from bank 8, so it is called only for banks
							// 8..13. Banks 14 and up resolve on the first call.
							if (phase == 10 && currentBank < 14) {
								hit = selectTarget(
										phase, (byte) (currentBank - 8),
										((UnitType) units
												.elementAt(k)).textX, ((UnitType) units
														.elementAt(k)).textY, 0, ((UnitType) units.elementAt(k)).sprites.loopIndex);
								if (currentBank == 9)
				                {
								comboCount++;
				                }
							}else if (phase == 10 && currentBank >= 14) {
								hit = true;
							}
						}
						else
						{
							((UnitType) units.elementAt(k)).drawFrame(
									(byte) 0,
									((UnitType) units.elementAt(k)).sprite,
									((UnitType) units.elementAt(k)).textX,
									((UnitType) units.elementAt(k)).textY,
									Graphics.TOP
											| Graphics.LEFT);
						}

					}

				}
				damageUnit(phase, activeUnit);
				if (hit)
				{
					autoPlay = true;
					byte result = ((byte) game.randomInRange(1, 100));
					// Same roll as the enemy side, using sightRange - labelX. A threshold of 0 or
					// less never takes this path, and 100 or more always does.
					if (result <= (byte) (10 + (((UnitType) units.elementAt(activeUnit)).sightRange
							- game.labelX)))
					{
						mode2 = 2;
						state2 = 4;
						active = false;
						animFrame = 0;
						actionTimer = 0;

						game.playerName = game.menuItems[3];

						for (byte i = 0; i < units.size(); i++)
						{
							tickMemberEffects(i);
						}

						textX = ((UnitType) units.elementAt(activeUnit)).textX
								+ ((UnitType) units.elementAt(activeUnit)).width
								/ 2;
						textY = ((UnitType) units.elementAt(activeUnit)).textY;

						return;
					}
					int off = 0;
					int val = applyEffect(currentBank, (byte) 0,
							activeUnit);
					// Banks 18..22 are lasting effects stored as {bank, turns} in the unit's
					// effects vector. Recasting one resets its turns from spellData[bank - 8][2]
					// instead of adding a second entry.
					if(currentBank >= 18 && currentBank <= 22){
						boolean found = false;
						if(((UnitType)units.elementAt(activeUnit)).effects.size() != 0)
						for (int i = 0; i < ((UnitType)units.elementAt(activeUnit)).effects.size(); i++)
						{
							if (((short[])((UnitType)units.elementAt(activeUnit)).effects.elementAt(i))[0] == currentBank)
							{
								found = true;
								((short[])((UnitType)units.elementAt(activeUnit)).effects.elementAt(i))[1] = (short) (byte) spellData[currentBank - 8][2];
								break;
							}
						}
						if (!found)
							((UnitType)units.elementAt(activeUnit)).effects.addElement(new short[] {
									(short) (currentBank),
									spellData[currentBank - 8][2] });
						game.playerName = game.menuItems[61]
						                                 + UnitType.names[((UnitType)units.elementAt(activeUnit)).typeId]
									+ describeEffect(currentBank, activeUnit, val);
					}else{
						game.playerName = describeEffect(currentBank, activeUnit, val);
						}

					for (byte i = 0; i < units.size(); i++)
						tickMemberEffects(i);
				}

				// The marker over unit actionTimer bobs through offsets 0, 1, 2 and then wraps.
				if (phase == 1)
				{
					((UnitType) units.elementAt(actionTimer)).drawTarget(
							((UnitType) units.elementAt(actionTimer)).textX,
							((UnitType) units.elementAt(actionTimer)).textY
									- animFrame, game.screenGraphics);
					animFrame+=1;
					if (animFrame>2)
						animFrame = 0;
				}
			}
			break;
		case 16:
			{
				damageUnit(phase, (byte) 0);

				for (byte k = 0; k < units.size(); k++)
				{

					if (((UnitType) units.elementAt(k)).typeId == chosenKind)
					{
						((UnitType) units.elementAt(k)).setSprites(
								animA);
						((UnitType) units.elementAt(k)).setSprite(
								chestImage);
					}
					else if (((UnitType) units.elementAt(k)).typeId == enemyId && enemyId != -1)
					{
						((UnitType) units.elementAt(k)).setSprites(
								animB);
						((UnitType) units.elementAt(k)).setSprite(
								enemyImage);
					}

					((UnitType) units.elementAt(k)).drawFrame(
							(byte) 0,
							((UnitType) units.elementAt(k)).sprite,
							((UnitType) units.elementAt(k)).textX,
							((UnitType) units.elementAt(k)).textY,
							Graphics.TOP
									| Graphics.LEFT);

				}
				hit = false;
				if (hoveredCard == 8)
					hit = selectTarget(
							state2,
							(byte) (hoveredCard - 8),
							((UnitType) units.elementAt(0)).textX
									+ ((UnitType) units
											.elementAt(activeUnit)).width
									/ 2,
							((UnitType) units.elementAt(0)).textY,
							0,
							24 - 4);
				if (hoveredCard >= 14 && hoveredCard <= 17)
					hit = true;
				if (hit)
				{
					autoPlay = true;
					applyEffect(hoveredCard, (byte) 0, (byte) 0);
					game.playerName = describeEffect(hoveredCard, (byte) 0,0);

					// The move to state 4 happens only when currentUnit is past 0. Otherwise
					// state2 is left as it was.
					if (currentUnit > 0)
					{
						mode2 = 3;
						state2 = 4;
						actionTimer = 0;

						for (byte i = 0; i < units
								.size(); i++)
							tickMemberEffects(i);
					}
				}
			}
			break;
		case 8:
			{

				damageUnit(phase, activeUnit);
				hit = false;
				for (int k = 0; k < units.size(); k++)
				{

					if (((UnitType) units.elementAt(k)).typeId == chosenKind)
					{
						((UnitType) units.elementAt(k)).setSprites(
								animA);
						((UnitType) units.elementAt(k)).setSprite(
								chestImage);
					}
					else if (((UnitType) units.elementAt(k)).typeId == enemyId && enemyId != -1)
					{
						((UnitType) units.elementAt(k)).setSprites(
								animB);
						((UnitType) units.elementAt(k)).setSprite(
								enemyImage);
					}

					if (currentUnit == k)
					{
						((UnitType) units.elementAt(k)).drawFrame(
								(byte) 3,
								((UnitType) units.elementAt(k)).sprite,
								((UnitType) units.elementAt(k)).textX,
								((UnitType) units.elementAt(k)).textY,
								Graphics.TOP
										| Graphics.LEFT);
						// The gauge advances once every two calls because actionTimer is halved.
						hit = ((UnitType) units.elementAt(k)).drawGauge(
								effectImage,
								((UnitType) units.elementAt(k)).textX,
								((UnitType) units.elementAt(k)).textY,
								(byte) (actionTimer / 2));
						actionTimer += 1;
					}
					else
					{
						((UnitType) units.elementAt(k)).drawFrame(
								(byte) 0,
								((UnitType) units.elementAt(k)).sprite,
								((UnitType) units.elementAt(k)).textX,
								((UnitType) units.elementAt(k)).textY,
								Graphics.TOP
										| Graphics.LEFT);
					}

				}
				if (hit)
				{
					// This next state must match the cards that case 16 resolves, namely 8 and
					// 14..17. Every other card goes to 9.
					if (hoveredCard == 8
							|| (hoveredCard >= 14 && hoveredCard <= 17))
						state2 = 16;
					else
						state2 = 9;

					currentUnit += 1;
					actionTimer = 0;
					comboCount = 0;
				}
			}
			break;
		case 3:
			{

				// This reads units[currentUnit], so currentUnit must be below units.size()
				// whenever phase 3 runs.
				if (!((UnitType) units.elementAt(currentUnit)).active) {
					canAct2 = false;
				}

				damageUnit(phase, activeUnit);
				hit = false;
				for (int k = 0; k < units.size(); k++)
				{

					if (((UnitType) units.elementAt(k)).typeId == chosenKind)
					{
						((UnitType) units.elementAt(k)).setSprites(animA);
						((UnitType) units.elementAt(k)).setSprite(chestImage);
					}
					else if (((UnitType) units.elementAt(k)).typeId == enemyId && enemyId != -1)
					{
						((UnitType) units.elementAt(k)).setSprites(animB);
						((UnitType) units.elementAt(k)).setSprite(enemyImage);
					}

					if (currentUnit == k && ((UnitType) units
							.elementAt(currentUnit)).active)
					{
						if (!attackedThisTurn && ((UnitType) units
								.elementAt(currentUnit)).visible)
						{
						// Even entries of the unit's row are spell ids and odd entries are
						// cumulative upper bounds out of 100. For example, the row {8,30, 9,70}
						// casts 8 on 1..30 and 9 on 31..70, and a roll above 70 casts nothing.
						// Both bounds are inclusive, so a roll equal to an earlier bound matches
						// the earlier pair first.
						byte dice = ((byte) game.randomInRange(1, 100));
						// the table holds (upper bound, spell) pairs of chances out of 100
						for (int r = 1; r < UnitType.frames[((UnitType) units.elementAt(k)).typeId].length; r += 2)
						{
							if (r == 1)
							{
								if (dice <= UnitType.frames[((UnitType) units.elementAt(k)).typeId][r])
								{
									hoveredCard = UnitType.frames[((UnitType) units.elementAt(k)).typeId][r-1];

									if (((UnitType) units.elementAt(k)).shieldCurrent <= 0)
									{
									state2 = 8;
									if (hoveredCard >= 18)
										castHealMenu(hoveredCard, (byte)-1);
									else
										castHealMenu(hoveredCard, (byte)k);

									actionTimer = 0;
									// Set before the return so the spell roll happens only once
									// per unit turn. It is cleared again when the attack frame
									// reports done.
									attackedThisTurn = true;
									loadSpellEffect(hoveredCard);
									autoPlay = true;
									return;
									}
									// A spell is cast only when shieldCurrent is zero or less, or
									// when shield covers the cost in spellData[card - 8][0].
									// Otherwise the loop moves on, and hoveredCard keeps the
									// rolled spell even though nothing was cast.
									if (((UnitType) units.elementAt(k)).shield >= spellData[hoveredCard - 8][0])
									{
										state2 = 8;
										if (hoveredCard >= 18)
											castHealMenu(hoveredCard, (byte)-1);
										else
											castHealMenu(hoveredCard, (byte)k);
										actionTimer = 0;
										attackedThisTurn = true;
										loadSpellEffect(hoveredCard);
										autoPlay = true;
										return;
									}
								}
							}
							else
							{
								if (dice <= UnitType.frames[((UnitType) units.elementAt(k)).typeId][r] && dice >= UnitType.frames[((UnitType) units.elementAt(k)).typeId][r-2])
								{
									hoveredCard = UnitType.frames[((UnitType) units.elementAt(k)).typeId][r-1];
									if (((UnitType) units.elementAt(k)).shieldCurrent <= 0)
									{
									state2 = 8;
									if (hoveredCard >= 18)
										castHealMenu(hoveredCard, (byte)-1);
									else
										castHealMenu(hoveredCard, (byte)k);

									actionTimer = 0;
									attackedThisTurn = true;
									loadSpellEffect(hoveredCard);
									autoPlay = true;
									return;
									}
									if (((UnitType) units.elementAt(k)).shield >= spellData[hoveredCard - 8][0])
									{
										state2 = 8;
										if (hoveredCard >= 18)
											castHealMenu(hoveredCard, (byte)-1);
										else
											castHealMenu(hoveredCard, (byte)k);
										actionTimer = 0;
										attackedThisTurn = true;
										loadSpellEffect(hoveredCard);
										autoPlay = true;
										return;
									}
								}
							}
						}
						attackedThisTurn = true;
						}
						hit = ((UnitType) units.elementAt(k)).drawFrame(
								(byte) 1,
								((UnitType) units.elementAt(k)).sprite,
								((UnitType) units.elementAt(k)).textX,
								((UnitType) units.elementAt(k)).textY,
								Graphics.TOP
										| Graphics.LEFT);
					}
					else
					{
						((UnitType) units.elementAt(k)).drawFrame(
								(byte) 0,
								((UnitType) units.elementAt(k)).sprite,
								((UnitType) units.elementAt(k)).textX,
								((UnitType) units.elementAt(k)).textY,
								Graphics.TOP
										| Graphics.LEFT);
					}

				}
				// An inactive unit is skipped. Passing the last unit closes the round, ticks
				// effects once, and returns to state 3 or 0 depending on canAct.
				if (!((UnitType) units.elementAt(currentUnit)).active)
				{
					currentUnit += 1;
					canAct2 = true;
					if (currentUnit > units.size() - 1)
					{
						tickEffects();
						if (!canAct) {
							state2 = 3;
						}else{
							state2 = 0;
						}

						currentUnit = 0;
						currentBank = -1;
						hoveredCard = -1;
						actionTimer = 0;
					}
					return;
				}
				if (hit)
				{
					attackedThisTurn = false;
					byte mod = ((byte) game.randomInRange(-1, 1));
					// Damage is defense - slotY plus or minus defense/20. For example, defense 45,
					// slotY 30 and mod 1 give 45 - 30 + 2 = 17, so nV = -17.
					short nV = (short) (0 - (((UnitType) units
									.elementAt(currentUnit)).defense
							- game.slotY
							+ ((UnitType) units
									.elementAt(currentUnit)).defense
									/ 20 * mod));

					byte result = ((byte) game.randomInRange(1, 100));
					// This roll sends the action to the message state with menuItems[3] instead of
					// damage. For example, labelY 20 and expReward 15 give a threshold of 15, so
					// 15% of rolls take it. The threshold is cast to byte, so the sum must stay
					// within -128..127.
					if (result <= (byte) (10 + (game.labelY - ((UnitType) units
							.elementAt(currentUnit)).expReward)))
					{
						mode2 = 3;
						state2 = 4;
						active = false;
						actionTimer = 0;

						game.playerName = game.menuItems[3];
						if (currentUnit == units.size() - 1)
						{
							tickEffects();
						}
						currentUnit+=1;
						textX = 156;
						textY = 109;
						return;
					}

					// A gap of zero or less still costs one point.
					if (((UnitType) units.elementAt(currentUnit)).defense
							- game.slotY <= 0)
						nV = -1;

					// The mod term can push the sum below zero when the gap is small. Flipping the
					// sign keeps nV negative, so barSpan never rises here.
					if (nV > 0)
						nV = (short) (-nV);

					// barSpan changes only while GameCanvas.initialized is false. The game-over
					// check below runs either way.
					if (!GameCanvas.initialized)
						game.barSpan += nV;
					// Load failures are ignored. If the first image fails, the second is not
					// attempted, and both fields keep their previous values.
					if (game.barSpan <= 0)
					{
						animFrame = 0;
						state2 = 13;
						gameOver = true;
						try
						{
							gameOverImage = Image.createImage("/gameover.png");
							topBackImage = Image.createImage("/topback.png");
						}
						catch (Exception r)
						{
						}
						return;
					}
					actionTimer = 1;
					mode2 = 3;
					state2 = 4;
					active = false;

					if (nV > 0)
						nV = (short) (-nV);

					game.playerName = String.valueOf(nV);

					// tickEffects runs once per round, when the last unit acts.
					if (currentUnit == units.size() - 1)
					{
						tickEffects();
					}
					currentUnit+=1;
					textX = 156;
					textY = 109;
					return;
				}
			}
			break;
		case 9:
			{
				damageUnit(phase, activeUnit);
				for (byte k = 0; k < units.size(); k++)
				{

					if (((UnitType) units.elementAt(k)).typeId == chosenKind)
					{
						((UnitType) units.elementAt(k)).setSprites(
								animA);
						((UnitType) units.elementAt(k)).setSprite(
								chestImage);
					}
					else if (((UnitType) units.elementAt(k)).typeId == enemyId && enemyId != -1)
					{
						((UnitType) units.elementAt(k)).setSprites(
								animB);
						((UnitType) units.elementAt(k)).setSprite(
								enemyImage);
					}

					((UnitType) units.elementAt(k)).drawFrame(
							(byte) 0,
							((UnitType) units.elementAt(k)).sprite,
							((UnitType) units.elementAt(k)).textX,
							((UnitType) units.elementAt(k)).textY,
							Graphics.TOP
									| Graphics.LEFT);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A state of 20 or more ends the current message and picks the next battle state from mode2. A
	 * lower state only draws text. The parameter hides the field, so the field is written as
	 * this.state.
	 */
	public void drawMessage(byte state, String text)
	{
		if (state >= 20)
		{
			if (allCleared)
			{
				this.state = 12;
				allCleared = false;
				return;
			}

			if (mode2 == 2 || mode2 == 10 || mode2 == 11)
			{
				state2 = 3;
				currentBank = -1;
				hoveredCard = -1;
				animFrame = 0;
				actionTimer = 0;
				currentUnit = 0;
				frame = 4;
			}
			else if (mode2 == 9)
			{
				// Modes 3 and 9 count a finished round toward autoBattle. After 10 rounds,
				// scrollView is called with unit 0's cooldown and auto battle ends.
				if (currentUnit >= units.size())
				{
					if (autoBattle)
					{
					autoBattleCount+=1;
					}
					if (!canAct) {
						state2 = 3;
					}else{
						state2 = 0;
					}
					currentUnit = 0;
					currentBank = -1;
					hoveredCard = -1;
					actionTimer = 0;

					if (autoBattle && autoBattleCount >= 10)
					{
						scrollView((byte) 0, ((UnitType) units.elementAt(0)).cooldown);
						autoBattle = false;
						autoBattleCount = 0;
						return;
					}
				}
				else
				{
					state2 = 3;
					currentBank = -1;
					hoveredCard = -1;
					animFrame = 0;
					actionTimer = 0;
					frame = 4;
				}
			}
			else if (mode2 == 3)
			{
				if (currentUnit >= units.size())
				{
					if (autoBattle)
					{
					autoBattleCount+=1;
					}
					if (!canAct) {
						state2 = 3;
					}else{
						state2 = 0;
					}
					currentUnit = 0;
					currentBank = -1;
					hoveredCard = -1;
					actionTimer = 0;

					if (autoBattle && autoBattleCount >= 10)
					{
						scrollView((byte) 0, ((UnitType) units.elementAt(0)).cooldown);
						autoBattle = false;
						autoBattleCount = 0;
						return;
					}
				}
				else
				{
					state2 = 3;
					currentBank = -1;
					hoveredCard = -1;
					actionTimer = 0;
					frame = 4;
				}
			}
			else if (mode2 == 0)
			{
				if (canRetreat) {
					this.state = 12;
					animFrame = 0;
					actionTimer = 0;
				}
				else {
					animFrame = 0;
					actionTimer = 0;
					currentUnit = 0;
					state2 = 3;
					frame = 4;
				}
			}
			// These resets are skipped by the earlier returns for allCleared and for the end of
			// auto battle.
			actionTimer = 0;
			active = false;
			return;
		}
		if (!active)
		{

			if (text != null && text.length() > 0)
			{
				int clrtxt = -592482;

				// 24, 17 and 20 equal Graphics TOP|RIGHT, TOP|HCENTER and TOP|LEFT. Text longer
				// than two characters is anchored 10 pixels outward from textX, and shorter text
				// is centred on textX.
				if (textX > centerX)
				{
					if (text.length()>2){
					game.drawOutlinedText(
							text,
							textX+10,
							textY - 18 + 5,
							clrtxt,
							0,
							graphics,
							24);
					} else {
					game.drawOutlinedText(
							text,
							textX,
							textY - 18 + 5,
							clrtxt,
							0,
							graphics,
							17);
					}
				}
				else
				{
					if (text.length()>2){
					game.drawOutlinedText(
							text,
							textX-10,
							textY - 18 + 5,
							clrtxt,
							0,
							graphics,
							20);
					} else {
					game.drawOutlinedText(
							text,
							textX,
							textY - 18 + 5,
							clrtxt,
							0,
							graphics,
							17);
					}
				}
			}
			System.out.println(text);
		}
		else
		{
			if (text != null && text.length() > 0)
			{
				drawTextPanel(
						textX,
						textY - 18,
						text,
						graphics,
						-1894565886,
						-592482);
			}
			System.out.println(text);
			}

	}

	/**
	 * Probes two points 20 pixels apart on the tile row (baseY + 23) / 24. Only the listed
	 * kind/frame pairs are drawn again, and every other tile is left as it is. Near a column edge
	 * both probes can hit the same tile; for example, baseX 25 gives columns 24/24 = 1 and 44/24 =
	 * 1.
	 */
	public void drawTerrain(int cameraX, int cameraY, int baseX, int baseY)
	{

		int offX = (cameraX % 24);
		int offY = (cameraY % 24);

		// a tile word keeps the frame index plus one in bits 5-8, the kind in bits 3-4 and the transform in bits 0-2
		int idx = ((tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 7
				& 0xf000) >>> 12) - 1;
		// The kind field is looked up through dataBytes, so dataBytes needs at least 4 entries.
		// drawSpriteFrame still receives the raw field.
		byte kind = dataBytes[(tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 11
				& 0xf000) >>> 14];
		// A frame field of 0 gives idx -1, which matches no pair, so empty tiles are never drawn.
		if ((kind == 1 && (idx == 0 || idx == 1))
				|| (kind == 2 && idx == 12)
				|| (kind == 0 && idx == 6)
				|| (kind == 2 && idx == 12)
				|| (kind == 3 && idx == 7)
				|| (kind == 4 && idx == 5))
		{
			// For cameraX of 0 or more this equals col*24 - cameraX. For example, cameraX 50 and
			// col 3 give -2 + 72 - 48 = 22.
			int left = -offX + (baseX - 1) / 24 * 24 - cameraX / 24 * 24;
			int top = -offY + (baseY + 24 - 1) / 24 * 24 - cameraY / 24 * 24;
			// Transform value 6 is drawn as 0.
			if ((tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 1
					& 0xf) >>> 1 != 6)
			{
				game.drawSpriteFrame(
						left,
						top,
						24,
						24,
						idx * 24,
						0,
						(tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 1
								& 0xf) >>> 1,
						(tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 11
								& 0xf000) >>> 14,
						game.screenGraphics,
						GameCanvas.screenWidth,
						GameCanvas.screenHeight,
						Graphics.TOP
								| Graphics.LEFT);
			}
			else
			{
				game.drawSpriteFrame(
						left,
						top,
						24,
						24,
						idx * 24,
						0,
						0,
						(tileData[(baseY + 24 - 1) / 24][(baseX - 1) / 24] << 11
								& 0xf000) >>> 14,
						game.screenGraphics,
						GameCanvas.screenWidth,
						GameCanvas.screenHeight,
						Graphics.TOP
								| Graphics.LEFT);
			}
		}

		// Second probe at baseX + 19, with the same rules as the first.
		idx = ((tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 7
				& 0xf000) >>> 12) - 1;
		kind = dataBytes[(tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 11
				& 0xf000) >>> 14];
		if ((kind == 1 && (idx == 0 || idx == 1))
				|| (kind == 2 && idx == 12)
				|| (kind == 0 && idx == 6)
				|| (kind == 2 && idx == 12)
				|| (kind == 4 && idx == 5)
				|| (kind == 3 && idx == 7))
		{
			int right = -offX + (baseX + 20 - 1) / 24 * 24 - cameraX / 24 * 24;
			int top = -offY + (baseY + 24 - 1) / 24 * 24 - cameraY / 24 * 24;
			if ((tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 1
					& 0xf) >>> 1 != 6)
			{

				game.drawSpriteFrame(
						right,
						top,
						24,
						24,
						idx * 24,
						0,
						(tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 1
								& 0xf) >>> 1,
						(tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 11
								& 0xf000) >>> 14,
						game.screenGraphics,
						GameCanvas.screenWidth,
						GameCanvas.screenHeight,
						Graphics.TOP
								| Graphics.LEFT);
			}
			else
			{
				game.drawSpriteFrame(
						right,
						top,
						24,
						24,
						idx * 24,
						0,
						0,
						(tileData[(baseY + 24 - 1) / 24][(baseX + 20 - 1) / 24] << 11
								& 0xf000) >>> 14,
						game.screenGraphics,
						GameCanvas.screenWidth,
						GameCanvas.screenHeight,
						Graphics.TOP
								| Graphics.LEFT);
			}
		}
	}

}
