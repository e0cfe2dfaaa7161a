// Replacement for PhoneNumberKit (phone field formatting, country picker and parsing), handing on to libphonenumber; written from the app's callers, not the real library.
package me.ibrahimsn.lib;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.ibrahimsn.lib.api.Phone;

public class PhoneNumberKit {
    private final PhoneNumberUtil util = PhoneNumberUtil.getInstance();
    private TextInputLayout layout;
    private AppCompatActivity activity;
    private AsYouTypeFormatter formatter;
    private boolean formatting;
    private int cutAt = -1;

    private PhoneNumberKit() { }

    public static class Builder {
        public Builder(Context context) { }

        public PhoneNumberKit build() { return new PhoneNumberKit(); }
    }

    /** Formats what is typed in the layout's field as a number of the given country (ISO code, e.g. "us"). */
    public void attachToInput(TextInputLayout input, String countryIso) {
        layout = input;
        EditText field = input.getEditText();
        if (field != null) field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Deleting only a separator also deletes the digit before it; otherwise formatting puts it back.
                cutAt = !formatting && count == 1 && after == 0 && !Character.isDigit(s.charAt(start)) ? start : -1;
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override public void afterTextChanged(Editable s) {
                if (formatting) return;
                formatting = true;
                String text = s.toString();
                int j = Math.min(cutAt, text.length()) - 1;
                while (j >= 0 && !Character.isDigit(text.charAt(j))) j--;
                if (j >= 0) text = text.substring(0, j) + text.substring(j + 1);
                String formatted = format(text);
                if (!formatted.equals(s.toString())) {
                    s.replace(0, s.length(), formatted);
                    Selection.setSelection(s, s.length());
                }
                formatting = false;
            }
        });
        setCountry(countryIso.toUpperCase(Locale.ROOT));
        if (activity != null) setupCountryPicker(activity);
    }

    /** A tap on the layout's "+code" prefix opens a list of countries; the pick changes the formatting country. */
    public void setupCountryPicker(AppCompatActivity activity) {
        this.activity = activity;
        if (layout == null) return;
        layout.getPrefixTextView().setOnClickListener(v -> {
            final List<String> regions = new ArrayList<>(util.getSupportedRegions());
            Collections.sort(regions, (a, b) -> name(a).compareTo(name(b)));
            String[] names = new String[regions.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = name(regions.get(i)) + " (+" + util.getCountryCodeForRegion(regions.get(i)) + ")";
            }
            new AlertDialog.Builder(activity).setTitle("Select country")
                    .setItems(names, (dialog, which) -> setCountry(regions.get(which))).show();
        });
    }

    /** The number parsed for the country, or null when it cannot be parsed or is not a valid number. */
    public Phone parsePhoneNumber(String number, String countryIso) {
        try {
            PhoneNumber p = util.parse(number, countryIso == null ? null : countryIso.toUpperCase(Locale.ROOT));
            if (!util.isValidNumber(p)) return null;
            return new Phone(p.getNationalNumber(), p.getCountryCode(),
                    p.isItalianLeadingZero() ? p.getNumberOfLeadingZeros() : 0);
        } catch (NumberParseException e) {
            return null;
        }
    }

    private void setCountry(String iso) {
        formatter = util.getAsYouTypeFormatter(iso);
        layout.setPrefixText("+" + util.getCountryCodeForRegion(iso));
        EditText field = layout.getEditText();
        if (field != null && field.length() > 0) field.setText(field.getText().toString());
    }

    private String format(String text) {
        formatter.clear();
        String result = "";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isDigit(c) || (c == '+' && result.isEmpty())) result = formatter.inputDigit(c);
        }
        return result;
    }

    private static String name(String iso) {
        return new Locale("", iso).getDisplayCountry();
    }
}
