package com.valnezo.solitaire;

import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Solitaire extends MIDlet {
	private Display display = null;
	private String recordStoreName = "solitairedata";
	public GameCanvas gameState;
	public StartScreen canvas = new StartScreen(this);
	public MenuScreen menu;
	
	protected void startApp() throws MIDletStateChangeException {
		//Turn on the light
		DeviceControl.setLights(0, 100);
		
		// startApp runs again after each pause, so the display is fetched only once.
		if (display == null) 
			display = Display.getDisplay(this);
		
		showScreen(canvas);
	}

	/**
	 * Saving on both pause and destroy keeps progress across interruptions and exit.
	 */
	protected void pauseApp() {
		saveGame();
		
	}

	protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		saveGame();
	}
	
	public void showScreen(Displayable s) {
		display.setCurrent(s);
	}
	
	public void showAlert(Alert a, Displayable s) {
		display.setCurrent(a, s);
	}

	/**
	 * The board's soft keys end here, from its timer, once it is idle and saved: back to the menu.
	 */
	public void handleExit(GameStore store) {
		menu.show();
	}
  
	public void saveGame() {
		// if we havent even got the game initialized, dont save it
		if (this.gameState == null)
			return;
		
		RecordStore recordStore = null;
		byte[] byteSource = null;

		// Local exception handler.
		try {
			// Gets current gamestate as byte array.
			byteSource = this.gameState.saveState();

			// Recordstore to write to.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			// The store holds one record: the first save adds it, and later saves overwrite the
			// newest one. Record IDs start at 1, so after one add getNextRecordID() is 2 and
			// record 1 is rewritten.
			if (recordStore.getNumRecords() < 1)
				recordStore.addRecord(byteSource, 0, byteSource.length);
			else
				// Only take the newest game record and overwrite it.
				recordStore.setRecord(recordStore.getNextRecordID() - 1, byteSource, 0, byteSource.length);
			
			// Close recordstore.
			recordStore.closeRecordStore();
		} catch (Exception e) {
			closeStore(recordStore);
		}
	}
	
	/**
	 * A failed save or load still closes the store that it opened.
	 */
	private void closeStore(RecordStore recordStore) {
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}
	  
	/**
	 * Returns true only if the newest record was read and passed to gameState.loadState. A missing
	 * store, no record or any exception, including a null gameState, gives false.
	 */
	public boolean loadGame() {
		RecordStore recordStore = null;
		byte[] data = null;

		// Local exception handler.
		try {

		  // Recordstore to look for stored items.
		  recordStore = RecordStore.openRecordStore(recordStoreName, false);
		  // Get an array of bytes with latest game data
		  data = recordStore.getRecord(recordStore.getNextRecordID()-1);
		  
		  // Load game state from a byte array
		  gameState.loadState(data);
		  recordStore.closeRecordStore();
		  return true;
		}
		catch (Exception e) 
		  { closeStore(recordStore); return false; }
	}
	
	/**
	 * Opened without create, so a missing store throws and counts as no saved game.
	 */
	public boolean hasSavedGame() {
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			int i = recordStore.getNumRecords();
			recordStore.closeRecordStore();
			if (i < 1)
				return false;
		} catch (RecordStoreNotOpenException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		}
		return true;
	}
}
