/*
 * Entry point of the MIDlet. The constructor publishes the instance and its Display through static
 * fields. startApp builds and shows the single ChessCanvas once, and destroyApp stops that canvas
 * before telling the platform the MIDlet has ended.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet
{
    /** 当前的midlet引用 */
    static MainMidlet instance;

    /** 当前的应用程序Display */
    static Display display;

    /** ChessCanvas主屏幕 */
    private ChessCanvas screen;

    public MainMidlet()
    {
        instance = this;
        display = Display.getDisplay(this);
    }

    protected final void startApp()
    {
        // startApp also runs on resume after pauseApp; a non-null current displayable means the
        // canvas already exists, so it is not rebuilt.
        if(display.getCurrent() == null)
        {
            screen = new ChessCanvas();
            display.setCurrent(screen);
            screen.loadResources();
            screen.start();
        }
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        screen.stop();
        notifyDestroyed();
    }
}
