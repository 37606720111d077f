/*
 * Fills its bounds with a linear gradient, with optional rounded corners. draw first calls
 * updateShader, which rebuilds the shader from colors, positions and orientation only after the
 * bounds change. draw then applies the stored alpha, dither and color filter to the paint.
 * Assigning colors, positions or orientation directly does not rebuild the shader unless
 * gradientDirty is set. The setters call invalidateSelf only when a value actually changes.
 */
package gradient;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class GradientRectDrawable extends Drawable {

    public Rect padding;
    public final Paint paint;
    public ColorFilter colorFilter;
    public float radius = 0f;
    /**
     * Starts true so the first draw builds the shader.
     */
    public boolean gradientDirty = true;
    public int alpha = 255;
    public boolean dither = true;
    public int[] colors;
    public GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
    /**
     * Passed directly to LinearGradient; null spaces the colors evenly, otherwise its length must
     * match colors.
     */
    public float[] positions;

    /**
     * Reused on every rebuild so no new rectangle is made per draw.
     */
    public final RectF gradientBounds = new RectF();

    public GradientRectDrawable(GradientDrawable.Orientation orientation, int[] colors, float[] positions) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.orientation = orientation;
        this.colors = colors;
        this.positions = positions;
    }

    public final boolean updateShader() {
        if (gradientDirty) {
            gradientDirty = false;
            Rect bounds = getBounds();
            // The inset is zero, so the gradient rectangle always equals the bounds.
            float inset = 0f;
            gradientBounds.set(bounds.left + inset, bounds.top + inset,
                    bounds.right - inset, bounds.bottom - inset);
            // With null colors no shader is set, and the rectangle is drawn with whatever shader
            // or plain color the paint already has.
            if (colors != null) {
                RectF mGradientRect = gradientBounds;
                float x0, y0, x1, y1;

                // Each orientation picks a start and end corner or edge: on bounds (0,0,100,50),
                // LEFT_RIGHT runs (0,0) to (100,0) and TR_BL runs (100,0) to (0,50).
                switch (orientation) {
                    case TOP_BOTTOM:
                        x0 = mGradientRect.left;
                        y0 = mGradientRect.top;
                        x1 = x0;
                        y1 = mGradientRect.bottom;
                        break;
                    case TR_BL:
                        x0 = mGradientRect.right;
                        y0 = mGradientRect.top;
                        x1 = mGradientRect.left;
                        y1 = mGradientRect.bottom;
                        break;
                    case RIGHT_LEFT:
                        x0 = mGradientRect.right;
                        y0 = mGradientRect.top;
                        x1 = mGradientRect.left;
                        y1 = y0;
                        break;
                    case BR_TL:
                        x0 = mGradientRect.right;
                        y0 = mGradientRect.bottom;
                        x1 = mGradientRect.left;
                        y1 = mGradientRect.top;
                        break;
                    case BOTTOM_TOP:
                        x0 = mGradientRect.left;
                        y0 = mGradientRect.bottom;
                        x1 = x0;
                        y1 = mGradientRect.top;
                        break;
                    case BL_TR:
                        x0 = mGradientRect.left;
                        y0 = mGradientRect.bottom;
                        x1 = mGradientRect.right;
                        y1 = mGradientRect.top;
                        break;
                    case LEFT_RIGHT:
                        x0 = mGradientRect.left;
                        y0 = mGradientRect.top;
                        x1 = mGradientRect.right;
                        y1 = y0;
                        break;
                    // TL_BR lands here, running from the top-left to the bottom-right corner.
                    default: // Default TL_BR
                        x0 = mGradientRect.left;
                        y0 = mGradientRect.top;
                        x1 = mGradientRect.right;
                        y1 = mGradientRect.bottom;
                        break;
                }

                // CLAMP repeats the end colors past the start and end points.
                final LinearGradient shader = new LinearGradient(x0, y0, x1, y1, colors, positions, Shader.TileMode.CLAMP);
                paint.setShader(shader);
            }
        }

        // Checked on every call, even when nothing was rebuilt; zero width or height makes draw
        // skip painting.
        return !gradientBounds.isEmpty();
    }
    @Override
    public void draw(Canvas canvas) {
        if (!updateShader()) {
            return;
        }

        final Paint paint = this.paint;

        // These are applied on each draw because the setters only store the values.
        paint.setAlpha(alpha);
        paint.setDither(dither);
        paint.setColorFilter(colorFilter);


        float cornerRadius = this.radius;
        if (cornerRadius > 0) {
            // Clamp the cornerRadius to be at most half of the bounds.
            cornerRadius = Math.min(cornerRadius, Math.min(gradientBounds.width(), gradientBounds.height()) * 0.5f);
            canvas.drawRoundRect(gradientBounds, cornerRadius, cornerRadius, paint);
        } else {
            canvas.drawRect(gradientBounds, paint);
        }
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the colors' alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean getPadding(Rect padding) {
        // An explicit padding rectangle is copied into the caller's rectangle and reported as
        // present; otherwise Drawable's default applies.
        if (this.padding != null) {
            padding.set(this.padding);
            return true;
        } else {
            return super.getPadding(padding);
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        // Only marks the shader stale; it is rebuilt at the next draw.
        gradientDirty = true;
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != this.alpha) {
            this.alpha = alpha;
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        if (cf != colorFilter) {
            colorFilter = cf;
            invalidateSelf();
        }
    }

    @Override
    public void setDither(boolean dither) {
        if (dither != this.dither) {
            this.dither = dither;
            invalidateSelf();
        }
    }
}
