/*
 * Frame layout that clips its background and children to a rounded rectangle. Each draw renders
 * the view into a new offscreen ARGB bitmap, erases the corners by drawing a cached mask with
 * CLEAR, then copies the result to the real canvas. The radius is given in dp and converted to
 * pixels once, in the constructor.
 */
package com.obleno.sdk.interactiveAds.companion.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.TypedValue;
import android.widget.FrameLayout;

public final class RoundedFrameLayout extends FrameLayout {
    private Bitmap maskBitmap;
    private Paint clearPaint;
    private Paint bitmapPaint;

    /**
     * The 10 dp default is always replaced by the constructor's argument.
     */
    private float cornerRadiusDp = 10;
    private float cornerRadiusPx = 0;

    public RoundedFrameLayout(Context context, float cornerRadiusDp) {
        super(context);
        this.cornerRadiusDp = cornerRadiusDp;
        cornerRadiusPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.cornerRadiusDp, context.getResources().getDisplayMetrics());
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // Without this, a view with no background may skip draw() and the corners would not be
        // cut.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // Bitmap.createBitmap rejects a zero width or height, so drawing needs a laid-out, nonzero
        // size.
        Bitmap offscreenBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
        super.draw(offscreenCanvas);

        if (maskBitmap == null || maskBitmap.getWidth() != getWidth() || maskBitmap.getHeight() != getHeight()) {
            // The mask is cached and rebuilt only when the view's size changes.
            maskBitmap = createMask(getWidth(), getHeight());
        }
        offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, clearPaint);
        // Only the clipped image reaches the real canvas, so children are rounded along with the
        // background.
        canvas.drawBitmap(offscreenBitmap, 0f, 0f, bitmapPaint);
    }

    // Mask that is opaque only outside the rounded rectangle, so drawing it with CLEAR cuts the corners.
    private Bitmap createMask(int width, int height) {
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // CLEAR erases the inside of the rounded rectangle, leaving only the four corner regions
        // opaque.
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadiusPx, cornerRadiusPx, paint);

        return mask;
    }

}
