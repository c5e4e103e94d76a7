/*
 * Runs one level of a timed board game as a scene. It loads assets in steps, then drives a phase
 * machine through an intro banner, a board reveal, live play and ending banners. updateStage is
 * called with rising indices after the parent's own stages and fills gameData, the sprites and
 * labels. update advances the phase on accumulated time, drawScene draws what each phase shows,
 * and handleKey and handlePointer feed moves to the board during phase 6. The static phase,
 * stageTimer, offsetY and halfSpan are shared by update, drawing and input, and the static
 * mediaData is also used by playSound.
 */
import javax.microedition.lcdui.Graphics;

public class GameScreen extends GameScene {
	/**
	 * Indexed by phase (0 to 20), so both tables need 21 entries. introStages is true for stages
	 * 0 to 4, and endingStages is true for stages 9 to 20. Stages 5 to 8, where both are false,
	 * are live play.
	 */
	private static boolean[] introStages = {
		true, true, true, true, true, false,
		false, false, false, false, false, false,
		false, false, false, false, false, false,
		false, false, false};
	private static boolean[] endingStages = {
		false, false, false, false, false, false,
		false, false, false, true, true, true,
		true, true, true, true, true, true,
		true, true, true};
	/**
	 * Sub-stage of the level while globalState is 1. It drives update, drawScene, the soft
	 * keys and input handling.
	 */
	public static int phase;
	/**
	 * Screen size captured when update applies a pending restart, then handed to
	 * Sprite.setViewport.
	 */
	private int savedWidth, savedHeight;
	/**
	 * Milliseconds spent in the current phase. It is reset to 0 on each phase change and compared
	 * against 750, 1000 or 2000.
	 */
	public static int stageTimer;
	public static final int[] textIds = {
		65649, 65650, 65651, 65652, 65653, 65654, 65655, 65656, 65657, 65658};
	/**
	 * Six strings built at load step 4. drawScene shows entry 0 on the intro banner and entries 3,
	 * 4 and 2 for phases 9 to 11, 12 to 14 and 15 to 17.
	 */
	private static String[] labels;
	/**
	 * Vertical offset of the banner from the content centre. It slides between -halfSpan and 0.
	 */
	private static int offsetY;
	private Sprite headerSprite, footerSprite, pointerSprite, progressSprite, bonusSprite;
	private static int halfSpan;
	/**
	 * Milliseconds of live play, reset when the level restarts and passed to GameView.countPerfect
	 * on a clear.
	 */
	public static int playTime;
	/**
	 * Slots shared with Sprite. Slot 4 is an int array read here for board x [1], y [15], cell
	 * size [13] and [14], columns [3], rows [4], the draw y [12], the slide offset [16] and span
	 * [17], and the cursor cell [26] and [27]. Slot 18 maps cells to keyEnabled indices.
	 */
	private Object[] gameData;
	public static int lastStage = 9;
	/**
	 * Effect state created at load step 6. It is static so that the static playSound can spawn
	 * into it.
	 */
	public static Object[] mediaData;

	public GameScreen() {
		skipResources = true;
		Object[] data = new Object[23];
		// Sprite.initData fills the 23 slots before any load step reads gameData.
		Sprite.initData(data);
		gameData = data;
		initKeyTables();
	}

	public final void onStart() {}

	public final int getStageCount() {
		// Adds 11 local load steps after the parent's. updateStage maps indices past the parent's
		// count to local steps 0 to 10.
		return super.getStageCount() + 11;
	}

