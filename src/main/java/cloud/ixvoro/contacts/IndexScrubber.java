/*
 * A narrow custom view draws 27 index labels evenly down a column and maps the touch's vertical
 * position to a label. It reports each newly chosen label to a listener, and reports null when the
 * gesture ends. The fields touching and current are shared by onTouchEvent and onDraw: while a
 * gesture is active, a rounded track is drawn and the current label is highlighted. Layout in
 * onDraw and hit-testing in onTouchEvent both use step() and an 8dp top inset, so the two must
 * change together.
 */
package cloud.ixvoro.contacts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.Consumer;

/** Vertical alphabetical index. Dragging selects a letter and shows the pill background. */
final class IndexScrubber extends View {
    /**
     * Twenty-six letters plus "#", giving 27 entries.
     */
    static final String[] LETTERS = "A B C D E F G H I J K L M N O P Q R S T U V W X Y Z #"
            .split(" ");

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ContactsDesign design;
    private Consumer<String> listener;
    private String current;
    private boolean touching;

    IndexScrubber(Context context, ContactsDesign design) {
        super(context);
        this.design = design;
        paint.setTypeface(design.semibold);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(design.dp(11));
        track.setColor(design.surfaceRaised);
        setContentDescription("Index alphabétique");
    }

    void setOnLetter(Consumer<String> listener) { this.listener = listener; }

    @Override public boolean performClick() { return super.performClick(); }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        // Width is fixed at 28dp. Height is 16dp per label plus 16dp of padding (8dp top and 8dp
        // bottom), capped by the offered size: 27 × 16 + 16 = 448dp.
        setMeasuredDimension(design.dp(28), Math.min(
                MeasureSpec.getSize(heightSpec), LETTERS.length * design.dp(16) + design.dp(16)));
    }

    private float step() {
        // Removes the 16dp of padding before dividing, so a 448dp-high view gets 16dp per label.
        return (float) (getHeight() - design.dp(16)) / LETTERS.length;
    }

    @Override protected void onDraw(Canvas canvas) {
        float step = step();
        float center = getWidth() / 2f;
        if (touching) {
            float pill = design.dp(4);
            // The track is inset 4dp on each side, and its corner radius equals the full width,
            // which gives it fully rounded ends.
            canvas.drawRoundRect(pill, 0, getWidth() - pill, getHeight(),
                    getWidth(), getWidth(), track);
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(LETTERS[i].equals(current) && touching ? design.textPrimary : design.textSecondary);
            // The baseline is the slot center minus half of (ascent + descent). Because ascent is
            // negative, this moves the baseline down so each glyph is centered vertically in its
            // slot.
            float y = design.dp(8) + i * step + step / 2f - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(LETTERS[i], center, y, paint);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touching = true;
                // Keeps ancestors such as a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through: touching the index selects the letter immediately
            case MotionEvent.ACTION_MOVE:
                // Clamping maps touches above the first slot or below the last slot to "A" or "#".
                // For example, y = 8dp + 40dp with 16dp steps gives index 2, which is "C".
                int index = Math.max(0, Math.min(LETTERS.length - 1,
                        (int) ((event.getY() - design.dp(8)) / step())));
                // During a move the listener fires only when the letter changes. On a press it
                // always fires, even if the letter is the same as in the previous gesture.
                if (!LETTERS[index].equals(current) || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    current = LETTERS[index];
                    performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                    if (listener != null) listener.accept(current);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // Reports a click for accessibility, then falls into the same cleanup as a cancel.
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                touching = false;
                // Null tells the listener the gesture ended. The value of current is kept, but it
                // is no longer highlighted because touching is false.
                if (listener != null) listener.accept(null);
                invalidate();
                return true;
            default:
                // Other actions are also consumed, so the gesture stays with this view.
                return true;
        }
    }
}
