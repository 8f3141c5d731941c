/*
 * Draws its content description in white, centred over what ImageView draws, and measures itself
 * to fit that text plus padding.
 */
package de.welralia.lookup.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view used as a button whose face is a word: its content description, drawn in white
 * over its background.
 */
public class LabelImageView extends ImageView {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int padding;

    public LabelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12 sp text and 8 dp padding, converted to pixels for the screen.
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        padding = (int) (8 * getResources().getDisplayMetrics().density);
    }

    private String label() {
        return getContentDescription() != null ? getContentDescription().toString() : "";
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // E.g. a 40 px label with 8 px padding asks for 56 px width; the height adds the padding
        // once, split over top and bottom. resolveSize keeps both within the parent's specs.
        int width = (int) paint.measureText(label()) + 2 * padding;
        int height = (int) paint.getFontSpacing() + padding;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The baseline centres the text vertically, ascent being negative: height 40, ascent -12
        // and descent 3 give (40 + 12 - 3) / 2 = 24.5.
        canvas.drawText(label(), getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