	// Loads the screen's resources one step per call.
	public final void updateStage(int index) {
		// While started is true, as onPause leaves it, no step loads anything. The last index, the
		// parent count plus 10, only clears the flag.
		if(true == started) {
			if(index == super.getStageCount() + 11 - 1) {
				started = false;
				return;
			}
		} else {
			System.gc();
			if(index < super.getStageCount()) {
				super.updateStage(index);
				return;
			}
			// For example, with 3 parent stages, index 5 becomes local step 2, which loads the
			// board.
			index -= super.getStageCount();
			if(index == 0) {
				// The header and pointer are kept if they already exist. The footer is rebuilt on
				// each pass because its id depends on chapter 10.
				if(null == headerSprite) {
					headerSprite = newSpriteById(131405, false);
				}
				int i = 131403;
				if(10 == GameView.chapter) {
					i = 131394;
				}
				footerSprite = newSpriteById(i, false);
				if(null == pointerSprite) {
					pointerSprite = newSpriteById(131407, false);
				}
			} else {
				int i;
				if(index == 1) {
					Sprite.loadLevel(gameData, null, GameView.chapter - 1);
				} else {
					if(index == 2) {
						Sprite.loadBoard(gameData);
						return;
					}
					if(index == 3) {
						Sprite.loadPieces(gameData);
						return;
					}
					if(index == 4) {
						i = 0;
						// Chapter 10 replaces the first id, 64, with 65.
						int[] labelIds = {64, 62, 66, 68, 69, 66};
						if(10 == GameView.chapter) {
							labelIds[i] = 65;
						}
						labels = new String[labelIds.length];
						for(i = 0; i < labelIds.length; i++) {
							labels[i] = GameView.getString(labelIds[i]);
						}
						int[] chapterNameIds = {205, 206, 207, 208, 209, 210, 211, 212, 213};
						i = 1;
						// chapterNameIds has 9 entries read at chapter - 2, so this step needs chapter 2 to
						// 10. Chapter 1 would index -1.
						labels[i] = GameView.formatMessage(labels[i], new String[]{
							GameView.getString(chapterNameIds[GameView.chapter - 2])});
					} else {
						if(index == 5) {
							// The progress sprite is created only once, and the step returns right
							// after creating it.
							if(null == progressSprite) {
								progressSprite = newSpriteById(131406, false);
								return;
							}
						} else {
							if(index == 6) {
								// The effect is stored in mediaData before it is sized to the
								// screen. Sprite.loadEffects then loads the board's own effects.
								Object[] m = new Object[3];
								GameScene.initEffect(m, 131410, 100);
								mediaData = m;
								GameScene.setEffectArea(m, GameView.getScreenWidth(), GameView.getContentHeight());
								Sprite.loadEffects(gameData);
								return;
							}
							if(index == 7) {
								// Picks one of nine ids at chapter - 2, so chapters 2 to 10 map to
								// entries 0 to 8. Steps 8 to 10 load nothing.
								bonusSprite = newSpriteById((new int[]{131411, 131408, 131399, 131409, 131398, 131401, 131400, 131396, 131397})[GameView.chapter - 2], false);
								bonusSprite.setAnimation(0, -1, false);
							}
						}
					}
				}
			}
		}
	}

	public final void releaseResources() {
		// Clearing started lets the next load pass run in full. clearMedia runs before mediaData
		// is nulled because it reads mediaData.
		started = false;
		super.releaseResources();
		headerSprite = null;
		footerSprite = null;
		pointerSprite = null;
		progressSprite = null;
		bonusSprite = null;
		clearMedia();
		mediaData = null;
		labels = null;
		Sprite.releaseData(gameData);
		gameData = null;
	}

	/**
	 * Sets soft keys for the current phase, and only while globalState is 1. Live play gets keys
	 * 9 and 36. Skippable intro and ending stages get key 14. Stages 0, 9, 12 and 15 get none
	 * until their banner has slid in.
	 */
	private static void spawnFlash() {
		GameView.resetSoftKeys();
		switch(globalState) {
			case 1:
				// Live play means neither table marks the phase.
				if(false == introStages[phase] && false == endingStages[phase]) {
					GameView.setSoftKey(9, 0);
					GameView.setSoftKey(36, 1);
					return;
				}
				if(true == introStages[phase]) {
					if(0 != phase) {
						GameView.setSoftKey(14, 3);
						return;
					}
				} else if(true == endingStages[phase]) {
					if(9 != phase && 12 != phase && 15 != phase) {
						GameView.setSoftKey(14, 3);
						return;
					}
				}
				break;
		}
		return;
	}

