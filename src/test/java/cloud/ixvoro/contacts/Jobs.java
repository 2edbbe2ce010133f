package cloud.ixvoro.contacts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import cloud.ixvoro.contacts.stubs.AccountApp;
import cloud.ixvoro.contacts.stubs.JmapServer;
import cloud.ixvoro.contacts.stubs.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The stand-in phone as the start sets it up: a fresh server, Account signed in, no permission; a
 * tall screen, so that a whole list is laid out, and real text measures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class Jobs {
    Application app;
    JmapServer server;
    AccountApp account;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Phone.install(JmapServer.DATA, true, true);
        account = AccountApp.current;
    }

    @After
    public void off() {
        server.stop();
    }

    /** The app's own JMAP client, signed in and connected. */
    Jmap connected() throws Exception {
        Jmap jmap = new Jmap(app);
        jmap.acquireSession();
        jmap.connect();
        return jmap;
    }

    /** A raw contact inserted as an app does, in the account (null: the phone's own). */
    long raw(String accountName, String accountType, String sourceId) {
        ContentValues values = new ContentValues();
        values.put(RawContacts.ACCOUNT_NAME, accountName);
        values.put(RawContacts.ACCOUNT_TYPE, accountType);
        values.put(RawContacts.SOURCE_ID, sourceId);
        return ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, values));
    }

    long row(long raw, String mime, String value) {
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, raw);
        values.put(Data.MIMETYPE, mime);
        values.put("data1", value);
        return ContentUris.parseId(app.getContentResolver().insert(Data.CONTENT_URI, values));
    }

    void allowContacts() {
        shadowOf(app).grantPermissions(PhoneBook.PERMISSIONS);
    }

    static Phone launch(Intent intent) {
        return Phone.launch(intent);
    }

    static void assertShows(Phone phone, String... texts) {
        for (String text : texts)
            assertTrue(text + " not in\n" + String.join("\n", phone.screen()), phone.shows(text));
    }

    static void assertHides(Phone phone, String... texts) {
        for (String text : texts)
            assertTrue(text + " in\n" + String.join("\n", phone.screen()), !phone.shows(text));
    }
}
