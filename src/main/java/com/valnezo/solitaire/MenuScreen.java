package com.valnezo.solitaire;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The game's menu. Continue is offered while a saved game exists; the draw and sound items name
 * the mode in force.
 */
public class MenuScreen extends List implements CommandListener {
	private Solitaire game;
	// 1 while Continue is left out, so that each item keeps its number.
	private int first;

	public MenuScreen(Solitaire game) {
		super(StringTable.get(0), List.IMPLICIT);
		this.game = game;
		setCommandListener(this);
	}

	public void show() {
		while (size() > 0)
			delete(0);
		first = game.hasSavedGame() ? 0 : 1;
		if (first == 0)
			append(StringTable.get(2), null);
		append(StringTable.get(3), null);
		append(StringTable.get(game.gameState.getDrawOne() ? 4 : 5), null);
		append(StringTable.get(game.gameState.getVolume() > 0 ? 6 : 7), null);
		append(StringTable.get(8), null);
		game.showScreen(this);
	}

	public void commandAction(Command c, Displayable d) {
		GameCanvas board = game.gameState;
		switch (getSelectedIndex() + first) {
		case 0:
			if (!game.loadGame()) {
				game.showAlert(new Alert(null, StringTable.get(9), null, AlertType.ERROR), this);
				return;
			}
			// loadState brings the animation and drag flags back as saved.
			board.stopAnimation();
			board.resetSelection();
			game.showScreen(board);
			break;
		case 1:
			board.newGame();
			game.showScreen(board);
			break;
		case 2:
			board.setDrawOne(!board.getDrawOne());
			show();
			break;
		case 3:
			board.setVolume(board.getVolume() > 0 ? 0 : 128);
			show();
			break;
		case 4:
			game.saveGame();
			game.notifyDestroyed();
			break;
		}
	}
}