	// Advances the screen; work is done only once at least 50 ms have accumulated.
	public final int update(int frameTicks) {
		// Returns 0 normally. It returns 1 for soft key 9, 300 for key 36 during live play, and 2
		// when the level's end sequence finishes.
		int newTick = frameTicks;
		// A stage other than -1 is a pending restart. It is taken into globalState, the screen
		// and viewport are reset, and no time is spent on that call.
		if(-1 != stage) {
			globalState = stage;
			stage = -1;
			GameScreen game = this;
			game.clearStage();
			spawnFlash();
			newTick = 0;
			game.savedWidth = GameView.getScreenWidth();
			game.savedHeight = GameView.getContentHeight();
			Sprite.setViewport(game.gameData, game.savedWidth, game.savedHeight);
			return newTick;
		} else {
			if(true == paused) {
				spawnFlash();
				paused = false;
			}
			// The pressed key is read once and then cleared. Key 14 skips the intro straight to
			// the reveal, or skips an ending to phase 20.
			if(-1 != lastKey) {
				int key = lastKey;
				clearStage();
				if(9 == key) {
					return 1;
				}
				if(14 == key) {
					if(true == introStages[phase]) {
						startExplosion();
					} else if(true == endingStages[phase]) {
						phase = 20;
					}
				} else if(false == introStages[phase] && false == endingStages[phase] && 36 == key) {
					return 300;
				}
			}
			newTick = 0;
			// score serves as a time accumulator here. With ticks of 30 and 30, the first call
			// stores 30 and returns, and the second runs one 60 ms step. A total of 400 is clamped
			// to 150, and the rest is dropped because score is reset.
			score += frameTicks;
			if(score < 50) {
				return newTick;
			}
			newTick = score;
			if(score > 150) {
				newTick = 150;
			}
			score = 0;
			GameScreen game = this;
			switch(globalState) {
				case 0:
					// globalState 0 resets the level. setStage(1) queues state 1, which the next
					// update takes in through the restart path.
					setStage(1);
					Sprite.resetBoard(game.gameData);
					playTime = 0;
					game.pointerSprite.setFrame(0);
					Sprite.resetPieces(game.gameData);
					stageTimer = 0;
					// The banner starts fully above its rest position. Content height 320 with
					// score-bar height 200 gives halfSpan 260 and offsetY -260.
					offsetY = -(halfSpan = (GameView.getContentHeight() >> 1) + (GameView.getScoreBarHeight() >> 1));
					phase = 0;
					// Content height 320 gives 320 - 28 = 292, and height 640 gives 640 - 56 =
					// 584.
					targetY = GameView.getContentHeight() - 28 * GameView.getContentHeight() / 320;
					viewHeight = 0;
					Sprite.startIntro(game.gameData);
					break;
				case 1:
					Sprite.updateBackground(game.gameData);
					GameScene.updateEffect(mediaData, newTick);
					GameScene.updateParticles(newTick);
					game.bonusSprite.update(newTick);
					switch(phase) {
						case 0:
							stageTimer += newTick;
							// Slides the banner down. With halfSpan 260, stageTimer 375 gives -260
							// + 130 = -130, and 750 gives 0.
							offsetY = -halfSpan + halfSpan * stageTimer / 750;
							if(stageTimer > 750) {
								phase = 1;
								stageTimer = 0;
								GameView.resetSoftKeys();
								GameView.setSoftKey(14, 3);
							}
							break;
						case 1:
							// Holds the banner for 2000 ms. Key 14 is enabled from this phase on.
							if((stageTimer += newTick) > 2000) {
								phase = 2;
								stageTimer = 0;
							}
							break;
						case 2:
							stageTimer += newTick;
							// Slides the banner back up from 0 to -halfSpan over 750 ms.
							offsetY = -(halfSpan * stageTimer / 750);
							if(stageTimer > 750) {
								phase = 3;
								stageTimer = 0;
								game.pointerSprite.setAnimation(0, 1, false);
								game.progressSprite.setAnimation(0, 1, false);
							}
							break;
						case 3:
							game.headerSprite.update(newTick);
							game.footerSprite.update(newTick);
							game.pointerSprite.update(newTick);
							game.progressSprite.update(newTick);
							// Waits on the pointer animation, then parks the slide offset [16] at
							// minus its span [17].
							if(true == game.pointerSprite.isFinished()) {
								phase = 4;
								stageTimer = 0;
								((int[])game.gameData[4])[16] = -((int[])game.gameData[4])[17];
							}
							break;
						case 4:
							stageTimer += newTick;
							((int[])game.gameData[4])[16] = -((int[])game.gameData[4])[17] + ((int[])game.gameData[4])[17] * stageTimer / 1000;
							if(((int[])game.gameData[4])[16] > 0) {
								((int[])game.gameData[4])[16] = 0;
							}
							if(stageTimer > 1000) {
								phase = 5;
								stageTimer = 0;
								Sprite.startReveal(game.gameData);
							}
							break;
						case 5:
							stageTimer += newTick;
							Sprite.updateReveal(game.gameData, newTick, 1000);
							if(stageTimer > 1000) {
								phase = 6;
								// Setting paused makes the next update call spawnFlash, which
								// installs the live-play soft keys.
								game.paused = true;
								stageTimer = 0;
							}
							break;
						case 6:
							Sprite.updateBoard(game.gameData, newTick);
							playTime += newTick;
							// Effects going idle commit the cell under the cursor, at [26] and [27].
							if(GameScene.isEffectIdle(mediaData)) {
								game.finishLevel(((int[])game.gameData[4])[26], ((int[])game.gameData[4])[27]);
							}
							Sprite.updateEffects(game.gameData, newTick);
							// A clear is tested before time-up, so a board cleared on the same
							// tick that time runs out still goes to the clear banner at phase 15.
							if(true == Sprite.isBoardCleared(game.gameData)) {
								GameScene.stageCleared = true;
								GameView.countPerfect(playTime);
								GameView.playSound(65547, -1);
								GameView.resetSoftKeys();
								phase = 15;
							} else {
								if(true == Sprite.isTimeUp(game.gameData, newTick)) {
									stageTimer = 0;
									GameScene.stageCleared = false;
									phase = 9;
									GameView.resetSoftKeys();
								}
							}
							break;
						// Entered when handlePointer selects a cell. It returns to 6 once movement
						// stops. Time running out leads to phase 9 only if the board is not
						// cleared.
						case 8:
							Sprite.applyMove(game.gameData);
							Sprite.updateSwap(game.gameData);
							Sprite.checkMatches(game.gameData);
							if(false == Sprite.isMoving(game.gameData, newTick)) {
								Sprite.endMove(game.gameData);
								phase = 6;
							}
							if(true == Sprite.isTimeUp(game.gameData, newTick)) {
								if(false == Sprite.isBoardCleared(game.gameData)) {
									stageTimer = 0;
									GameScene.stageCleared = false;
									phase = 9;
									GameView.resetSoftKeys();
								}
							}
							break;
						// Phases 9, 12 and 15 slide a banner in and then enable key 14. Phases 10,
						// 13 and 16 hold it for 2000 ms.
						case 9:
							stageTimer += newTick;
							offsetY = -halfSpan + halfSpan * stageTimer / 750;
							if(stageTimer > 750) {
								phase = 10;
								GameView.resetSoftKeys();
								GameView.setSoftKey(14, 3);
								stageTimer = 0;
							}
							break;
						case 10:
							if((stageTimer += newTick) > 2000) {
								phase = 11;
								stageTimer = 0;
							}
							break;
						// Phases 11 and 14 slide the banner out and end the level with return 2.
						// Phase 17 goes on to 18 instead.
						case 11:
						case 14:
						case 17:
							stageTimer += newTick;
							offsetY = -(halfSpan * stageTimer / 750);
							if(stageTimer > 750) {
								stageTimer = 0;
								if(17 == phase) {
									phase = 18;
								} else {
									clearMedia();
									globalState = 0;
									phase = 0;
									return 2;
								}
							}
							break;
						case 12:
							stageTimer += newTick;
							offsetY = -halfSpan + halfSpan * stageTimer / 750;
							if(stageTimer > 750) {
								phase = 13;
								GameView.resetSoftKeys();
								GameView.setSoftKey(14, 3);
								stageTimer = 0;
							}
							break;
						case 13:
							if((stageTimer += newTick) > 2000) {
								phase = 14;
								stageTimer = 0;
							}
							break;
						case 15:
							stageTimer += newTick;
							offsetY = -halfSpan + halfSpan * stageTimer / 750;
							if(stageTimer > 750) {
								phase = 16;
								GameView.resetSoftKeys();
								GameView.setSoftKey(14, 3);
								stageTimer = 0;
							}
							break;
						case 16:
							if((stageTimer += newTick) > 2000) {
								phase = 17;
								stageTimer = 0;
							}
							break;
						case 18:
							stageTimer += newTick;
							((int[])game.gameData[4])[16] = ((int[])game.gameData[4])[17] * stageTimer / 1000;
							if(stageTimer > 1000) {
								((Sprite)game.gameData[6]).setAnimation(0, 1, true);
								phase = 19;
							}
							break;
						case 19:
							if(true == ((Sprite)game.gameData[6]).isFinished()) {
								phase = 20;
							} else {
								game.headerSprite.update(newTick);
								game.footerSprite.update(newTick);
								((Sprite)game.gameData[6]).update(newTick);
							}
							break;
						case 20:
							// Also reached when a skip sets phase 20. It resets globalState and
							// phase so the next level starts from the reset.
							clearMedia();
							globalState = 0;
							phase = 0;
							return 2;
						default:
							break;
					}
					return 0;
				default:
					break;
			}
			return 0;
		}
	}

