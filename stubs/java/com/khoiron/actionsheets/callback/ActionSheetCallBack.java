// Replacement for the ActionSheets library's pick callback; written from the app's callers, not the real library.
package com.khoiron.actionsheets.callback;

public interface ActionSheetCallBack {
    /** Called with the picked row's text and its index in the item list. */
    void data(String data, int position);
}
