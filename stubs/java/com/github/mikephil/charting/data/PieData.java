// Replacement for the MPAndroidChart pie data (one data set plus value text style); written from the app's callers, not the real library.
package com.github.mikephil.charting.data;

public class PieData {
    private final PieDataSet dataSet;

    public PieData(PieDataSet dataSet) { this.dataSet = dataSet; }

    public PieDataSet getDataSet() { return dataSet; }

    /** Sum of all entry values; slices and percentages are taken from it. */
    public float getYValueSum() {
        float sum = 0f;
        for (PieEntry e : dataSet.getValues()) sum += e.getValue();
        return sum;
    }

    public void setDrawValues(boolean enabled) { dataSet.setDrawValues(enabled); }

    public void setValueTextSize(float size) { dataSet.setValueTextSize(size); }

    public void setValueTextColor(int color) { dataSet.setValueTextColor(color); }
}
