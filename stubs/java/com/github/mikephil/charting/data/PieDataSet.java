// Replacement for the MPAndroidChart pie data set (entries, slice colours, slice space, value style); written from the app's callers, not the real library.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {
    private final List<PieEntry> values;
    private List<Integer> colors = new ArrayList<>();
    private float sliceSpace = 0f;
    private ValueFormatter valueFormatter = new ValueFormatter() { };
    private boolean drawValues = true;
    private float valueTextSize = 17f;
    private int valueTextColor = Color.BLACK;

    public PieDataSet(List<PieEntry> values, String label) {
        this.values = values == null ? new ArrayList<PieEntry>() : values;
        colors.add(Color.rgb(140, 234, 255));
    }

    public List<PieEntry> getValues() { return values; }

    public List<Integer> getColors() { return colors; }

    public void setColors(List<Integer> colors) { this.colors = new ArrayList<>(colors); }

    /** Colour of the slice at the given index; the colours repeat when there are fewer than entries. */
    public int getColor(int index) { return colors.isEmpty() ? Color.GRAY : colors.get(index % colors.size()); }

    /** Gap between slices in dp (0 to 20). */
    public float getSliceSpace() { return sliceSpace; }

    public void setSliceSpace(float space) { sliceSpace = Math.max(0f, Math.min(20f, space)); }

    public ValueFormatter getValueFormatter() { return valueFormatter; }

    public void setValueFormatter(ValueFormatter f) { if (f != null) valueFormatter = f; }

    public boolean isDrawValuesEnabled() { return drawValues; }

    void setDrawValues(boolean enabled) { drawValues = enabled; }

    /** Value text size in dp. */
    public float getValueTextSize() { return valueTextSize; }

    void setValueTextSize(float size) { valueTextSize = size; }

    public int getValueTextColor() { return valueTextColor; }

    void setValueTextColor(int color) { valueTextColor = color; }
}
