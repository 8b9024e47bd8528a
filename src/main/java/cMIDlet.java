import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet
{

    public static cMIDlet instance;

    public static GameScreen gameScreen;

    /**
     * Creates the game canvas on the first start; it makes itself current and runs its own thread.
     */
    protected final void startApp()
    {
        instance = this;
        if ( gameScreen == null )
        {
            gameScreen = new GameScreen();
        }
    }

    protected final void pauseApp()
    {
    }

    public final void destroyApp( boolean unconditional )
    {
        gameScreen.shutdown();
        notifyDestroyed();
    }
}
