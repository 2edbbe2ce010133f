/*
 * Stand-in for the part of the phone's sync manager that the app calls and Robolectric leaves out:
 * sync status listeners, told when a pass starts and ends; and passes themselves. install() reads
 * the sync adapters that the manifest declares, as the system does, and initializes accounts whose
 * syncable state is unknown; requestSync then binds the adapter's service and drives it through
 * its binder, one pass at a time, with the contacts provider. Robolectric's own shadow keeps the
 * syncable, automatic and periodic settings. As the phone's content resolver, a call to an
 * authority that no provider holds throws, where Robolectric's returns null.
 */
package cloud.ixvoro.contacts.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

@Implements(ContentResolver.class)
public class SyncManager extends ShadowContentResolver {
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private static final Map<Object, Listener> listeners = new ConcurrentHashMap<>();
    private static final Map<String, Adapter> adapters = new HashMap<>();
    private static final Map<String, Pass> active = new ConcurrentHashMap<>();
    private static ExecutorService passes = Executors.newSingleThreadExecutor();

    private record Listener(int mask, SyncStatusObserver observer) {}

    private record Adapter(SyncAdapterType type, ISyncAdapter binder) {}

    /** A running pass: its adapter binder and the context the adapter reports to. */
    private static final class Pass extends ISyncContext.Stub {
        final CountDownLatch done = new CountDownLatch(1);
        ISyncAdapter adapter;

        @Override public void sendHeartbeat() {}

        @Override public void onFinished(SyncResult finished) {
            done.countDown();
        }
    }

    /** Reads the manifest's sync adapters and initializes the accounts that they serve. */
    public static void install(Application app) throws Exception {
        PackageManager packages = app.getPackageManager();
        List<SyncAdapterType> types = new ArrayList<>();
        for (ResolveInfo info : packages.queryIntentServices(new Intent("android.content.SyncAdapter")
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA)) {
            int xml = info.serviceInfo.metaData.getInt("android.content.SyncAdapter");
            try (XmlResourceParser parser = app.getResources().getXml(xml)) {
                while (parser.next() != XmlResourceParser.START_TAG) { }
                SyncAdapterType type = new SyncAdapterType(
                        parser.getAttributeValue(ANDROID, "contentAuthority"),
                        parser.getAttributeValue(ANDROID, "accountType"),
                        parser.getAttributeBooleanValue(ANDROID, "userVisible", true),
                        parser.getAttributeBooleanValue(ANDROID, "supportsUploading", true));
                types.add(type);
                // Bound once, as the system binds it, in what is a fresh process for the app: a
                // static that an earlier test's process left is dropped first.
                Class<? extends Service> kind = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                for (Field field : kind.getDeclaredFields())
                    if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                            && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                Intent bind = new Intent("android.content.SyncAdapter");
                Service service = Robolectric.buildService(kind, bind).create().get();
                adapters.put(type.authority + "/" + type.accountType,
                        new Adapter(type, ISyncAdapter.Stub.asInterface(service.onBind(bind))));
            }
        }
        setSyncAdapterTypes(types.toArray(new SyncAdapterType[0]));
        // A phone syncs automatically unless its user turns that off.
        ContentResolver.setMasterSyncAutomatically(true);
        for (SyncAdapterType type : types)
            for (Account account : AccountManager.get(app).getAccountsByType(type.accountType))
                if (ContentResolver.getIsSyncable(account, type.authority) < 0) {
                    Bundle initialize = new Bundle();
                    initialize.putBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE, true);
                    ContentResolver.requestSync(account, type.authority, initialize);
                }
    }

    /** As on a phone, a call to an authority that no provider holds throws (Robolectric's returns null). */
    @Override
    @Implementation
    protected Bundle call(Uri uri, String method, String arg, Bundle extras) {
        if (getProvider(uri) == null) throw new IllegalArgumentException("Unknown authority " + uri.getAuthority());
        return super.call(uri, method, arg, extras);
    }

    /**
     * Queues a pass as the system does: an initialize request always, others for a syncable
     * account when they are manual or automatic sync is on.
     */
    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        Adapter adapter = account == null ? null : adapters.get(authority + "/" + account.type);
        if (adapter == null) return;
        boolean initialize = extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE);
        boolean manual = extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL);
        Bundle copy = new Bundle(extras);
        passes.execute(() -> {
            if (!initialize && (ContentResolver.getIsSyncable(account, authority) <= 0 || !manual
                    && !(ContentResolver.getSyncAutomatically(account, authority)
                    && ContentResolver.getMasterSyncAutomatically()))) return;
            run(adapter, account, authority, copy);
        });
    }

    private static String key(Account account, String authority) {
        return account.name + "/" + account.type + "/" + authority;
    }

    private static void run(Adapter adapter, Account account, String authority, Bundle extras) {
        Pass pass = new Pass();
        pass.adapter = adapter.binder();
        String key = key(account, authority);
        active.put(key, pass);
        changed();
        try {
            asSystem(() -> pass.adapter.startSync(pass, authority, account, extras));
            pass.done.await(60, TimeUnit.SECONDS);
        } catch (Exception interrupted) {
            // A cancelled pass ends here.
        } finally {
            active.remove(key);
            changed();
        }
    }

    @Implementation
    protected static void cancelSync(Account account, String authority) {
        ShadowContentResolver.cancelSync(account, authority);
        Pass pass = account == null ? null : active.get(key(account, authority));
        if (pass == null) return;
        try {
            asSystem(() -> pass.adapter.cancelSync(pass));
        } catch (Exception ignored) {
            // The pass ends anyway.
        }
        pass.done.countDown();
    }

    private interface Call {
        void run() throws Exception;
    }

    /** Sync adapters take calls from the system only. */
    private static void asSystem(Call call) throws Exception {
        ShadowBinder.CallingIdentity before = ShadowBinder.setCallingIdentityForCurrentThread(
                ShadowBinder.CallingIdentity.newBuilder().setUid(Process.SYSTEM_UID)
                        .setPid(Process.myPid()).setUserHandle(Process.myUserHandle()).build());
        try {
            call.run();
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(before);
        }
    }

    @Implementation
    protected static boolean isSyncActive(Account account, String authority) {
        return account != null && active.containsKey(key(account, authority));
    }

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

    /** Tells the listeners of active syncs, on the pass's thread, as the system does off the main thread. */
    private static void changed() {
        for (Listener listener : listeners.values())
            if ((listener.mask() & ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE) != 0)
                listener.observer().onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
    }

    /** Waits until every queued pass has ended. */
    public static void await() {
        try {
            passes.submit(() -> {}).get(90, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // A stuck pass is left to its own timeout.
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        passes.shutdownNow();
        passes = Executors.newSingleThreadExecutor();
        listeners.clear();
        adapters.clear();
        active.clear();
    }
}
