// Replacement for the MPAndroidChart value formatter type (turns a slice value into its label); written from the app's callers, not the real library.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.PieEntry;

import java.text.DecimalFormat;

public abstract class ValueFormatter {
    protected final DecimalFormat format = new DecimalFormat("###,###,##0.0");

    /** Label of a pie slice; value is the percentage when the chart uses percent values, else the raw value. */
    public String getPieLabel(float value, PieEntry entry) {
        return format.format(value);
    }
}
