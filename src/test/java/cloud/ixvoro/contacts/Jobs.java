package cloud.ixvoro.contacts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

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
