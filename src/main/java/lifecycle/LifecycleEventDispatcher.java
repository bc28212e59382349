/*
 * Process-wide singleton that passes each lifecycle event to every registered listener, in the
 * order they were added, on the caller's thread. Listeners can only be added, and a listener added
 * twice is called twice.
 */
package lifecycle;

import com.jalvibex.library.lifecycle.LifecycleEventTypes;

import java.util.concurrent.CopyOnWriteArrayList;

public class LifecycleEventDispatcher
{
    public interface Listener
    {
        void onLifecycleEvent(LifecycleEventTypes type);
    }

    private static final LifecycleEventDispatcher instance = new LifecycleEventDispatcher();

    /**
     * Copy-on-write lets a listener be added while a dispatch is iterating; that dispatch keeps
     * its snapshot, so the new listener sees only later events.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public static LifecycleEventDispatcher getInstance()
    {
        return instance;
    }

    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    public void dispatch(LifecycleEventTypes type)
    {
        for (Listener listener : listeners)
        {
            listener.onLifecycleEvent(type);
        }
    }
}
