/*
 * An autocomplete field that waits a set time after the last edit before filtering, and switches
 * its right-hand icon according to state. performFiltering shows the loading indicator, hides the
 * icon and queues the real filter on a handler, restarting the wait on each call. onFilterComplete
 * hides the indicator and shows a clearing cross when there is text, otherwise a search icon. A
 * touch on the cross clears the text.
 */
package com.garnelor.breakdownservice.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.content.ContextCompat;

import com.garnelor.breakdownservice.R;

public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    private Context context;
    /**
     * The delay is in milliseconds, and a new value applies from the next queued filter.
     */
    private int autoCompleteDelay = 600;
    private ProgressBar loadingIndicator;

    /**
     * The handler binds to the thread that builds the view, normally the main thread, so delayed
     * filters run there.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // The message is built with only what and obj, so arg1, and thus the key code handed
            // to the real filter, is 0.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // The indicator is read without a null check, so setLoadingIndicator must be
                // called before the first text change. While the indicator is showing, icon
                // changes are left to onFilterComplete.
                if (loadingIndicator.getVisibility() != View.VISIBLE) {

                    if (s == null || s.toString().isEmpty()) {

                        setCompoundDrawablesWithIntrinsicBounds(
                                null,
                                null,
                                ContextCompat.getDrawable(context, R.drawable.search),
                                null);
                    }
                    else {
                        // Text shorter than the threshold starts no filter, so onFilterComplete
                        // will not set the icon and the cross is shown here instead. With a
                        // threshold of 2, typing one letter shows the cross; a second letter
                        // starts filtering, which hides the icon until results arrive.
                        if (s.toString().length() < getThreshold()) {

                            setCompoundDrawablesWithIntrinsicBounds(
                                    null,
                                    null,
                                    ContextCompat.getDrawable(context, R.drawable.cross_search),
                                    null);
                        }
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction() == MotionEvent.ACTION_UP) {

                    if (getText().toString().isEmpty()) {

                        // With no text there is nothing to clear, and the touch passes on
                        // unhandled.
                        return false;
                    }

                    // Worked example: width 1000, cross 48 px wide, padding 16 px. A release at x
                    // 936 or more from the field's left edge clears the text. With no right drawable set, the lookup
                    // throws and the tap is ignored.
                    try {
                        // Clears the text when the right drawable is tapped
                        if (event.getX() >= (getWidth()
                                - getCompoundDrawables()[2].getBounds().width()
                                - getResources().getDimension(R.dimen.dp_expand_icon_touch_area_padding_2))) {

                            // Setting empty text fires the watcher above, which shows the search
                            // icon if the indicator is hidden.
                            setText("");
                        }
                    }
                    catch (Exception e) {

                    }
                }

                // Always returns false, so normal touch handling such as cursor placement still
                // happens.
                return false;
            }
        });
    }

    @Override
    public void onFilterComplete(int count) {

        // Null-checked here, so filtering itself works without an indicator.
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }

        String text = getText().toString();

        if (text != null && !text.isEmpty()) {

            setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(context, R.drawable.cross_search),
                    null);
        }
        else {
            setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(context, R.drawable.search),
                    null);
        }

        super.onFilterComplete(count);
    }

    /**
     * Overridden
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {

        if (loadingIndicator != null) {

            loadingIndicator.setVisibility(View.VISIBLE);
        }

        // Clears all compound drawables while the filter is pending; onFilterComplete puts the
        // right icon back.
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // Dropping the pending message restarts the wait. With the 600 ms default and three
        // keystrokes 200 ms apart, one filter runs, 600 ms after the last keystroke, on the latest
        // text.
        handler.removeMessages(100);
        handler.sendMessageDelayed(handler.obtainMessage(100, text), autoCompleteDelay);
    }

    public void setAutoCompleteDelay(int autoCompleteDelay) {

        this.autoCompleteDelay = autoCompleteDelay;
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {

        this.loadingIndicator = loadingIndicator;
    }

}
