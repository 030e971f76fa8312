/*
 * Shows an OK/Cancel alert and reports the user's confirmation back to the fragment that opened
 * it. newInstance puts the title, positive-button label, message and an item id into the argument
 * bundle, and onCreateDialog reads them back from there. onResume then swaps the positive button's
 * handler for this fragment's onClick, so the dialog closes only through the explicit dismiss
 * there. A target fragment implementing ConfirmActionDialogListener must be set before the button
 * is pressed, or onClick throws.
 */
package com.mirero.articlereader.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.mirero.articlereader.R;

public class ConfirmationDialog extends DialogFragment implements View.OnClickListener {
    private static final String ARG_DIALOG_TITLE = "arg_dialog_title";
    private static final String ARG_POSITIVE_BUTTON_LABEL = "arg_positive_button_label";
    public static final String ARG_MESSAGE = "arg_text";

    public static final String ARG_ITEM_ID = "arg_item_id";
    String mItemId;

    /**
     * The request code is the target request code passed through unchanged, so one fragment can
     * tell several confirmations apart.
     */
    public interface ConfirmActionDialogListener {
        void onActionConfirmed(int requestCode, String itemId);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Kept in a field so onClick can hand the id back later; arguments persist across fragment
        // recreation, so it is restored here each time.
        mItemId = args != null ? args.getString(ARG_ITEM_ID) : null;

        String dialogTitle = args != null ? args.getString(ARG_DIALOG_TITLE) : "";
        // Without arguments the title and message become empty, while the button falls back to the
        // default label resource.
        String positiveButtonLabel = args != null ? args.getString(ARG_POSITIVE_BUTTON_LABEL) : getString(R.string.btn_positive_text_default);
        String messageText = args != null ? args.getString(ARG_MESSAGE) : "";

        return builder
                .setTitle(dialogTitle)
                .setPositiveButton(positiveButtonLabel, null)
                .setNegativeButton(R.string.cancel, null)
                .setMessage(messageText)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The button exists only once the dialog is showing, which DialogFragment does in onStart,
        // so it is looked up here rather than in onCreateDialog.
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // When the target is missing or doesn't implement the listener, a RuntimeException is
        // thrown before any callback, and nothing is dismissed.
        if (getTargetFragment() == null || !(getTargetFragment() instanceof ConfirmActionDialogListener)) {
            throw new RuntimeException("TargetFragment must implement ConfirmActionDialogListener interface");
        }

        ((ConfirmActionDialogListener) getTargetFragment()).onActionConfirmed(getTargetRequestCode(), mItemId);

        // Needed because replacing the button's click listener bypasses AlertDialog's automatic
        // dismissal.
        dismiss();
    }

    public static ConfirmationDialog newInstance(@Nullable String message, String dialogTitle, String positiveButtonLabel, String itemId) {
        Bundle args = new Bundle();
        args.putString(ARG_DIALOG_TITLE, dialogTitle);
        args.putString(ARG_POSITIVE_BUTTON_LABEL, positiveButtonLabel);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_ITEM_ID, itemId);

        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setArguments(args);
        return dialog;
    }
}