	public final void drawScene(Graphics g) {
		switch(globalState) {
			case 0:
				return;
			case 1:
				// i is the horizontal centre, where the level sprites are drawn at the y held in
				// [12].
				int i = GameView.getScreenWidth() >> 1;
				int centerY = GameView.getContentHeight() >> 1;
				Sprite.drawBackground(gameData, g);
				switch(phase) {
					case 0:
					case 1:
					case 2:
					case 3:
						// The intro phases draw the five screen sprites and the banner with
						// labels[0], which follows offsetY.
						progressSprite.draw(g, i, ((int[])gameData[4])[12]);
						headerSprite.draw(g, i, ((int[])gameData[4])[12]);
						footerSprite.draw(g, i, ((int[])gameData[4])[12]);
						pointerSprite.draw(g, i, ((int[])gameData[4])[12]);
						bonusSprite.draw(g, i, ((int[])gameData[4])[12]);
						GameView.drawScoreBar(g, centerY + offsetY);
						GameScene.drawText(g, titleFont, labels[0], i, centerY + offsetY, Graphics.VCENTER | Graphics.HCENTER);
						break;
					case 4:
						((Sprite)gameData[8]).draw(g, GameView.getScreenWidth() >> 1, ((int[])gameData[4])[12]);
						((Sprite)gameData[6]).draw(g, i, ((int[])gameData[4])[12]);
						bonusSprite.draw(g, i, ((int[])gameData[4])[12]);
						Sprite.drawBoard(gameData, g);
						break;
					case 5:
					case 7:
					case 8:
					case 18:
						((Sprite)gameData[8]).draw(g, GameView.getScreenWidth() >> 1, ((int[])gameData[4])[12]);
						((Sprite)gameData[6]).draw(g, i, ((int[])gameData[4])[12]);
						bonusSprite.draw(g, i, ((int[])gameData[4])[12]);
						Sprite.drawBoard(gameData, g);
						Sprite.drawHud(gameData, g);
						break;
					case 6:
						((Sprite)gameData[8]).draw(g, GameView.getScreenWidth() >> 1, ((int[])gameData[4])[12]);
						((Sprite)gameData[6]).draw(g, i, ((int[])gameData[4])[12]);
						bonusSprite.draw(g, i, ((int[])gameData[4])[12]);
						Sprite.drawBoard(gameData, g);
						// Only phase 6 draws the cursor.
						Sprite.drawCursor(gameData, g);
						Sprite.drawHud(gameData, g);
						break;
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
						((Sprite)gameData[8]).draw(g, GameView.getScreenWidth() >> 1, ((int[])gameData[4])[12]);
						((Sprite)gameData[6]).draw(g, i, ((int[])gameData[4])[12]);
						bonusSprite.draw(g, i, ((int[])gameData[4])[12]);
						Sprite.drawBoard(gameData, g);
						Sprite.drawHud(gameData, g);
						GameView.drawScoreBar(g, centerY + offsetY);
						break;
					case 19:
					case 20:
						headerSprite.draw(g, i, ((int[])gameData[4])[12]);
						footerSprite.draw(g, i, ((int[])gameData[4])[12]);
						((Sprite)gameData[8]).draw(g, GameView.getScreenWidth() >> 1, ((int[])gameData[4])[12]);
						((Sprite)gameData[6]).draw(g, i, ((int[])gameData[4])[12]);
						bonusSprite.draw(g, i, ((int[])gameData[4])[12]);
						Sprite.drawBoard(gameData, g);
						break;
					default:
						break;
				}
				// Each ending banner's label is drawn at the same moving y as its score bar.
				if(9 == phase || 10 == phase || 11 == phase) {
					GameScene.drawText(g, titleFont, labels[3], i, centerY + offsetY, Graphics.VCENTER | Graphics.HCENTER);
				} else if(12 == phase || 13 == phase || 14 == phase) {
					GameScene.drawText(g, titleFont, labels[4], i, centerY + offsetY, Graphics.VCENTER | Graphics.HCENTER);
				} else if(15 == phase || 16 == phase || 17 == phase) {
					GameScene.drawText(g, titleFont, labels[2], i, centerY + offsetY, Graphics.VCENTER | Graphics.HCENTER);
				}
				// Particles and the effect are drawn last, so they appear over the board and
				// banners.
				GameScene.drawParticles(g, 0, 0);
				GameScene.drawEffect(mediaData, g, 0, 0, GameView.getScreenWidth(), GameView.getContentHeight());
				break;
			default:
				break;
		}
	}

