/*
 * Yes/no dialog whose title, message, button texts and cancel flag travel in the arguments bundle,
 * while the click listener and optional key listener live in static fields that each newInstance
 * factory overwrites. onCreateDialog builds a title-less dialog that ignores outside taps and
 * closes on back only when cancelable. onViewCreated fills the layout, hiding the title or message
 * when none was supplied. Because the listener is static, a click reaches whichever listener the
 * most recent factory stored.
 */
package com.garnelor.breakdownservice.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garnelor.breakdownservice.BaseActivity;
import com.garnelor.breakdownservice.R;

public class YesNoDialogFragment extends DialogFragment {
    /**
     * Shared by all instances; a null value means the buttons only dismiss.
     */
    private static YesNoDialogListener dialogListener;
    /**
     * Only newInstanceWithKeyListener sets this. The other factories clear it, so a later dialog
     * does not take an earlier dialog's key handling.
     */
    private static DialogInterface.OnKeyListener keyListener;
    /**
     * Host kept from onAttach and used as the dialog's context.
     */
    private BaseActivity activity;

    public static YesNoDialogFragment newInstance(String title, String message, String noButtonText, String yesButtonText, YesNoDialogListener dialogListener) {
        YesNoDialogFragment dialogFragment = buildInstance(title, message, noButtonText, yesButtonText, true);
        YesNoDialogFragment.dialogListener = dialogListener;
        YesNoDialogFragment.keyListener = null;
        return dialogFragment;
    }

    /**
     * The only factory that keeps an OnKeyListener; onCreateDialog attaches it to the dialog.
     */
    public static YesNoDialogFragment newInstanceWithKeyListener(String title, String message, String noButtonText, String yesButtonText, YesNoDialogListener dialogListener, DialogInterface.OnKeyListener onKeyListener) {
        YesNoDialogFragment dialogFragment = buildInstance(title, message, noButtonText, yesButtonText, true);
        YesNoDialogFragment.dialogListener = dialogListener;
        YesNoDialogFragment.keyListener = onKeyListener;
        return dialogFragment;
    }

    /**
     * Lets the caller turn cancelling off; the other factories always pass true.
     */
    public static YesNoDialogFragment newInstanceWithCancelable(String title, String message, String noButtonText, String yesButtonText, YesNoDialogListener dialogListener, boolean cancelable) {
        YesNoDialogFragment dialogFragment = buildInstance(title, message, noButtonText, yesButtonText, cancelable);
        YesNoDialogFragment.dialogListener = dialogListener;
        YesNoDialogFragment.keyListener = null;
        return dialogFragment;
    }

    /**
     * Builds the arguments without touching the static listeners, so a direct call keeps whatever
     * listeners an earlier factory left. A null title or message is left out of the bundle, which
     * later hides that view; button texts are stored even when null.
     */
    public static YesNoDialogFragment buildInstance(String title, String message, String noButtonText, String yesButtonText, boolean cancelable) {
        YesNoDialogFragment fragment = new YesNoDialogFragment();
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("Title", title);
        }
        if (message != null) {
            args.putString("Message", message);
        }
        args.putString("NoButtonText", noButtonText);
        args.putString("YesButtonText", yesButtonText);
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Keeps the first host seen and expects any Activity host to be a BaseActivity.
        if (activity == null) {
            if (context instanceof Activity) {
                activity = (BaseActivity) context;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(activity, getTheme()){
            @Override
            public void onBackPressed() {
                if(isCancelable()){
                    dismiss();
                }
            }
        };

        if (null != keyListener)
            dialog.setOnKeyListener(keyListener);

        Bundle args = getArguments();
        // Cancelable defaults to true when there are no arguments or no flag; for example,
        // newInstanceWithCancelable with false stores false, so setCancelable(false) turns
        // cancelling off.
        setCancelable(args == null || !args.containsKey("cancelable") || args.getBoolean("cancelable"));
        dialog.setCanceledOnTouchOutside(false);
        // Window features must be requested before content is added, so this stays in
        // onCreateDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.dialog_yes_no, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Assumes arguments are present, which buildInstance always sets.
        final Bundle args = getArguments();

        String title = args.getString("Title");
        String message = args.getString("Message");
        String yesButtonText = args.getString("YesButtonText");
        String noButtonText = args.getString("NoButtonText");

        TextView titleView = view.findViewById(R.id.title);
        TextView messageView = view.findViewById(R.id.message);
        // Checks containsKey rather than null, because buildInstance stores the title only when it
        // was non-null.
        if (args.containsKey("Title")) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        if (args.containsKey("Message")) {
            messageView.setText(message);
        } else {
            messageView.setVisibility(View.GONE);
        }
        Button yesButton = view.findViewById(R.id.btnYes);
        Button noButton = view.findViewById(R.id.btnNo);
        yesButton.setText(yesButtonText);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The callback runs before dismiss; with no listener stored, the button only
                // closes the dialog.
                if (null != getDialogListener()) {
                    getDialogListener().onYesClicked(YesNoDialogFragment.this);
                }
                dismiss();
            }
        });
        noButton.setText(noButtonText);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != getDialogListener()) {
                    getDialogListener().onNoClicked(YesNoDialogFragment.this);
                }
                dismiss();
            }
        });
    }

    static YesNoDialogListener getDialogListener() {
        return YesNoDialogFragment.dialogListener;
    }

    public interface YesNoDialogListener {
        /**
         * Both callbacks receive the dialog itself, so one listener shared by several dialogs can
         * tell which dialog was answered.
         */
        void onYesClicked(DialogFragment dialogFragment);

        void onNoClicked(DialogFragment dialogFragment);
    }
}
