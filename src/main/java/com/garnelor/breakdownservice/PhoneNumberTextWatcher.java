package com.garnelor.breakdownservice;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups a phone number with spaces as it is typed: "0123456789" shows as "012 345 6789". Only
 * spaces are inserted, so the number reads back unchanged once the spaces are stripped. Deleting
 * a space deletes the digit before it.
 */
public class PhoneNumberTextWatcher implements TextWatcher {

    private final EditText editText;
    private boolean formatting;
    private int deletedSpaceIndex = -1;

    public PhoneNumberTextWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!formatting && count == 1 && after == 0 && s.charAt(start) == ' ') {
            deletedSpaceIndex = start;
        } else {
            deletedSpaceIndex = -1;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (formatting) {
            return;
        }
        formatting = true;

        if (deletedSpaceIndex > 0) {
            s.delete(deletedSpaceIndex - 1, deletedSpaceIndex);
        }
        deletedSpaceIndex = -1;

        String digits = s.toString().replace(" ", "");
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i == 3 || i == 6) {
                grouped.append(' ');
            }
            grouped.append(digits.charAt(i));
        }

        if (!grouped.toString().equals(s.toString())) {
            s.replace(0, s.length(), grouped);
            editText.setSelection(s.length());
        }

        formatting = false;
    }
}