	public final void handleKey(int keyCode, int keyType) {
		int key = GameView.mapKeyToDigit(keyCode);
		// In live play, key 53 selects the cursor cell. Keys 52, 54, 50 and 56 move the cursor and
		// then commit the cell under it. Any other key acts only with cheatActivated and raw code
		// 42.
		if(6 == phase && 0 == keyType) {
			if(53 == key) {
				Sprite.selectCell(gameData);
			} else if(52 != key && 54 != key && 50 != key && 56 != key) {
				// Jumps to the clear sequence the same way update does on a real clear, but plays
				// no sound.
				if(GameView.cheatActivated && 42 == keyCode) {
					GameScene.stageCleared = true;
					GameView.countPerfect(playTime);
					GameView.resetSoftKeys();
					phase = 15;
				}
			} else {
				Sprite.moveCursor(gameData, key);
				finishLevel(((int[])gameData[4])[26], ((int[])gameData[4])[27]);
			}
		} else if(0 == keyType && 53 == key) {
			if(true == introStages[phase] && 0 != phase) {
				startExplosion();
			} else if(true == endingStages[phase] && 9 != phase && 12 != phase && 15 != phase) {
				phase = 20;
			}
		}
		// The parent's handler runs after every key, whatever branch was taken.
		super.handleKey(keyCode, keyType);
	}

