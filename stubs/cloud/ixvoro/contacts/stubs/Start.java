/*
 * The start, a stand-in for a phone with Contacts on it: runs ContactsActivity on the stand-in phone.
 * It sets the phone up from the stand-ins (Phone.install; the Account app left out with
 * phone.account=none), launches the activity with the intent of the system property phone.intent,
 * then reads the user's actions, one a line, from standard input, and prints each settled screen
 * with a PNG of it. "open" is another app starting Contacts; "offline" and "online" take the
 * phone's network away and back.
 */
package cloud.ixvoro.contacts.stubs;

import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    private static final String HELP = "actions: tap <text> | hold <text> | type <field> <text> | "
            + "clear <field> | back | pull | scroll | index <letter> | allow | deny | open <intent> | "
            + "offline | online | quit";

    @Test
    public void run() throws Exception {
        JmapServer server = Phone.install(System.getProperty("phone.data", JmapServer.DATA),
                !"none".equals(System.getProperty("phone.account")), !Boolean.getBoolean("phone.signedOut"));
        try {
            Phone phone = Phone.launch(intent(System.getProperty("phone.intent", "")));
            File folder = new File("target/phone");
            System.out.println(HELP);
            print(phone, folder);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) continue;
                String verb = line.split(" ", 2)[0];
                String rest = line.substring(verb.length()).trim();
                System.out.println("> " + line);
                if (phone.activity.isFinishing() && !verb.matches("open|offline|online|quit")) {
                    System.out.println("Contacts is closed: open <intent>, offline, online or quit");
                    continue;
                }
                try {
                    switch (verb) {
                        case "tap" -> phone.tap(rest);
                        case "hold" -> phone.hold(rest);
                        case "type" -> phone.type(rest);
                        case "clear" -> phone.clear(rest);
                        case "back" -> phone.back();
                        case "pull" -> phone.pull();
                        case "scroll" -> phone.scroll();
                        case "index" -> phone.index(rest);
                        case "allow" -> phone.answer(true);
                        case "deny" -> phone.answer(false);
                        case "open" -> {
                            phone.close();
                            phone = Phone.launch(intent(rest));
                        }
                        case "offline" -> server.stop();
                        case "online" -> server.online();
                        case "quit" -> { return; }
                        default -> {
                            System.out.println(HELP);
                            continue;
                        }
                    }
                } catch (AssertionError missing) {
                    System.out.println(missing.getMessage().split("\n")[0]);
                    continue;
                }
                print(phone, folder);
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Phone phone, File folder) throws Exception {
        System.out.println("----------------------------------------");
        for (String line : phone.screen()) System.out.println(line);
        System.out.println("png: " + phone.png(folder).getPath());
        System.out.flush();
    }

    /**
     * "key=value" pairs separated by ";": action (a short name such as PICK, or a full one), data
     * (a URI), type (a MIME type); any other key is a string extra. Empty: as the launcher does.
     */
    static Intent intent(String spec) {
        if (spec.isBlank()) return null;
        Intent intent = new Intent();
        Uri data = null;
        String type = null;
        for (String pair : spec.split(";")) {
            String[] parts = pair.split("=", 2);
            String key = parts[0].trim();
            String value = parts.length > 1 ? parts[1].trim() : "";
            switch (key) {
                case "action" -> intent.setAction(value.contains(".") ? value
                        : "QUICK_CONTACT".equals(value) ? "android.provider.action.QUICK_CONTACT"
                        : "android.intent.action." + value);
                case "data" -> data = Uri.parse(value);
                case "type" -> type = value;
                default -> intent.putExtra(key, value);
            }
        }
        return intent.setDataAndType(data, type);
    }
}
