/*
 * Hosts one process-wide contacts sync adapter: onCreate builds it once and onBind hands its
 * binder to the system. Each sync request either handles initialization, stops when contacts
 * permission is missing, or runs PhoneSync, storing a message under "error" in preferences and
 * raising the matching SyncResult counter on failure.
 */
package cloud.ixvoro.contacts;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

public class PhoneSyncService extends Service {
    private static Adapter adapter;

    /**
     * The adapter is static so every service instance shares one; synchronized keeps two from
     * being created at once.
     */
    @Override public synchronized void onCreate() {
        super.onCreate();
        if (adapter == null) adapter = new Adapter(getApplicationContext());
    }

    @Override public IBinder onBind(Intent intent) {
        return adapter.getSyncAdapterBinder();
    }

    private static final class Adapter extends AbstractThreadedSyncAdapter {
        Adapter(Context context) {
            // Auto-initialize is on and parallel syncs are off, so one account syncs at a time.
            super(context, true, false);
        }

        @Override public void onPerformSync(Account account, Bundle extras, String authority,
                ContentProviderClient provider, SyncResult result) {
            Context context = getContext();
            // An initialize request only marks the account syncable and turns automatic sync off
            // unless the "chosen" preference is set; no data moves.
            if (extras.getBoolean(ContentResolver.SYNC_EXTRAS_INITIALIZE)) {
                ContentResolver.setIsSyncable(account, authority, 1);
                if (!PhoneBook.prefs(context).getBoolean("chosen", false))
                    ContentResolver.setSyncAutomatically(account, authority, false);
                return;
            }
            if (!PhoneBook.permitted(context)) {
                fail(context, "Autorisez l’accès aux contacts dans Contacts.");
                result.stats.numAuthExceptions++;
                return;
            }
            try {
                new PhoneSync(context, account, provider).run(result);
            } catch (Jmap.AccountRequired required) {
                fail(context, required.getMessage());
                result.stats.numAuthExceptions++;
            } catch (IOException network) {
                fail(context, network.getMessage());
                result.stats.numIoExceptions++;
            } catch (Exception unexpected) {
                Log.w("IxvoroContacts", "sync failed", unexpected);
                fail(context, "Synchronisation interrompue.");
                result.databaseError = true;
            }
        }

        /**
         * PhoneSync.run removes this message after a later successful sync.
         */
        private static void fail(Context context, String message) {
            PhoneBook.prefs(context).edit().putString("error", message).apply();
        }
    }
}