	public final void handlePointer(int x, int y, int action) {
		int i;
		// A hit on a ready area replays it as a key, with mapData read as triples. For i = 2,
		// mapData[6] gives the key type and mapData[7] the code.
		if((i = TaskQueue.findReady(x, y)) >= 0) {
			handleKey(GameView.mapData[i * 3 + 1], GameView.mapData[i * 3]);
		} else if(6 == phase) {
			// Actions 0 and 2 both move the cursor onto the cell, but only action 0 selects it and
			// enters phase 8.
			if(2 == action || 0 == action) {
				boolean found = false;
				int boardX = ((int[])gameData[4])[1];
				int boardY = ((int[])gameData[4])[15];
				int cellW = ((int[])gameData[4])[13];
				int cellH = ((int[])gameData[4])[14];
				int cols = ((int[])gameData[4])[3];
				int rows = ((int[])gameData[4])[4];
				// Find the board cell under the pointer
				for(i = 0; false == found && i < cols; ++i) {
					for(int j = 0; false == found && j < rows; ++j) {
						// Cell i, j covers boardX + i*cellW up to but not including boardX +
						// (i+1)*cellW. With boardX 10 and cellW 20, x = 35 is column 1. The cell
						// counts only if keyEnabled allows its slot-18 index, and the loops stop
						// at the first hit.
						if(x >= boardX + i * cellW && x < boardX + (i + 1) * cellW && y >= boardY + j * cellH && y < boardY + (j + 1) * cellH && true == keyEnabled[((int[][])gameData[18])[i][j]]) {
							found = true;
							((int[])gameData[4])[26] = i;
							((int[])gameData[4])[27] = j;
							if(0 == action) {
								Sprite.selectCell(gameData);
								phase = 8;
							}
						}
					}
				}
			}
		}
	}

