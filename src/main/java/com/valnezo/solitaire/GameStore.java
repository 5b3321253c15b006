package com.valnezo.solitaire;

/**
 * The board's store: saving is the one record that Solitaire.saveGame() writes.
 */
public class GameStore {
	private Solitaire game;

	public GameStore(Solitaire game) {
		this.game = game;
	}

	public void save() {
		game.saveGame();
	}
}
