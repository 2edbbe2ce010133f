/*
 * Builds a light or dark palette from the current night-mode setting, four weights of one bundled
 * variable font, and small drawable factories whose sizes are in dp. Colors, typefaces and density
 * are read once in the constructor and never change afterwards, so a configuration change needs a
 * new instance to switch palettes. Each factory returns a new drawable that the caller owns.
 */
package cloud.ixvoro.contacts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;

final class ContactsDesign {
    /**
     * Eight opaque ARGB color pairs, each an inner array of exactly two entries.
     */
    static final int[][] AVATARS = {
            {0xFF5B6B8C,0xFF3F4D6B},{0xFF6B7F6A,0xFF4E604D},{0xFFA0705A,0xFF7E523E},{0xFF7A6A92,0xFF5B4C73},
            {0xFF4F7C84,0xFF365E66},{0xFF94775A,0xFF73583D},{0xFF8A5E6E,0xFF6A4352},{0xFF5E7491,0xFF425773}
    };
    final boolean dark;
    final int background, surface, surfaceRaised, textPrimary, textSecondary, textTertiary, accent,
            onAccent, primary, onPrimary, outline, separator, scrim, danger, pressed;
    final Typeface regular, medium, semibold, bold;
    private final Context context;
    private final float density;

    ContactsDesign(Context context) {
        this.context = context;
        // Only the night bits of uiMode are compared, so both NIGHT_NO and NIGHT_UNDEFINED select
        // the light palette.
        dark = (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        background = dark ? 0xFF090D14 : 0xFFF8FAFC;
        surface = dark ? 0xFF151B27 : 0xFFFFFFFF;
        surfaceRaised = dark ? 0xFF1E2636 : 0xFFF1F4F9;
        textPrimary = dark ? 0xFFF8FAFC : 0xFF101828;
        textSecondary = dark ? 0xFF98A2B3 : 0xFF475467;
        textTertiary = dark ? 0xFF6B7587 : 0xFF8A94A6;
        accent = dark ? 0xFFE0B83A : 0xFFD5A826;
        onAccent = 0xFF0F172A;
        primary = dark ? 0xFFF1F4F9 : 0xFF0F172A;
        onPrimary = dark ? 0xFF0F172A : 0xFFFFFFFF;
        outline = dark ? 0xFF263042 : 0xFFE2E8F0;
        separator = dark ? 0xFF232B3B : 0xFFE9EDF3;
        // Unlike the other colors, scrim and pressed have alpha below full opacity, so they tint
        // whatever is drawn beneath them.
        scrim = dark ? 0x99000000 : 0x590F172A;
        danger = dark ? 0xFFFF6B5E : 0xFFC0261C;
        pressed = dark ? 0x22FFFFFF : 0x140F172A;
        // Captured once for dp(); for example, 16dp at density 2.75 gives round(44.0) = 44 px.
        density = context.getResources().getDisplayMetrics().density;
        regular = inter(400);
        medium = inter(500);
        semibold = inter(600);
        bold = inter(700);
    }

    private Typeface inter(int weight) {
        // The variation setting selects the position on the font's weight axis, and setWeight
        // gives font matching the same weight; if build() yields null, a system sans-serif face of
        // that weight is used instead.
        Typeface face = new Typeface.Builder(context.getAssets(), "fonts/Inter.ttf")
                .setFontVariationSettings("'wght' " + weight)
                .setWeight(weight)
                .build();
        return face == null ? Typeface.create(Typeface.SANS_SERIF, weight, false) : face;
    }

    /**
     * Rounds to the nearest pixel, so 0.5dp at density 1.5 gives 0.75, which becomes 1.
     */
    int dp(float value) { return Math.round(value * density); }

    GradientDrawable rounded(int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    /** Rounds the top and bottom corners with separate radii. */
    GradientDrawable roundedCorners(int color, float topDp, float bottomDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        float top = dp(topDp), bottom = dp(bottomDp);
        // GradientDrawable takes four x/y radius pairs in the order top-left, top-right,
        // bottom-right, bottom-left, so the first four values round the top corners and the last
        // four round the bottom corners.
        drawable.setCornerRadii(new float[] {top, top, top, top, bottom, bottom, bottom, bottom});
        return drawable;
    }

    GradientDrawable oval(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    Drawable pressable(Drawable content) {
        // The mask limits where the ripple shows. Null content gets an opaque rectangle mask;
        // otherwise a mutated copy from the constant state is used so the mask does not share
        // mutable state with the content, and content without a constant state serves as its own
        // mask.
        Drawable mask = content == null
                ? new ColorDrawable(0xFFFFFFFF)
                : (content.getConstantState() == null ? content : content.getConstantState().newDrawable().mutate());
        return new RippleDrawable(ColorStateList.valueOf(pressed), content, mask);
    }

    Drawable icon(int resource, int color) {
        // Mutating before tinting keeps the tint off other drawables that share state loaded from
        // the same resource.
        Drawable icon = context.getDrawable(resource).mutate();
        icon.setTint(color);
        return icon;
    }
}
