package cloud.ixvoro.contacts.stubs;

import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Stand-in for the part of the phone's sync manager that the app calls and Robolectric leaves out:
 * sync status listeners. Robolectric's own shadow keeps the syncable, automatic and periodic
 * settings.
 */
@Implements(ContentResolver.class)
public class SyncManager extends ShadowContentResolver {
    private static final Map<Object, Listener> listeners = new ConcurrentHashMap<>();

    private record Listener(int mask, SyncStatusObserver observer) {}

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver observer) {
        Object handle = new Object();
        listeners.put(handle, new Listener(mask, observer));
        return handle;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        if (handle != null) listeners.remove(handle);
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        listeners.clear();
    }
}
