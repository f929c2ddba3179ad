/*
 * MIDlet entry point that keeps static handles to itself and the Display so other code can switch
 * screens. The constructor loads the game config before any lifecycle call. The first startApp
 * creates and shows one GameCanvas and starts its thread. Later startApp calls only reload the
 * resources that pauseApp released. Any exception or error during start ends the app through
 * notifyDestroyed.
 */
package engine;

import exts.GameConfig;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class FunDoMIDlet extends MIDlet {

    private GameCanvas gameView;
    public static Display display;
    public static FunDoMIDlet instance;

    public FunDoMIDlet() {
        instance = this;
        GameConfig.load();
    }

    final protected void startApp() {
        try {
            if (display == null) {
                display = Display.getDisplay(this);
            }
            if (gameView == null) {
                gameView = new GameCanvas(this);
                FunDoMIDlet.setScreen(gameView);
                gameView.startThread();
            } else {
                // This is the resume path after pauseApp.
                gameView.reloadResources();
            }
        } catch (Exception e) {
            exitApp();
        } catch (Error e) {
            exitApp();
        }
    }

    final public void pauseApp() {
        if (gameView != null) {
            gameView.releaseResources();
        }
    }

    final public void destroyApp(boolean unconditional) {
    }

    final public void exitApp() {
        notifyDestroyed();
    }

    /**
     * This falls back to the static instance for the Display, so it also works before startApp has
     * set display, as long as the constructor has run.
     */
    public final static void setScreen(Displayable screen) {
        if (display == null) {
            display = Display.getDisplay(instance);
        }
        display.setCurrent(screen);
    }

    final public void openUrl(String url) {
        try {
            // A URL the platform cannot handle is ignored.
            platformRequest(url);
        } catch (ConnectionNotFoundException e) {
        }
    }
}
