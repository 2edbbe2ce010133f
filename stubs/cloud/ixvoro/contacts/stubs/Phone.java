/*
 * Stand-in for the phone's screen and touch, which Robolectric lacks: it sets the phone up from the
 * other stand-ins, launches ContactsActivity, lets the main looper and the app's background jobs
 * settle, reads what is on screen (texts, the open sheet, notices, started activities, permission
 * requests, the result) and acts as the user (tap, long press, type, clear, back, pull, scroll, a
 * touch on the index, allow, deny) or as another app that starts Contacts. It plays the phone and
 * the user, and nothing of the app.
 */
package cloud.ixvoro.contacts.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import cloud.ixvoro.contacts.ContactsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

public final class Phone {
    private final ActivityController<ContactsActivity> controller;
    public final ContactsActivity activity;
    /** What happened since the last look: started activities and the permission request. */
    private final List<String> events = new ArrayList<>();
    public final List<Intent> started = new ArrayList<>();
    private ShadowActivity.PermissionsRequest answered;
    private Runnable away;
    private int shots;

    private Phone(Intent intent) {
        controller = Robolectric.buildActivity(ContactsActivity.class, intent);
        activity = controller.get();
        controller.setup();
        settle();
    }

    /**
     * Sets the phone up from the stand-ins: its contacts database, the JMAP server replacement
     * loaded from the data file, the Account app if it is installed (signed in or not), the sync
     * manager, and the
     * phone's own contacts app beside this one, so that the system asks which app opens a contact.
     */
    public static JmapServer install(String data, boolean accountApp, boolean signedIn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContactsDatabase.install();
        JmapServer server = JmapServer.start(Path.of(data));
        if (accountApp) AccountApp.install(app, server, signedIn);
        SyncManager.install(app);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName contacts = new ComponentName("com.android.contacts", "com.android.contacts.Contacts");
        packages.addActivityIfNotPresent(contacts);
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        packages.addIntentFilterForActivity(contacts, view);
        packages.setShouldShowActivityChooser(true);
        return server;
    }

