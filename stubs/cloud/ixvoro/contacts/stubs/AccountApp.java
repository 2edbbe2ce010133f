/*
 * Stand-in for the Account app (com.ixvoro.account), which a phone has and Robolectric lacks: a
 * sign-in service, plain, with no real sign-in. It installs the app's package with a launcher
 * activity, its session provider (content://com.ixvoro.account.session, method contacts-session)
 * and the Android account of type com.ixvoro.account, and issues a random bearer token that it
 * grants on the JMAP server stand-in. open() is the user signing in inside the Account app.
 */
package cloud.ixvoro.contacts.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.Base64;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public final class AccountApp {
    public static final String PACKAGE = "com.ixvoro.account";
    public static final String AUTHORITY = "com.ixvoro.account.session";
    public static final String TYPE = "com.ixvoro.account";

    /** The Account app of the phone, the last one installed. */
    public static AccountApp current;
    private final JmapServer server;
    private volatile String token;
    private volatile boolean signedIn;

    private AccountApp(JmapServer server, boolean signedIn) {
        this.server = server;
        this.signedIn = signedIn;
        token = issue();
    }

    public static AccountApp install(Application app, JmapServer server, boolean signedIn) {
        AccountApp account = new AccountApp(server, signedIn);
        current = account;
        Robolectric.setupContentProvider(Session.class, AUTHORITY).account = account;
        Account android = new Account(server.email(), TYPE);
        AccountManager manager = AccountManager.get(app);
        Shadows.shadowOf(manager).addAuthenticator(TYPE);
        Shadows.shadowOf(manager).addAccount(android);
        manager.setUserData(android, "subject", server.subject());
        ShadowPackageManager packages = Shadows.shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.name = "Account";
        packages.installPackage(info);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, launcher);
        return account;
    }

    /** The user signs in in the Account app; after a sign-out this issues a new token. */
    public void open() {
        if (!signedIn) token = issue();
        signedIn = true;
    }

    /** The user signs out: the provider answers sign_in_required and the server drops the token. */
    public void signOut() {
        signedIn = false;
        server.grant(null);
    }

    private String issue() {
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String issued = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        server.grant(issued);
        return issued;
    }

    /** The session provider that Contacts calls. */
    public static class Session extends ContentProvider {
        AccountApp account;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"contacts-session".equals(method)) return super.call(method, arg, extras);
            Bundle out = new Bundle();
            AccountApp app = account;
            if (app == null || !app.signedIn) {
                out.putString("error", "sign_in_required");
                return out;
            }
            out.putString("subject", app.server.subject());
            out.putString("access_token", app.token);
            out.putString("email", app.server.email());
            return out;
        }

        @Override
        public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
