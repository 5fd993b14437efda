package cat.util;

/**
 * Callbacks bracketing a thread's life, start and end.
 */
public interface ThreadLifeEventHandler
{
    /**
     * Handle the event when thread start.
     */
    public void onThreadStart();
    /**
     * Handle the event when thread end.
     */
    public void onThreadEnd();
}
