// Replacement for the MPAndroidChart pie chart view: draws the data set's entries as slices with their value labels, or an empty-state text while there is no data; written from the app's callers, not the real library.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import java.util.List;

/**
 * A plain View that draws everything in onDraw from the data, legend and description; unlike
 * MPAndroidChart's PieChart, it has no touch handling, so taps neither highlight nor rotate
 * slices, and it offers no animation.
 */
public class PieChart extends View {
    private static final String NO_DATA_TEXT = "No chart data available.";

    private PieData data;
    private final Legend legend = new Legend();
    private final Description description = new Description();
    private float holeRadius = 50f;
    private int transparentCircleAlpha = 100;
    private boolean usePercentValues;
    private boolean drawEntryLabels = true;
    private int entryLabelColor = Color.WHITE;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF oval = new RectF();

    public PieChart(Context context) { super(context); }

    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Null shows the empty state. */
    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public PieData getData() { return data; }

    public Legend getLegend() { return legend; }

    public Description getDescription() { return description; }

    /** Radius of the hole in the middle, in percent of the chart radius. */
    public float getHoleRadius() { return holeRadius; }

    public void setHoleRadius(float percent) { holeRadius = percent; }

    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }

    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }

    public boolean isUsePercentValuesEnabled() { return usePercentValues; }

    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; }

    public void setEntryLabelColor(int color) { entryLabelColor = color; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = getResources().getDisplayMetrics().density;
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float left = getPaddingLeft(), top = getPaddingTop();
        text.setTextAlign(Paint.Align.CENTER);
        if (data == null) {
            text.setColor(Color.rgb(247, 189, 51));
            text.setTextSize(12 * dp);
            drawCentered(canvas, NO_DATA_TEXT, left + w / 2, top + h / 2);
            return;
        }
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getValues();
        float legendHeight = legend.isEnabled() ? 24 * dp : 0;
        float cx = left + w / 2, cy = top + (h - legendHeight) / 2;
        float r = Math.max(0, Math.min(w, h - legendHeight) / 2 - 4 * dp);
        float sum = data.getYValueSum();
        int slices = 0;
        for (PieEntry e : entries) if (e.getValue() > 0) slices++;
        if (sum > 0 && r > 0) {
            float space = slices > 1 ? set.getSliceSpace() * dp : 0;
            oval.set(cx - r, cy - r, cx + r, cy + r);
            paint.setStyle(Paint.Style.FILL);
            float angle = 270f;
            for (int i = 0; i < entries.size(); i++) {
                float value = entries.get(i).getValue();
                if (value <= 0) continue;
                float sweep = value / sum * 360f;
                paint.setColor(set.getColor(i));
                if (slice(cx, cy, r, angle, sweep, space)) canvas.drawPath(path, paint);
                angle += sweep;
            }
            float hole = r * holeRadius / 100f;
            if (hole > 0) {
                paint.setColor(Color.WHITE);
                if (transparentCircleAlpha > 0) {
                    paint.setAlpha(transparentCircleAlpha);
                    // The translucent ring is fixed here at 55% of the radius, or at the hole's
                    // size if that is larger; MPAndroidChart instead lets
                    // setTransparentCircleRadius set this ring, with 55 percent as its default.
                    canvas.drawCircle(cx, cy, Math.max(hole, r * 0.55f), paint);
                    paint.setAlpha(255);
                }
                canvas.drawCircle(cx, cy, hole, paint);
            }
            float labelRadius = (r + hole) / 2;
            float entryTextSize = 13 * dp;
            angle = 270f;
            for (int i = 0; i < entries.size(); i++) {
                PieEntry e = entries.get(i);
                if (e.getValue() <= 0) continue;
                float sweep = e.getValue() / sum * 360f;
                double mid = Math.toRadians(angle + sweep / 2);
                float x = cx + (float) (labelRadius * Math.cos(mid));
                float y = cy + (float) (labelRadius * Math.sin(mid));
                boolean values = set.isDrawValuesEnabled();
                boolean label = drawEntryLabels && e.getLabel() != null && !e.getLabel().isEmpty();
                if (values) {
                    float shown = usePercentValues ? e.getValue() / sum * 100f : e.getValue();
                    text.setColor(set.getValueTextColor());
                    text.setTextSize(set.getValueTextSize() * dp);
                    drawCentered(canvas, set.getValueFormatter().getPieLabel(shown, e), x, label ? y - entryTextSize / 2 : y);
                }
                if (label) {
                    text.setColor(entryLabelColor);
                    text.setTextSize(entryTextSize);
                    drawCentered(canvas, e.getLabel(), x, values ? y + entryTextSize : y);
                }
                angle += sweep;
            }
        }
        if (legendHeight > 0) {
            float x = left + 4 * dp, y = top + h - legendHeight / 2;
            text.setTextAlign(Paint.Align.LEFT);
            text.setTextSize(11 * dp);
            text.setColor(Color.BLACK);
            for (int i = 0; i < entries.size(); i++) {
                paint.setColor(set.getColor(i));
                canvas.drawRect(x, y - 4 * dp, x + 8 * dp, y + 4 * dp, paint);
                String name = entries.get(i).getLabel() == null ? "" : entries.get(i).getLabel();
                canvas.drawText(name, x + 12 * dp, y - (text.ascent() + text.descent()) / 2, text);
                x += 24 * dp + text.measureText(name);
            }
        }
        String desc = description.getText();
        if (desc != null && !desc.isEmpty()) {
            text.setTextAlign(Paint.Align.RIGHT);
            text.setTextSize(8 * dp);
            text.setColor(Color.BLACK);
            canvas.drawText(desc, left + w - 4 * dp, top + h - 4 * dp, text);
        }
    }

    /** Puts the slice outline into path; the slice is moved in by half the space on each side. */
    private boolean slice(float cx, float cy, float r, float start, float sweep, float space) {
        path.reset();
        if (sweep >= 360f) {
            path.addCircle(cx, cy, r, Path.Direction.CW);
            return true;
        }
        float half = space / 2;
        float delta = (float) Math.toDegrees(Math.asin(Math.min(1f, half / r)));
        float arc = sweep - 2 * delta;
        if (arc <= 0) return false;
        double mid = Math.toRadians(start + sweep / 2);
        float d = half <= 0 ? 0 : (float) Math.min(r / 2, half / Math.sin(Math.toRadians(sweep / 2)));
        path.moveTo(cx + (float) (d * Math.cos(mid)), cy + (float) (d * Math.sin(mid)));
        path.arcTo(oval, start + delta, arc);
        path.close();
        return true;
    }

    private void drawCentered(Canvas canvas, String s, float x, float y) {
        canvas.drawText(s, x, y - (text.ascent() + text.descent()) / 2, text);
    }
}
