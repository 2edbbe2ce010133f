/*
 * Runs a whole contacts app in one Android activity: every screen (list, card, editor, sign-in
 * prompt, phone settings) is built in code on one FrameLayout stage and swapped in with show().
 * Data moves from jobs on a single worker thread into the shared cards, phoneCards and people
 * lists, which are guarded by the cards lock; renderList or renderSettings then redraws from those
 * lists on the UI thread. User actions go through run(), which holds the busy gate, and background
 * reloads go through queue(), which does not. The launch mode read from the intent at creation
 * decides whether the activity browses, views, edits, inserts or picks a contact and returns a
 * result. Each screen sets an insetsChanged callback that re-pads it whenever the window insets
 * change.
 */
package cloud.ixvoro.contacts;

import android.accounts.Account;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends Activity {

    /**
     * Base addresses passed to openUrl for the web app, importing, video calls and maps; open()
     * appends a URL-encoded query to the maps one.
     */
    private static final String WEB = "https://contacts.nimbora.example";
    private static final String IMPORT = "https://accounts.nimbora.example/import";
    private static final String VISIO = "https://visio.nimbora.example";
    private static final String MAPS = "https://maps.nimbora.example";

    // Screens: LIST, CARD, EDIT, LOGIN, SETTINGS. Launch modes from the intent: BROWSE, VIEW, EDITING, INSERT, CHOOSE, PICK.
    private static final int BROWSE = 0, LIST = 1, VIEW = 1, EDITING = 2, INSERT = 3, EDIT = 3, LOGIN = 4, SETTINGS = 5, CHOOSE = 4, CARD = 2, PICK = 5;

    /**
     * demo swaps the server and the phone book for DemoData. secure sets FLAG_SECURE on the window
     * and on every sheet; it is false in demo mode, and also when DemoData.available() and the
     * insecure extra are both set.
     */
    private boolean demo, secure;
    private ContactsDesign design;
    private Jmap jmap;
    /**
     * Signed-in address used to find the user's own card; set from the session whenever one is
     * acquired and cleared when the account goes missing.
     */
    private String myEmail;
    /**
     * Id of the address book that new online cards go to when no book filter is active: the first
     * book, replaced by any one flagged isDefault, or null when the server lists none.
     */
    private String book;
    /**
     * Active list filter, written as "book:" or "group:" followed by an id, or null for all
     * contacts; renderList resets it when that book or group no longer exists.
     */
    private String filter;
    /**
     * Message from the last account failure while signed out, null when signed in; volatile
     * because connect() writes it on the worker while views read it on the UI thread.
     */
    private volatile String signedOut;
    /**
     * Screen now showing. It is compared only with the screen constants, because those share
     * values with the launch modes (LIST and VIEW are both 1).
     */
    private int screen;
    /**
     * Launch mode from launchOf, fixed for the life of the activity; compared only with BROWSE,
     * VIEW, EDITING, INSERT, CHOOSE and PICK.
     */
    private int launch;
    /**
     * Whether the new contact in the editor will be written to the phone instead of the server;
     * edit() resets it each time it opens.
     */
    private boolean toPhone;
    /**
     * Property a pick request asks for ("phones", "emails" or "addresses"), or null to return a
     * whole contact; launchOf sets it while it works out the launch mode.
     */
    private String pickProperty;
    /**
     * True while a run() job is in flight. Buttons ignore taps and run() refuses new jobs until
     * the job's result or failure is handled on the UI thread.
     */
    private boolean busy;
    /**
     * Bumped in onDestroy; each job captures it when submitted and drops its UI callback if the
     * value has changed since.
     */
    private int generation;
    /**
     * Becomes true after the first load completes, or after a sign-out leaves the list usable;
     * until then the list body shows a skeleton or loadError.
     */
    private boolean loaded;
    /**
     * Message shown in the list body when the first load fails; connect() clears it before
     * retrying.
     */
    private String loadError;
    /**
     * One thread, so session, network and phone jobs run strictly in the order submitted and never
     * overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Photo decoding gets its own thread, so it neither waits behind nor delays the data jobs.
     */
    private final ExecutorService photoWorker = Executors.newSingleThreadExecutor();
    /**
     * Online cards, groups included, sorted by name. The list also serves as the lock for
     * phoneCards and people.
     */
    private final List<JSONObject> cards = new ArrayList<>();
    /**
     * Address books from the server; only ever replaced on the UI thread.
     */
    private final List<JSONObject> books = new ArrayList<>();
    /**
     * Contacts read from the phone, sorted by name; loadPhone fills it under the cards lock.
     */
    private final List<JSONObject> phoneCards = new ArrayList<>();
    /**
     * Rows the list shows, built by merge() from cards and phoneCards; the UI thread reads it only
     * through the copy from people().
     */
    private final List<JSONObject> people = new ArrayList<>();
    private final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Decoded avatars keyed by photo URL; read and written only on the UI thread.
     */
    private final java.util.Map<String, android.graphics.Bitmap> photos = new java.util.HashMap<>();
    /**
     * URLs whose decode is running or has failed; stops photo() from starting a second fetch for
     * the same URL.
     */
    private final java.util.Set<String> pendingPhotos = new java.util.HashSet<>();

    private FrameLayout stage;
    private View shown;
    private TextView toast;
    /**
     * Fades the toast out while sliding it 12dp down; each notice() reschedules it.
     */
    private final Runnable hideToast = () -> {
        if (toast != null) toast.animate().alpha(0f).translationY(design.dp(12)).setDuration(180).start();
    };

    /**
     * Latest system bar plus cutout insets and keyboard insets, stored by the stage listener for
     * each screen to read.
     */
    private Insets bars = Insets.NONE, ime = Insets.NONE;
    /**
     * Re-pads the current screen from bars and ime; each screen builder replaces it before calling
     * show().
     */
    private Runnable insetsChanged;

    private View listScreen;
    private Bar listBar;
    private RefreshLayout refresh;
    private ListView listView;
    private View titleBlock;
    private EditText search;
    private View searchCancel;
    private View searchClear;
    private LinearLayout headerBox;
    private LinearLayout bannerBox;
    private LinearLayout chipBox;
    private View chipScroll;
    private LinearLayout meSlot;
    private LinearLayout stateBox;
    private LinearLayout footerBox;
    private TextView footerCount;
    private TextView sticky;
    private TextView bubble;
    private IndexScrubber scrubber;
    private final ContactAdapter adapter = new ContactAdapter();
    private String query = "";
    /**
     * Adapter position of each letter's header row, in alphabet order, rebuilt by renderList; the
     * scrubber jumps through it.
     */
    private final java.util.Map<String, Integer> sectionStart = new java.util.LinkedHashMap<>();
    /**
     * End padding of list rows in dp: 30 while the index scrubber shows so rows clear it,
     * otherwise 16.
     */
    private int rowEnd = 16;

    /**
     * Avatar of the open card, refreshed when its photo finishes loading; list() sets it back to
     * null.
     */
    private AvatarView cardAvatar;
    /**
     * Card being viewed or edited, or null on the list and for a new card.
     */
    private JSONObject current;
    /**
     * Set just before launching the account app so that onResume reconnects on return.
     */
    private boolean returningFromAccount;
    private LinearLayout settingsContent;
    /**
     * Whether phoneChanged is registered, so watchPhone never registers or unregisters it twice.
     */
    private boolean watching;
    /**
     * Handle from addStatusChangeListener, kept so onPause can remove the listener.
     */
    private Object syncWatch;

    /**
     * The launch mode is read before any view is built, because the list bar and title depend on
     * it. list() runs before connect() so the skeleton shows while the first load runs, and
     * handleIntent comes last because it may open the editor over the list.
     */
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Demo mode needs both DemoData.available() and the demo extra.
        demo = DemoData.available() && getIntent().getBooleanExtra("demo", false);
        secure = !demo && !(DemoData.available()
                && getIntent().getBooleanExtra("insecure", false));
        if (secure) getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Back gestures reach goBack, which picks the step from the screen and the launch mode.
        getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        design = new ContactsDesign(this);
        jmap = new Jmap(this);
        launch = launchOf(getIntent());
        // Content is drawn edge to edge; the listener below hands the inset sizes to the current
        // screen instead of padding the stage.
        getWindow().setDecorFitsSystemWindows(false);
        stage = new FrameLayout(this);
        stage.setBackgroundColor(design.background);
        stage.setOnApplyWindowInsetsListener((view, in) -> {
            bars = in.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            ime = in.getInsets(WindowInsets.Type.ime());
            if (insetsChanged != null) insetsChanged.run();
            placeToast();
            // Consuming the insets keeps child views from padding themselves a second time; every
            // screen reads bars and ime through insetsChanged instead.
            return WindowInsets.CONSUMED;
        });
        setContentView(stage);

        // The toast is one reused view on the stage; show() and notice() bring it back to the
        // front after each screen change.
        toast = label("", 15, design.medium, design.onPrimary);
        toast.setBackground(design.rounded(design.primary, 18));
        toast.setPadding(design.dp(18), design.dp(13), design.dp(18), design.dp(13));
        toast.setAlpha(0f);
        toast.setElevation(design.dp(6));
        toast.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        stage.addView(toast, new FrameLayout.LayoutParams(-2, -2,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        if (demo) {
            myEmail = DemoData.myEmail();
            // With the signin extra, demo mode opens the sign-in screen and skips list building
            // and loading.
            if (getIntent().getBooleanExtra("signin", false)) {
                login("Connectez votre compte dans Account.");
                return;
            }
        }
        list();
        connect();
        handleIntent(getIntent());
    }

    private int dp(float v) { return design.dp(v); }

    /**
     * Base text view for every screen. Font padding is turned off so the margins callers set are
     * the visible gaps around the text.
     */
    private TextView label(String text, float sp, Typeface face, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(face);
        view.setTextColor(color);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(0, 1.12f);
        return view;
    }

    /**
     * Large titles get tighter spacing: -0.022 em from 26sp up, -0.01 below.
     */
    private TextView title(String text, float sp) {
        TextView view = label(text, sp, design.bold, design.textPrimary);
        view.setLetterSpacing(sp >= 26 ? -0.022f : -0.01f);
        return view;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private LinearLayout row() {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    private LinearLayout.LayoutParams lp(int w, int h) {
        return new LinearLayout.LayoutParams(w, h);
    }

    /**
     * Margins are in pixels, so callers pass dp() values.
     */
    private LinearLayout.LayoutParams lp(int w, int h, int top, int bottom) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h);
        params.topMargin = top;
        params.bottomMargin = bottom;
        return params;
    }

    /**
     * Icons are hidden from accessibility; the enclosing button or row carries the description.
     */
    private ImageView icon(int resource, int color, int size) {
        ImageView view = new ImageView(this);
        view.setImageDrawable(design.icon(resource, color));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(size), dp(size)));
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Rounds the view's outline and clips its children to it. The outline is computed from the
     * current size each time it is asked for, so it follows later resizes.
     */
    private void clip(View view, float corner) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View owner, android.graphics.Outline out) {
                out.setRoundRect(0, 0, owner.getWidth(), owner.getHeight(), dp(corner));
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * 48dp touch target around a 24dp icon; taps are ignored while a job is busy.
     */
    private View iconButton(int resource, String description, Runnable action) {
        FrameLayout view = new FrameLayout(this);
        view.setContentDescription(description);
        view.addView(icon(resource, design.textPrimary, 24),
                new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        view.setBackground(design.pressable(design.oval(Color.TRANSPARENT)));
        view.setLayoutParams(new FrameLayout.LayoutParams(dp(48), dp(48)));
        view.setOnClickListener(ignored -> { if (!busy) action.run(); });
        return view;
    }

    private TextView textButton(String text, boolean bold, Runnable action) {
        TextView view = label(text, 17, bold ? design.semibold : design.regular, design.textPrimary);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(48));
        view.setPadding(dp(12), 0, dp(12), 0);
        view.setBackground(design.pressable(design.rounded(Color.TRANSPARENT, 12)));
        view.setOnClickListener(ignored -> { if (!busy) action.run(); });
        return view;
    }

    /**
     * Primary pills are filled with the primary color; secondary ones sit on the surface color
     * with a slight elevation.
     */
    private TextView pill(String text, boolean primary, Runnable action) {
        TextView view = label(text, 17, design.semibold, primary ? design.onPrimary : design.textPrimary);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(dp(54));
        view.setPadding(dp(20), 0, dp(20), 0);
        view.setBackground(design.pressable(design.rounded(
                primary ? design.primary : design.surface, 18)));
        if (!primary) view.setElevation(dp(0.5f));
        view.setOnClickListener(ignored -> { if (!busy) action.run(); });
        return view;
    }

    /**
     * Separator at least one pixel tall, even where 0.6dp rounds to zero; inset is a start margin
     * in pixels.
     */
    private View hairline(int inset) {
        View line = new View(this);
        line.setBackgroundColor(design.separator);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
                Math.max(1, dp(0.6f)));
        params.setMarginStart(inset);
        line.setLayoutParams(params);
        return line;
    }

    /**
     * Adds an optional caption, then a rounded, clipped card, to body and returns the card for
     * rows. Without a caption, the card takes the 22dp top gap itself.
     */
    private LinearLayout group(LinearLayout body, String heading) {
        if (heading != null) {
            TextView caption = label(heading, 13, design.medium, design.textSecondary);
            caption.setPadding(dp(16), 0, dp(16), dp(8));
            body.addView(caption, lp(-1, -2, dp(22), 0));
        }
        LinearLayout card = column();
        card.setBackground(design.rounded(design.surface, 18));
        clip(card, 18);
        body.addView(card, lp(-1, -2, heading == null ? dp(22) : 0, 0));
        return card;
    }

    /**
     * Separators go only between rows, never before the first. Three calls give row, line, row,
     * line, row.
     */
    private void addRow(LinearLayout group, View row, int inset) {
        if (group.getChildCount() > 0) group.addView(hairline(inset));
        group.addView(row);
    }

    /**
     * Danger rows use the danger color and drop the chevron; a resource of 0 means no icon.
     */
    private View navRow(int resource, String text, boolean danger, Runnable action) {
        LinearLayout line = row();
        line.setMinimumHeight(dp(52));
        line.setPadding(dp(16), dp(12), dp(12), dp(12));
        int color = danger ? design.danger : design.textPrimary;
        if (resource != 0) {
            ImageView image = icon(resource, color, 22);
            line.addView(image);
            ((LinearLayout.LayoutParams) image.getLayoutParams()).setMarginEnd(dp(14));
        }
        line.addView(label(text, 17, design.regular, color),
                new LinearLayout.LayoutParams(0, -2, 1));
        if (!danger) line.addView(icon(R.drawable.ic_chevron, design.textTertiary, 18));
        line.setBackground(design.pressable(null));
        line.setOnClickListener(ignored -> { if (!busy) action.run(); });
        return line;
    }

    /**
     * Makes view the visible screen. screen is updated even when the view is already shown, so
     * switching modes on the same view still takes effect. A positive direction slides forward, a
     * negative one slides back, and 0 cross-fades.
     */
    private void show(View view, int target, int direction) {
        View old = shown;
        screen = target;
        if (old == view) return;
        shown = view;
        view.animate().cancel();
        view.setTranslationX(0);
        view.setAlpha(1f);
        if (view.getParent() != null) ((android.view.ViewGroup) view.getParent()).removeView(view);
        // Forward screens go above the old one; backward screens go beneath it at index 0, so the
        // old one slides away on top.
        int index = direction < 0 || old == null ? 0 : stage.indexOfChild(old) + 1;
        stage.addView(view, index, new FrameLayout.LayoutParams(-1, -1));
        hideKeyboard();
        // The first screen appears at once and only needs its insets applied.
        if (old == null) {
            stage.requestApplyInsets();
            return;
        }
        int width = stage.getWidth();
        android.view.animation.Interpolator slow =
                new android.view.animation.PathInterpolator(0.2f, 0.8f, 0.2f, 1f);
        if (direction > 0) {
            view.setTranslationX(width * 0.32f);
            view.setAlpha(0f);
            view.animate().translationX(0).alpha(1f).setDuration(320).setInterpolator(slow).start();
            old.animate().translationX(-width * 0.12f).alpha(0.4f).setDuration(320)
                    .setInterpolator(slow).withEndAction(() -> {
                        // The old view is removed only if it was not shown again before the
                        // animation ended, and is then reset so it can be reused; the list screen
                        // is reused this way.
                        if (old != shown) stage.removeView(old);
                        old.setTranslationX(0);
                        old.setAlpha(1f);
                    }).start();
        } else if (direction < 0) {
            view.setTranslationX(-width * 0.12f);
            view.setAlpha(0.4f);
            view.animate().translationX(0).alpha(1f).setDuration(300).setInterpolator(slow).start();
            old.animate().translationX(width * 0.32f).alpha(0f).setDuration(300)
                    .setInterpolator(slow).withEndAction(() -> {
                        if (old != shown) stage.removeView(old);
                        old.setTranslationX(0);
                        old.setAlpha(1f);
                    }).start();
        } else {
            view.setAlpha(0f);
            view.animate().alpha(1f).setDuration(220).start();
            old.animate().alpha(0f).setDuration(220).withEndAction(() -> {
                if (old != shown) stage.removeView(old);
                old.setAlpha(1f);
            }).start();
        }
        // The new screen was added above the toast, so the toast is raised again.
        toast.bringToFront();
        // Re-dispatches insets so the new screen's insetsChanged runs and pads it.
        stage.requestApplyInsets();
    }

    /**
     * Null or empty text shows nothing. Otherwise the pending hide is cancelled, so each message
     * gets a full 3.8 seconds from when it appears.
     */
    private void notice(String text) {
        if (text == null || text.isEmpty()) return;
        toast.setText(text);
        toast.removeCallbacks(hideToast);
        toast.bringToFront();
        placeToast();
        toast.setTranslationY(dp(12));
        toast.animate().alpha(1f).translationY(0).setDuration(200).start();
        toast.postDelayed(hideToast, 3800);
    }

    private void placeToast() {
        if (toast == null) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) toast.getLayoutParams();
        // Keeps the toast 20dp above whichever is taller, the navigation bar or the keyboard.
        params.bottomMargin = Math.max(bars.bottom, ime.bottom) + dp(20);
        params.leftMargin = params.rightMargin = dp(24);
        toast.setLayoutParams(params);
    }

    /**
     * Clearing focus also fires the search field's focus listener, which hides its cancel button
     * when no query is typed.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused == null) return;
        getSystemService(InputMethodManager.class).hideSoftInputFromWindow(
                focused.getWindowToken(), 0);
        focused.clearFocus();
    }

    /**
     * Posted so it runs after the layout that follows an inset or row change. It scrolls just
     * enough that the focused view's bottom plus 24dp sits above the padded bottom edge. Example:
     * view bottom at 900px, visible bottom at 880px and 24dp = 24px give a scroll of 44px.
     */
    private void revealFocus(ScrollView scroll) {
        scroll.post(() -> {
            View focus = scroll.findFocus();
            if (focus == null) return;
            Rect area = new Rect();
            focus.getDrawingRect(area);
            scroll.offsetDescendantRectToMyCoords(focus, area);
            int bottom = scroll.getScrollY() + scroll.getHeight() - scroll.getPaddingBottom();
            if (area.bottom + dp(24) > bottom)
                scroll.smoothScrollBy(0, area.bottom + dp(24) - bottom);
        });
    }

    /**
     * Bottom action sheet in a Dialog: an optional title and message, one row per choice, and a
     * separate cancel button. A tap dismisses the dialog before running the choice, so the choice
     * can open another sheet or screen.
     */
    private void sheet(String titleText, String messageText, List<Choice> choices) {
        hideKeyboard();
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = column();
        root.setPadding(dp(10), dp(10), dp(10), dp(10));
        LinearLayout body = column();
        body.setBackground(design.rounded(design.surface, 26));
        clip(body, 26);
        if (titleText != null || messageText != null) {
            LinearLayout head = column();
            head.setPadding(dp(20), dp(16), dp(20), dp(14));
            head.setGravity(Gravity.CENTER_HORIZONTAL);
            if (titleText != null) {
                TextView line = label(titleText, 14, design.semibold, design.textSecondary);
                line.setGravity(Gravity.CENTER);
                head.addView(line);
            }
            if (messageText != null) {
                TextView line = label(messageText, 13, design.regular, design.textSecondary);
                line.setGravity(Gravity.CENTER);
                line.setPadding(0, dp(4), 0, 0);
                head.addView(line);
            }
            body.addView(head);
        }
        for (Choice entry : choices) {
            // The header may already be in body, so the first choice gets a separator under it
            // when there is one.
            if (body.getChildCount() > 0) body.addView(hairline(0));
            LinearLayout line = row();
            line.setMinimumHeight(dp(56));
            line.setPadding(dp(20), dp(8), dp(20), dp(8));
            line.setGravity(Gravity.CENTER);
            TextView option = label(entry.text, 18,
                    entry.danger || entry.checked ? design.semibold : design.regular,
                    entry.danger ? design.danger : design.textPrimary);
            option.setGravity(Gravity.CENTER);
            line.addView(option, new LinearLayout.LayoutParams(0, -2, 1));
            if (entry.checked) line.addView(icon(R.drawable.ic_check, design.textPrimary, 20));
            line.setBackground(design.pressable(null));
            line.setOnClickListener(ignored -> {
                dialog.dismiss();
                entry.action.run();
            });
            body.addView(line);
        }
        root.addView(body);
        TextView cancel = label("Annuler", 18, design.semibold, design.textPrimary);
        cancel.setGravity(Gravity.CENTER);
        cancel.setMinHeight(dp(56));
        cancel.setBackground(design.pressable(design.rounded(design.surface, 26)));
        cancel.setOnClickListener(ignored -> dialog.dismiss());
        root.addView(cancel, lp(-1, -2, dp(8), 0));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(-1, -2);
            window.setGravity(Gravity.BOTTOM);
            window.setDimAmount(design.dark ? 0.6f : 0.32f);
            // Window animations are turned off; instead the root slides up from 320dp below and
            // fades in once the dialog shows.
            window.setWindowAnimations(0);
            // A Dialog has its own window, so the secure flag has to be added to each one.
            if (secure) window.addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SECURE);
        }
        root.setTranslationY(dp(320));
        root.setAlpha(0f);
        dialog.setOnShowListener(ignored -> root.animate().translationY(0).alpha(1f)
                .setDuration(260).setInterpolator(new android.view.animation.PathInterpolator(
                        0.2f, 0.9f, 0.25f, 1f)).start());
        dialog.show();
    }

    /**
     * Same as run with the session step on.
     */
    private boolean run(Job job, Runnable then) {
        return run(true, job, then);
    }

    // Runs one job at a time on the worker; results are dropped once the activity is destroyed.
    private boolean run(boolean needAccount, Job job, Runnable then) {
        // Returns false without queuing when a job is already in flight; callers use this to stop
        // a spinner or show a retry message. On success busy is cleared before then runs, so then
        // may start another job.
        if (busy) return false;
        busy = true;
        // Captured so a result arriving after onDestroy bumped generation is dropped.
        int mine = generation;
        worker.execute(() -> {
            try {
                // The session is acquired on the worker before the job, so the job can rely on an
                // account session and on myEmail being current. Demo mode and run(false, …) skip
                // it.
                if (needAccount && !demo) session();
                job.run();
                runOnUiThread(() -> {
                    if (isDestroyed() || mine != generation) return;
                    busy = false;
                    then.run();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (isDestroyed() || mine != generation) return;
                    busy = false;
                    failed(e);
                });
            }
        });
        return true;
    }

    /**
     * Background job without the busy gate: it neither blocks user actions nor waits for them, and
     * it acquires no session. It shares the single worker, so it still runs after any job already
     * submitted.
     */
    private void queue(Job job, Runnable then) {
        int mine = generation;
        worker.execute(() -> {
            try {
                job.run();
                runOnUiThread(() -> {
                    if (!isDestroyed() && mine == generation) then.run();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isDestroyed() && mine == generation) failed(e);
                });
            }
        });
    }

    /**
     * Acquires the account session; a missing account surfaces as Jmap.AccountRequired, which
     * failed() and connect() handle.
     */
    private void session() throws Exception {
        jmap.acquireSession();
        if (jmap.email != null) myEmail = jmap.email;
    }

    /**
     * Turns the exception into a message and recovers: timeouts get a retry hint, account errors
     * keep their own message, anything else is prefixed.
     */
    private void failed(Exception e) {
        String message = e instanceof SocketTimeoutException
                ? "Délai dépassé. Réessayez."
                : e instanceof Jmap.AccountRequired
                ? e.getMessage()
                : "Échec : " + e.getMessage();
        // A pull-to-refresh or a pending save would otherwise stay in its busy look.
        if (refresh != null) refresh.setRefreshing(false);
        if (saveAction != null && screen == EDIT) restoreSave();
        // On account loss, all online data is dropped and a fresh Jmap replaces the old one;
        // merge() leaves any phone contacts in people.
        if (e instanceof Jmap.AccountRequired) {
            jmap = new Jmap(this);
            books.clear();
            synchronized (cards) {
                cards.clear();
                merge();
            }
            // With phone contacts to show, or when another app launched this one, the list stays
            // usable in signed-out mode; otherwise the sign-in screen replaces it and loaded goes
            // back to false.
            if (phoneShown() || launch != BROWSE) {
                signedOut = message;
                myEmail = null;
                loaded = true;
                if (screen == LOGIN || screen == SETTINGS) list();
                else if (screen == LIST) renderList();
                notice(message);
            } else {
                loaded = false;
                login(message);
            }
            return;
        }
        // A failure before the first load completes is shown in the list body with a retry button
        // instead of as a toast.
        if (!loaded && screen == LIST) {
            loadError = message;
            renderList();
            return;
        }
        notice(message);
    }

    /**
     * Launches the account app by package name; when it is not installed, its store page is opened
     * instead.
     */
    private void openAccount() {
        Intent launch = getPackageManager().getLaunchIntentForPackage("com.ixvoro.account");
        if (launch == null) {
            openUrl("https://marketplace.nimbora.example/i/nimbora/account-android");
            return;
        }
        // onResume then reconnects, since the account may have changed while the other app was in
        // front.
        returningFromAccount = true;
        startActivity(launch);
    }

    /**
     * Returning from the account app reconnects. Otherwise the screen showing is redrawn to pick
     * up changes made elsewhere, such as sync state or permissions. The observers added here are
     * removed in onPause, so they only fire while the activity is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (returningFromAccount) {
            returningFromAccount = false;
            if (screen == LOGIN) list();
            connect();
        } else if (screen == SETTINGS) {
            renderSettings();
        } else if (screen == LIST && loaded) {
            renderList();
        }
        watchPhone(true);
        syncWatch = android.content.ContentResolver.addStatusChangeListener(
                android.content.ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE, syncChanged);
    }

    /**
     * Mirrors onResume: the phone and sync observers stop while the activity is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        watchPhone(false);
        if (syncWatch != null) {
            android.content.ContentResolver.removeStatusChangeListener(syncWatch);
            syncWatch = null;
        }
    }

    /**
     * When on, registers phoneChanged for the contacts URI and all its descendants. Registration
     * is skipped in demo mode or without permission; onRequestPermissionsResult calls this again
     * once permission is granted.
     */
    private void watchPhone(boolean on) {
        if (on == watching) return;
        if (on && (demo || !PhoneBook.permitted(this))) return;
        if (on) getContentResolver().registerContentObserver(
                ContactsContract.Contacts.CONTENT_URI, true, phoneChanged);
        else getContentResolver().unregisterContentObserver(phoneChanged);
        watching = on;
    }

    /**
     * Loads everything the launch mode needs on the worker. Demo mode fakes a delay and can
     * simulate offline or empty data; PICK reads only the phone; otherwise a session, the books,
     * the cards and the phone contacts are loaded and a phone sync is requested. A missing account
     * is tolerated when phone contacts can stand in or another app launched this one.
     */
    private void connect() {
        // Cleared first, so the next render shows the skeleton rather than the old error. When the
        // job is accepted and the list is showing, renderList runs at once to do that.
        loadError = null;
        if (run(false, () -> {
            if (demo) {
                // Artificial delay so demo loading looks like a network call.
                Thread.sleep(450);
                if (getIntent().getBooleanExtra("offline", false))
                    throw new SocketTimeoutException();
                List<JSONObject> loaded = getIntent().getBooleanExtra("empty", false)
                        ? new ArrayList<>() : DemoData.cards();
                JSONArray bookList = DemoData.books();
                synchronized (cards) {
                    cards.clear();
                    cards.addAll(loaded);
                    sort(cards);
                }
                List<JSONObject> loadedBooks = new ArrayList<>();
                for (int i = 0; i < bookList.length(); i++)
                    loadedBooks.add(bookList.getJSONObject(i));
                // books is only changed on the UI thread, so the new list is handed over there.
                runOnUiThread(() -> {
                    books.clear();
                    books.addAll(loadedBooks);
                });
                // Demo mode targets a fixed book id.
                book = "p";
                synchronized (cards) {
                    merge();
                }
                return;
            }
            if (launch == PICK) {
                loadPhone();
                return;
            }
            try {
                session();
            } catch (Jmap.AccountRequired e) {
                if (!phoneShown() && launch == BROWSE) throw e;
                signedOut = e.getMessage();
                myEmail = null;
                synchronized (cards) { cards.clear(); }
                loadPhone();
                return;
            }
            signedOut = null;
            jmap.connect();
            JSONArray bookList = jmap.books();
            List<JSONObject> loadedBooks = new ArrayList<>();
            // Takes the first book, then any one flagged isDefault. Example: books A, B (default),
            // C give A, then B, and C leaves B in place.
            book = null;
            for (int i = 0; i < bookList.length(); i++) {
                JSONObject entry = bookList.getJSONObject(i);
                loadedBooks.add(entry);
                if (book == null || entry.optBoolean("isDefault"))
                    book = entry.getString("id");
            }
            runOnUiThread(() -> {
                books.clear();
                books.addAll(loadedBooks);
            });
            load();
            // After the online and phone data are loaded, PhoneBook is asked for a phone sync.
            PhoneBook.requestSync(this);
        }, () -> {
            // On success the list leaves its skeleton; from the sign-in screen, the list is shown
            // first.
            loaded = true;
            if (screen == LOGIN) list();
            else renderList();
        }) && screen == LIST) renderList();
    }

    /**
     * Orders by display name with a French collator, so accented and capitalised names sort with
     * their plain letters: "Émile" sorts among the E names.
     */
    private void sort(List<JSONObject> list) {
        java.text.Collator collator = java.text.Collator.getInstance(java.util.Locale.FRENCH);
        list.sort((left, right) ->
                collator.compare(Cards.name(left), Cards.name(right)));
    }

    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (android.content.ActivityNotFoundException e) {
            notice("Aucune application disponible pour cette action.");
        }
    }

    /**
     * Runs on the worker. While signed out, the online list is emptied instead of fetched. Sorting
     * happens before taking the lock, so the lock is held only for the swap; loadPhone then
     * rebuilds people.
     */
    private void load() throws Exception {
        if (demo) {
            synchronized (cards) {
                sort(cards);
                merge();
            }
            return;
        }
        List<JSONObject> loaded = signedOut == null ? jmap.cards() : new ArrayList<>();
        sort(loaded);
        synchronized (cards) {
            cards.clear();
            cards.addAll(loaded);
        }
        loadPhone();
    }

    /**
     * Phone contacts are read only outside demo mode, with permission, and when picking or when
     * the show preference is on; otherwise the list is emptied, which also drops them from people.
     */
    private void loadPhone() throws Exception {
        List<JSONObject> loaded = new ArrayList<>();
        if (!demo && PhoneBook.permitted(this) && (launch == PICK || phoneShown()))
            loaded = PhoneBook.contacts(this, launch == PICK);
        sort(loaded);
        synchronized (cards) {
            phoneCards.clear();
            phoneCards.addAll(loaded);
            merge();
        }
    }

    /**
     * The show preference counts as on until the user turns it off, once permission exists.
     */
    private boolean phoneShown() {
        return !demo && PhoneBook.permitted(this)
                && PhoneBook.prefs(this).getBoolean("show", true);
    }

    // Phone contacts that duplicate an online card (same folded name and reach) are left out.
    private void merge() {
        // Every caller holds the cards lock, since this rewrites people from cards and phoneCards.
        people.clear();
        // PICK lists only phone contacts and, when a property was asked for, only those holding at
        // least one value of it.
        if (launch == PICK) {
            for (JSONObject phone : phoneCards) {
                if (pickProperty == null
                        || !Cards.entries(phone, pickProperty, field(pickProperty)).isEmpty())
                    people.add(phone);
            }
            return;
        }
        // Online cards indexed by folded name, so each phone contact is compared only with online
        // cards of the same name.
        java.util.Map<String, List<JSONObject>> online = new java.util.HashMap<>();
        for (JSONObject card : cards) {
            // Group cards are filters, not people, so they are never listed.
            if (Cards.isGroup(card)) continue;
            people.add(card);
            online.computeIfAbsent(Cards.fold(Cards.name(card)), ignored -> new ArrayList<>()).add(card);
        }
        for (JSONObject phone : phoneCards) {
            boolean duplicate = false;
            for (JSONObject match : online.getOrDefault(Cards.fold(Cards.name(phone)), List.of()))
                if (sameReach(match, phone)) { duplicate = true; break; }
            if (!duplicate) people.add(phone);
        }
        // Re-sorted because online cards and phone contacts were appended as two separate runs.
        sort(people);
    }

    // True when both cards share a phone number or e-mail, or when neither has any.
    private static boolean sameReach(JSONObject card, JSONObject phone) {
        // Phone numbers are compared by digits only and e-mails without case. Example: "+33 6 12"
        // and "33612" both reduce to 33612 and match, while "06 12" reduces to 0612 and does not.
        java.util.Set<String> reach = new java.util.HashSet<>();
        boolean leftHas = false;
        for (Cards.Entry entry : Cards.entries(card, "phones", "number")) {
            reach.add(entry.value.replaceAll("[^0-9]", ""));
            leftHas = true;
        }
        for (Cards.Entry entry : Cards.entries(card, "emails", "address")) {
            reach.add(entry.value.toLowerCase(java.util.Locale.ROOT));
            leftHas = true;
        }
        boolean rightHas = false;
        for (Cards.Entry entry : Cards.entries(phone, "phones", "number")) {
            if (reach.contains(entry.value.replaceAll("[^0-9]", ""))) return true;
            rightHas = true;
        }
        for (Cards.Entry entry : Cards.entries(phone, "emails", "address")) {
            if (reach.contains(entry.value.toLowerCase(java.util.Locale.ROOT))) return true;
            rightHas = true;
        }
        // Reached only when nothing matched. Two cards with no numbers and no e-mails count as the
        // same person when their names match; one side having contact data and the other none does
        // not.
        return !leftHas && !rightHas;
    }

    /**
     * Sub-field holding a property's value: number for phones, address for emails, full for
     * anything else.
     */
    private static String field(String property) {
        return "phones".equals(property) ? "number" : "emails".equals(property)
                ? "address" : "full";
    }

    /**
     * Phone contacts carry a Rows.DEVICE object; online cards do not.
     */
    private static boolean isPhone(JSONObject card) {
        return card != null && card.has(Rows.DEVICE);
    }

    /**
     * Applies a set command. Demo mode edits cards in memory: destroy removes by id, update copies
     * each patch key onto the card and deletes keys whose value is JSON null, create appends a
     * copy with a new id. Otherwise the command goes to the server as ContactCard/set. Returns the
     * id of the card created under the native key, or null.
     */
    private String mutate(JSONObject command) throws Exception {
        if (demo) {
            Thread.sleep(250);
            synchronized (cards) {
                JSONArray remove = command.optJSONArray("destroy");
                if (remove != null)
                    for (int i = 0; i < remove.length(); i++) {
                        String id = remove.getString(i);
                        cards.removeIf(card -> id.equals(card.optString("id")));
                    }
                JSONObject update = command.optJSONObject("update");
                if (update != null) {
                    Iterator<String> ids = update.keys();
                    while (ids.hasNext()) {
                        String id = ids.next();
                        JSONObject patch = update.getJSONObject(id);
                        for (JSONObject card : cards) {
                            if (!id.equals(card.optString("id"))) continue;
                            Iterator<String> keys = patch.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (patch.isNull(key)) card.remove(key);
                                else card.put(key, patch.get(key));
                            }
                        }
                    }
                }
                JSONObject create = command.optJSONObject("create");
                if (create != null) {
                    // nanoTime keeps demo ids distinct across creations in one run.
                    String id = "demo-new-" + System.nanoTime();
                    cards.add(new JSONObject(create.getJSONObject("native").toString())
                            .put("id", id).put("uid", "urn:uuid:" + id));
                    return id;
                }
                return null;
            }
        }
        JSONObject response = jmap.call("ContactCard/set", command);
        // The response maps creation keys to created objects; only the one under native, the key
        // save() uses, is read.
        JSONObject created = response.optJSONObject("created");
        return created == null || created.optJSONObject("native") == null
                ? null : created.getJSONObject("native").optString("id", null);
    }

    /**
     * Copy taken under the lock, so the UI thread can iterate while the worker replaces the list.
     */
    private List<JSONObject> people() {
        synchronized (cards) { return new ArrayList<>(people); }
    }

    /**
     * Only groups with at least one member count; empty ones get no chip and never show on a card.
     */
    private List<JSONObject> groups() {
        List<JSONObject> result = new ArrayList<>();
        synchronized (cards) {
            for (JSONObject card : cards)
                if (Cards.isGroup(card) && card.optJSONObject("members") != null
                        && card.optJSONObject("members").length() > 0)
                    result.add(card);
        }
        return result;
    }

    /**
     * Online cards are searched before phone contacts; a null id finds nothing.
     */
    private JSONObject byId(String id) {
        synchronized (cards) {
            for (JSONObject card : cards)
                if (id != null && id.equals(card.optString("id"))) return card;
            for (JSONObject card : phoneCards)
                if (id != null && id.equals(card.optString("id"))) return card;
        }
        return null;
    }

    /**
     * Own card: the first online card in name order with an e-mail equal to myEmail ignoring case.
     * Phone contacts are skipped, and a null or empty myEmail finds nothing.
     */
    private JSONObject myCard() {
        if (myEmail == null || myEmail.isEmpty()) return null;
        for (JSONObject card : people()) {
            if (isPhone(card)) continue;
            for (Cards.Entry email : Cards.entries(card, "emails", "address"))
                if (email.value.equalsIgnoreCase(myEmail)) return card;
        }
        return null;
    }

    /**
     * Phone contacts belong to no book or group, so any filter hides them. Book filters read the
     * card's addressBookIds; group filters look for the card's uid among the group's members.
     */
    private boolean inFilter(JSONObject card) {
        if (filter == null) return true;
        if (isPhone(card)) return false;
        if (filter.startsWith("book:")) {
            JSONObject ids = card.optJSONObject("addressBookIds");
            return ids != null && ids.optBoolean(filter.substring("book:".length()));
        }
        JSONObject group = byId(filter.substring("group:".length()));
        JSONObject members = group == null ? null : group.optJSONObject("members");
        return members != null && members.optBoolean(card.optString("uid"));
    }

    /**
     * Returns a cached bitmap or null. On a miss for a data:, server or phone contacts URL it
     * starts one decode on photoWorker and returns null; when the decode succeeds the adapter and
     * the open card's avatar are refreshed, and calling again then hits the cache.
     */
    private android.graphics.Bitmap photo(JSONObject card) {
        String url = Cards.photo(card);
        if (url.isEmpty()) return null;
        android.graphics.Bitmap cached = photos.get(url);
        if (cached != null) return cached;
        if (pendingPhotos.contains(url)) return null;
        boolean inline = url.startsWith("data:image/");
        boolean hosted = url.startsWith(Jmap.HOST + "/");
        boolean phone = url.startsWith("content://com.android.contacts/");
        // Any other URL shape gets no photo, and the avatar is drawn without one.
        if (!inline && !hosted && !phone) return null;
        // Marked before the job starts and never cleared, so each URL is fetched at most once
        // during the activity, even when decoding fails.
        pendingPhotos.add(url);
        photoWorker.execute(() -> {
            android.graphics.Bitmap bitmap = null;
            try {
                byte[] bytes;
                if (phone) {
                    try (java.io.InputStream in = getContentResolver()
                            .openInputStream(Uri.parse(url))) {
                        // A null stream gives an empty array, which decodes to no bitmap.
                        bytes = in == null ? new byte[0] : in.readAllBytes();
                    }
                } else if (inline) {
                    // Data URL: the base64 payload follows the first comma.
                    bytes = android.util.Base64.decode(url.substring(url.indexOf(',') + 1),
                            android.util.Base64.DEFAULT);
                } else {
                    bytes = jmap.fetch(url, null, 4 * 1024 * 1024);
                }
                android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                // First pass reads only the image size and allocates no pixels.
                bounds.inJustDecodeBounds = true;
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                // The sample size doubles while halving again would still leave the largest side
                // at 320px or more. Example: a 1500px image passes at 750 and 375 and stops at
                // 187, so inSampleSize is 4 and the bitmap is about 375px.
                int largest = Math.max(bounds.outWidth, bounds.outHeight);
                options.inSampleSize = 1;
                while (largest / (options.inSampleSize * 2) >= 320) options.inSampleSize *= 2;
                bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (Exception | OutOfMemoryError e) {
            }
            // A read or decode failure, out-of-memory included, leaves bitmap null, and nothing is
            // cached.
            android.graphics.Bitmap finished = bitmap;
            runOnUiThread(() -> {
                // Skipped after destruction; a null bitmap leaves the URL pending.
                if (isDestroyed() || finished == null) return;
                photos.put(url, finished);
                adapter.notifyDataSetChanged();
                // photo(current) now hits the cache filled just above.
                if (cardAvatar != null && current != null)
                    cardAvatar.set(cardAvatar.name(), photo(current));
            });
        });
        return null;
    }


    /**
     * Sign-in screen, built fresh each time. Weighted spacers above and below the middle block
     * center it vertically, and the ScrollView fills the viewport so the spacers have room; on
     * small screens it scrolls instead.
     */
    private void login(String message) {
        screen = LOGIN;
        FrameLayout root = new FrameLayout(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setClipToPadding(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(28), 0, dp(28), 0);
        scroll.addView(box, new FrameLayout.LayoutParams(-1, -1));

        View topSpace = new View(this);
        box.addView(topSpace, new LinearLayout.LayoutParams(1, 0, 1));

        FrameLayout mark = new FrameLayout(this);
        clip(mark, 26);
        mark.setElevation(dp(8));
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        ImageView image = new ImageView(this);
        image.setImageDrawable(new android.graphics.drawable.LayerDrawable(new Drawable[] {
                getDrawable(R.mipmap.ic_launcher_background),
                getDrawable(R.mipmap.ic_launcher_foreground)}));
        // The launcher icon layers are drawn at 132dp, centered inside a 96dp clipped frame, so
        // only their middle shows.
        mark.addView(image, new FrameLayout.LayoutParams(dp(132), dp(132), Gravity.CENTER));
        box.addView(mark, lp(dp(96), dp(96), 0, dp(28)));

        TextView heading = title("Contact", 34);
        heading.setGravity(Gravity.CENTER);
        heading.setAccessibilityHeading(true);
        box.addView(heading);

        TextView tagline = label("Les liens qui comptent.", 19, design.medium,
                design.textSecondary);
        tagline.setGravity(Gravity.CENTER);
        box.addView(tagline, lp(-2, -2, dp(10), 0));

        TextView description = label("Votre carnet personnel et professionnel, connecté à votre compte Android.",
                16, design.regular, design.textSecondary);
        description.setGravity(Gravity.CENTER);
        description.setLineSpacing(0, 1.3f);
        box.addView(description, lp(-1, -2, dp(18), 0));

        if (message != null) {
            LinearLayout failure = row();
            failure.setBackground(design.rounded(design.surfaceRaised, 12));
            failure.setPadding(dp(14), dp(12), dp(14), dp(12));
            View dot = new View(this);
            dot.setBackground(design.oval(design.accent));
            failure.addView(dot, lp(dp(8), dp(8)));
            TextView reason = label(message, 14, design.medium, design.textPrimary);
            reason.setPadding(dp(10), 0, 0, 0);
            reason.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            failure.addView(reason, new LinearLayout.LayoutParams(0, -2, 1));
            box.addView(failure, lp(-1, -2, dp(24), 0));
        }

        View middle = new View(this);
        box.addView(middle, new LinearLayout.LayoutParams(1, 0, 1));
        box.addView(pill("Ouvrir Account", true, this::openAccount), lp(-1, -2, dp(24), 0));
        // Retrying rebuilds the list and reconnects; failed() comes back here if the account is
        // still missing and no phone contacts are shown.
        box.addView(pill("Retrouver mes contacts", false, () -> {
            list();
            connect();
        }), lp(-1, -2, dp(10), 0));
        // Phone-only use turns the show preference on once permission is granted, so connect()
        // takes the signed-out phone path instead of returning to sign-in.
        if (!demo) box.addView(textButton("Utiliser les contacts du téléphone", true, () ->
                withPermission(() -> {
                    PhoneBook.prefs(this).edit().putBoolean("show", true).apply();
                    list();
                    connect();
                }, null)), lp(-1, -2, dp(6), 0));

        TextView note = label("La connexion est gérée par Account. Aucun mot de passe à saisir ici.", 13, design.regular, design.textSecondary);
        note.setGravity(Gravity.CENTER);
        note.setLineSpacing(0, 1.25f);
        box.addView(note, lp(-1, -2, dp(16), 0));

        // The content sits inside the system bars with extra margins on every side.
        insetsChanged = () -> box.setPadding(dp(28) + bars.left, bars.top + dp(24),
                dp(28) + bars.right, bars.bottom + dp(20));
        show(root, LOGIN, 0);
        insetsChanged.run();
    }

    /**
     * Builds the list screen once and reuses it afterwards. Returning from a card or the editor
     * slides back; other screens cross-fade. current and cardAvatar are cleared, so a photo that
     * finishes later no longer touches the old card screen.
     */
    private void list() {
        if (listScreen == null) buildList();
        insetsChanged = this::listInsets;
        show(listScreen, LIST, screen == CARD || screen == EDIT ? -1 : 0);
        current = null;
        cardAvatar = null;
        renderList();
        listInsets();
    }

    /**
     * The list scrolls under the bar: its top padding equals the bar height so the first row
     * starts below it. The sticky letter sits just under the bar, and the scrubber runs between
     * the bar and the navigation bar or keyboard.
     */
    private void listInsets() {
        if (listBar == null) return;
        listBar.inset();
        int inset = listBar.height();
        int bottom = Math.max(bars.bottom, ime.bottom);
        listView.setPadding(bars.left, inset, bars.right, bottom + dp(12));
        refresh.setGapTop(inset);
        ((FrameLayout.LayoutParams) sticky.getLayoutParams()).topMargin = inset;
        sticky.setPadding(dp(32) + bars.left, dp(6), dp(16), dp(6));
        sticky.requestLayout();
        FrameLayout.LayoutParams handle = (FrameLayout.LayoutParams) scrubber.getLayoutParams();
        handle.topMargin = inset + dp(8);
        handle.bottomMargin = bottom + dp(8);
        handle.rightMargin = bars.right;
        scrubber.setLayoutParams(handle);
        onListScroll();
    }

    /**
     * List screen: a pull-to-refresh list whose header holds the title, search, banners, filter
     * chips, own card and state view, and whose footer holds links and the count. The sticky
     * letter, scrubber, letter bubble and bar float above it in a FrameLayout.
     */
    private void buildList() {
        FrameLayout root = new FrameLayout(this);
        refresh = new RefreshLayout(this, design);
        listView = new ListView(this);
        listView.setDivider(null);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setClipToPadding(false);
        listView.setVerticalScrollBarEnabled(false);
        listView.setItemsCanFocus(true);
        listView.setCacheColorHint(Color.TRANSPARENT);
        refresh.addView(listView, new FrameLayout.LayoutParams(-1, -1));
        // When run refuses because another job is busy, the spinner stops at once instead of
        // waiting for a result that will never come.
        refresh.setOnRefresh(() -> {
            if (!run(() -> {
                // Demo refreshes wait 600ms so the spinner is seen; sleeping 0ms returns at once
                // otherwise.
                Thread.sleep(demo ? 600 : 0);
                load();
            }, () -> {
                refresh.setRefreshing(false);
                renderList();
            }))
                refresh.setRefreshing(false);
        });
        root.addView(refresh, new FrameLayout.LayoutParams(-1, -1));

        headerBox = column();
        LinearLayout head = column();
        head.setPadding(dp(20), dp(2), dp(20), dp(10));
        TextView bigTitle = title(listTitle(), 34);
        bigTitle.setAccessibilityHeading(true);
        head.addView(bigTitle);
        titleBlock = head;
        headerBox.addView(head);

        headerBox.addView(searchField());

        bannerBox = column();
        bannerBox.setPadding(dp(16), 0, dp(16), 0);
        headerBox.addView(bannerBox);

        HorizontalScrollView chips = new HorizontalScrollView(this);
        chips.setHorizontalScrollBarEnabled(false);
        chips.setClipToPadding(false);
        chips.setPadding(dp(16), 0, dp(16), 0);
        chipBox = row();
        chips.addView(chipBox);
        chipScroll = chips;
        headerBox.addView(chips, lp(-1, -2, dp(14), 0));

        LinearLayout selfBox = column();
        selfBox.setPadding(dp(16), dp(16), dp(30), 0);
        meSlot = selfBox;
        headerBox.addView(selfBox);

        stateBox = column();
        stateBox.setGravity(Gravity.CENTER_HORIZONTAL);
        headerBox.addView(stateBox, lp(-1, -2));
        // Header and footer are not selectable. ListView positions include them, so adapter
        // positions are offset by getHeaderViewsCount().
        listView.addHeaderView(headerBox, null, false);

        footerBox = column();
        footerBox.setPadding(dp(16), dp(10), dp(30), dp(12));
        // No heading, so the card takes the 22dp top gap itself.
        LinearLayout extras = group(footerBox, null);
        addRow(extras, navRow(R.drawable.ic_sparkle,
                "Importer et enrichir avec Apollon", false, () -> openUrl(WEB)), dp(52));
        if (!demo) addRow(extras, navRow(R.drawable.ic_phone,
                "Téléphone et synchronisation", false, this::settings), dp(52));
        addRow(extras, navRow(R.drawable.ic_account,
                "Gérer mon compte Android", false, this::openAccount), dp(52));
        footerCount = label("", 13, design.regular, design.textSecondary);
        footerCount.setGravity(Gravity.CENTER);
        footerBox.addView(footerCount, lp(-1, -2, dp(18), dp(8)));
        listView.addFooterView(footerBox, null, false);

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int state) {
                // Dragging the list closes the keyboard only when the search is empty; with a
                // query typed it stays open for further typing.
                if (state == SCROLL_STATE_TOUCH_SCROLL && search.hasFocus() && query.isEmpty())
                    hideKeyboard();
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
                onListScroll();
            }
        });

        sticky = label("", 15, design.semibold, design.textSecondary);
        sticky.setBackgroundColor(design.background);
        sticky.setVisibility(View.INVISIBLE);
        sticky.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(sticky, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        scrubber = new IndexScrubber(this, design);
        root.addView(scrubber, new FrameLayout.LayoutParams(-2, -2,
                Gravity.END | Gravity.CENTER_VERTICAL));
        bubble = label("", 34, design.semibold, design.onAccent);
        bubble.setGravity(Gravity.CENTER);
        bubble.setBackground(design.oval(design.accent));
        bubble.setAlpha(0f);
        bubble.setElevation(dp(8));
        bubble.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(bubble, new FrameLayout.LayoutParams(dp(72), dp(72), Gravity.CENTER));
        // Jumps to the touched letter, or the next letter that has contacts, else the last section.
        scrubber.setOnLetter(letter -> {
            // A null letter hides the bubble.
            if (letter == null) {
                bubble.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f)
                        .setDuration(160).start();
                return;
            }
            bubble.setText(letter);
            bubble.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(90).start();
            // Example with sections A, C and M: touching B lands on C; touching Z finds nothing at
            // or after it, so the last value of the insertion-ordered map, M, is taken.
            Integer position = null;
            boolean started = false;
            for (String key : IndexScrubber.LETTERS) {
                if (key.equals(letter)) started = true;
                if (started && sectionStart.containsKey(key)) {
                    position = sectionStart.get(key);
                    break;
                }
            }
            if (position == null && !sectionStart.isEmpty())
                for (int value : sectionStart.values()) position = value;
            // Header views come before adapter rows, so their count is added to the section's
            // adapter index.
            if (position != null)
                listView.setSelectionFromTop(position + listView.getHeaderViewsCount(), 0);
        });

        listBar = new Bar(listTitle());
        // Apps asking for a result get a cancel button that reports RESULT_CANCELED.
        if (launch == PICK || launch == CHOOSE)
            listBar.start.addView(textButton("Annuler", false, () -> {
                setResult(RESULT_CANCELED);
                finish();
            }));
        // No add button while picking, since only existing phone contacts can be returned.
        if (launch != PICK)
            listBar.end.addView(iconButton(R.drawable.ic_plus, "Nouveau contact",
                    () -> edit(new JSONObject())));
        root.addView(listBar.view, new FrameLayout.LayoutParams(-1, dp(52), Gravity.TOP));
        listScreen = root;
    }

    /**
     * Search row: a rounded field with a magnifier, a clear button shown only while text is typed,
     * and a cancel button shown while the field has focus or holds a query.
     */
    private View searchField() {
        LinearLayout line = row();
        line.setPadding(dp(16), 0, dp(16), 0);
        FrameLayout field = new FrameLayout(this);
        field.setBackground(design.rounded(design.surfaceRaised, 12));
        ImageView glass = icon(R.drawable.ic_search, design.textSecondary, 20);
        FrameLayout.LayoutParams glassParams = new FrameLayout.LayoutParams(dp(20), dp(20),
                Gravity.START | Gravity.CENTER_VERTICAL);
        glassParams.leftMargin = dp(12);
        field.addView(glass, glassParams);
        search = new EditText(this);
        search.setHint("Rechercher");
        search.setBackground(null);
        search.setSingleLine(true);
        search.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        search.setTypeface(design.regular);
        search.setTextColor(design.textPrimary);
        search.setHintTextColor(design.textSecondary);
        search.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        // Paddings leave room for the 20dp magnifier at the start and the 46dp clear button at the
        // end.
        search.setPadding(dp(40), 0, dp(44), 0);
        search.setContentDescription("Rechercher un contact");
        field.addView(search, new FrameLayout.LayoutParams(-1, dp(46)));
        // iconButton draws its icon in the primary text color, so the icon is then swapped for a
        // secondary-colored one.
        searchClear = iconButton(R.drawable.ic_close, "Effacer la recherche", () -> search.setText(""));
        ((ImageView) ((FrameLayout) searchClear).getChildAt(0))
                .setImageDrawable(design.icon(R.drawable.ic_close, design.textSecondary));
        searchClear.setVisibility(View.GONE);
        field.addView(searchClear, new FrameLayout.LayoutParams(dp(46), dp(46),
                Gravity.END | Gravity.CENTER_VERTICAL));
        line.addView(field, new LinearLayout.LayoutParams(0, dp(46), 1));
        TextView cancel = textButton("Annuler", false, () -> {
            search.setText("");
            hideKeyboard();
            searchCancel.setVisibility(View.GONE);
        });
        cancel.setVisibility(View.GONE);
        searchCancel = cancel;
        line.addView(cancel, lp(-2, dp(46)));
        // Losing focus keeps the cancel button while a query remains, so the search can still be
        // dismissed.
        search.setOnFocusChangeListener((view, has) -> {
            if (has) searchCancel.setVisibility(View.VISIBLE);
            else if (query.isEmpty()) searchCancel.setVisibility(View.GONE);
        });
        // The search key only closes the keyboard; filtering already follows each text change.
        search.setOnEditorActionListener((view, keyCode, event) -> {
            hideKeyboard();
            return true;
        });
        search.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            // Every edit re-filters and rebuilds the whole list.
            public void afterTextChanged(Editable text) {
                query = text.toString();
                searchClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                renderList();
            }
        });
        return line;
    }

    /**
     * Drives the bar fade and the sticky letter from the list position. While the header is on
     * screen, offset is how far it has scrolled under the bar, and the bar title fades in between
     * 55% and 90% of the title block's height: a 100px block gives 0 at 55px and 1 at 90px. Once
     * the header is gone the bar is fully collapsed.
     */
    private void onListScroll() {
        if (listView == null || listBar == null) return;
        int top = listView.getPaddingTop();
        float offset;
        float progress;
        if (listView.getFirstVisiblePosition() == 0 && listView.getChildCount() > 0) {
            offset = top - headerBox.getTop();
            progress = (offset - titleBlock.getHeight() * 0.55f) / (titleBlock.getHeight() * 0.35f);
        } else {
            offset = dp(100);
            progress = 1;
        }
        listBar.collapse(offset, progress);

        // The sticky letter is pushed up by the next section header as it arrives.
        String heading = null;
        // Scans visible children from the top: rows wholly above the top padding are skipped, the
        // first partly visible row gives the letter, and the next header row at or below the top
        // edge ends the scan.
        int headingTop = 0;
        for (int index = 0; index < listView.getChildCount(); index++) {
            View child = listView.getChildAt(index);
            int position = listView.getFirstVisiblePosition() + index - listView.getHeaderViewsCount();
            if (child.getBottom() <= top) continue;
            // Header and footer views lie outside the adapter range and end the scan.
            if (position < 0 || position >= adapter.getCount()) break;
            Item item = adapter.getItem(position);
            if (item.letter != null && item.card == null && child.getTop() >= top) {
                // Example: with a 30px sticky and the next header 20px below the top edge, the
                // sticky moves up by 10px; once the header is 30px or more below, it stays at 0.
                if (heading != null) headingTop = Math.min(0, child.getTop() - top - sticky.getHeight());
                break;
            }
            if (heading == null) heading = item.section;
        }
        // No row under the top edge, as while the list header still covers it, hides the sticky.
        if (heading == null) sticky.setVisibility(View.INVISIBLE);
        else {
            sticky.setText(heading);
            sticky.setTranslationY(headingTop);
            sticky.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds rows, chips, own card, state view and footer from a copy of people, the search
     * query and the filter. Does nothing until the list screen exists.
     */
    private void renderList() {
        if (listScreen == null) return;
        List<JSONObject> everyone = people();
        boolean searching = !query.trim().isEmpty();
        renderBanner(searching);
        // A filter whose group or book is gone, for example after a reload or a deletion, falls
        // back to all contacts.
        if (filter != null
                && (filter.startsWith("group:") ? byId(filter.substring(6)) == null
                        : books.stream().noneMatch(book -> filter.equals("book:" + book.optString("id")))))
            filter = null;
        // One bucket per index letter, in index order; the LinkedHashMap keeps that order for the
        // rows below.
        java.util.Map<String, List<JSONObject>> groups = new java.util.LinkedHashMap<>();
        for (String letter : IndexScrubber.LETTERS)
            groups.put(letter, new ArrayList<>());
        int visible = 0;
        for (JSONObject card : everyone) {
            if (!inFilter(card) || (searching && !Cards.matches(card, query))) continue;
            // Cards.section picks the bucket from the name. Cards arrive sorted, so each bucket
            // stays in name order.
            groups.get(Cards.section(Cards.name(card))).add(card);
            visible++;
        }
        // Each non-empty bucket adds a header row, then its cards with first and last flags.
        // Example: Alex, Anna, Chloé give header A, Alex (first), Anna (last), header C, Chloé
        // (first and last), with sectionStart A = 0 and C = 3.
        List<Item> rows = new ArrayList<>();
        sectionStart.clear();
        for (java.util.Map.Entry<String, List<JSONObject>> entry : groups.entrySet()) {
            List<JSONObject> members = entry.getValue();
            if (members.isEmpty()) continue;
            sectionStart.put(entry.getKey(), rows.size());
            rows.add(new Item(entry.getKey(), entry.getKey(), null, false, false));
            for (int i = 0; i < members.size(); i++)
                rows.add(new Item(null, entry.getKey(), members.get(i), i == 0,
                        i == members.size() - 1));
        }
        adapter.items = rows;
        adapter.notifyDataSetChanged();
        renderChips(searching);
        meSlot.removeAllViews();
        JSONObject mine = myCard();
        // The own-card entry shows only after loading, while browsing all contacts without a
        // search and with a known address; when no card matches, meCard offers to create one.
        if (loaded && !searching && filter == null && myEmail != null && launch == BROWSE)
            meSlot.addView(meCard(mine));
        meSlot.setVisibility(meSlot.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        stateBox.removeAllViews();
        // At most one state message is shown, chosen in this order: load error, loading skeleton,
        // empty pick, signed out with no contacts, no contacts, no search results, empty filter.
        if (!loaded && loadError != null)
            stateBox.addView(state(R.drawable.ic_cloud_off,
                    "Impossible de charger vos contacts", loadError, "Réessayer",
                    this::connect, null, null));
        else if (!loaded) skeleton(stateBox);
        else if (everyone.isEmpty() && launch == PICK)
            stateBox.addView(state(R.drawable.ic_person, "Aucun contact",
                    PhoneBook.permitted(this) ? "Aucun contact du téléphone ne convient."
                            : "Autorisez l’accès aux contacts du téléphone.",
                    null, null, null, null));
        else if (everyone.isEmpty() && signedOut != null)
            stateBox.addView(state(R.drawable.ic_person, "Aucun contact sur ce téléphone",
                    "Connectez votre compte Nimbora pour retrouver votre carnet.",
                    "Ouvrir Account", this::openAccount, null, null));
        else if (everyone.isEmpty())
            stateBox.addView(state(R.drawable.ic_person, "Aucun contact",
                    "Ajoutez une première fiche ou importez votre carnet depuis un autre service.",
                    "Nouveau contact", () -> edit(new JSONObject()),
                    "Importer mes contacts", () -> openUrl(IMPORT)));
        else if (visible == 0 && searching)
            stateBox.addView(state(R.drawable.ic_search, "Aucun résultat",
                    "Aucun contact ne correspond à « " + query.trim() + " ».",
                    null, null, null, null));
        else if (visible == 0)
            stateBox.addView(state(R.drawable.ic_people, "Liste vide",
                    "Aucun contact dans cette liste pour le moment.",
                    "Afficher tous les contacts", () -> {
                        filter = null;
                        renderList();
                    }, null, null));
        stateBox.setVisibility(stateBox.getChildCount() > 0 ? View.VISIBLE : View.GONE);

        // The footer's first child is the links card; it is hidden while searching or when another
        // app launched this one.
        footerBox.setVisibility(loaded ? View.VISIBLE : View.GONE);
        footerBox.getChildAt(0).setVisibility(searching || launch != BROWSE ? View.GONE : View.VISIBLE);
        footerCount.setText(searching
                ? (visible == 1 ? "1 résultat" : visible + " résultats")
                : (visible == 1 ? "1 contact" : visible + " contacts"));
        footerCount.setVisibility(visible > 0 ? View.VISIBLE : View.GONE);

        // The index scrubber shows only for more than 12 visible contacts outside a search, and
        // rowEnd widens so rows leave room for it.
        boolean wanted = !searching && visible > 12;
        scrubber.setVisibility(wanted ? View.VISIBLE : View.GONE);
        rowEnd = wanted ? 30 : 16;
        meSlot.setPadding(dp(16), dp(16), dp(rowEnd), 0);
        footerBox.setPadding(dp(16), dp(10), dp(rowEnd), dp(12));
        // Posted so the sticky letter is worked out after the list lays out the new rows.
        listView.post(this::onListScroll);
    }

    /**
     * Filter chips: one per book when there are several, one per non-empty group, and an "all"
     * chip first. A tap sets filter, re-renders and scrolls to the top.
     */
    private void renderChips(boolean searching) {
        chipBox.removeAllViews();
        List<String[]> items = new ArrayList<>();
        if (books.size() > 1)
            for (JSONObject book : books)
                items.add(new String[] {"book:" + book.optString("id"), book.optString("name", "Carnet")});
        for (JSONObject group : groups())
            items.add(new String[] {"group:" + group.optString("id"), Cards.name(group)});
        // Chips are hidden while searching, before loading and when picking, since filters cannot
        // apply to phone contacts.
        if (items.isEmpty() || searching || !loaded || launch == PICK) {
            chipScroll.setVisibility(View.GONE);
            return;
        }
        chipScroll.setVisibility(View.VISIBLE);
        items.add(0, new String[] {null, "Tous"});
        for (String[] item : items) {
            // The "all" chip, with a null key, is active when no filter is set.
            boolean active = item[0] == null ? filter == null : item[0].equals(filter);
            TextView chip = label(item[1], 15, active ? design.semibold : design.medium,
                    active ? design.onPrimary : design.textPrimary);
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(dp(38));
            chip.setPadding(dp(16), 0, dp(16), 0);
            chip.setBackground(design.pressable(design.rounded(active
                    ? design.primary : design.surface, 19)));
            chip.setSelected(active);
            chip.setContentDescription(item[1] + (active ? ", sélectionné" : ""));
            chip.setOnClickListener(ignored -> {
                filter = item[0];
                renderList();
                listView.setSelection(0);
            });
            LinearLayout.LayoutParams params = lp(-2, dp(38));
            params.setMarginEnd(dp(8));
            chipBox.addView(chip, params);
        }
    }

    /**
     * Own-card entry. With a card it opens it; without one it opens a new card prefilled with
     * myEmail as its only e-mail, or an empty card if building that JSON fails.
     */
    private View meCard(JSONObject mine) {
        LinearLayout box = row();
        box.setPadding(dp(14), dp(14), dp(12), dp(14));
        box.setBackground(design.pressable(design.rounded(design.surface, 18)));
        AvatarView avatar = new AvatarView(this, design);
        avatar.set(mine == null ? myEmail : Cards.name(mine),
                mine == null ? null : photo(mine));
        box.addView(avatar, lp(dp(60), dp(60)));
        LinearLayout texts = column();
        texts.setPadding(dp(14), 0, dp(8), 0);
        TextView name = label(mine == null ? myEmail : Cards.name(mine), 19,
                design.semibold, design.textPrimary);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(name);
        texts.addView(label(mine == null ? "Créer ma fiche" : "Ma fiche", 14,
                design.regular, design.textSecondary), lp(-2, -2, dp(4), 0));
        box.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        box.addView(icon(R.drawable.ic_chevron, design.textTertiary, 18));
        box.setContentDescription(mine == null ? "Créer ma fiche" : "Ma fiche, " + Cards.name(mine));
        box.setOnClickListener(ignored -> {
            if (busy) return;
            if (mine != null) open(mine);
            else {
                try {
                    edit(new JSONObject().put("emails", new JSONObject().put("e1",
                            new JSONObject().put("address", myEmail))));
                } catch (Exception e) {
                    edit(new JSONObject());
                }
            }
        });
        return box;
    }

    /**
     * Centered icon, heading and message, with an optional filled primary button and an optional
     * text button; a null label leaves its button out.
     */
    private View state(int resource, String heading, String message, String primary,
                       Runnable primaryAction, String secondary, Runnable secondaryAction) {
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(32), dp(56), dp(32), dp(32));
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(design.oval(design.surfaceRaised));
        badge.addView(icon(resource, design.textSecondary, 34),
                new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
        box.addView(badge, lp(dp(84), dp(84)));
        TextView headingText = label(heading, 21, design.semibold, design.textPrimary);
        headingText.setGravity(Gravity.CENTER);
        box.addView(headingText, lp(-2, -2, dp(20), 0));
        TextView messageText = label(message, 15, design.regular, design.textSecondary);
        messageText.setGravity(Gravity.CENTER);
        messageText.setLineSpacing(0, 1.3f);
        box.addView(messageText, lp(-2, -2, dp(8), 0));
        if (primary != null) box.addView(pill(primary, true, primaryAction),
                lp(-2, -2, dp(24), 0));
        if (secondary != null) box.addView(textButton(secondary, true, secondaryAction),
                lp(-2, -2, dp(6), 0));
        return box;
    }

    /**
     * Placeholder for nine rows, with bar widths that vary per row so they look like names. Widths
     * are 110 + index * 37 % 90 dp, so rows 0 to 3 give 110, 147, 184 and 131.
     */
    private void skeleton(LinearLayout box) {
        LinearLayout block = column();
        block.setPadding(dp(16), dp(22), dp(30), 0);
        View heading = new View(this);
        heading.setBackground(design.rounded(design.surfaceRaised, 6));
        block.addView(heading, lp(dp(18), dp(14), 0, dp(10)));

        LinearLayout surface = column();
        surface.setBackground(design.rounded(design.surface, 18));
        block.addView(surface, lp(-1, -2));
        for (int index = 0; index < 9; index++) {
            LinearLayout line = row();
            line.setPadding(dp(14), dp(12), dp(14), dp(12));
            View avatar = new View(this);
            avatar.setBackground(design.oval(design.surfaceRaised));
            line.addView(avatar, lp(dp(40), dp(40)));
            LinearLayout texts = column();
            texts.setPadding(dp(12), 0, 0, 0);
            View first = new View(this);
            first.setBackground(design.rounded(design.surfaceRaised, 6));
            texts.addView(first, lp(dp(110 + index * 37 % 90), dp(13)));
            View second = new View(this);
            second.setBackground(design.rounded(design.surfaceRaised, 6));
            texts.addView(second, lp(dp(70 + index * 53 % 80), dp(10), dp(8), 0));
            line.addView(texts);
            if (index > 0) surface.addView(hairline(dp(66)));
            surface.addView(line);
        }

        block.setContentDescription("Chargement des contacts…");
        // The pulse repeats without end, so it is cancelled when the placeholder leaves the window
        // after renderList clears the state box.
        ObjectAnimator pulse = ObjectAnimator.ofFloat(block, View.ALPHA, 1f, 0.45f);
        pulse.setDuration(900);
        pulse.setRepeatMode(ObjectAnimator.REVERSE);
        pulse.setRepeatCount(ObjectAnimator.INFINITE);
        pulse.start();
        block.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {}

            public void onViewDetachedFromWindow(View view) {
                pulse.cancel();
            }
        });
        box.addView(block, lp(-1, -2));
    }

    /**
     * Card screen, rebuilt from the card each time. Action buttons and the phone, e-mail, address,
     * link, date, note, list and device sections appear only for data the card holds. Coming from
     * the editor it slides back; from anywhere else it slides forward.
     */
    private void open(JSONObject card) {
        current = card;
        editFromCard = true;
        FrameLayout root = new FrameLayout(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout layout = column();
        scroll.addView(layout);

        String shown = Cards.name(card);
        String job = Cards.subtitle(card);
        LinearLayout hero = column();
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setPadding(0, dp(4), 0, 0);
        cardAvatar = new AvatarView(this, design);
        cardAvatar.set(shown, photo(card));
        hero.addView(cardAvatar, lp(dp(108), dp(108)));
        TextView name = title(shown, 28);
        name.setGravity(Gravity.CENTER);
        name.setAccessibilityHeading(true);
        hero.addView(name, lp(-1, -2, dp(16), 0));
        if (!job.isEmpty()) {
            TextView detail = label(job, 16, design.regular, design.textSecondary);
            detail.setGravity(Gravity.CENTER);
            hero.addView(detail, lp(-1, -2, dp(6), 0));
        }
        layout.addView(hero);

        List<Cards.Entry> phones = Cards.entries(card, "phones", "number");
        List<Cards.Entry> emails = Cards.entries(card, "emails", "address");
        LinearLayout actions = row();
        actions.setGravity(Gravity.CENTER);
        actions.setPadding(0, dp(22), 0, dp(4));
        // Message and call ask which number when there are several; the video button is always on
        // and opens the video address whatever the card holds.
        actions.addView(action(R.drawable.ic_message, "Message", !phones.isEmpty(),
                () -> pick("Envoyer un message", phones,
                        value -> dial("smsto", value))));
        actions.addView(action(R.drawable.ic_phone, "Appeler", !phones.isEmpty(),
                () -> pick("Appeler", phones, value -> dial("tel", value))));
        actions.addView(action(R.drawable.ic_video, "Vidéo", true,
                () -> openUrl(VISIO)));
        actions.addView(action(R.drawable.ic_mail, "E-mail", !emails.isEmpty(),
                () -> pick("Écrire un e-mail", emails,
                        value -> dial("mailto", value))));
        layout.addView(actions);

        if (!phones.isEmpty()) {
            LinearLayout section = group(layout, null);
            for (Cards.Entry entry : phones)
                addRow(section, field(entry.label, entry.value, 0,
                        () -> dial("tel", entry.value)), dp(16));
        }
        if (!emails.isEmpty()) {
            LinearLayout section = group(layout, null);
            for (Cards.Entry entry : emails)
                addRow(section, field(entry.label, entry.value, 0,
                        () -> dial("mailto", entry.value)), dp(16));
        }
        List<Cards.Entry> addresses = Cards.entries(card, "addresses", "full");
        if (!addresses.isEmpty()) {
            LinearLayout section = group(layout, null);
            JSONObject allAddresses = card.optJSONObject("addresses");
            for (Cards.Entry entry : addresses) {
                // Entries give flattened values; the structured address is read again by key so
                // its lines can be shown one per line.
                JSONObject address = allAddresses.optJSONObject(entry.key);
                // Tapping an address opens the maps address with the flattened text, URL-encoded,
                // as the query.
                addRow(section, field(entry.label,
                        String.join("\n", Cards.addressLines(address)),
                        R.drawable.ic_pin,
                        () -> openUrl(MAPS + "/?q=" + Uri.encode(entry.value))), dp(16));
            }
        }
        List<Cards.Entry> links = Cards.entries(card, "links", "uri");
        if (!links.isEmpty()) {
            LinearLayout section = group(layout, null);
            // Only http and https links are tappable; others show as selectable text.
            for (Cards.Entry entry : links)
                addRow(section, field(entry.label, entry.value, R.drawable.ic_link,
                        entry.value.matches("(?i)https?://.+")
                                ? () -> openUrl(entry.value) : null), dp(16));
        }
        String anniversary = Cards.birthday(card);
        String notes = Cards.note(card);
        if (!anniversary.isEmpty() || !notes.isEmpty()) {
            LinearLayout section = group(layout, null);
            if (!anniversary.isEmpty())
                addRow(section, field("anniversaire", Cards.birthdayText(anniversary),
                        R.drawable.ic_gift, null), dp(16));
            if (!notes.isEmpty())
                addRow(section, field("notes", notes, 0, null), dp(16));
        }
        List<String> listNames = new ArrayList<>();
        JSONObject membership = card.optJSONObject("addressBookIds");
        // Books are named only when there are several, as with the chips.
        if (books.size() > 1 && membership != null)
            for (JSONObject book : books)
                if (membership.optBoolean(book.optString("id")))
                    listNames.add(book.optString("name"));
        // groups() returns only groups that have a members object, so the lookup here always finds
        // one.
        for (JSONObject group : groups())
            if (group.optJSONObject("members").optBoolean(card.optString("uid")))
                listNames.add(Cards.name(group));
        if (!listNames.isEmpty())
            addRow(group(layout, null), field(listNames.size() > 1 ? "listes" : "liste",
                    String.join(", ", listNames), R.drawable.ic_people, null), dp(16));
        JSONObject device = card.optJSONObject(Rows.DEVICE);
        if (device != null) {
            LinearLayout section = group(layout, null);
            JSONArray names = device.optJSONArray("accounts");
            List<String> accounts = new ArrayList<>();
            for (int index = 0; names != null && index < names.length(); index++)
                accounts.add(names.optString(index));
            addRow(section, field("enregistré sur",
                    accounts.isEmpty() ? "Téléphone" : String.join(", ", accounts),
                    R.drawable.ic_phone, null), dp(16));
            // Copying is offered only while signed in, and only for phone contacts without the
            // ixvoro key in their device object.
            if (signedOut == null && !device.has("ixvoro"))
                addRow(section, navRow(R.drawable.ic_sparkle, "Copier dans Nimbora",
                        false, () -> copyToIxvoro(card)), dp(52));
        }
        addRow(group(layout, null), navRow(0, "Supprimer le contact", true,
                () -> confirmDelete(card)), 0);

        Bar bar = new Bar(shown);
        // Launched to view one contact, back returns to the calling app instead of the list.
        TextView back = textButton(launch == VIEW ? "Retour" : "Contacts", false,
                this::goBack);
        back.setCompoundDrawablesRelativeWithIntrinsicBounds(
                design.icon(R.drawable.ic_back, design.textPrimary), null, null, null);
        back.setCompoundDrawablePadding(dp(2));
        back.setPadding(dp(6), 0, dp(12), 0);
        back.setContentDescription("Retour aux contacts");
        bar.start.addView(back);
        bar.end.addView(textButton("Modifier", true, () -> edit(card)));
        root.addView(bar.view, new FrameLayout.LayoutParams(-1, dp(52), Gravity.TOP));
        // The bar title fades in over 28dp as the name scrolls under the bar.
        scroll.setOnScrollChangeListener((view, x, y, ox, oy) ->
                bar.collapse(y, (float) (y - name.getTop() - hero.getTop() + dp(8)) / dp(28)));

        insetsChanged = () -> {
            bar.inset();
            layout.setPadding(dp(16) + bars.left, dp(8), dp(16) + bars.right, dp(28));
            scroll.setPadding(0, bar.height(), 0, bars.bottom);
        };
        // Coming from the editor slides back; anything else slides forward.
        show(root, CARD, screen == EDIT ? -1 : 1);
        insetsChanged.run();
    }

    /**
     * Round action button with a caption. Disabled ones are dimmed to 38% and ignore taps. The
     * circle and its box share one click handler, so either area works, but only the box is
     * announced to accessibility.
     */
    private View action(int resource, String text, boolean enabled, Runnable run) {
        LinearLayout box = column();
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(4), dp(4), dp(4), dp(4));
        FrameLayout circle = new FrameLayout(this);
        circle.setBackground(design.pressable(design.oval(design.surface)));
        circle.setElevation(dp(1));
        circle.addView(icon(resource, design.textPrimary, 24),
                new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        box.addView(circle, lp(dp(58), dp(58)));
        TextView caption = label(text, 12, design.medium, design.textSecondary);
        caption.setGravity(Gravity.CENTER);
        box.addView(caption, lp(-2, -2, dp(8), 0));
        box.setContentDescription(text);
        box.setEnabled(enabled);
        circle.setEnabled(enabled);
        box.setAlpha(enabled ? 1f : 0.38f);
        circle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        View.OnClickListener click = ignored -> {
            if (!busy && enabled) run.run();
        };
        circle.setOnClickListener(click);
        box.setOnClickListener(click);
        circle.setClickable(enabled);
        box.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
        return box;
    }

    /**
     * Caption and value row. With an action it is tappable and a long press copies the value to
     * the clipboard with a notice; without one, the value text itself can be selected.
     */
    private View field(String caption, String value, int resource, Runnable action) {
        LinearLayout line = row();
        line.setMinimumHeight(dp(60));
        line.setPadding(dp(16), dp(11), dp(14), dp(12));
        LinearLayout texts = column();
        texts.addView(label(caption, 13, design.medium, design.textSecondary));
        TextView field = label(value, 17, design.regular, design.textPrimary);
        field.setTextIsSelectable(action == null);
        field.setLineSpacing(0, 1.2f);
        texts.addView(field, lp(-1, -2, dp(4), 0));
        line.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        if (resource != 0) line.addView(icon(resource, design.textSecondary, 20));
        if (action != null) {
            line.setBackground(design.pressable(null));
            line.setOnClickListener(ignored -> action.run());
            line.setOnLongClickListener(ignored -> {
                getSystemService(ClipboardManager.class).setPrimaryClip(
                        ClipData.newPlainText(caption, value));
                notice("Copié");
                return true;
            });
        }
        line.setContentDescription(caption + " : " + value);
        return line;
    }

    /**
     * A single value acts at once; several open a sheet listing each value with its label.
     */
    private void pick(String titleText, List<Cards.Entry> values, Pick action) {
        if (values.size() == 1) {
            action.with(values.get(0).value);
            return;
        }
        List<Choice> choices = new ArrayList<>();
        for (Cards.Entry entry : values)
            choices.add(new Choice(entry.value + "  ·  " + entry.label, false, false,
                    () -> action.with(entry.value)));
        sheet(titleText, null, choices);
    }

    /**
     * Builds URIs such as tel: or mailto: from the value with Uri.fromParts.
     */
    private void dial(String scheme, String value) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts(scheme, value, null)));
        } catch (android.content.ActivityNotFoundException e) {
            notice("Aucune application disponible pour cette action.");
        }
    }

    /**
     * Confirms in a sheet, then deletes the contact from the phone (no session needed) or sends a
     * destroy command to the server, and reloads. Launched to view or edit one contact, the
     * activity then finishes; otherwise the list is shown.
     */
    private void confirmDelete(JSONObject card) {
        List<Choice> choices = new ArrayList<>();
        if (isPhone(card)) {
            choices.add(new Choice("Supprimer le contact", true, false, () ->
                    run(false, () -> {
                        PhoneBook.delete(this, card);
                        loadPhone();
                    }, () -> {
                        notice("Contact supprimé");
                        if (launch == VIEW || launch == EDITING) finish();
                        else list();
                    })));
            sheet("Supprimer ce contact ?", "Il sera supprimé du téléphone et des comptes où il est enregistré.",
                    choices);
            return;
        }
        choices.add(new Choice("Supprimer le contact", true, false, () ->
                run(() -> {
                    mutate(new JSONObject().put("destroy", new JSONArray()
                            .put(card.getString("id"))));
                    load();
                    PhoneBook.requestSync(this);
                }, () -> {
                    notice("Contact supprimé");
                    if (launch == VIEW || launch == EDITING) finish();
                    else list();
                })));
        sheet("Supprimer ce contact ?", "Cette suppression concerne votre carnet Nimbora sur tous vos appareils.",
                choices);
    }

    /**
     * Creates an online copy of a phone contact in the current book, or the server default when
     * none is known, then reloads. Setting screen to EDIT before open() makes the new card slide
     * back instead of forward; if the copy is not found after the reload, the list is shown.
     */
    private void copyToIxvoro(JSONObject card) {
        String[] created = {null};
        run(() -> {
            // connect() skips jmap.connect when the first session failed, so it is done here when
            // apiUrl is still null.
            if (jmap.apiUrl == null) jmap.connect();
            created[0] = jmap.create(PhoneBook.forIxvoro(this, card),
                    book == null ? jmap.defaultBook() : book);
            load();
            PhoneBook.requestSync(this);
        }, () -> {
            notice("Contact copié dans Nimbora");
            JSONObject copy = byId(created[0]);
            if (copy != null) {
                screen = EDIT;
                open(copy);
            } else {
                list();
            }
        });
    }

    private interface Pick { void with(String value); }

    /**
     * Editor state for one repeated property: rows is what save() sends, box holds one line per
     * row with hairlines between, and sep divides the box from the add line. prefix goes to
     * Cards.multiPatch; labelled properties show a label picker on each row.
     */
    private final class Multi {
        final LinearLayout box = column();
        final View sep = hairline(dp(52));
        final List<Cards.Row> rows = new ArrayList<>();
        final String property, field, prefix, add;
        final int input;
        final boolean labelled;

        Multi(String property, String field, String prefix, String add, int input,
              boolean labelled) {
            this.property = property;
            this.field = field;
            this.prefix = prefix;
            this.add = add;
            this.input = input;
            this.labelled = labelled;
        }

        /**
         * sep shows only when the box holds lines, so an empty property shows just its add line.
         */
        void sync() {
            sep.setVisibility(box.getChildCount() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Editor for a new card (no id) or an existing one. Fields start from the card, and prefill
     * from the launching intent fills the gaps. The save button runs saveAction, which failed()
     * and the permission flow can run again; new cards also pick a destination, phone or server.
     */
    private void edit(JSONObject card) {
        boolean update = card.has("id");
        // Cancel returns to the card only when the editor was opened from its screen.
        editFromCard = update && screen == CARD;
        current = update ? card : null;
        FrameLayout root = new FrameLayout(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout layout = column();
        scroll.addView(layout);

        LinearLayout hero = column();
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        AvatarView avatar = new AvatarView(this, design);
        avatar.set(update ? Cards.name(card) : "?", update ? photo(card) : null);
        hero.addView(avatar, lp(dp(96), dp(96), dp(8), 0));
        layout.addView(hero);

        // prefill comes from insert or insert-or-edit intents; it adds to the card without
        // replacing its values.
        JSONObject seed = prefill == null ? new JSONObject() : prefill;
        LinearLayout nameGroup = group(layout, null);
        EditText given = input(nameGroup, "Prénom", or(Cards.given(card), Cards.given(seed)),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // A card with a given name keeps its own surname, even an empty one, so a prefilled
        // surname is never paired with a different given name.
        EditText surname = input(nameGroup, "Nom", Cards.given(card).isEmpty()
                        ? or(Cards.surname(card), Cards.surname(seed)) : Cards.surname(card),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText company = input(nameGroup, "Entreprise",
                or(Cards.company(card), Cards.company(seed)),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText position = input(nameGroup, "Fonction", or(Cards.title(card), Cards.title(seed)),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Keeps the avatar initials in step with what is typed: given name plus surname, else
        // company, else a question mark.
        android.text.TextWatcher rename = new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable text) {
                String value = (given.getText() + " " + surname.getText()).trim();
                if (value.isEmpty()) value = company.getText().toString().trim();
                avatar.set(value.isEmpty() ? "?" : value, update ? photo(card) : null);
            }
        };
        given.addTextChangedListener(rename);
        surname.addTextChangedListener(rename);
        company.addTextChangedListener(rename);

        Multi phones = new Multi("phones", "number", "p", "ajouter un téléphone",
                InputType.TYPE_CLASS_PHONE, true);
        Multi emails = new Multi("emails", "address", "e", "ajouter un e-mail",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, true);
        Multi addresses = new Multi("addresses", "full", "a", "ajouter une adresse",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS
                        | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE, true);
        Multi links = new Multi("links", "uri", "l", "ajouter un site web",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, false);
        Multi[] groups = {phones, emails, addresses, links};
        // Each repeated property gets its own group, with rows from the card and prefill and an
        // add line.
        for (Multi group : groups) multi(layout, card, seed, group, scroll);

        LinearLayout anniversaryGroup = group(layout, null);
        LinearLayout anniversaryRow = row();
        anniversaryRow.setPadding(dp(16), 0, dp(4), 0);
        TextView anniversaryLabel = label("anniversaire", 15, design.medium,
                design.textSecondary);
        anniversaryLabel.setMinWidth(dp(112));
        anniversaryRow.addView(anniversaryLabel);
        EditText anniversary = new EditText(this);
        // The stored birthday is converted to the day/month/year text shown in the hint; save()
        // parses it back.
        anniversary.setText(Cards.birthdayInput(Cards.birthday(card)));
        anniversary.setHint("JJ/MM/AAAA");
        anniversary.setInputType(InputType.TYPE_CLASS_DATETIME
                | InputType.TYPE_DATETIME_VARIATION_DATE);
        anniversary.setSingleLine(true);
        anniversary.setBackground(null);
        anniversary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        anniversary.setTypeface(design.regular);
        anniversary.setTextColor(design.textPrimary);
        anniversary.setHintTextColor(design.textTertiary);
        anniversary.setMinHeight(dp(52));
        anniversary.setPadding(dp(4), dp(12), dp(12), dp(12));
        anniversary.setContentDescription("Anniversaire, au format JJ/MM/AAAA, ou JJ/MM sans année");
        anniversaryRow.addView(anniversary, new LinearLayout.LayoutParams(0, -2, 1));
        anniversaryGroup.addView(anniversaryRow);

        EditText note = input(group(layout, null), "Notes", or(Cards.note(card), Cards.note(seed)),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        note.setSingleLine(false);
        note.setMinLines(4);
        note.setGravity(Gravity.TOP | Gravity.START);

        // New cards default to the phone while signed out; existing cards stay where they are.
        toPhone = !update && !demo && signedOut != null;
        if (!update && !demo) {
            LinearLayout destination = group(layout, null);
            TextView value = label("", 17, design.regular, design.textPrimary);
            Runnable showDestination = () -> value.setText(toPhone ? "Téléphone" : "Nimbora");
            LinearLayout choice = row();
            choice.setMinimumHeight(dp(52));
            choice.setPadding(dp(16), dp(8), dp(12), dp(8));
            TextView choiceLabel = label("enregistrer dans", 15, design.medium, design.textSecondary);
            choiceLabel.setMinWidth(dp(132));
            choice.addView(choiceLabel);
            choice.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
            choice.addView(icon(R.drawable.ic_chevron, design.textTertiary, 18));
            choice.setBackground(design.pressable(null));
            showDestination.run();
            choice.setOnClickListener(ignored -> {
                List<Choice> choices = new ArrayList<>();
                // The server option is offered only while signed in; choosing the phone asks for
                // contacts permission first.
                if (signedOut == null)
                    choices.add(new Choice("Nimbora", false, !toPhone, () -> {
                        toPhone = false;
                        showDestination.run();
                    }));
                choices.add(new Choice("Téléphone", false, toPhone, () -> withPermission(() -> {
                    toPhone = true;
                    showDestination.run();
                }, null)));
                sheet("Enregistrer dans", signedOut == null
                        ? "Nimbora : sur tous vos appareils. Téléphone : sur ce téléphone seulement."
                        : null, choices);
            });
            destination.addView(choice);
        }

        if (update)
            addRow(group(layout, null), navRow(0, "Supprimer le contact", true,
                    () -> confirmDelete(card)), 0);

        Bar bar = new Bar(update ? "Modifier la fiche" : "Nouveau contact");
        // The editor bar shows its title from the start; scrolling only fades in the background
        // and the bottom line.
        bar.title.setAlpha(1f);
        bar.start.addView(textButton("Annuler", false, () -> leaveEditor(card)));
        TextView save = textButton("Enregistrer", true, () -> {});
        bar.end.addView(save);
        // saveAction captures every field, so failed() and withPermission can run the same save
        // again. The button's own listener is replaced below so it goes through saveAction.
        saveAction = () -> save(card, save, given, surname, company, position,
                anniversary, note, phones, emails, addresses, links);
        save.setOnClickListener(ignored -> { if (!busy) saveAction.run(); });
        root.addView(bar.view, new FrameLayout.LayoutParams(-1, dp(52), Gravity.TOP));
        scroll.setOnScrollChangeListener((view, x, y, ox, oy) ->
                bar.collapse(y, 1));

        insetsChanged = () -> {
            bar.inset();
            layout.setPadding(dp(16) + bars.left, dp(4), dp(16) + bars.right, dp(36));
            scroll.setPadding(0, bar.height(), 0, Math.max(bars.bottom, ime.bottom));
            // With the keyboard up, the focused field is scrolled into view.
            if (ime.bottom > 0) revealFocus(scroll);
        };
        show(root, EDIT, 1);
        insetsChanged.run();
        // New cards open with the keyboard on the first-name field; posted so the view is attached
        // before it takes focus.
        if (!update)
            given.post(() -> {
                given.requestFocus();
                getSystemService(InputMethodManager.class).showSoftInput(given, 0);
            });
    }

    /**
     * Borderless text field added as a row of group; single-line unless the type has the
     * multi-line flag.
     */
    private EditText input(LinearLayout group, String hint, String value, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setText(value);
        field.setInputType(type);
        field.setBackground(null);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        field.setTypeface(design.regular);
        field.setTextColor(design.textPrimary);
        field.setHintTextColor(design.textTertiary);
        field.setMinHeight(dp(52));
        field.setPadding(dp(16), dp(12), dp(16), dp(12));
        field.setContentDescription(hint);
        if ((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0)
            field.setSingleLine(true);
        addRow(group, field, dp(16));
        return field;
    }

    /**
     * Falls back when value is empty; value must not be null.
     */
    private static String or(String value, String fallback) {
        return value.isEmpty() ? fallback : value;
    }

    // Card values first, then prefilled values that the card does not already hold.
    private void multi(LinearLayout parent, JSONObject card, JSONObject prefill,
                       Multi multi, ScrollView scroll) {
        LinearLayout group = group(parent, null);
        group.addView(multi.box);
        // Rows from the card keep their keys, so saving updates those entries in place; prefilled
        // rows get a null key and become new entries.
        for (Cards.Entry entry : Cards.entries(card, multi.property, multi.field))
            multi.rows.add(new Cards.Row(entry.key, entry.value, entry.label));
        // Values match ignoring whitespace and case, so "01 23" and "0123" count as the same
        // value.
        for (Cards.Entry entry : Cards.entries(prefill, multi.property, multi.field)) {
            boolean found = false;
            for (Cards.Row row : multi.rows)
                if (row.value.replaceAll("\\s", "")
                        .equalsIgnoreCase(entry.value.replaceAll("\\s", "")))
                    found = true;
            // A prefilled label is kept only if it is among the property's labels, otherwise the
            // last label is used; unlabelled properties get an empty label.
            if (!found)
                multi.rows.add(new Cards.Row(null, entry.value, multi.labelled
                        ? Arrays.asList(Cards.labels(multi.property)).contains(entry.label)
                        ? entry.label : Cards.labels(multi.property)[
                                Cards.labels(multi.property).length - 1] : ""));
        }
        // Iterates a copy of rows for rendering.
        for (Cards.Row row : new ArrayList<>(multi.rows)) multiRow(multi, row, false);

        LinearLayout add = row();
        add.setMinimumHeight(dp(52));
        add.setPadding(dp(14), dp(8), dp(16), dp(8));
        FrameLayout plus = new FrameLayout(this);
        plus.setBackground(design.oval(design.primary));
        plus.addView(icon(R.drawable.ic_plus, design.onPrimary, 16),
                new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        add.addView(plus, lp(dp(24), dp(24)));
        TextView text = label(multi.add, 17, design.regular, design.textPrimary);
        text.setPadding(dp(14), 0, 0, 0);
        add.addView(text);
        add.setBackground(design.pressable(null));
        add.setOnClickListener(ignored -> {
            // New rows start with the mobile label for phones, the home label for other labelled
            // properties, and none for links.
            Cards.Row row = new Cards.Row(null, "",
                    multi.labelled ? (multi.property.equals("phones") ? "mobile" : "domicile") : "");
            multi.rows.add(row);
            EditText field = multiRow(multi, row, true);
            field.requestFocus();
            getSystemService(InputMethodManager.class).showSoftInput(field, 0);
            revealFocus(scroll);
        });
        group.addView(multi.sep);
        multi.sync();
        group.addView(add);
    }

    /**
     * Line for one row: a remove button, an optional label picker and the value field, which
     * copies every change into row.value. A hairline comes first unless this is the box's first
     * line.
     */
    private EditText multiRow(Multi multi, Cards.Row row, boolean highlight) {
        LinearLayout line = row();
        line.setPadding(dp(14), 0, dp(4), 0);
        FrameLayout remove = new FrameLayout(this);
        remove.setContentDescription("Supprimer " + (row.value.isEmpty() ? "la ligne" : row.value));
        FrameLayout badge = new FrameLayout(this);
        badge.setBackground(design.oval(design.danger));
        badge.addView(icon(R.drawable.ic_minus, Color.WHITE, 16),
                new FrameLayout.LayoutParams(dp(16), dp(16), Gravity.CENTER));
        remove.addView(badge, new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER));
        remove.setBackground(design.pressable(design.oval(Color.TRANSPARENT)));
        line.addView(remove, lp(dp(40), dp(48)));
        if (multi.labelled) {
            TextView choice = label(row.label, 15, design.medium, design.textSecondary);
            choice.setGravity(Gravity.CENTER_VERTICAL);
            choice.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    design.icon(R.drawable.ic_chevron, design.textTertiary), null);
            choice.setCompoundDrawablePadding(0);
            choice.setPadding(dp(6), 0, dp(2), 0);
            choice.setMinHeight(dp(48));
            choice.setMinWidth(dp(104));
            choice.setBackground(design.pressable(design.rounded(Color.TRANSPARENT, 12)));
            choice.setContentDescription("Libellé : " + row.label);
            // The picker lists the property's labels with the current one checked; choosing one
            // updates the row and the label text.
            choice.setOnClickListener(ignored -> {
                List<Choice> choices = new ArrayList<>();
                for (String text : Cards.labels(multi.property))
                    choices.add(new Choice(text, false, text.equals(row.label), () -> {
                        row.label = text;
                        choice.setText(text);
                        choice.setContentDescription("Libellé : " + text);
                    }));
                sheet("Libellé", null, choices);
            });
            line.addView(choice, lp(-2, -2));
            View divider = new View(this);
            divider.setBackgroundColor(design.separator);
            line.addView(divider, lp(Math.max(1, dp(.6f)), dp(28)));
        }
        EditText field = new EditText(this);
        field.setText(row.value);
        field.setInputType(multi.input);
        field.setBackground(null);
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        field.setTypeface(design.regular);
        field.setTextColor(design.textPrimary);
        field.setHintTextColor(design.textTertiary);
        field.setHint(multi.property.equals("phones") ? "Téléphone"
                : multi.property.equals("emails") ? "E-mail"
                : multi.property.equals("addresses") ? "Adresse" : "https://");
        field.setMinHeight(dp(52));
        field.setPadding(dp(12), dp(12), dp(12), dp(12));
        field.setContentDescription(field.getHint());
        // Multi-line inputs, such as addresses, grow to four lines.
        if ((multi.input & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0) field.setSingleLine(true);
        else field.setMaxLines(4);
        field.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            public void afterTextChanged(Editable text) {
                row.value = text.toString();
            }
        });
        line.addView(field, new LinearLayout.LayoutParams(0, -2, 1));
        if (multi.box.getChildCount() > 0) multi.box.addView(hairline(dp(52)));
        multi.box.addView(line);
        multi.sync();
        if (highlight) {
            line.setAlpha(0f);
            line.animate().alpha(1f).setDuration(200).start();
        }
        // The row leaves the data at once but leaves the layout only after the fade. The box
        // alternates line, hairline, line…, so the separator to drop is the one before the removed
        // line, or the one now at index 0 when the first line goes. With [L0, H, L1], removing L1
        // (index 2) drops H at 1; removing L0 leaves [H, L1] and drops index 0. The index is taken
        // when the fade ends, since another line may have left the box meanwhile.
        remove.setOnClickListener(ignored -> {
            multi.rows.remove(row);
            line.animate().alpha(0f).setDuration(140).withEndAction(() -> {
                int index = multi.box.indexOfChild(line);
                multi.box.removeView(line);
                // Drop the separator that went with the removed line.
                if (index > 0) multi.box.removeViewAt(index - 1);
                else if (multi.box.getChildCount() > 0) multi.box.removeViewAt(0);
                multi.sync();
            }).start();
        });
        return field;
    }

    /**
     * Leaves the editor without saving. Launched to insert or edit, it cancels back to the caller;
     * opened from a card it reopens that card as reloaded, sliding back; otherwise it shows the
     * list. saveAction is cleared, so failed() no longer restores a save button.
     */
    private void leaveEditor(JSONObject card) {
        saveAction = null;
        if (launch == INSERT || launch == EDITING) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        if (editFromCard && card.has("id")) {
            JSONObject open = byId(card.optString("id"));
            if (open != null) {
                screen = EDIT;
                open(open);
                return;
            }
        }
        list();
    }

    /**
     * Puts the save button back to its normal label and opacity after a failure, a refusal or a
     * busy worker.
     */
    private void restoreSave() {
        if (saveButton != null) {
            saveButton.setText("Enregistrer");
            saveButton.setAlpha(1f);
        }
    }

    /**
     * Checks input, builds a patch against the card, and sends it to the phone or the server. At
     * least a name, a company or a non-blank e-mail is needed. multis are phones, emails,
     * addresses and links, in the order edit() passes them.
     */
    private void save(JSONObject card, TextView save, EditText given, EditText surname,
                      EditText company, EditText position, EditText anniversary,
                      EditText note, Multi... multis) {
        String firstName = given.getText().toString().trim();
        String lastName = surname.getText().toString().trim();
        String organization = company.getText().toString().trim();
        boolean hasEmail = false;
        // multis[1] is the e-mail group.
        for (Cards.Row row : multis[1].rows)
            if (!row.value.trim().isEmpty()) hasEmail = true;
        if (firstName.isEmpty() && lastName.isEmpty() && organization.isEmpty()
                && !hasEmail) {
            notice("Indiquez au moins un nom, un e-mail ou une entreprise.");
            given.requestFocus();
            return;
        }

        JSONObject patch = new JSONObject();
        // A new card is compared with an empty one, so the values it came prefilled with (the
        // signed-in e-mail of "Créer ma fiche") are sent too.
        JSONObject base = card.has("id") ? card : new JSONObject();
        try {
            for (Cards.Row row : multis[3].rows) {
                String value = row.value.trim();
                if (!value.isEmpty() && !value.matches("(?i)[a-z][a-z0-9+.-]*:.*"))
                    row.value = "https://" + value;
            }
            // put leaves out null results, so a property whose patch helper returns null is not in
            // the patch.
            put(patch, "name", Cards.namePatch(base, firstName, lastName));
            put(patch, "organizations", Cards.singlePatch(base, "organizations", "name",
                    organization));
            put(patch, "titles", Cards.singlePatch(base, "titles", "name",
                    position.getText().toString()));
            for (Multi group : multis)
                put(patch, group.property, Cards.multiPatch(base, group.property,
                        group.field, group.prefix, group.rows));
            put(patch, "anniversaries", Cards.birthdayPatch(base,
                    Cards.normalizeBirthday(anniversary.getText().toString())));
            put(patch, "notes", Cards.singlePatch(base, "notes", "note",
                    note.getText().toString()));
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException is taken as a bad birthday: its message is shown and the
            // birthday field gets focus.
            notice(e.getMessage());
            anniversary.requestFocus();
            return;
        } catch (Exception e) {
            notice(e.getMessage());
            return;
        }
        boolean update = card.has("id");
        // Nothing changed: a calling app still gets a result for the existing contact, and in-app
        // the editor simply closes.
        if (update && patch.length() == 0) {
            if (launch == INSERT || launch == EDITING || launch == CHOOSE)
                saved(card, card.optString("id"));
            else leaveEditor(card);
            return;
        }

        // Remembered so that failed() and waitForLoad can restore its label and opacity.
        saveButton = save;
        save.setText("Enregistrement…");
        save.setAlpha(0.6f);
        hideKeyboard();
        String[] created = {null};
        // Phone contacts, and new ones meant for the phone or made while signed out, go to the device.
        boolean managed = isPhone(card) || (!update && (toPhone || signedOut != null));
        // Without permission the save stops, asks for it, and runs saveAction again once granted.
        if (managed && !PhoneBook.permitted(this)) {
            restoreSave();
            withPermission(saveAction, null);
            return;
        }
        // Shown when a new contact goes to the phone because the account is signed out, not by the
        // user's choice.
        if (managed && !update && !toPhone)
            notice("Nimbora n’est pas connecté : le contact est enregistré sur le téléphone.");

        // Phone saves skip the session. New phone contacts get a "device:" id that saved() reads
        // back as a phone contact id.
        boolean complete = managed ? run(false, () -> {
            if (update) PhoneBook.update(this, card, patch);
            else {
                Iterator<String> keys = patch.keys();
                // JSON null values in a patch clear properties of an existing card; a new record
                // has nothing to clear, so they are dropped.
                while (keys.hasNext())
                    if (patch.isNull(keys.next())) keys.remove();
                created[0] = "device:" + PhoneBook.insert(this, patch);
            }
            loadPhone();
        }, () -> saved(card, update ? card.optString("id") : created[0]))
                : run(() -> {
            JSONObject command = new JSONObject();
            if (update) command.put("update", new JSONObject()
                    .put(card.getString("id"), patch));
            else {
                // A new card goes to the filtered book when a book filter is active, otherwise to
                // book.
                String selected = filter != null && filter.startsWith("book:")
                        ? filter.substring("book:".length()) : book;
                if (selected == null) throw new java.io.IOException("Aucun carnet disponible.");
                Iterator<String> keys = patch.keys();
                while (keys.hasNext())
                    if (patch.isNull(keys.next())) keys.remove();
                patch.put("@type", "Card")
                        .put("version", "1.0")
                        .put("kind", "individual")
                        .put("addressBookIds", new JSONObject().put(selected, true));
                command.put("create", new JSONObject().put("native", patch));
            }
            created[0] = mutate(command);
            load();
            PhoneBook.requestSync(this);
        }, () -> saved(card, update ? card.optString("id") : created[0]));
        // run refused because another job, often a load, is running: the button is restored and
        // the user asked to try again.
        if (!complete) waitForLoad();
    }

    private void waitForLoad() {
        restoreSave();
        notice("Chargement des contacts en cours. Réessayez dans un instant.");
    }

    /**
     * After a successful save. A calling app gets RESULT_OK with the contact's lookup URI when a
     * phone contact id can be found, then the activity finishes. In-app, the saved card is
     * reopened with a backward slide, or the list is shown if it cannot be found.
     */
    private void saved(JSONObject card, String id) {
        saveAction = null;
        boolean created = !card.has("id");
        if (launch == INSERT || launch == EDITING || launch == CHOOSE) {
            long inserted = 0;
            // "device:42" gives phone contact 42 directly; a server id is mapped to a phone
            // contact through PhoneBook.contactOf, with permission and outside demo mode.
            if (id != null && id.startsWith("device:"))
                inserted = Long.parseLong(id.substring("device:".length()));
            else if (id != null && !demo && PhoneBook.permitted(this))
                inserted = PhoneBook.contactOf(this, id);
            setResult(RESULT_OK, inserted > 0 ? new Intent().setData(
                    PhoneBook.lookupUri(this, inserted)) : null);
            notice(created ? "Contact ajouté" : "Modifications enregistrées");
            finish();
            return;
        }
        JSONObject loaded = byId(id);
        notice(created ? "Contact ajouté" : "Modifications enregistrées");
        if (loaded != null) {
            screen = EDIT;
            open(loaded);
        } else {
            list();
        }
    }

    /**
     * Null values are skipped, so callers can pass a helper result unchecked.
     */
    private static void put(JSONObject target, String key, Object value) throws JSONException {
        if (value != null) target.put(key, value);
    }

    /**
     * One sheet row: danger draws it in the danger color, and checked adds a check mark and bold
     * text.
     */
    private static final class Choice {
        final String text;
        final boolean danger;
        final boolean checked;
        final Runnable action;

        Choice(String text, boolean danger, boolean checked, Runnable action) {
            this.text = text;
            this.danger = danger;
            this.checked = checked;
            this.action = action;
        }
    }

    /**
     * Adapter row. Headers have letter and section set and no card; contact rows have a card, a
     * null letter, their section for the sticky letter, and first and last flags that round their
     * section's corners.
     */
    private static final class Item {
        final String letter;
        final String section;
        final JSONObject card;
        final boolean first;
        final boolean last;

        Item(String letter, String section, JSONObject card, boolean first, boolean last) {
            this.letter = letter;
            this.section = section;
            this.card = card;
            this.first = first;
            this.last = last;
        }
    }

    /**
     * Adapter over the rows renderList builds, with two view types: 0 for headers, 1 for contacts.
     */
    private final class ContactAdapter extends BaseAdapter {
        List<Item> items = new ArrayList<>();

        public int getCount() {
            return items.size();
        }

        public Item getItem(int position) {
            return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public int getItemViewType(int position) {
            return items.get(position).card == null ? 0 : 1;
        }

        /**
         * The ListView selects no row; contact taps go through each row's own click listener, so
         * headers stay inert.
         */
        public boolean isEnabled(int position) {
            return false;
        }

        public View getView(int position, View recycled, android.view.ViewGroup parent) {
            Item item = getItem(position);
            if (item.card == null) {
                // Headers are plain TextViews; a recycled view is reused only if it is one.
                TextView header = recycled instanceof TextView ? (TextView) recycled
                        : label("", 15, design.semibold, design.textSecondary);
                header.setPadding(dp(32), dp(20), dp(16), dp(6));
                header.setText(item.letter);
                header.setAccessibilityHeading(true);
                return header;
            }
            // ListView hands back views of the same type, so a recycled contact view carries its
            // RowHolder in its tag.
            RowHolder holder = recycled == null ? new RowHolder()
                    : (RowHolder) recycled.getTag();
            holder.bind(item);
            return holder.root;
        }
    }

    /**
     * Views of one contact row, built once and rebound by bind(); card is the contact a tap acts
     * on.
     */
    private final class RowHolder {
        final FrameLayout root = new FrameLayout(ContactsActivity.this);
        final LinearLayout inner = row();
        final AvatarView avatar = new AvatarView(ContactsActivity.this, design);
        final TextView name = label("", 17, design.medium, design.textPrimary);
        final TextView detail = label("", 14, design.regular, design.textSecondary);
        final View separator = new View(ContactsActivity.this);
        JSONObject card;

        RowHolder() {
            root.setTag(this);
            inner.setMinimumHeight(dp(62));
            inner.setPadding(dp(14), dp(10), dp(14), dp(10));
            inner.addView(avatar, lp(dp(40), dp(40)));
            LinearLayout texts = column();
            texts.setPadding(dp(12), 0, 0, 0);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            detail.setSingleLine(true);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(name);
            texts.addView(detail, lp(-1, -2, dp(3), 0));
            inner.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
            root.addView(inner, new FrameLayout.LayoutParams(-1, -2));
            separator.setBackgroundColor(design.separator);
            FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(-1,
                    Math.max(1, dp(0.6f)), Gravity.BOTTOM);
            separatorParams.leftMargin = dp(66);
            root.addView(separator, separatorParams);
            inner.setOnClickListener(ignored -> {
                if (!busy && card != null) tap(card);
            });
        }

        void bind(Item item) {
            // End padding follows rowEnd, so rows move clear of the scrubber when it shows.
            root.setPadding(dp(16), 0, dp(rowEnd), 0);
            card = item.card;
            String shown = Cards.name(card);
            // Phone contacts with no subtitle are marked as being on the phone, but only while
            // signed in and browsing, when they are mixed with online cards.
            String job = isPhone(card) && signedOut == null && launch == BROWSE
                    && Cards.subtitle(card).isEmpty() ? "Sur le téléphone"
                    : Cards.subtitle(card);
            avatar.set(shown, photo(card));
            name.setText(shown);
            detail.setText(job);
            detail.setVisibility(job.isEmpty() ? View.GONE : View.VISIBLE);
            // The first and last rows of a section round their top and bottom corners by 18, so
            // each section reads as one card; the last row drops its separator.
            float top = item.first ? 18 : 0;
            float bottom = item.last ? 18 : 0;
            inner.setBackground(design.pressable(design.roundedCorners(
                    design.surface, top, bottom)));
            separator.setVisibility(item.last ? View.GONE : View.VISIBLE);
            inner.setContentDescription(job.isEmpty() ? shown : shown + ", " + job);
        }
    }

    /**
     * Picking returns a phone contact, insert-or-edit opens the editor on the tapped card with the
     * prefill, and anything else opens the card.
     */
    private void tap(JSONObject card) {
        if (launch == PICK) pickFrom(card);
        else if (launch == CHOOSE) edit(card);
        else open(card);
    }

    /**
     * Returns a phone contact to the picking app: its lookup URI when no property was asked for,
     * otherwise the data row of the chosen value, asking when there are several. Cards without a
     * device reference are ignored.
     */
    private void pickFrom(JSONObject card) {
        JSONObject reference = card.optJSONObject(Rows.DEVICE);
        if (reference == null) return;
        if (pickProperty == null) {
            deliver(PhoneBook.lookupUri(this, reference.optLong("contact")));
            return;
        }
        List<Cards.Entry> entries = Cards.entries(card, pickProperty, field(pickProperty));
        if (entries.size() == 1) {
            deliver(PhoneBook.dataUri(Rows.dataId(entries.get(0).key)));
            return;
        }
        List<Choice> choices = new ArrayList<>();
        for (Cards.Entry entry : entries)
            choices.add(new Choice(entry.value + "  ·  " + entry.label, false, false, () ->
                    deliver(PhoneBook.dataUri(Rows.dataId(entry.key)))));
        sheet(Cards.name(card), null, choices);
    }

    /**
     * Grants the caller read access to the returned URI and finishes.
     */
    private void deliver(Uri uri) {
        setResult(RESULT_OK, new Intent().setData(uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        finish();
    }

    /**
     * Request code for the contacts permission prompt.
     */
    private static final int PERMISSION_REQUEST = 7;
    /**
     * Callbacks for the one pending permission request; a second request before the answer
     * replaces them.
     */
    private Runnable granted, refused;

    /**
     * Runs yes at once when permission exists; otherwise stores both callbacks and asks.
     */
    private void withPermission(Runnable yes, Runnable no) {
        if (PhoneBook.permitted(this)) {
            yes.run();
            return;
        }
        granted = yes;
        refused = no;
        requestPermissions(PhoneBook.PERMISSIONS, PERMISSION_REQUEST);
    }

    /**
     * The outcome comes from PhoneBook.permitted rather than from the results array. Refusal runs
     * no, or with no refusal callback shows how to allow access later. Granting starts the phone
     * observer, runs yes and, when browsing, reloads phone contacts and redraws the list or
     * settings.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        Runnable yes = granted;
        Runnable no = refused;
        granted = refused = null;
        if (!PhoneBook.permitted(this)) {
            if (no != null) {
                no.run();
                return;
            }
            notice("Accès aux contacts refusé. Vous pouvez l’autoriser dans les réglages d’Android.");
            return;
        }
        watchPhone(true);
        if (yes != null) yes.run();
        if (launch == BROWSE) queue(this::loadPhone, () -> { if (screen == LIST) renderList(); else if (screen == SETTINGS) renderSettings(); });
    }

    /**
     * At most one banner, checked in order: a create-contact entry in insert-or-edit mode, the
     * signed-out warning, an offer to turn on phone sync, an offer to become the default contacts
     * app. Each offer can be put off for good with its later button, stored in the phone book
     * preferences.
     */
    private void renderBanner(boolean searching) {
        bannerBox.removeAllViews();
        if (searching || !loaded || demo) return;
        if (launch == CHOOSE) {
            addRow(group(bannerBox, null),
                    navRow(R.drawable.ic_plus, "Créer un contact", false,
                            () -> edit(new JSONObject())), dp(52));
            return;
        }
        if (launch != BROWSE) return;
        SharedPreferences preferences = PhoneBook.prefs(this);
        if (signedOut != null) {
            bannerBox.addView(banner("Nimbora n’est pas connecté",
                    signedOut + " Les contacts du téléphone restent disponibles.",
                    "Ouvrir Account", this::openAccount, null));
        } else if (PhoneBook.account(this) != null && !PhoneBook.syncOn(this)
                && !preferences.getBoolean("syncLater", false)) {
            bannerBox.addView(banner("Vos contacts dans tout le téléphone",
                    "Appels, SMS et vos autres apps affichent vos contacts Nimbora. "
                            + "Ce que vous y modifiez revient dans Nimbora.",
                    "Activer", this::enableSync, () -> {
                        preferences.edit().putBoolean("syncLater", true).apply();
                        renderList();
                    }));
        } else if (PhoneBook.syncOn(this) && defaultApp() != null
                && !preferences.getBoolean("defaultLater", false)) {
            bannerBox.addView(banner("Contacts par défaut",
                    "Ouvrez, créez et choisissez les contacts du téléphone "
                            + "avec Contacts, depuis toutes vos apps.",
                    "Choisir", this::chooseDefault, () -> {
                        preferences.edit().putBoolean("defaultLater", true).apply();
                        renderList();
                    }));
        }
    }

    /**
     * Card with a heading, a message and end-aligned buttons; without dismiss there is no later
     * button.
     */
    private View banner(String heading, String message, String primary, Runnable action,
                        Runnable dismiss) {
        LinearLayout box = column();
        box.setBackground(design.rounded(design.surface, 18));
        box.setPadding(dp(16), dp(14), dp(8), dp(4));
        box.addView(label(heading, 17, design.semibold, design.textPrimary));
        TextView body = label(message, 15, design.regular, design.textSecondary);
        body.setLineSpacing(0, 1.25f);
        body.setPadding(0, 0, dp(8), 0);
        box.addView(body, lp(-1, -2, dp(6), 0));
        LinearLayout buttons = row();
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        if (dismiss != null) buttons.addView(textButton("Plus tard", false, dismiss));
        buttons.addView(textButton(primary, true, action));
        box.addView(buttons, lp(-1, -2, dp(4), 0));
        box.setLayoutParams(lp(-1, -2, dp(14), 0));
        return box;
    }

    /**
     * Turns sync on for the device account after contacts permission. A refusal on the settings
     * screen re-renders it, which puts back the switch the user flipped.
     */
    private void enableSync() {
        Account account = PhoneBook.account(this);
        if (account == null) {
            notice("Connectez votre compte dans Account pour synchroniser.");
            return;
        }
        withPermission(() -> {
            PhoneBook.enableSync(this, account);
            notice("Synchronisation activée : vos contacts arrivent sur le téléphone.");
            if (screen == SETTINGS) renderSettings();
            else renderList();
        }, () -> {
            if (screen == SETTINGS) renderSettings();
        });
    }

    /**
     * Asks before turning sync off. Confirming stops automatic sync, cancels any running sync and
     * runs one last pass before disabling.
     */
    private void disableSync() {
        Account account = PhoneBook.account(this);
        if (account == null) return;
        List<Choice> choices = new ArrayList<>();
        choices.add(new Choice("Retirer du téléphone", true, false, () ->
                run(false, () -> {
                    android.content.ContentResolver.setSyncAutomatically(
                            account, ContactsContract.AUTHORITY, false);
                    android.content.ContentResolver.cancelSync(
                            account, ContactsContract.AUTHORITY);
                    // A last sync pass removes the synced contacts from the phone.
                    try (android.content.ContentProviderClient device =
                            getContentResolver().acquireContentProviderClient(
                                    ContactsContract.AUTHORITY)) {
                        if (device != null) new PhoneSync(this, account, device)
                                .run(new SyncResult());
                    } catch (Exception ignored) {}
                    PhoneBook.disableSync(this, account);
                    loadPhone();
                }, () -> {
                    notice("Synchronisation désactivée");
                    renderSettings();
                })));
        sheet("Désactiver la synchronisation ?",
                "Les contacts Nimbora sont retirés du téléphone. "
                        + "Ils restent dans Nimbora et sur vos autres appareils.",
                choices);
        // Re-rendered at once, so the switch the user flipped shows sync as still on until the
        // choice is confirmed.
        renderSettings();
    }

    /**
     * Phone contacts without the ixvoro key in their device object, taken from people.
     */
    private List<JSONObject> phoneOnly() {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject card : people())
            if (isPhone(card) && !card.optJSONObject(Rows.DEVICE).has("ixvoro"))
                result.add(card);
        return result;
    }

    /**
     * Confirms, then converts every phone-only contact and creates them all with one createAll
     * call; saved holds the count it returns, for the notice.
     */
    private void copyAll() {
        List<JSONObject> contacts = phoneOnly();
        if (contacts.isEmpty()) return;
        int[] saved = {0};
        List<Choice> choices = new ArrayList<>();
        choices.add(new Choice(contacts.size() == 1 ? "Copier 1 contact"
                : "Copier " + contacts.size() + " contacts", false, false, () ->
                run(() -> {
                    if (jmap.apiUrl == null) jmap.connect();
                    List<JSONObject> converted = new ArrayList<>();
                    for (JSONObject contact : contacts)
                        converted.add(PhoneBook.forIxvoro(this, contact));
                    saved[0] = jmap.createAll(converted,
                            book == null ? jmap.defaultBook() : book);
                    load();
                    PhoneBook.requestSync(this);
                }, () -> {
                    notice(saved[0] == 1 ? "1 contact copié dans Nimbora"
                            : saved[0] + " contacts copiés dans Nimbora");
                    renderSettings();
                })));
        sheet("Copier dans Nimbora ?",
                "Les contacts du téléphone rejoignent votre carnet Nimbora, "
                        + "sur tous vos appareils. Ils restent aussi sur le téléphone.",
                choices);
    }

    // Null when this app already handles contacts, "" when no default is set, else the other app's label.
    private String defaultApp() {
        // Resolves a sample contact URI with id 1; only which app would handle it matters, not
        // whether that contact exists.
        android.content.pm.ResolveInfo resolved =
                getPackageManager().resolveActivity(probe(1), android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
        if (resolved == null || resolved.activityInfo == null) return "";
        if (getPackageName().equals(resolved.activityInfo.packageName)) return null;
        // The system chooser resolves when no default is set, which counts as none.
        if ("android".equals(resolved.activityInfo.packageName)
                || resolved.activityInfo.name.endsWith("ResolverActivity")) return "";
        return String.valueOf(resolved.loadLabel(getPackageManager()));
    }

    /**
     * VIEW intent for one contact with the contact item type, as a contacts app would receive it.
     */
    private static Intent probe(long contact) {
        return new Intent(Intent.ACTION_VIEW)
                .setDataAndType(android.content.ContentUris.withAppendedId(
                        ContactsContract.Contacts.CONTENT_URI, contact),
                        ContactsContract.Contacts.CONTENT_ITEM_TYPE);
    }

    /**
     * When another app is the default, a sheet explains how to clear it from that app's settings
     * page. When none is set, a real contact is opened so Android's chooser appears and this app
     * can be picked with Always; with no contacts at all the contacts directory type is opened
     * instead.
     */
    private void chooseDefault() {
        String app = defaultApp();
        if (app == null) {
            notice("Contacts est déjà l’application de contacts.");
            return;
        }
        if (!app.isEmpty()) {
            String pack = getPackageManager().resolveActivity(probe(1),
                    android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
                    .activityInfo.packageName;
            List<Choice> actions = new ArrayList<>();
            actions.add(new Choice("Ouvrir les réglages de " + app, false, false, () -> {
                try {
                    startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", pack, null)));
                } catch (android.content.ActivityNotFoundException e) {
                    notice("Réglages indisponibles.");
                }
            }));
            sheet("Les contacts s’ouvrent avec " + app, "Dans ses réglages, "
                    + "touchez « Ouvrir par défaut » puis effacez les préférences par "
                    + "défaut. Revenez ici et touchez à nouveau « Utiliser Contacts "
                    + "par défaut ».", actions);
            return;
        }
        withPermission(() -> {
            long[] contact = {0};
            queue(() -> {
                // The LIMIT clause rides in the sort order argument to read a single id.
                try (android.database.Cursor anyContact = getContentResolver().query(
                        ContactsContract.Contacts.CONTENT_URI,
                        new String[] {ContactsContract.Contacts._ID}, null, null,
                        ContactsContract.Contacts._ID + " LIMIT 1")) {
                    if (anyContact != null && anyContact.moveToFirst())
                        contact[0] = anyContact.getLong(0);
                }
            }, () -> {
                Intent request = contact[0] > 0
                        ? probe(contact[0])
                        : new Intent(Intent.ACTION_VIEW)
                                .setType(ContactsContract.Contacts.CONTENT_TYPE);
                notice("Choisissez Contacts, puis « Toujours ».");
                try {
                    startActivity(request);
                } catch (android.content.ActivityNotFoundException e) {
                    notice("Aucune application de contacts trouvée.");
                }
            });
        }, null);
    }

    /**
     * Settings screen shell: bar, back button and scroll view. renderSettings fills the content
     * and can redraw it later.
     */
    private void settings() {
        FrameLayout root = new FrameLayout(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout layout = column();
        scroll.addView(layout);
        settingsContent = layout;

        Bar bar = new Bar("Téléphone");
        TextView back = textButton("Contacts", false, this::list);
        back.setCompoundDrawablesRelativeWithIntrinsicBounds(
                design.icon(R.drawable.ic_back, design.textPrimary), null, null, null);
        back.setCompoundDrawablePadding(dp(2));
        back.setPadding(dp(6), 0, dp(12), 0);
        back.setContentDescription("Retour aux contacts");
        bar.start.addView(back);
        root.addView(bar.view, new FrameLayout.LayoutParams(-1, dp(52), Gravity.TOP));
        scroll.setOnScrollChangeListener((view, x, y, ox, oy) ->
                bar.collapse(y, (float) (y - dp(18)) / dp(28)));
        insetsChanged = () -> {
            bar.inset();
            layout.setPadding(dp(16) + bars.left, dp(4), dp(16) + bars.right, dp(28));
            scroll.setPadding(0, bar.height(), 0, bars.bottom);
        };
        show(root, SETTINGS, 1);
        insetsChanged.run();
        renderSettings();
    }

    /**
     * Rebuilds the settings content from current state each time. Does nothing unless the settings
     * screen is showing, so late callbacks change nothing elsewhere.
     */
    private void renderSettings() {
        LinearLayout layout = settingsContent;
        if (layout == null || screen != SETTINGS) return;
        layout.removeAllViews();
        TextView heading = title("Téléphone", 34);
        heading.setAccessibilityHeading(true);
        heading.setPadding(dp(4), dp(2), 0, 0);
        layout.addView(heading);

        Account account = PhoneBook.account(this);
        boolean permitted = PhoneBook.permitted(this);
        boolean synced = PhoneBook.syncOn(this);

        LinearLayout sync = group(layout, "Synchronisation");
        // The sync switch works only with a device account while signed in.
        addRow(sync, switchRow("Contacts Nimbora sur le téléphone",
                "Appels, SMS et vos autres apps affichent vos contacts Nimbora. "
                + "Ce que vous y modifiez revient dans Nimbora.",
                synced, account != null && signedOut == null, checked -> {
                    if (checked) enableSync();
                    else disableSync();
                }), dp(16));
        // Status in order: no account, off, running, last error, last sync time, waiting for a
        // first sync.
        String status;
        if (account == null)
            status = "Connectez votre compte dans Account pour synchroniser.";
        else if (!synced)
            status = "Désactivée.";
        else if (android.content.ContentResolver.isSyncActive(
                account, ContactsContract.AUTHORITY))
            status = "Synchronisation en cours…";
        else if (PhoneBook.lastError(this) != null)
            status = "Dernier essai : " + PhoneBook.lastError(this);
        else if (PhoneBook.lastSync(this) > 0)
            status = "Synchronisé " + when(PhoneBook.lastSync(this)) + ".";
        else
            status = "Première synchronisation en attente.";
        // When Android's global auto-sync is off, the status adds that syncing must be started by
        // hand.
        addRow(sync, field("état", synced && !android.content.ContentResolver
                .getMasterSyncAutomatically()
                ? status + " La synchronisation automatique d’Android est coupée : "
                        + "touchez « Synchroniser maintenant »."
                : status, 0, null), dp(16));
        if (synced) addRow(sync, navRow(0, "Synchroniser maintenant", false, () -> {
            PhoneBook.requestSync(this);
            notice("Synchronisation demandée");
        }), dp(16));
        if (account == null)
            addRow(sync, navRow(R.drawable.ic_account, "Ouvrir Account", false,
                    this::openAccount), dp(52));

        LinearLayout phone = group(layout, "Contacts du téléphone");
        // Shown as on only when permitted and the preference, on by default, is set.
        boolean shown = permitted && PhoneBook.prefs(this).getBoolean("show", true);
        addRow(phone, switchRow("Afficher les contacts du téléphone",
                "Contacts enregistrés sur le téléphone, la carte SIM "
                + "ou d’autres comptes, avec les vôtres.", shown, true, checked -> {
                    // Turning display on asks for permission first; a refusal re-renders, which
                    // flips the switch back.
                    if (checked) withPermission(() -> {
                        PhoneBook.prefs(this).edit().putBoolean("show", true).apply();
                        queue(this::loadPhone, this::renderSettings);
                    }, this::renderSettings);
                    else {
                        PhoneBook.prefs(this).edit().putBoolean("show", false).apply();
                        queue(this::loadPhone, this::renderSettings);
                    }
                }), dp(16));
        // Counts phone contacts not linked to an online card, for the copy offer.
        int hidden = phoneOnly().size();
        if (shown && signedOut == null && hidden > 0)
            addRow(phone, navRow(R.drawable.ic_sparkle, hidden == 1
                    ? "Copier 1 contact dans Nimbora"
                    : "Copier " + hidden + " contacts dans Nimbora", false,
                    this::copyAll), dp(52));

        LinearLayout app = group(layout, "Application de contacts");
        // null means this app is already the default, and an empty string that no app is.
        String named = defaultApp();
        addRow(app, field("par défaut", named == null ? "Contact"
                        : named.isEmpty() ? "Pas encore choisie" : named,
                named == null ? R.drawable.ic_check : 0, null), dp(16));
        if (named != null)
            addRow(app, navRow(0, "Utiliser Contact par défaut", false,
                    this::chooseDefault), dp(16));
        TextView advice = label("Android demande quelle app utiliser la première fois "
                + "qu’une app ouvre, crée ou choisit un contact : choisissez Contact, "
                + "puis « Toujours ».", 13, design.regular, design.textSecondary);
        advice.setLineSpacing(0, 1.25f);
        advice.setPadding(dp(16), dp(8), dp(16), 0);
        layout.addView(advice);
    }

    /**
     * Times within the last 20 hours show as time only; older ones as short date and time, both in
     * French format.
     */
    private static String when(long millis) {
        java.util.Date date = new java.util.Date(millis);
        if (System.currentTimeMillis() - millis < 20 * 3600_000L)
            return "à " + java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT,
                    java.util.Locale.FRENCH).format(date);
        return "le " + java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.SHORT, java.text.DateFormat.SHORT,
                java.util.Locale.FRENCH).format(date);
    }

    private interface Toggle { void to(boolean checked); }

    /**
     * Row with a switch. Tapping the row toggles the switch, and any change of its checked state
     * calls toggle. Disabled rows grey their text and do not react to taps.
     */
    private View switchRow(String text, String detail, boolean checked, boolean enabled,
                           Toggle toggle) {
        LinearLayout line = row();
        line.setMinimumHeight(dp(60));
        line.setPadding(dp(16), dp(12), dp(12), dp(12));
        LinearLayout texts = column();
        texts.addView(label(text, 17, design.regular,
                enabled ? design.textPrimary : design.textTertiary));
        if (detail != null) {
            TextView explanation = label(detail, 13, design.regular, design.textSecondary);
            explanation.setLineSpacing(0, 1.25f);
            texts.addView(explanation, lp(-1, -2, dp(4), 0));
        }
        line.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        android.widget.Switch button = new android.widget.Switch(this);
        button.setChecked(checked);
        button.setEnabled(enabled);
        button.setShowText(false);
        button.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        button.setTrackTintList(new ColorStateList(
                new int[][] {{android.R.attr.state_checked}, {}},
                new int[] {design.accent, design.outline}));
        button.setContentDescription(text);
        LinearLayout.LayoutParams switchParams = lp(-2, -2);
        switchParams.setMarginStart(dp(12));
        line.addView(button, switchParams);
        button.setOnCheckedChangeListener((view, isChecked) -> toggle.to(isChecked));
        if (enabled) {
            line.setBackground(design.pressable(null));
            line.setOnClickListener(ignored -> { if (!busy) button.toggle(); });
        }
        return line;
    }

    /**
     * Back, first match wins: ignore while saving, leave the editor, finish when launched to view
     * one card, go from card or settings to the list, clear a search, clear a filter, otherwise
     * finish.
     */
    private void goBack() {
        // Leaving the editor is blocked while its save job runs, so the result still reaches the
        // editor.
        if (busy && screen == EDIT) return;
        if (screen == EDIT) {
            leaveEditor(current == null ? new JSONObject() : current);
            return;
        }
        if (screen == CARD && launch == VIEW) {
            finish();
            return;
        }
        if (screen == CARD || screen == SETTINGS) {
            list();
            return;
        }
        if (screen == LIST && search != null && (!query.isEmpty() || search.hasFocus())) {
            search.setText("");
            hideKeyboard();
            searchCancel.setVisibility(View.GONE);
            return;
        }
        if (screen == LIST && filter != null) {
            filter = null;
            renderList();
            return;
        }
        finish();
    }

    /**
     * Save action of the open editor, or null when none is open.
     */
    private Runnable saveAction;
    /**
     * Button to restore after a failed or refused save.
     */
    private TextView saveButton;
    /**
     * Whether the open editor came from a card screen, so that cancelling returns there.
     */
    private boolean editFromCard;

    /**
     * Back presses go through the same goBack logic as the registered callback.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * generation is bumped first so any job still finishing drops its UI work; pending delayed
     * posts are removed and both workers interrupted.
     */
    @Override
    protected void onDestroy() {
        generation++;
        jmap.forget();
        main.removeCallbacksAndMessages(null);
        worker.shutdownNow();
        photoWorker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Maps the intent action to a launch mode. The MIME type comes from the intent or, failing
     * that, from resolving its data URI; it decides what a pick returns and whether a view targets
     * one contact or a directory. Example: ACTION_PICK with a type containing phone gives PICK
     * with pickProperty phones, and ACTION_VIEW on a vnd.android.cursor.dir/ type gives BROWSE.
     */
    private int launchOf(Intent intent) {
        String action = intent == null ? null : intent.getAction();
        if (action == null) return BROWSE;
        String type = intent.getType();
        if (type == null && intent.getData() != null)
            try {
                type = getContentResolver().getType(intent.getData());
            } catch (RuntimeException ignored) {}
        switch (action) {
            case Intent.ACTION_PICK, Intent.ACTION_GET_CONTENT -> {
                pickProperty = type == null ? null :
                        type.contains("phone") ? "phones" :
                        type.contains("email") ? "emails" :
                        type.contains("postal") ? "addresses" : null;
                return PICK;
            }
            case Intent.ACTION_INSERT_OR_EDIT -> {
                return CHOOSE;
            }
            case Intent.ACTION_INSERT -> {
                return INSERT;
            }
            case Intent.ACTION_EDIT -> {
                // Editing needs a target URI; without one the app simply browses.
                return intent.getData() != null ? EDITING : BROWSE;
            }
            case Intent.ACTION_VIEW, ContactsContract.QuickContact.ACTION_QUICK_CONTACT -> {
                return intent.getData() != null && (type == null
                        || !type.startsWith("vnd.android.cursor.dir/")) ? VIEW : BROWSE;
            }
        }
        return BROWSE;
    }

    /**
     * Bar and list title, chosen from the launch mode and, when picking, the property asked for.
     */
    private String listTitle() {
        return launch == PICK ? "phones".equals(pickProperty) ? "Choisir un numéro"
                : "emails".equals(pickProperty) ? "Choisir un e-mail"
                : "addresses".equals(pickProperty) ? "Choisir une adresse" : "Choisir un contact"
                : launch == CHOOSE ? "Ajouter à un contact" : "Contacts";
    }

    /**
     * Acts on the launch mode once the list exists. View and edit need permission to resolve the
     * URI and cancel back to the caller if refused; insert opens a new prefilled card;
     * insert-or-edit keeps the prefill for whichever card is tapped; pick loads phone contacts
     * once permitted.
     */
    private void handleIntent(Intent intent) {
        if (launch == VIEW || launch == EDITING) {
            Uri uri = intent.getData();
            boolean editing = launch == EDITING;
            // Demo mode has no phone contact to resolve and stays on the list.
            if (demo) return;
            withPermission(() -> showExternal(uri, editing), () -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            return;
        }
        if (launch == INSERT) {
            prefill = extras(intent);
            edit(new JSONObject());
        } else if (launch == CHOOSE) {
            prefill = extras(intent);
        } else if (launch == PICK)
            withPermission(() -> queue(this::loadPhone, this::renderList), () -> {
                setResult(RESULT_CANCELED);
                finish();
            });
    }

    // Prefers the online card linked to the phone contact, else the phone contact itself.
    private void showExternal(Uri uri, boolean editing) {
        JSONObject[] target = {null};
        // Queued behind connect() on the same single worker, so online cards are normally loaded
        // by the time byId runs.
        queue(() -> {
            long device = PhoneBook.contactId(this, uri);
            String id = device <= 0 ? null : PhoneBook.ixvoroId(this, device);
            target[0] = id == null ? null : byId(id);
            if (target[0] == null && device > 0) {
                target[0] = PhoneBook.contact(this, device);
            }
        }, () -> {
            if (target[0] == null) {
                notice("Ce contact n’existe plus.");
                // Leaves the notice visible for a moment before finishing.
                main.postDelayed(this::finish, 1200);
                return;
            }
            if (editing) {
                edit(target[0]);
            } else {
                open(target[0]);
            }
        });
    }

    private JSONObject prefill;

    // Builds a card from the contact insert extras and any raw data rows passed along.
    private static JSONObject extras(Intent intent) {
        // Standard insert extras become typed rows, and data rows the caller passed are copied
        // when Rows knows their mimetype; Rows.toCard turns them into a card. Any failure gives an
        // empty card, so a malformed intent opens a blank editor.
        List<Rows.Row> rows = new ArrayList<>();
        Bundle extra = intent.getExtras();
        try {
            if (extra != null) {
                String name = extra.getString("name");
                if (name != null && !name.isBlank()) {
                    // Splits at the first run of whitespace: "A B C" gives data2 "A" and data3 "B
                    // C".
                    String[] parts = name.trim().split("\\s+", 2);
                    rows.add(new Rows.Row(Rows.NAME, null)
                            .put("data1", name).put("data2", parts[0])
                            .put("data3", parts.length > 1 ? parts[1] : null));
                }
                String[][] phoneFields = {
                        {"phone", "phone_type"},
                        {"secondary_phone", "secondary_phone_type"},
                        {"tertiary_phone", "tertiary_phone_type"}};
                for (String[] pair : phoneFields) {
                    String value = extra.getString(pair[0]);
                    // Type extras may be numbers or numeric strings; type() falls back to the code
                    // given here.
                    if (value != null) rows.add(new Rows.Row(
                            Rows.PHONE, null)
                            .put("data1", value).put("data2", type(extra.get(pair[1]), 2)));
                }
                String[][] emailFields = {
                        {"email", "email_type"},
                        {"secondary_email", "secondary_email_type"},
                        {"tertiary_email", "tertiary_email_type"}};
                for (String[] pair : emailFields) {
                    String value = extra.getString(pair[0]);
                    if (value != null) rows.add(new Rows.Row(
                            Rows.EMAIL, null)
                            .put("data1", value).put("data2", type(extra.get(pair[1]), 3)));
                }
                String company = extra.getString("company");
                String title = extra.getString("job_title");
                if (company != null || title != null)
                    rows.add(new Rows.Row(Rows.ORGANIZATION, null)
                            .put("data1", company).put("data4", title));
                String address = extra.getString("postal");
                if (address != null)
                    rows.add(new Rows.Row(Rows.POSTAL, null)
                            .put("data1", address)
                            .put("data2", type(extra.get("postal_type"), 1)));
                String note = extra.getString("notes");
                if (note != null) rows.add(new Rows.Row(
                        Rows.NOTE, null).put("data1", note));

                List<ContentValues> inserted = intent.getParcelableArrayListExtra(
                        "data", ContentValues.class);
                if (inserted != null)
                    for (ContentValues data : inserted) {
                        String kind = data.getAsString("mimetype");
                        if (kind == null || !Rows.KINDS.contains(kind)) continue;
                        Rows.Row row = new Rows.Row(kind, null);
                        for (String column : Rows.COLUMNS) row.put(column, data.getAsString(column));
                        rows.add(row);
                    }
            }
            // Numbers the rows 1, 2, 3… in order before converting them.
            long id = 1;
            for (Rows.Row row : rows) row.id = id++;
            return Rows.toCard(rows);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Integer values are used as they are and numeric strings parsed; null, other types or bad
     * text give fallback.
     */
    private static int type(Object value, int fallback) {
        if (value instanceof Integer integer) return integer;
        if (value instanceof String text) try {
            return Integer.parseInt(text);
        } catch (NumberFormatException ignored) { return fallback; }
        return fallback;
    }

    /**
     * Debounces phone contact changes: each change resets a 900ms timer, so a burst of writes
     * causes one reload.
     */
    private final ContentObserver phoneChanged = new ContentObserver(main) {
        @Override
        public void onChange(boolean selfChange) {
            main.removeCallbacks(reloadPhone);
            main.postDelayed(reloadPhone, 900);
        }
    };

    /**
     * Skipped after destruction or while a user job is in flight; otherwise reloads phone contacts
     * and redraws the list or settings.
     */
    private final Runnable reloadPhone = () -> {
        if (isDestroyed() || busy) return;
        queue(this::loadPhone, () -> {
            if (screen == LIST) renderList();
            else if (screen == SETTINGS) renderSettings();
        });
    };

    /**
     * Posts to the main thread before touching views; only the settings screen shows sync state.
     */
    private final android.content.SyncStatusObserver syncChanged = which -> main.post(() -> {
        if (isDestroyed() || screen != SETTINGS) return;
        renderSettings();
    });

    /**
     * Work run on the worker; it may throw, and run and queue route the exception to failed().
     */
    private interface Job {
        void run() throws Exception;
    }

    /**
     * Top bar with start and end slots and a centered title. Its background, bottom line and title
     * start transparent and fade in through collapse as content scrolls under them; inset grows it
     * by the status bar height.
     */
    private final class Bar {
        final FrameLayout view = new FrameLayout(ContactsActivity.this);
        final View fill = new View(ContactsActivity.this);
        final View line = new View(ContactsActivity.this);
        final LinearLayout start = row();
        final LinearLayout end = row();
        final TextView title;

        Bar(String text) {
            fill.setBackgroundColor(design.background);
            fill.setAlpha(0f);
            view.addView(fill, new FrameLayout.LayoutParams(-1, -1));
            line.setBackgroundColor(design.separator);
            line.setAlpha(0f);
            view.addView(line, new FrameLayout.LayoutParams(-1, Math.max(1, dp(.6f)),
                    Gravity.BOTTOM));
            title = label(text, 17, design.semibold, design.textPrimary);
            title.setGravity(Gravity.CENTER);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setAlpha(0f);
            title.setPadding(dp(96), 0, dp(96), 0);
            title.setAccessibilityHeading(true);
            view.addView(title, new FrameLayout.LayoutParams(-1, dp(52), Gravity.BOTTOM));
            start.setPadding(dp(4), 0, 0, 0);
            end.setPadding(0, 0, dp(4), 0);
            view.addView(start, new FrameLayout.LayoutParams(-2, dp(52),
                    Gravity.START | Gravity.BOTTOM));
            view.addView(end, new FrameLayout.LayoutParams(-2, dp(52),
                    Gravity.END | Gravity.BOTTOM));
        }

        void inset() {
            // The bar's 52dp of content sit below the status bar, and its slots keep clear of side
            // insets.
            view.getLayoutParams().height = bars.top + dp(52);
            ((FrameLayout.LayoutParams) start.getLayoutParams()).leftMargin = bars.left;
            ((FrameLayout.LayoutParams) end.getLayoutParams()).rightMargin = bars.right;
            view.requestLayout();
        }

        int height() {
            return bars.top + dp(52);
        }

        /**
         * Background and line reach full opacity after 10dp of scroll: 5dp gives half. The title
         * follows its own revealed value, clamped to 0..1.
         */
        void collapse(float scroll, float revealed) {
            float progress = Math.max(0, Math.min(1, scroll / dp(10)));
            fill.setAlpha(progress);
            line.setAlpha(progress);
            title.setAlpha(Math.max(0, Math.min(1, revealed)));
        }
    }
}
