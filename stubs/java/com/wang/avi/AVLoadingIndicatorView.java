// Stand-in for AVLoadingIndicatorView (com.wang.avi, not served): a loading indicator, drawn as a
// still ring of dots of growing size (no endless animation, which would keep a test's looper busy).
package com.wang.avi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AVLoadingIndicatorView extends View {
    private static final int DOTS = 8;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AVLoadingIndicatorView(Context context) {
        this(context, null);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The color is always white here, because the indicatorColor and indicatorName attributes
        // that AVLoadingIndicatorView reads from the layout are ignored.
        paint.setColor(Color.WHITE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        if (radius <= 0) {
            return;
        }
        for (int i = 0; i < DOTS; i++) {
            double angle = 2 * Math.PI * i / DOTS;
            float size = radius / 6 * (i + 1) / DOTS;
            canvas.drawCircle(getWidth() / 2f + (float) Math.cos(angle) * (radius - radius / 6),
                    getHeight() / 2f + (float) Math.sin(angle) * (radius - radius / 6), size, paint);
        }
    }
}
