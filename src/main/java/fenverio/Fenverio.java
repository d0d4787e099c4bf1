/*
 * Builds the game and starts its thread on first start, passes later starts and pauses to the
 * game's view, and exits through the menu while the game is running.
 */
package fenverio;

import com.torretia.framework.GameFrameworkMIDlet;

import unnamed.BikeTrickGame;

public class Fenverio extends GameFrameworkMIDlet {

	public BikeTrickGame game;

	@Override
	public void startApp() {
		// startApp also runs on each resume, so the game is built only once.
		if (game == null) {
			game = new BikeTrickGame(this);
			game.startThread();
		}
		game.view.showNotify();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		// exitGame clears running before notifyDestroyed, which calls destroyApp again.
		if (BikeTrickGame.running)
			BikeTrickGame.menu.exitGame();
	}

	@Override
	public void pauseApp() {

		game.view.hideNotify();
	}

}
