/*
 * Runs the game as a full-screen canvas driven by a small state machine. start launches a thread
 * whose run first loads saved records, then requests a repaint and, outside loading, sleeps
 * frameDelay between repaints. When running turns false, it stops both music players and quits the
 * MIDlet. paint switches on the static state to show loading with splash screens, the menu text
 * panel, a block wipe, gameplay, a panning transition, or to end the loop. keyPressed and
 * keyReleased only set and clear held-key flags in GameCore, and paint reads them on the next
 * frame, while hideNotify and showNotify pause and resume repainting through
 * TurricanMidlet.paused.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;

public final class TurricanCanvas
        extends FullCanvas
        implements Runnable
{
    /**
     * Values held in state; paint draws nothing for any other value, and their order matters
     * because showNotify treats every value above STATE_TEXT_PANEL as in play.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_TEXT_PANEL = 2;
    private static final int STATE_PIXELIZATION = 5;
    private static final int STATE_STARTING = 6;
    private static final int STATE_PANNING = 9;
    private static final int STATE_EXIT_GAME = 10;

    private static final int DRAW_FLAGS = Graphics.TOP | Graphics.LEFT;

    public static Thread thread;

    public static boolean running;

    /**
     * Milliseconds slept before each repaint in run, except during loading, where repaints follow
     * one another without a pause.
     */
    public static int frameDelay = 24;

    /**
     * Static and shared: paint both reads it and moves it to the next state, and showNotify may
     * rewrite it.
     */
    public static int state = STATE_NONE;

    /**
     * Index-aligned with languageCodes; languageIndex picks an entry and is reset to 0 on the
     * first paint.
     */
    public static final String[] languageNames =
            {
                    "English",
                    "Fran\u93f0is",
                    "Italiano",
                    "Deutsch",
                    "Espa\u99c9l"
            };
    public static final String[] languageCodes =
            {
                    "en",
                    "fr",
                    "it",
                    "de",
                    "es"
            };

    public static int languageIndex;

    private boolean started;
    /**
     * Stays -1 until the first loading frame that does not finish; paint then stores the time and
     * measures both splash phases from it.
     */
    private long loadStartTime = -1;
    /**
     * Each splash image shows for this many milliseconds, so loading ends no sooner than twice
     * this unless a key is pressed.
     */
    private int loadDelay = 2000;

    private int lastKey;
    private int gameAction;

    /**
     * Set by any key press during loading; it cuts the splash phases short.
     */
    public boolean skipRequested = false;

    static
    {
        // Soft key labels per language; built but never used
        String[] selectLabels = new String[]{"Select", "S\u9598ect.", "Sel.", "Ausw.", "Selec."};
        String[] exitLabels = new String[]{"Exit", "Quitter", "Esci", "Beenden", "Salir"};
    }

    public final void start()
    {
        // running has to be true before the thread starts, or run would leave its loop at once.
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public final void hideNotify()
    {
        try
        {
            // Suspend repainting
            TurricanMidlet.paused = true;

            GameScreen.redrawRequired = true;
            GameScreen.lastMapZoom = -1;

            // Step the loading bar back
            if (state == STATE_LOADING)
            {
                // loadStep is the filled bar width in pixels: 90 drops to 79, 10 drops to 7, and 2
                // would go below zero, so it is clamped to 0.
                if (GameCore.loadStep > 79)
                {
                    GameCore.loadStep = 79;
                }
                else if ((GameCore.loadStep -= 3) < 0)
                {
                    GameCore.loadStep = 0;
                }
            }

            // Each player is stopped in its own try, so a failure on one still lets the other be
            // stopped.
            try
            {
                if (GameCore.bgMusicPlayer != null)
                {
                    GameCore.bgMusicPlayer.stop();
                }
            }
            catch (MediaException ignored)
            {
            }
            try
            {
                if (GameCore.bossMusicPlayer != null)
                {
                    GameCore.bossMusicPlayer.stop();
                }
            }
            catch (MediaException ignored)
            {
            }
            GameCore.isMusicPlaying = false;
        }
        catch (Exception ignored)
        {
        }
    }

    public final void showNotify()
    {
        if (started)
        {
            // When returning after run has begun, any state above STATE_TEXT_PANEL is handed to
            // menuScreen.openPauseMenu and the text panel takes over. Before started is set, nothing
            // is redirected.
            if ((state > STATE_TEXT_PANEL)
                    && (GameCore.menuScreen != null)
                    )
            {
                GameCore.menuScreen.openPauseMenu(state);
                state = STATE_TEXT_PANEL;
            }
        }

        // Resume repainting
        TurricanMidlet.paused = false;

        // Music is stopped here, not resumed; isMusicPlaying false and a musicStartDelay of 25 are
        // left for GameCore to act on.
        try
        {
            if (GameCore.bgMusicPlayer != null)
            {
                GameCore.bgMusicPlayer.stop();
            }
        }
        catch (MediaException ignored)
        {
        }
        try
        {
            if (GameCore.bossMusicPlayer != null)
            {
                GameCore.bossMusicPlayer.stop();
            }
        }
        catch (MediaException ignored)
        {
        }
        GameCore.isMusicPlaying = false;
        GameCore.musicStartDelay = 25;

        // Held flags are cleared only by keyReleased, so clearing all of them here drops presses
        // whose release came while the canvas was hidden, and no direction or fire stays stuck.
        GameCore.isLeftHeld = false;
        GameCore.isRightHeld = false;
        GameCore.isUpHeld = false;
        GameCore.isDownHeld = false;
        GameCore.isFireHeld = false;
        GameCore.isAltLeftSoftKeyHeld = false;
        GameCore.isLeftSoftKeyHeld = false;
        GameCore.isRightSoftKeyHeld = false;
        GameCore.isStarHeld = false;
    }

    public final void run()
    {
        // Records load before started is set, so a showNotify during that time redirects nothing
        // to the pause menu.
        GameCore.menuScreen.loadAllRecords();

        state = STATE_NONE;
        started = true;

        while (running)
        {
            // While paused, the loop neither sleeps nor repaints; it only checks the flags again.
            if (!TurricanMidlet.paused)
            {
                try
                {
                    // During loading there is no sleep, so paint, and with it loadNextResource, is
                    // called as often as the loop allows.
                    if (state != STATE_LOADING)
                    {
                        Thread.sleep(frameDelay);
                    }
                }
                catch (Exception sleepEx)
                {
                }
                try
                {
                    repaint();
                }
                catch (Exception repaintEx)
                {
                }
            }
        } // while (running)

        // Reached once paint in STATE_EXIT_GAME has cleared running.
        try
        {
            if (GameCore.bgMusicPlayer != null)
            {
                GameCore.bgMusicPlayer.stop();
            }
            if (GameCore.bossMusicPlayer != null)
            {
                GameCore.bossMusicPlayer.stop();
            }
        }
        catch (MediaException e)
        {
            e.printStackTrace();
        }

        // quit runs destroyApp and then tells the platform the MIDlet has ended.
        TurricanMidlet.instance.quit();
    } // run()


    public final void paint(Graphics g)
    {
        switch (state)
        {
            // The first paint only sets defaults and moves to loading; clearing fire and the right
            // soft key keeps a key held at launch from acting in the menu.
            case STATE_NONE:
                languageIndex = 0;
                GameCore.isRightSoftKeyHeld = false;
                GameCore.isFireHeld = false;
                state = STATE_LOADING;
                return;

            case STATE_LOADING:
                // A true result moves on to the text panel only once 2*loadDelay has passed or a
                // key was pressed. Otherwise the splashes below go on until then. If this is true
                // on the very first call, loadStartTime is still -1, so the elapsed value is the
                // whole clock and the wait is skipped.
                if (GameCore.loadNextResource())
                {
                    if (skipRequested | ((System.currentTimeMillis() - loadStartTime) >= (loadDelay * 2)))
                    {
                        state = STATE_TEXT_PANEL;
                        System.gc();
                        return;
                    }
                }
                if (loadStartTime == -1)
                {
                    loadStartTime = System.currentTimeMillis();
                }
                // First phase, for the first loadDelay ms: the first splash image centred on
                // white; without the image, the break leaves just the white screen.
                if ((skipRequested == false) && ((System.currentTimeMillis() - loadStartTime) < loadDelay))
                {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    if (GameCore.splashTHQImage != null)
                    {
                        g.drawImage(GameCore.splashTHQImage, (GameCore.screenWidth - GameCore.splashTHQImage.getWidth()) >> 1, (GameCore.screenHeight - GameCore.splashTHQImage.getHeight()) >> 1, DRAW_FLAGS);
                        return;
                    }
                    break;
                }
                // Second phase, from loadDelay to twice loadDelay: the first splash image is
                // dropped so its memory can be reclaimed, and the second splash shows.
                if ((skipRequested == false) && ((System.currentTimeMillis() - loadStartTime) >= loadDelay) && ((System.currentTimeMillis() - loadStartTime) < (loadDelay * 2)))
                {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    GameCore.splashTHQImage = null;
                    if (GameCore.splashTHQ2Image != null)
                    {
                        g.drawImage(GameCore.splashTHQ2Image, (GameCore.screenWidth - GameCore.splashTHQ2Image.getWidth()) >> 1, (GameCore.screenHeight - GameCore.splashTHQ2Image.getHeight()) >> 1, DRAW_FLAGS);
                        return;
                    }
                    break;
                }

                // Clear screen
                g.setColor(0x000000);
                // Reached after both phases or once a key skipped them: the loading screen with a
                // progress bar.
                g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);

                // Draw info panel
                if (GameCore.splashImage != null)
                {
                    g.drawImage(GameCore.splashImage, (GameCore.screenWidth) >> 1, (GameCore.screenHeight) >> 1, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (GameCore.logoImage != null)
                {
                    g.drawImage(GameCore.logoImage, (GameCore.screenWidth - GameCore.logoImage.getWidth()) >> 1, 0, DRAW_FLAGS);
                }
                g.setColor(0xffffff);
                // The text sits just above the bar, its bottom 5 px over the bar frame's top at
                // screenHeight - 18.
                g.drawString("\u52a0\u8f7d\u4e2d", GameCore.screenWidth / 2, GameCore.screenHeight - 18 - 5, Graphics.BOTTOM | Graphics.HCENTER);

                // Draw loading indicator
                g.setColor(MenuScreen.barShadowColor);
                // For a screen 176 px wide, (176 - 100) >> 1 = 38, so the frame spans 104 px from
                // x 36 and the fill starts at x 38; a loadStep of 100 fills it.
                g.fillRect(((GameCore.screenWidth - 100) >> 1) - 2, GameCore.screenHeight - 18, 104, 11);
                g.setColor(MenuScreen.barHighlightColor);
                g.fillRect((GameCore.screenWidth - 100) >> 1, GameCore.screenHeight - 16, GameCore.loadStep, 8);
                g.setColor(0);
                g.drawRect(((GameCore.screenWidth - 100) >> 1) - 2, GameCore.screenHeight - 18, 104, 11);
                return;

            case STATE_TEXT_PANEL:
                // With input active, only the first held flag in this fixed order is acted on per
                // frame. Flags cleared here act once per press. isUpHeld and isDownHeld are not
                // cleared, so up and down repeat every frame while held.
                if (GameCore.menuScreen.inputActive)
                {
                    if (GameCore.isFireHeld)
                    {
                        GameCore.isFireHeld = false;
                        GameCore.menuScreen.onSelectKey();
                    }
                    else if (GameCore.isRightSoftKeyHeld)
                    {
                        GameCore.isRightSoftKeyHeld = false;
                        // softKeysSwapped swaps the two soft keys. With it on, -7 goes back and -6 or
                        // -55 select; with it off, the roles reverse.
                        if (GameCore.softKeysSwapped)
                            GameCore.menuScreen.handleBack();
                        else
                            GameCore.menuScreen.onSelectKey();
                    }
                    else if (GameCore.isLeftHeld)
                    {
                        GameCore.isLeftHeld = false;
                    }
                    else if (GameCore.isRightHeld)
                    {
                        GameCore.isRightHeld = false;
                    }
                    else if (GameCore.isUpHeld)
                    {
                        GameCore.menuScreen.onUpKey();
                    }
                    else if (GameCore.isDownHeld)
                    {
                        GameCore.menuScreen.onDownKey();
                    }
                    else if ((GameCore.isAltLeftSoftKeyHeld) | (GameCore.isLeftSoftKeyHeld))
                    {
                        GameCore.isAltLeftSoftKeyHeld = false;
                        GameCore.isLeftSoftKeyHeld = false;
                        if (GameCore.softKeysSwapped)
                            GameCore.menuScreen.onSelectKey();
                        else
                            GameCore.menuScreen.handleBack();
                    }
                }
                else if ((GameCore.isLeftHeld == false)
                        && (GameCore.isRightHeld == false)
                        && (GameCore.isUpHeld == false)
                        && (GameCore.isDownHeld == false)
                        && (GameCore.isFireHeld == false)
                        )
                {
                    // Input is enabled only once no direction or fire flag is held, so a key still
                    // down from the previous screen does not act on the panel at once.
                    GameCore.menuScreen.enableInput();
                }
                g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                GameCore.menuScreen.paint(g);
                return;

            case STATE_PIXELIZATION:

                g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                // pendingState counts wipe blocks in rows of screenWidth / 32 + 2; for width 176
                // that is 7, so block 9 is column 2, row 1, drawn at x 2 * 32 - 24 = 40, y 32.
                g.drawImage(GameCore.blockImage,
                        (GameCore.pendingState % ((GameCore.screenWidth / 32) + 2) * 32) - 24,
                        (GameCore.pendingState / ((GameCore.screenWidth / 32) + 2) * 32),
                        DRAW_FLAGS);
                g.setColor(0xFF0000);

                // The text is redrawn in red at the screen centre on every wipe frame, over the
                // blocks drawn so far.
                g.drawString("\u6218\u6597\u7ed3\u675f", GameCore.screenWidth / 2, GameCore.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                GameCore.pendingState++;

                // For 176x208 the limit is 7 * (6 + 2) = 56, so the wipe ends on the frame where
                // pendingState reaches 57; mode 1 then enters game state 3 and plays, and other
                // modes reset the counter and return to the panel.
                if (GameCore.pendingState > ((GameCore.screenWidth / 32) + 2) * ((GameCore.screenHeight / 32) + 2))
                {
                    if (GameScreen.mode == 1)
                    {
                        GameCore.gameScreen.enterState(3);
                        state = STATE_STARTING;
                    }
                    else
                    {
                        GameCore.pendingState = 0;
                        state = STATE_TEXT_PANEL;
                    }
                }
                try
                {
                    // The extra 10 ms sleep slows each wipe frame beyond the loop's frameDelay.
                    Thread.sleep(10);
                }
                catch (Exception e)
                {
                }
                return;

            case STATE_STARTING:

                // playMusic is called on every gameplay frame, with track 1 while bossAlert is set
                // and track 0 otherwise.
                if (GameScreen.bossAlert)
                {
                    GameCore.playMusic(1);
                }
                else
                {
                    GameCore.playMusic(0);
                }

                // Each frame first advances the game, then renders it straight to the screen.
                GameCore.gameScreen.update();
                GameCore.gameScreen.render(g);

                // The overlay text shows for the first 5000 ms after GameCore.startTime. Mode 0
                // shows quickPlayTitle. Otherwise stageTitles[state] is shown, with stageIndex
                // appended for state 0 and nothing shown for state 3.
                if ((System.currentTimeMillis() - GameCore.startTime) < (5000))
                {
                    g.setFont(MenuScreen.largeBoldFont);
                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    if (GameScreen.mode == 0)
                    {
                        GameCore.menuScreen.drawShadowedText(g, GameScreen.quickPlayTitle, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
                    }
                    else
                    {
                        if (GameScreen.state == 0)
                        {
                            GameCore.menuScreen.drawShadowedText(g, GameScreen.stageTitles[GameScreen.state] + " " + GameScreen.stageIndex, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
                        }
                        else if (GameScreen.state != 3)
                        {
                            GameCore.menuScreen.drawShadowedText(g, GameScreen.stageTitles[GameScreen.state], GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
                        }
                    }
                }
                return;

            case STATE_PANNING:
                try
                {
                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    GameCore.gameScreen.update();
                    // The game is rendered offscreen into buffer1; buffer1 fills the screen right
                    // of screenRight and buffer2 fills the part to its left.
                    GameCore.gameScreen.render(GameCore.buffer1.getGraphics());

                    g.setClip(GameCore.screenRight, 0, GameCore.screenWidth - GameCore.screenRight, GameCore.screenHeight);
                    g.drawImage(GameCore.buffer1, 0, 0, DRAW_FLAGS);

                    g.setClip(0, 0, GameCore.screenRight, GameCore.screenHeight);
                    g.drawImage(GameCore.buffer2, 0, 0, DRAW_FLAGS);
                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    if ((System.currentTimeMillis() - GameCore.startTime) < (5000))
                    {
                        g.setFont(MenuScreen.largeBoldFont);
                        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);

                        if (GameScreen.mode == 0)
                        {
                            GameCore.menuScreen.drawShadowedText(g, GameScreen.quickPlayTitle, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
                        }
                        else
                        {
                            if (GameScreen.state == 0)
                            {
                                GameCore.menuScreen.drawShadowedText(g, GameScreen.stageTitles[GameScreen.state] + " " + GameScreen.stageIndex, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
                            }
                            else if (GameScreen.state != 3)
                            {
                                GameCore.menuScreen.drawShadowedText(g, GameScreen.stageTitles[GameScreen.state], GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER, 0, 0xffffff);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }
                // This runs even when drawing failed, so the pan always advances and ends; for
                // width 176, going from 176 to below -32 in steps of 8 takes 27 frames, and
                // screenRight is then reset for the next pan.
                GameCore.screenRight -= 8;
                if (GameCore.screenRight < -32)
                {
                    GameCore.screenRight = GameCore.screenWidth;
                    state = STATE_STARTING;
                }
                return;

            case STATE_EXIT_GAME:
                // The run loop sees this after the current repaint and shuts down.
                running = false;
                return;
        }
    }


    /**
     * Keys act as held flags in GameCore: a press sets one and keyReleased clears the same one.
     * The mapping is 2 or UP to isUpHeld, 4 or LEFT to isLeftHeld, 6 or RIGHT to
     * isRightHeld, 8 or DOWN to isDownHeld, 5 or FIRE to isFireHeld, * to isStarHeld, -55 to
     * isAltLeftSoftKeyHeld, -7 to isRightSoftKeyHeld and -6 to isLeftSoftKeyHeld.
     */
    public final void keyPressed(int key)
    {
        // Mark request of skipping splash screens
        if (state == STATE_LOADING)
        {
            // Any key during loading counts as a request to skip, whatever else it does.
            skipRequested = true;
        }

        lastKey = key;

        switch (lastKey)
        {
            case -7:
                GameCore.isRightSoftKeyHeld = true;
                return;

            case -6:
                GameCore.isLeftSoftKeyHeld = true;
                return;

            default:
                // Codes not caught above are also turned into a game action, but digit keys are
                // matched first, so 2, 4, 5, 6 and 8 work whatever the device maps them to.
                gameAction = getGameAction(lastKey);

                switch (lastKey)
                {
                    case -55:
                        GameCore.isAltLeftSoftKeyHeld = true;
                        return;

                    case -7:
                        GameCore.isRightSoftKeyHeld = true;
                        return;

                    case -6:
                        GameCore.isLeftSoftKeyHeld = true;
                        return;

                    // The pound key and the digits 0, 1, 3, 7 and 9 set no flag.
                    case KEY_POUND:
                        return;

                    case KEY_STAR:
                        GameCore.isStarHeld = true;
                        return;

                    case KEY_NUM0:
                    case KEY_NUM1:
                        return;

                    case KEY_NUM2:
                        GameCore.isUpHeld = true;
                        return;

                    case KEY_NUM3:
                        return;

                    case KEY_NUM4:
                        GameCore.isLeftHeld = true;
                        return;

                    case KEY_NUM5:
                        GameCore.isFireHeld = true;
                        return;

                    case KEY_NUM6:
                        GameCore.isRightHeld = true;
                        return;

                    case KEY_NUM7:
                        return;

                    case KEY_NUM8:
                        GameCore.isDownHeld = true;
                        return;

                    case KEY_NUM9:
                        return;

                    default:
                        // Keys matched by neither their code nor a known game action are ignored.
                        switch (gameAction)
                        {
                            case UP:
                                GameCore.isUpHeld = true;
                                return;

                            case LEFT:
                                GameCore.isLeftHeld = true;
                                return;

                            case RIGHT:
                                GameCore.isRightHeld = true;
                                return;

                            case DOWN:
                                GameCore.isDownHeld = true;
                                return;

                            case FIRE:
                                GameCore.isFireHeld = true;
                                return;
                        }
                        return;
                }
        }
    } // keyPressed()


    public final void keyReleased(int key)
    {
        lastKey = key;
        // The release side mirrors keyPressed, so each flag is cleared by the same key that set
        // it; the game action is worked out first for every key.
        gameAction = getGameAction(lastKey);

        switch (lastKey)
        {
            case -55:
                GameCore.isAltLeftSoftKeyHeld = false;
                return;

            case -7:
                GameCore.isRightSoftKeyHeld = false;
                return;

            case -6:
                GameCore.isLeftSoftKeyHeld = false;
                return;

            case KEY_POUND:
                return;

            case KEY_STAR:
                GameCore.isStarHeld = false;
                return;

            case KEY_NUM0:
            case KEY_NUM1:
                return;

            case KEY_NUM2:
                GameCore.isUpHeld = false;
                return;

            case KEY_NUM3:
                return;

            case KEY_NUM4:
                GameCore.isLeftHeld = false;
                return;

            case KEY_NUM5:
                GameCore.isFireHeld = false;
                return;

            case KEY_NUM6:
                GameCore.isRightHeld = false;
                return;

            case KEY_NUM7:
                return;

            case KEY_NUM8:
                GameCore.isDownHeld = false;
                return;

            case KEY_NUM9:
                return;

            // As on press, only codes that are not digits or soft keys fall back to their game
            // action.
            default:
                switch (gameAction)
                {
                    case UP:
                        GameCore.isUpHeld = false;
                        return;

                    case LEFT:
                        GameCore.isLeftHeld = false;
                        return;

                    case RIGHT:
                        GameCore.isRightHeld = false;
                        return;

                    case DOWN:
                        GameCore.isDownHeld = false;
                        return;

                    case FIRE:
                        GameCore.isFireHeld = false;
                        return;
                }
                return;
        }
    } // keyReleased()
}
