package com.opera.max.ui.v2;

import android.graphics.Paint;

/**
 * One slice of a PieChart: its value, 0 until set, and the ring paint of its colour.
 */
final class PieChartSlice {
    float value;
    final Paint paint = new Paint();

    PieChartSlice(PieChart chart, int color) {
        chart.setupPaint(paint);
        paint.setColor(color);
    }
}
