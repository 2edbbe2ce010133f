/*
 * Draws a circular contact avatar in one of three ways: a centre-cropped photo when one is set, a
 * grey gradient disc with a person icon for a blank or "?" name, or otherwise a coloured gradient
 * disc with initials. set() stores the name and photo, derives initials and a colour index through
 * Cards, and clears the cached shaders. onSizeChanged also clears them, and onDraw rebuilds only
 * the shader its branch needs, because each depends on both the content and the view size.
 */
package cloud.ixvoro.contacts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

final class AvatarView extends View {
    private final ContactsDesign design;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint photoPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap photo;
    private Drawable placeholder;
    private String initials = "";
    private String name = "";
    private int tone;

    AvatarView(Context context, ContactsDesign design) {
        super(context);
        this.design = design;
        text.setColor(Color.WHITE);
        text.setTypeface(design.semibold);
        text.setTextAlign(Paint.Align.CENTER);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void set(String name, Bitmap photo) {
        // The photo is compared by reference, so a different Bitmap with identical pixels still
        // clears and rebuilds the shaders.
        if (name.equals(this.name) && photo == this.photo) return;
        this.name = name;
        this.photo = photo;
        initials = Cards.initials(name);
        // tone is later used to index AVATARS, so the array length is passed as its bound.
        tone = Cards.tone(name, ContactsDesign.AVATARS.length);
        // The gradient colours depend on tone, and the photo crop depends on the bitmap, so both
        // caches must be dropped for onDraw to rebuild them.
        fill.setShader(null);
        photoPaint.setShader(null);
        invalidate();
    }

    String name() { return name; }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Each gradient ends at height h and the photo matrix is computed from w and h, so a
        // resize makes both stale.
        fill.setShader(null);
        photoPaint.setShader(null);
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        float radius = Math.min(w, h) / 2f;

        // A real contact photo is cropped and centred into the circle; it
        // takes precedence over every generated face.
        if (photo != null) {
            if (photoPaint.getShader() == null) {
                BitmapShader shader =
                    new BitmapShader(photo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                // Taking the larger ratio makes the photo cover the whole view. For example, a
                // 200x100 photo in a 100x100 view gives scale max(0.5, 1) = 1, then a shift of
                // (100-200)/2 = -50 on x centres it.
                float scale = Math.max(w / photo.getWidth(), h / photo.getHeight());
                Matrix matrix = new Matrix();
                matrix.setScale(scale, scale);
                matrix.postTranslate((w - photo.getWidth() * scale) / 2f,
                                     (h - photo.getHeight() * scale) / 2f);
                shader.setLocalMatrix(matrix);
                photoPaint.setShader(shader);
            }
            canvas.drawCircle(cx, cy, radius, photoPaint);
            return;
        }

        // A contact without a name has no initial to show, so it gets the
        // shared neutral face rather than an empty coloured disc.
        if (name.isBlank() || "?".equals(name)) {
            // The neutral branch and the initials branch share fill, so set() clearing it is what
            // lets a rename switch between the two gradients.
            if (fill.getShader() == null)
                fill.setShader(new LinearGradient(0, 0, 0, h,
                    0xFFA3ACBB, 0xFF7D8799, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, radius, fill);
            if (placeholder == null)
                placeholder = design.icon(R.drawable.ic_person, Color.WHITE);
            // For a radius of 40 the icon box is 42 px square, centred on the disc.
            int size = (int) (radius * 1.05f);
            placeholder.setBounds((int) (cx - size / 2f), (int) (cy - size / 2f),
                                  (int) (cx + size / 2f), (int) (cy + size / 2f));
            placeholder.draw(canvas);
            return;
        }

        if (fill.getShader() == null) {
            int[] colors = ContactsDesign.AVATARS[tone];
            fill.setShader(new LinearGradient(0, 0, 0, h,
                colors[0], colors[1], Shader.TileMode.CLAMP));
        }
        canvas.drawCircle(cx, cy, radius, fill);

        // Two letters get a smaller size: a radius of 40 gives 31.2 rather than 36.
        text.setTextSize(radius * (initials.length() > 1 ? .78f : .9f));
        Paint.FontMetrics metrics = text.getFontMetrics();
        // ascent is negative and descent positive, so subtracting their average centres the glyphs
        // on cy. For example, ascent -30 and descent 8 put the baseline at cy + 11.
        canvas.drawText(initials, cx, cy - (metrics.ascent + metrics.descent) / 2f, text);
    }
}
