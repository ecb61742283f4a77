package com.dialog.wearableshcs.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the signal strength as four bars of rising height; the stronger the RSSI, the more
 * bars are filled.
 */
public class SignalBar extends View {

    private static final int BARS = 4;

    private int rssi = -127;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SignalBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        invalidate();
    }

    /**
     * @return filled bars: 4 from -60 dB up, one less for each 10 dB below that
     */
    private int getLevel() {
        return Math.max(0, Math.min(BARS, (rssi + 100) / 10));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (BARS * 2f - 1);
        int level = getLevel();
        for (int i = 0; i < BARS; i++) {
            paint.setColor(i < level ? Color.rgb(0x43, 0xA0, 0x47) : Color.LTGRAY);
            float left = i * barWidth * 2;
            float top = getHeight() * (BARS - 1 - i) / (float) BARS;
            canvas.drawRect(left, top, left + barWidth, getHeight(), paint);
        }
    }
}
