/*
 * Draws a dim overlay with holes in it. onDraw fills the view with the overlay colour, then paints
 * each stored shape with a CLEAR paint so that area turns transparent, and outlines shapes whose
 * flag is not 0 with a white stroke. Shapes are kept per colour flag, so a new shape under the
 * same flag replaces the old one. The draw methods only store the shape; it shows on the next
 * redraw.
 */
package app.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import java.util.LinkedHashMap;

import gd.CircleEffect;
import gd.LetterEffectA;
import gd.LetterEffectB;
import gd.RectEffect;

/**
 * Drawing surface of the tutorial overlay: the screen dimmed in the background overlay colour with
 * the highlighted shapes cut out of it. Each colour flag holds one shape, replaced frame by frame
 * while its animation runs; flags other than 0 also get an outline. clearShapes removes them all.
 */
public class FavoriteRef extends View {

    private int backgroundOverlayColor = Color.TRANSPARENT;
    /**
     * Keyed by colour flag. Insertion order sets the drawing order, and replacing a value keeps
     * the flag's original place.
     */
    private final LinkedHashMap<Integer, Object> shapes = new LinkedHashMap<>();
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public FavoriteRef(Context context) {
        super(context);
        // Cutting holes needs an offscreen layer of its own.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setColor(Color.WHITE);
        // The outline is 3 dp, scaled to pixels by the screen density.
        outlinePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
    }

    public int getBackgroundOverlayColor() {
        return backgroundOverlayColor;
    }

    public void setBackgroundOverlayColor(int color) {
        backgroundOverlayColor = color;
        invalidate();
    }

    public void drawCircle(int colorFlag, CircleEffect effect) {
        // No invalidate here, so the new shape appears only on the next redraw.
        shapes.put(colorFlag, effect);
    }

    public void drawRect(int colorFlag, RectEffect effect) {
        shapes.put(colorFlag, effect);
    }

    public void drawEndLetter(int colorFlag, LetterEffectA effect) {
        shapes.put(colorFlag, effect);
    }

    public void drawStartLetter(int colorFlag, LetterEffectB effect) {
        shapes.put(colorFlag, effect);
    }

    public void clearShapes() {
        shapes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The overlay is drawn first; the CLEAR paint then erases it to transparent only where
        // shapes cover it.
        canvas.drawColor(backgroundOverlayColor);
        for (java.util.Map.Entry<Integer, Object> entry : shapes.entrySet()) {
            drawShape(canvas, entry.getValue(), clearPaint);
            if (entry.getKey() != 0) {
                drawShape(canvas, entry.getValue(), outlinePaint);
            }
        }
    }

    private void drawShape(Canvas canvas, Object shape, Paint paint) {
        if (shape instanceof CircleEffect) {
            CircleEffect c = (CircleEffect) shape;
            canvas.drawCircle(c.centerX, c.centerY, c.radius, paint);
        } else if (shape instanceof RectEffect) {
            RectEffect r = (RectEffect) shape;
            canvas.drawRect(r.left, r.top, r.left + r.width, r.top + r.height, paint);
        } else if (shape instanceof LetterEffectA) {
            LetterEffectA l = (LetterEffectA) shape;
            // Example: top 100, offsetY 20, height 80 and progress 0.5 give a bar from y 120 to
            // 150 reaching length to the right of x. LetterEffectB below reaches to the left
            // instead.
            float x = l.left + l.offsetX;
            float top = l.top + l.offsetY;
            canvas.drawRect(x, top, x + l.length, top + (l.height - l.offsetY) * l.progress, paint);
        } else if (shape instanceof LetterEffectB) {
            LetterEffectB l = (LetterEffectB) shape;
            float x = l.left + l.offsetX;
            float top = l.top + l.offsetY;
            canvas.drawRect(x - l.length, top, x, top + (l.height - l.offsetY) * l.progress, paint);
        }
    }
}
