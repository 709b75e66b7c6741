/*
 * An EditText that gives up focus when the user finishes input. The editor action listener handles
 * Done, Next and Enter, and onKeyPreIme handles Back and Enter before the input method sees them.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupEditorAction();
    }

    private void setupEditorAction() {

        setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // && binds tighter than ||, so Done or Next always match. Otherwise only an Enter
                // key release matches; other actions come with no key event.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT
                        || event != null && event.getAction() == KeyEvent.ACTION_UP
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

                    v.clearFocus();
                }

                // Returning false leaves the action unconsumed, so default handling, such as
                // moving to the next field, still runs.
                return false;
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Because && binds first, this matches a Back release or any Enter event, press or
        // release. The super call still runs either way, so the input method still gets the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP || keyCode == KeyEvent.KEYCODE_ENTER) {

            clearFocus();
        }

        return super.onKeyPreIme(keyCode, event);
    }

}
