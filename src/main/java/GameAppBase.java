import com.sincetimes.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Application entry point; it runs the launch billing check and then shows the game canvas.
 */
public class GameAppBase extends MIDlet {
    public GameCanvas gameCanvas;
  
    /**
     * Static, so the billing check runs once per class load and not again each time the app
     * resumes from pause.
     */
    static private boolean isMasTrialStarted=false;
    
    protected void startApp() throws MIDletStateChangeException {
        if(!isMasTrialStarted){
            // A refused check ends the MIDlet before any canvas is built.
            if (!TrialOnLaunches.checkOnLaunchesBilling(this)) {
                notifyDestroyed();
                return;
            }
            isMasTrialStarted=true;
        }
        startGameCanvas();
    }

    protected void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        gameCanvas = null;
    }

    protected void startGameCanvas() throws MIDletStateChangeException {
        Displayable d = Display.getDisplay(this).getCurrent();
        
        // With no current displayable this is the first start; otherwise the screen shown before
        // the pause is still current. It is not set again: MicroEmulator answers setCurrent of the
        // current displayable with showNotify and then hideNotify, which closed the music again.
        if (d == null) {
            gameCanvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.setFullScreenMode(true);
            gameCanvas.resume();
        } else {
            if (d == gameCanvas) {
                gameCanvas.showNotify();
            }
        }
    }

    protected void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }
}