    /** Launches ContactsActivity with the intent, as the launcher does when it is null. */
    public static Phone launch(Intent intent) {
        return new Phone(intent == null ? new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER) : intent);
    }

    /** Another app comes to the front: the open sheet goes with the activity, which is destroyed. */
    public void close() {
        Dialog sheet = sheet();
        if (sheet != null) sheet.dismiss();
        if (away == null) controller.pause().stop();
        controller.destroy();
    }

    /**
     * Lets the main looper and the app's jobs run: each round waits for the app's worker threads
     * and the sync manager's passes, then runs the main looper over 100 ms; 1.3 s in all.
     */
    public Phone settle() {
        for (int round = 0; round < 13; round++) {
            drain("worker");
            drain("photoWorker");
            SyncManager.await();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // A permission request is told below.
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) continue;
            started.add(intent);
            events.add("started: " + describe(intent));
            if (AccountApp.PACKAGE.equals(intent.getPackage()) || intent.getComponent() != null
                    && AccountApp.PACKAGE.equals(intent.getComponent().getPackageName()))
                visitAccount();
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != answered)
            events.add("permission request: " + String.join(", ", request.requestedPermissions));
        return this;
    }

    private void drain(String name) {
        try {
            Field field = ContactsActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            ((ExecutorService) field.get(activity)).submit(() -> {}).get(20, TimeUnit.SECONDS);
        } catch (Exception shutDown) {
            // The activity was destroyed: its workers take no more jobs.
        }
    }

    /** The Account app came to the front: the user signs in there, then comes back with back. */
    private void visitAccount() {
        controller.pause().stop();
        if (AccountApp.current != null) AccountApp.current.open();
        events.add("Account is open: signed in; back returns to Contacts");
        away = () -> controller.restart().resume();
    }

    private static String describe(Intent intent) {
        String text = intent.getAction() == null ? "" : intent.getAction();
        if (intent.getPackage() != null) text += " package " + intent.getPackage();
        if (intent.getComponent() != null) text += " " + intent.getComponent().flattenToShortString();
        if (intent.getData() != null) text += " " + intent.getData();
        if (intent.getType() != null) text += " type " + intent.getType();
        return text.trim();
    }

    private Dialog sheet() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != null && latest.isShowing() ? latest : null;
    }

    private View root() {
        Dialog sheet = sheet();
        return sheet != null ? sheet.getWindow().getDecorView() : activity.getWindow().getDecorView();
    }

    /** The visible texts in order, then the sheet, the notice and what happened. */
    public List<String> screen() {
        List<String> lines = new ArrayList<>();
        TextView notice = null;
        for (View view : visible(activity.getWindow().getDecorView())) {
            if (isToast(view)) {
                notice = (TextView) view;
                continue;
            }
            describe(view, lines, "");
        }
        Dialog sheet = sheet();
        if (sheet != null)
            for (View view : visible(sheet.getWindow().getDecorView())) describe(view, lines, "sheet: ");
        if (notice != null && !notice.getText().toString().isEmpty())
            lines.add("notice: " + notice.getText());
        lines.addAll(events);
        if (activity.isFinishing()) {
            Intent result = shadowOf(activity).getResultIntent();
            lines.add("finished: " + (shadowOf(activity).getResultCode() == Activity.RESULT_OK
                    ? "RESULT_OK" : "RESULT_CANCELED") + (result == null || result.getData() == null
                    ? "" : " " + result.getData()));
        }
        return lines;
    }

    /** The app's notice: a raised text that announces itself, fading with its alpha. */
    private static boolean isToast(View view) {
        return view instanceof TextView && !(view instanceof EditText) && view.getElevation() > 0
                && view.getAccessibilityLiveRegion() == View.ACCESSIBILITY_LIVE_REGION_POLITE;
    }

    private static void describe(View view, List<String> lines, String prefix) {
        if (view instanceof Switch button) {
            lines.add(prefix + "switch " + button.getContentDescription() + ": "
                    + (button.isChecked() ? "on" : "off") + (button.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof EditText field) {
            lines.add(prefix + "[" + field.getHint() + "] " + field.getText());
        } else if (view instanceof TextView text) {
            if (!text.getText().toString().isEmpty()) lines.add(prefix + text.getText());
        } else if (view.getContentDescription() != null && !hasText(view)) {
            lines.add(prefix + "(" + view.getContentDescription() + ")");
        }
    }

    private static boolean hasText(View view) {
        if (view instanceof TextView) return true;
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) if (hasText(group.getChildAt(i))) return true;
        return false;
    }

    /** Views that the user sees: shown, not transparent, in drawing order. */
    private static List<View> visible(View root) {
        List<View> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View view, List<View> out) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0.01f) return;
        out.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }

    public boolean shows(String text) {
        for (String line : screen()) if (line.contains(text)) return true;
        return false;
    }

    private View find(String text) {
        View found = null;
        for (View view : visible(root())) {
            CharSequence shown = view instanceof TextView label && !(view instanceof EditText)
                    ? label.getText() : view.getContentDescription();
            if (shown == null) continue;
            if (shown.toString().equals(text)) return view;
            if (found == null && shown.toString().startsWith(text)) found = view;
        }
        if (found == null) throw new AssertionError("Not on screen: " + text + "\n" + String.join("\n", screen()));
        return found;
    }

    /** The view of the text, or its nearest ancestor that takes the gesture. */
    private View nearest(String text, java.util.function.Predicate<View> takes) {
        View view = find(text);
        while (!takes.test(view) && view.getParent() instanceof View parent) view = parent;
        return view;
    }

    /** Taps the nearest clickable view of a text or content description, in the sheet if one is open. */
    public Phone tap(String text) {
        events.clear();
        nearest(text, View::isClickable).performClick();
        return settle();
    }

    public Phone hold(String text) {
        events.clear();
        nearest(text, View::isLongClickable).performLongClick();
        return settle();
    }

    /** The field whose hint, description or label (a text beside it in its row) is the name. */
    private EditText field(String name) {
        List<View> views = visible(root());
        for (View view : views)
            if (view instanceof EditText field && (name.equals(String.valueOf(field.getHint()))
                    || name.equals(String.valueOf(field.getContentDescription())))) return field;
        for (View view : views)
            if (view instanceof TextView label && !(view instanceof EditText)
                    && name.equals(label.getText().toString()) && view.getParent() instanceof ViewGroup row)
                for (int i = 0; i < row.getChildCount(); i++)
                    if (row.getChildAt(i) instanceof EditText field) return field;
        return null;
    }

    private EditText requireField(String name) {
        EditText field = field(name);
        if (field == null) throw new AssertionError("No field: " + name + "\n" + String.join("\n", screen()));
        return field;
    }

    /**
     * Types the text at the end of the field. The field is not focused: a focused search field in
     * the list's header makes each layout of the list move focus, and relayout, without end.
     */
    public Phone type(String name, String text) {
        events.clear();
        requireField(name).append(text);
        return settle();
    }

    public Phone clear(String name) {
        events.clear();
        requireField(name).setText("");
        return settle();
    }

    /** "type" with the field name and the text in one line: the longest field name that fits. */
    public Phone type(String line) {
        String[] words = line.split(" ");
        for (int end = words.length - 1; end > 0; end--) {
            String name = String.join(" ", java.util.Arrays.copyOfRange(words, 0, end));
            if (field(name) != null)
                return type(name, String.join(" ", java.util.Arrays.copyOfRange(words, end, words.length)));
        }
        throw new AssertionError("No field in: " + line);
    }

    public Phone back() {
        events.clear();
        Dialog sheet = sheet();
        if (away != null) {
            away.run();
            away = null;
        } else if (sheet != null) {
            sheet.cancel();
        } else {
            activity.onBackPressed();
        }
        return settle();
    }

    /** A real drag down the list, from under the bar, far enough to refresh. */
    public Phone pull() {
        View decor = activity.getWindow().getDecorView();
        return drag(decor.getHeight() * 0.3f, decor.getHeight() * 0.9f, 0);
    }

    /** A real drag up the list of about one screen, held still before the lift, so with no fling. */
    public Phone scroll() {
        View decor = activity.getWindow().getDecorView();
        return drag(decor.getHeight() * 0.9f, decor.getHeight() * 0.1f, 200);
    }

    private Phone drag(float from, float to, long still) {
        events.clear();
        View decor = activity.getWindow().getDecorView();
        float x = decor.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, from, 0));
        for (int step = 1; step <= 20; step++)
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16,
                    MotionEvent.ACTION_MOVE, x, from + step * (to - from) / 20, 0));
        long up = down + 320 + still;
        decor.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_MOVE, x, to, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, up + 80, MotionEvent.ACTION_UP, x, to, 0));
        return settle();
    }

    /**
     * A touch on the alphabetical index at the letter's slot, then a lift. The index draws A to Z
     * and # in equal slots between 8 dp paddings.
     */
    public Phone index(String letter) {
        events.clear();
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
        int slot = letters.indexOf(letter.toUpperCase());
        if (letter.length() != 1 || slot < 0) throw new AssertionError("No letter on the index: " + letter);
        View index = find("Index alphabétique");
        float padding = 8 * activity.getResources().getDisplayMetrics().density;
        int[] at = new int[2];
        index.getLocationInWindow(at);
        float x = at[0] + index.getWidth() / 2f;
        float y = at[1] + padding + (slot + 0.5f) * (index.getHeight() - 2 * padding) / letters.length();
        View decor = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
        return settle();
    }

    /** Answers the pending permission request as the user does. */
    public Phone answer(boolean allow) {
        events.clear();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) throw new AssertionError("No permission request");
        answered = request;
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // As the system's permission screen does: its result ends the activity's pending request.
        Intent answer = new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
        return settle();
    }

    /** Draws the screen, and the open sheet at its bottom over a dimmed screen, into a PNG. */
    public File png(File folder) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog sheet = sheet();
        if (sheet != null) {
            View view = sheet.getWindow().getDecorView();
            canvas.drawColor(Color.argb(82, 15, 23, 42));
            canvas.save();
            canvas.translate(0, decor.getHeight() - view.getHeight());
            view.draw(canvas);
            canvas.restore();
        }
        folder.mkdirs();
        File file = new File(folder, "screen-" + (++shots) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
