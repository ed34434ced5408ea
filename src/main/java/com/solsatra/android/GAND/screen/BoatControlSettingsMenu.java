/*
 * Editor screen for the boat-control minigame settings, which sit in static tables of LevelScreen
 * and are therefore shared with the minigame. onHit maps each button child id to one edit. The
 * edits step the selected level and wave of LevelScreen.columns, change a wave's time and its
 * three counts, change stageTable entries in steps of 10, and change the shared camera counter and
 * the difficulty. In each level grid the last row holds column totals, and every count change on a
 * wave row is applied to that row too. onSuspend writes the captions and current values, and
 * refreshWave redraws the four cells of the selected wave.
 */
package com.solsatra.android.GAND.screen;

import com.solsatra.android.GAND.accident.InputManager;
import com.solsatra.android.GAND.accident.SaveManager;
import com.solsatra.android.GAND.minigame.BoatControlGrid;
import com.solsatra.android.GAND.minigame.LevelScreen;

public final class BoatControlSettingsMenu extends GroupNode {
	public BoatControlSettingsMenu(int screenId, short[][] data) {
		super(screenId, data);
	}

	/**
	 * Index into LevelScreen.columns; the buttons keep it in 0..10, so columns must hold at least
	 * 11 grids.
	 */
	private int	 level			= 0;
	/**
	 * Row of the selected wave; it stays below grid.length - 1 because the last row holds totals
	 * and is never selected as a wave.
	 */
	private int	 waveIndex		= 0;
	/**
	 * Kept in 1..10 by the buttons, but it starts at 0 and is shown as 0 until the first press.
	 */
	private int	 difficulty		= 0;

	/**
	 * Column 0 (wave time) goes to label 44 and the three counts to labels 32, 36 and 40, each
	 * next to the caption label that onSuspend sets just above it.
	 */
	private void refreshWave() {
		getLabel(8).setText("Wave " + waveIndex);

		getLabel(44).setLocalizedText(LevelScreen.columns[level].getCell(waveIndex, 0));
		getLabel(32).setLocalizedText(LevelScreen.columns[level].getCell(waveIndex, 1));
		getLabel(36).setLocalizedText(LevelScreen.columns[level].getCell(waveIndex, 2));
		getLabel(40).setLocalizedText(LevelScreen.columns[level].getCell(waveIndex, 3));
	}

	@Override
	public final void resume() {
		SaveManager.markDirty(60);

		super.resume();
	}

