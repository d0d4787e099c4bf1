/*
 * Creates one shared GameModel when the MIDlet first starts, passing the MIDlet in, then starts
 * the model's thread; pausing and destroying do nothing.
 */
package com.torretia.framework;

import javax.microedition.midlet.MIDlet;

/** Game Framework MIDlet.
 * @see GameModel
 */
public class GameFrameworkMIDlet extends MIDlet {
	public static GameModel model;

	public GameFrameworkMIDlet() {		
	}

	public void pauseApp() {
	}

	public void startApp() {
		// Because the model is static and checked here, a later startApp call reuses it rather
		// than starting a second thread.
		if( model == null ) {
			createModel();
		} 
	}
	
	public void createModel() {
		model = new GameModel( this );
		model.startThread();
	}

	public void destroyApp(boolean unconditional) {
	}
	
	
	
}
