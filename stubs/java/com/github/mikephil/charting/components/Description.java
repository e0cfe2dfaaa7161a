// Replacement for the MPAndroidChart description text of a chart; written from the app's callers, not the real library.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "Description Label";

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }
}
