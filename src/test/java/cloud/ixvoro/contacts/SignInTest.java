package cloud.ixvoro.contacts;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @Test
    public void launcherWithoutAccountAppShowsSignIn() throws Exception {
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        for (int i = 0; i < 50; i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println(texts);
        assertTrue(texts.contains("Connectez votre compte dans Account."));
        assertTrue(texts.contains("Ouvrir Account"));
        assertTrue(texts.contains("Retrouver mes contacts"));
        assertTrue(texts.contains("Utiliser les contacts du téléphone"));
    }

    static void collect(View view, List<String> out) {
        if (view instanceof TextView text) out.add(text.getText().toString());
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
}
