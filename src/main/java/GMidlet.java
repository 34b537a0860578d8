/*
 * Creates the game canvas on the first startApp and shows it, pauses a running level when the
 * platform pauses, and stops the canvas loop before exit tells the platform it is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GMidlet extends MIDlet {
    /**
     * Demo mode runs the level timer at full speed. Nothing sets it.
     */
    static boolean demoMode = false;
    ImageLoader canvas;

    protected void startApp() {
        // startApp can run again after a pause, so the canvas and its thread are made only once.
        if (canvas == null) {
            canvas = new ImageLoader(this);
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        if (canvas.game != null) {
            canvas.game.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
