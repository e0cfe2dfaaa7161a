// Replacement for the MPAndroidChart percent formatter ("66.7 %" when the chart uses percent values); written from the app's callers, not the real library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieEntry;

public class PercentFormatter extends ValueFormatter {
    private final PieChart chart;

    public PercentFormatter(PieChart chart) { this.chart = chart; }

    @Override
    public String getPieLabel(float value, PieEntry entry) {
        if (chart != null && chart.isUsePercentValuesEnabled()) return format.format(value) + " %";
        return format.format(value);
    }
}