	public final void onPause() {
		// started makes the next load pass skip all loading. paused makes the next update
		// reinstall the soft keys.
		Sprite.pauseGame(gameData);
		paused = true;
		started = true;
	}

	public final void onResume() {
		paused = true;
		// Queues a restart at globalState 0, which the next update applies.
		setStage(0);
		phase = 0;
		spawnFlash();
	}

	public final void onHide() {
		// Clears pending state, marks the screen paused and resets the midlet's timing.
		clearStage();
		paused = true;
		GameMidlet.instance.resetTiming();
	}

	public final void onUpdate() {
		// Hiding, clearing effects and then resuming means the level restarts from globalState 0
		// on the next update.
		onHide();
		clearMedia();
		onResume();
	}

	public final int getMusicTrack() {
		// Ending phases play 65547, the same id update plays on a clear. All other phases play
		// 65546.
		if(true == endingStages[phase]) {
			return 65547;
		}
		return 65546;
	}

	public final boolean isFinished() {
		// Becomes true once the case-0 reset in update has run.
		if(1 == globalState) {
			return true;
		}
		return false;
	}

	private void startExplosion() {
		// Jumps straight to the reveal in phase 5. It sets the state phases 2 to 4 would leave:
		// banner hidden above and [16] at 0. paused triggers the live-play soft keys later.
		phase = 5;
		paused = true;
		stageTimer = 0;
		offsetY = -halfSpan;
		Sprite.startReveal(gameData);
		((int[])gameData[4])[16] = 0;
	}

	private void finishLevel(int col, int row) {
		// Clears effects, sets flag [7] and marks the cell through Sprite.markCell with the fixed
		// flags false and true.
		clearMedia();
		((int[])gameData[4])[7] = 1;
		Sprite.markCell(gameData, col, row, false, true);
	}

	// Spawns the one-shot flash effect (type 9) at x, y; the board calls it for each cleared cell.
	public static void playSound(int x, int y) {
		GameScene.spawnEffect(mediaData, 9, x, y);
	}

	private static void clearMedia() {
		// Clears the effect held in mediaData and the particles held by GameScene.
		GameScene.clearEffect(mediaData);
		GameScene.clearParticles();
	}
}
