/*
 * MIDlet entry point that stores itself in a static instance and builds the game canvas in its
 * constructor. startApp starts the canvas thread and then shows the canvas, and exitGame ends the
 * app through the stored instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EmpireMessager extends MIDlet {
    private GameCanvas canvas;
    public Display display;
    public static EmpireMessager instance;

    public EmpireMessager() {
        instance = this;
        this.display = Display.getDisplay(this);
        this.canvas = new GameCanvas(this);
    }

    @Override
    public void startApp() {
        canvas.startThread();
        display.setCurrent(canvas);
    }

    @Override
    public void pauseApp() {
    }

    @Override
    public void destroyApp(boolean unconditional) {
    }

    /**
     * This is static so it needs no reference, but it relies on the constructor having set
     * instance.
     */
    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
