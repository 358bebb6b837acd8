// Stand-in for the q.rorbin BadgeView library (not served): a red number badge drawn as an overlay over its target
// view. A number above 0 shows the number (99+ above 99), a negative number a plain dot, 0 hides the badge.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

/**
 * Unlike the library's QBadgeView, a View whose bindTarget takes the target out of its parent and
 * puts it, with the badge, into a new container in its place, this stub is a Drawable added to the
 * target's overlay, so the target stays in its parent. Its bindTarget and setters also return
 * nothing, where the library's return the badge for chaining.
 */
public class QBadgeView extends Drawable {
    private final float density;
    private final float scaledDensity;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private View target;
    private int badgeNumber;
    private int badgeGravity = Gravity.END | Gravity.TOP;
    private float offsetX;
    private float offsetY;
    private final View.OnLayoutChangeListener layoutListener =
            (v, l, t, r, b, ol, ot, or, ob) -> setBounds(0, 0, r - l, b - t);

    public QBadgeView(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        backgroundPaint.setColor(0xFFE84E40);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * scaledDensity);
        offsetX = offsetY = 1 * density;
    }

    /** Draws the badge over [target] (a null target unbinds it). */
    public void bindTarget(View target) {
        if (this.target != null) {
            this.target.getOverlay().remove(this);
            this.target.removeOnLayoutChangeListener(layoutListener);
        }
        this.target = target;
        if (target == null) return;
        setBounds(0, 0, target.getWidth(), target.getHeight());
        target.addOnLayoutChangeListener(layoutListener);
        target.getOverlay().add(this);
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
        invalidateSelf();
    }

    public void setBadgeTextSize(float size, boolean isSpValue) {
        textPaint.setTextSize(isSpValue ? size * scaledDensity : size);
        invalidateSelf();
    }

    public int getBadgeGravity() {
        return badgeGravity;
    }

    public void setBadgeGravity(int gravity) {
        badgeGravity = gravity;
        invalidateSelf();
    }

    /** Distance of the badge from the target's edges that its gravity puts it at. */
    public void setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? offsetX * density : offsetX;
        this.offsetY = isDpValue ? offsetY * density : offsetY;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (badgeNumber == 0 || target == null) return;
        String text = badgeNumber < 0 ? null : (badgeNumber > 99 ? "99+" : String.valueOf(badgeNumber));
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        float height = text == null ? 8 * density : (fm.descent - fm.ascent) + 4 * density;
        float width = text == null ? height : Math.max(height, textPaint.measureText(text) + 8 * density);
        Rect out = new Rect();
        Gravity.apply(badgeGravity, (int) width, (int) height, getBounds(), (int) offsetX, (int) offsetY, out,
                target.getLayoutDirection());
        RectF box = new RectF(out);
        canvas.drawRoundRect(box, height / 2, height / 2, backgroundPaint);
        if (text != null) {
            canvas.drawText(text, box.centerX(), box.centerY() - (fm.ascent + fm.descent) / 2, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        backgroundPaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        backgroundPaint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
