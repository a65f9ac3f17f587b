/*
 * Draws a ring-shaped progress indicator with an optional centred label and icon. Each setter
 * stores its value and calls invalidate, and onDraw rebuilds the whole picture from those fields
 * and the current view size on every pass. No geometry is cached between frames apart from reusing
 * one RectF.
 */
package pl.prinodex.cpgo.GUI.CustomViews.DownloadViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import pl.prinodex.cpgo.R;

/**
 * A download's progress as a ring filled clockwise from the top (0-100), with an optional text in
 * the middle and an optional icon drawn left of it.
 */
public class DonutProgress extends View {

    private float progress = 0;
    private boolean showText = true;
    private String text;
    private Drawable leftDrawable;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public DonutProgress(Context context) {
        super(context);
        init();
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, so the paints are ready however the view is created. Both
     * rings share one stroke width so the progress arc lies exactly over the gray track.
     */
    private void init() {
        float stroke = getResources().getDimension(R.dimen.margin_xxxsmall);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(getResources().getColor(R.color.gray));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(getResources().getColor(R.color.cpgo_btn_orange));
        textPaint.setColor(getResources().getColor(R.color.white));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimension(R.dimen.font_small));
    }

    /**
     * Clamped to 0-100.
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setShowText(boolean showText) {
        this.showText = showText;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    /**
     * 0 for no icon.
     */
    public void setLeftDrawableId(int drawableId) {
        leftDrawable = drawableId != 0 ? getResources().getDrawable(drawableId) : null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The square uses the shorter side and is anchored at the top-left, so on a non-square
        // view the ring sits left or top. Insetting by the stroke width keeps the stroke from
        // being clipped at the edges.
        float inset = ringPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        bounds.set(inset, inset, size - inset, size - inset);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        // A start angle of -90 puts zero at twelve o'clock. The sweep scales linearly, for example
        // progress 25 gives 90 degrees.
        canvas.drawArc(bounds, -90, 360f * progress / 100f, false, progressPaint);

        float x = bounds.centerX();
        if (leftDrawable != null) {
            // For example, with size 90 the icon is 30 px wide and its right edge sits at the
            // centre. The label then shifts right by 15, so icon and text share the middle.
            int iconSize = (int) (size / 3);
            int left = (int) (x - iconSize);
            int top = (int) (bounds.centerY() - iconSize / 2);
            leftDrawable.setBounds(left, top, left + iconSize, top + iconSize);
            leftDrawable.draw(canvas);
            x += iconSize / 2f;
        }
        if (showText && text != null) {
            // Ascent is negative, so subtracting the average of descent and ascent moves the
            // baseline down until the glyphs are vertically centred.
            float y = bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(text, x, y, textPaint);
        }
    }
}
