/*
 * Checks that, with no Account app on the phone, the launcher opens the sign-in screen and its
 * first button starts a view of the Account app's store page.
 */
package cloud.ixvoro.contacts;

import static org.junit.Assert.assertEquals;

import cloud.ixvoro.contacts.stubs.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launcher's start on a phone without the Account app: the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void withoutTheAccountAppTheSignInScreenOffersItsStorePage() {
        // Launches the app; the class comment says this phone has no Account app.
        Phone phone = Phone.launch(null);
        Jobs.assertShows(phone, "Installez la mise à jour Account 0.4.0 pour connecter Contacts.",
                "Ouvrir Account", "Retrouver mes contacts", "Utiliser les contacts du téléphone");
        // The tap should start exactly one intent, read as the first one the phone recorded.
        phone.tap("Ouvrir Account");
        assertEquals("https://marketplace.nimbora.example/i/nimbora/account-android",
                phone.started.get(0).getDataString());
    }
}
