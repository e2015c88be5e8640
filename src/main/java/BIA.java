/*
 * MIDlet entry point: the first startApp creates the one GameCanvas, later calls keep it, and
 * destroyApp ends the MIDlet.
 */
import javax.microedition.midlet.MIDlet;

public final class BIA extends MIDlet {
    public static GameCanvas canvas;
    
    protected final void startApp() {
        if (BIA.canvas == null) {
            BIA.canvas = new GameCanvas(this);
        }
    }
    
    protected final void pauseApp() {
    }
    
    public final void destroyApp(final boolean unconditional) {
        this.notifyDestroyed();
    }
}
