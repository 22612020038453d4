/*
 * Stand-in for AndroidCharts (not served): draws one bar per value, scaled to the top value, with its
 * label below.
 */
package im.dacer.androidcharts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class BarView extends View {
    private final Paint barPaint = new Paint();
    private final Paint textPaint = new Paint();
    private ArrayList<String> bottomTexts = new ArrayList<>();
    private ArrayList<Integer> data = new ArrayList<>();
    private int topValue = 100;

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        barPaint.setColor(0xFFFF4081);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(24);
    }

    public void setBottomTextList(ArrayList<String> texts) {
        bottomTexts = texts;
        invalidate();
    }

    public void setDataList(ArrayList<Integer> list, int topInt) {
        data = list;
        topValue = topInt;
        invalidate();
    }

    public ArrayList<Integer> getDataList() {
        return data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (data.isEmpty()) return;
        float slot = (float) getWidth() / data.size();
        float chartHeight = getHeight() - 40;
        for (int i = 0; i < data.size(); i++) {
            float top = chartHeight - chartHeight * Math.min(data.get(i), topValue) / topValue;
            canvas.drawRect(i * slot + slot / 4, top, i * slot + slot * 3 / 4, chartHeight, barPaint);
            if (i < bottomTexts.size()) canvas.drawText(bottomTexts.get(i), i * slot + slot / 4, getHeight() - 10, textPaint);
        }
    }
}
