package com.valnezo.solitaire;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The start screen: the title on the table. Any key shows the menu.
 */
public class StartScreen extends FullCanvas {
	private Solitaire game;

	public StartScreen(Solitaire game) {
		this.game = game;
	}

	public void paint(Graphics g) {
		g.setColor(0, 128, 0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
		g.drawString(StringTable.get(0), getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.BASELINE);
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		g.drawString(StringTable.get(1), getWidth() / 2, getHeight() / 2 + 20, Graphics.HCENTER | Graphics.BASELINE);
	}

	public void keyPressed(int code) {
		// The board, its store and the menu are made once in a run, on the first key. The board's
		// constructor sets game.gameState.
		if (game.menu == null) {
			new GameCanvas(game, new GameStore(game));
			game.menu = new MenuScreen(game);
		}
		game.menu.show();
	}
}
