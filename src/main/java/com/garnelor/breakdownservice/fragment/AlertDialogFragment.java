/*
 * Builds a simple alert dialog from a custom or default layout, configured through an arguments
 * Bundle that the static factories fill and onCreateDialog reads back. A null title or message is
 * not stored, and the matching label is then hidden. The OK button dismisses the dialog unless a
 * click listener was set beforehand. A cancel listener, if set, runs whenever the fragment stops.
 * Listeners live only in fields, so they must be set on the instance before it is shown.
 */
package com.garnelor.breakdownservice.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservice.R;

public class AlertDialogFragment extends DialogFragment {
    /**
     * Called from onStop, so it fires on every stop of the fragment, including after a plain
     * dismiss, not only on cancellation.
     */
    private OnCancelListener cancelListener;
    /**
     * When set, this replaces the default dismiss on OK, so the listener must dismiss the dialog
     * itself if the dialog should close.
     */
    private View.OnClickListener okClickListener;

    public interface OnCancelListener {
        void onCancel();
    }

    public static AlertDialogFragment newInstance(String title, String message) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        if (message != null) {
            args.putString("message", message);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The layout must contain views with the ids title, message and btnOK, because onCreateDialog
     * uses each without a null check.
     */
    public static AlertDialogFragment newInstanceWithLayout(String title, String message, int layout) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        if (message != null) {
            args.putString("message", message);
        }
        args.putInt("layout", layout);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * cancelable governs both back-press cancel and touch-outside cancel. The other factories
     * leave it absent, which onCreateDialog treats as cancelable.
     */
    public static AlertDialogFragment newInstanceWithCancelable(String title, String message, int layout, boolean cancelable) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        if (message != null) {
            args.putString("message", message);
        }
        args.putInt("layout", layout);
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOkClickListener(View.OnClickListener okClickListener) {
        this.okClickListener = okClickListener;
    }

    public void setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = null;
        String message = null;
        Bundle args = getArguments();
        // Defaults apply when the arguments or keys are missing: the dialog_alert layout and a
        // cancelable dialog.
        boolean dialogCancellable = true;
        if (args != null && args.containsKey("title")) {
            title = args.getString("title");
        }
        if (args != null && args.containsKey("message")) {
            message = args.getString("message");
        }
        LayoutInflater inflater = getActivity().getLayoutInflater();
        int layoutResId = R.layout.dialog_alert;
        if (args != null) {
            if (args.containsKey("layout")) {
                layoutResId = args.getInt("layout");
            }
            if (args.containsKey("cancelable")) {
                dialogCancellable = args.getBoolean("cancelable");
            }
        }
        // Inflated with no parent because the AlertDialog builder hosts the view.
        View view = inflater.inflate(layoutResId, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setView(view);
        TextView titleLabel = (TextView) view.findViewById(R.id.title);
        TextView messageLabel = (TextView) view.findViewById(R.id.message);
        Button buttonOk = (Button) view.findViewById(R.id.btnOK);
        if (title != null) {
            titleLabel.setText(title);
            titleLabel.setVisibility(View.VISIBLE);
        } else {
            titleLabel.setVisibility(View.GONE);
        }
        if (message != null) {
            messageLabel.setText(message);
            messageLabel.setVisibility(View.VISIBLE);
        } else {
            messageLabel.setVisibility(View.GONE);
        }
        // okClickListener is read here, at dialog creation, so setting it after the dialog is
        // shown does not change the button.
        if (this.okClickListener == null) {
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialogFragment.this.dismiss();
                }
            });
        } else {
            buttonOk.setOnClickListener(this.okClickListener);
        }
        Dialog dialog = dialogBuilder.create();
        // setCancelable on the DialogFragment covers back-press cancel, while touch-outside cancel
        // is set on the Dialog itself.
        setCancelable(dialogCancellable);
        dialog.setCanceledOnTouchOutside(dialogCancellable);
        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.cancelListener != null) {
            this.cancelListener.onCancel();
        }
    }
}
