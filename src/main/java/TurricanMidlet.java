/*
 * Starts the application and keeps static references that other classes use: this instance, the
 * display, the canvas, and the paused flag that the canvas loop checks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TurricanMidlet
extends MIDlet
{
    public static TurricanMidlet instance;
    public static Display display;
    public static String appVersion;
    public static TurricanCanvas gameCanvas;
    public static boolean paused;

    public void startApp()
    {
        // startApp runs again on each resume, so the canvas is created and started only once and
        // later calls just clear paused.
        if (instance == null)
        {
            appVersion = getAppProperty("MIDlet-Version");
            if (appVersion == null)
            {
                appVersion = "V?.??";
            }

            System.getProperty("microedition.locale");

            getAppProperty("language_override");

            instance = this;

            gameCanvas = new TurricanCanvas();
            display = Display.getDisplay(this);
            display.setCurrent(gameCanvas);
            gameCanvas.start();
        }
        else
        {
            paused = false;
            GameCore.isMusicPlaying = false;
        }
    }

    public final void pauseApp()
    {
        // The canvas loop stops repainting while this is set.
        paused = true;
        GameCore.isMusicPlaying = false;
    }

    public void destroyApp(boolean unconditional)
    {
        gameCanvas = null;
    }

    public final void quit()
    {
        // destroyApp drops the canvas reference before the platform is told the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }
}