	@Override
	public final void onHit(int childId) {
		switch (childId)
		{
			case 3: // close
				// Close stops the screen and then queues it for removal through InputManager.
				setRunningState(false);
				InputManager.scheduleRemoval(this);
				break;
			case 10: // backward 0
				if (waveIndex > 0)
				{
					waveIndex--;
					refreshWave();
				}
				break;
			case 9: // forward 0
				// Advances only while waveIndex + 1 is below the totals row: with grid.length 5,
				// waves 0 to 3 are reachable and row 4 is not.
				if (LevelScreen.columns[level].grid.length - 1 > waveIndex + 1)
				{
					waveIndex++;
					refreshWave();
				}
				break;
			case 33: // backward 1
			{
				BoatControlGrid arrivals = LevelScreen.columns[level];

				if (arrivals.getCell(waveIndex, 1) > 0)
				{
					// A count drops only from a positive value, and the totals row drops by the
					// same 1, so each column's total stays the sum of its wave rows.
					arrivals.setCell(waveIndex, 1, arrivals.getCell(waveIndex, 1) - 1);
					arrivals.setCell(arrivals.grid.length - 1, 1, arrivals.getCell(arrivals.grid.length - 1, 1) - 1);
					refreshWave();
				}

				break;
			}

			case 35: // forward 1
			{
				BoatControlGrid arrivals = LevelScreen.columns[level];

				// Increments have no upper bound; the totals row rises with the wave so the two
				// stay in step.
				arrivals.setCell(waveIndex, 1, arrivals.getCell(waveIndex, 1) + 1);
				arrivals.setCell(arrivals.grid.length - 1, 1, arrivals.getCell(arrivals.grid.length - 1, 1) + 1);

				refreshWave();
				break;
			}

			case 37: // backward 2
			{
				BoatControlGrid arrivals = LevelScreen.columns[level];

				if (arrivals.getCell(waveIndex, 2) > 0)
				{
					arrivals.setCell(waveIndex, 2, arrivals.getCell(waveIndex, 2) - 1);
					arrivals.setCell(arrivals.grid.length - 1, 2, arrivals.getCell(arrivals.grid.length - 1, 2) - 1);
					refreshWave();
				}

				break;
			}

			case 39: // forward 2
			{
				BoatControlGrid arrivals = LevelScreen.columns[level];

				arrivals.setCell(waveIndex, 2, arrivals.getCell(waveIndex, 2) + 1);
				arrivals.setCell(arrivals.grid.length - 1, 2, arrivals.getCell(arrivals.grid.length - 1, 2) + 1);

				refreshWave();
				break;
			}

			case 41: // backward 3
			{
				BoatControlGrid arrivals = LevelScreen.columns[level];

				if (arrivals.getCell(waveIndex, 3) > 0)
				{
					arrivals.setCell(waveIndex, 3, arrivals.getCell(waveIndex, 3) - 1);
					arrivals.setCell(arrivals.grid.length - 1, 3, arrivals.getCell(arrivals.grid.length - 1, 3) - 1);
					refreshWave();
				}

				break;
			}

			case 43: // forward 3
			{
				BoatControlGrid arrivals = LevelScreen.columns[level];

				arrivals.setCell(waveIndex, 3, arrivals.getCell(waveIndex, 3) + 1);
				arrivals.setCell(arrivals.grid.length - 1, 3, arrivals.getCell(arrivals.grid.length - 1, 3) + 1);

				refreshWave();
				break;
			}

			// 37 + 8 is 45 and 39 + 8 is 47. Wave time in column 0 has no total, so only the
			// wave's own cell changes, and it never goes below 0.
			case 37 + 8: // wave time -
			{
				BoatControlGrid arrivals = LevelScreen.columns[level];

				if (arrivals.getCell(waveIndex, 0) > 0)
				{
					arrivals.setCell(waveIndex, 0, arrivals.getCell(waveIndex, 0) - 1);
					refreshWave();
				}

				break;
			}

			case 39 + 8: // wave time +
			{
				BoatControlGrid arrivals = LevelScreen.columns[level];

				arrivals.setCell(waveIndex, 0, arrivals.getCell(waveIndex, 0) + 1);
				refreshWave();
				break;
			}

			case 7: // finish last wave
			{
				BoatControlGrid arrivals = LevelScreen.columns[level];

				// Runs only when a wave follows the selected one. With grid.length 5 and waveIndex
				// 1, rows 2 and 3 are zeroed and their counts are subtracted from row 4, so the
				// selected wave becomes the last one with nonzero counts.
				if (waveIndex + 1 < arrivals.grid.length - 1)
				{
					for (int i = waveIndex + 1; i < arrivals.grid.length - 1; i++)
					{
						arrivals.setCell(arrivals.grid.length - 1, 1, arrivals.getCell(arrivals.grid.length - 1, 1) - arrivals.getCell(i, 1));
						arrivals.setCell(i, 1, 0);

						arrivals.setCell(arrivals.grid.length - 1, 2, arrivals.getCell(arrivals.grid.length - 1, 2) - arrivals.getCell(i, 2));
						arrivals.setCell(i, 2, 0);

						arrivals.setCell(arrivals.grid.length - 1, 3, arrivals.getCell(arrivals.grid.length - 1, 3) - arrivals.getCell(i, 3));
						arrivals.setCell(i, 3, 0);

						// Emptied waves take the current wave's time
						arrivals.setCell(i, 0, arrivals.getCell(waveIndex, 0));
					}

					refreshWave();
				}
				break;
			}

			case 12: // level up
			{
				if (level < 10)
				{
					level++;
					// The wave resets to 0 because the new level's grid may have fewer rows than
					// the old one.
					waveIndex = 0;
					refreshWave();
					// Going up never reaches 0, so the Tutorial caption appears only in the
					// level-down branch and in onSuspend.
					getLabel(11).setText("Difficulty " + level);
				}
				break;
			}

			case 13: // level down
			{
				if (level > 0)
				{
					level--;
					waveIndex = 0;
					refreshWave();
					getLabel(11).setText(level == 0 ? "Tutorial" : ("Difficulty " + level));
				}
				break;
			}

			case 16: // [1][0] -
			{
				// Subtracts 10 only while the value is above 10, so 25 goes to 15 and then to 5,
				// and a value of 10 or less stays put. The label is refreshed either way. Every
				// stageTable pair below works the same way, and its plus button adds 10 without
				// limit.
				if (com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][0] > 10)
					com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][0] -= 10;
				getLabel(14).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][0]);

				break;
			}

			case 15: // [1][0] +
			{
				com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][0] += 10;
				getLabel(14).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][0]);
				break;
			}

			case 19: // [1][1] -
			{
				if (com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][1] > 10)
					com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][1] -= 10;
				getLabel(17).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][1]);

				break;
			}

			case 18: // [1][1] +
			{
				com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][1] += 10;
				getLabel(17).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][1]);
				break;
			}

			case 22: // [0][0] -
			{
				if (com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][0] > 10)
					com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][0] -= 10;
				getLabel(20).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][0]);

				break;
			}

			case 21: // [0][0] +
			{
				com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][0] += 10;
				getLabel(20).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][0]);
				break;
			}

			case 25: // [0][1] -
			{
				if (com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][1] > 10)
					com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][1] -= 10;
				getLabel(23).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][1]);

				break;
			}

			case 24: // [0][1] +
			{
				com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][1] += 10;
				getLabel(23).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][1]);

				break;
			}

			case 28: // [2][0] -
			{
				if (com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][0] > 10)
					com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][0] -= 10;
				getLabel(26).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][0]);

				break;
			}

			case 27: // [2][0] +
			{
				com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][0] += 10;
				getLabel(26).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][0]);
				break;
			}

			case 30: // [2][1] -
			{
				if (com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][1] > 10)
					com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][1] -= 10;
				getLabel(29).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][1]);

				break;
			}

			case 31: // [2][1] +
			{
				com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][1] += 10;
				getLabel(29).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][1]);

				break;
			}

			case 50: // camera +
			{
				// The camera counter moves only within 0..4.
				if (com.solsatra.android.GAND.minigame.LevelScreen.sharedCounter < 4)
				{
					com.solsatra.android.GAND.minigame.LevelScreen.sharedCounter++;
					getLabel(49).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.sharedCounter);
				}
				break;
			}
			case 51: // camera -
			{
				if (com.solsatra.android.GAND.minigame.LevelScreen.sharedCounter > 0)
				{
					com.solsatra.android.GAND.minigame.LevelScreen.sharedCounter--;
					getLabel(49).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.sharedCounter);
				}
				break;
			}

			case 54: // difficulty up
			{
				if (difficulty < 10)
				{
					difficulty++;
					// The new difficulty is passed to LevelScreen.setLevel on every press.
					com.solsatra.android.GAND.minigame.LevelScreen.setLevel(difficulty);
					getLabel(53).setLocalizedText(difficulty);
				}
				break;
			}

			case 55: // difficulty down
			{
				// The lower bound is 1, so these buttons can never bring back the starting value
				// of 0.
				if (difficulty > 1)
				{
					difficulty--;
					com.solsatra.android.GAND.minigame.LevelScreen.setLevel(difficulty);
					getLabel(53).setLocalizedText(difficulty);
				}
				break;
			}

			default:
				break;
		}
	}

	@Override
	public final void onSuspend() {
		// Sets the captions and arrow glyphs for the button pairs and shows the values currently
		// held in the static tables, so the labels match earlier edits whenever this runs.
		getLabel(2).setText("Boat control minigame settings.");

		getLabel(48).setText("Camera:");
		getTextItem(50).setText(">");
		getTextItem(51).setText("<");
		getLabel(49).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.sharedCounter);

		// Level settings
		getTextItem(12).setText(">");
		getTextItem(13).setText("<");
		getLabel(11).setText(level == 0 ? "Tutorial" : ("Difficulty " + level));

		// Waves
		getTextItem(9).setText(">");
		getTextItem(10).setText("<");
		getLabel(46).setText("Wave time: ");

		getTextItem(47).setText(">");
		getTextItem(45).setText("<");

		getLabel(34).setText("Submarine: ");
		getTextItem(35).setText(">");
		getTextItem(33).setText("<");

		getLabel(38).setText("Big boat: ");
		getTextItem(39).setText(">");
		getTextItem(37).setText("<");

		getLabel(42).setText("Small boat: ");
		getTextItem(43).setText(">");
		getTextItem(41).setText("<");

		// Stage table
		getTextItem(31).setText(">");
		getTextItem(30).setText("<");
		getTextItem(27).setText(">");
		getTextItem(28).setText("<");

		getTextItem(18).setText(">");
		getTextItem(19).setText("<");

		getTextItem(15).setText(">");
		getTextItem(16).setText("<");

		getTextItem(21).setText(">");
		getTextItem(22).setText("<");

		getTextItem(24).setText(">");
		getTextItem(25).setText("<");

		// Difficulty
		getTextItem(54).setText(">");
		getTextItem(55).setText("<");
		getLabel(52).setText("Difficulty:");
		getLabel(53).setLocalizedText(difficulty);

		// Buttons
		getTextItem(7).setText("Last wave");

		// Stage table labels and values
		getLabel(5).setText("Fade time: ");
		getLabel(4).setText("Speed: ");
		getLabel(6).setText("Count: ");

		// The value labels follow the button pairs: 26 and 29 show stageTable[2], 14 and 17 show
		// [1], and 20 and 23 show [0].
		getLabel(26).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][0]);
		getLabel(29).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[2][1]);
		getLabel(14).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][0]);
		getLabel(17).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[1][1]);
		getLabel(20).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][0]);
		getLabel(23).setLocalizedText(com.solsatra.android.GAND.minigame.LevelScreen.stageTable[0][1]);

		refreshWave();
	}
}
