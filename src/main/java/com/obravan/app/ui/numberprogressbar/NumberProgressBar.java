/*
 * Lays out three parts along the vertical center: the reached segment, the percentage text and the
 * unreached segment. The setters only store a value and invalidate; onDraw recomputes every
 * position on each draw.
 */
package com.obravan.app.ui.numberprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A horizontal progress bar with the percentage drawn as text at the end of the reached part.
 */
public class NumberProgressBar extends View {
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barHeight, textGap;
    private int max = 100;
    private int progress = 0;

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        barHeight = dp(2);
        textGap = dp(4);
        reachedPaint.setColor(Color.rgb(66, 145, 241));
        unreachedPaint.setColor(Color.rgb(204, 204, 204));
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setMax(int max) {
        // Zero or negative values are ignored, keeping max positive so the divisions in
        // getProgressText and onDraw never divide by zero.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(int progress) {
        // Clamped into 0..max: with max 100, 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    /** The text drawn after the reached part, e.g. "25%". */
    public String getProgressText() {
        // Integer division floors: progress 1 of max 3 shows 33%.
        return (progress * 100 / max) + "%";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getProgressText();
        float textWidth = textPaint.measureText(text);
        float left = getPaddingLeft();
        // Bar room after padding, the text and two gaps: a 200px view with no padding and 30px
        // text gives 200 - 30 - 8 = 162.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - textWidth - 2 * textGap;
        float centerY = getHeight() / 2f;
        // Negative room counts as 0; with 162px and progress 50 of 100, the reached part ends 81px
        // after the left padding.
        float reachedEnd = left + Math.max(0, width) * progress / max;

        if (progress > 0) {
            canvas.drawRect(left, centerY - barHeight / 2, reachedEnd, centerY + barHeight / 2, reachedPaint);
        }
        float textStart = reachedEnd + (progress > 0 ? textGap : 0);
        // Ascent is negative, so subtracting half of descent plus ascent centers the glyphs on
        // centerY.
        canvas.drawText(text, textStart, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        float unreachedStart = textStart + textWidth + textGap;
        // At 100% the unreached start lands exactly on the right padding edge, so nothing is
        // drawn.
        if (unreachedStart < getWidth() - getPaddingRight()) {
            canvas.drawRect(unreachedStart, centerY - barHeight / 2, getWidth() - getPaddingRight(), centerY + barHeight / 2, unreachedPaint);
        }
    }
}
