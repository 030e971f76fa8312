/*
 * Shows a text field inside an alert so the user can enter a new value or edit an existing one,
 * prefilled from an optional original text. Input passes two checks. onClick first rejects blank
 * input, then asks the target fragment's getErrorMessage. Either error appears on the
 * TextInputLayout and keeps the dialog open, and the next keystroke clears it through
 * onTextChanged. The positive button is rewired in onResume, so the dialog closes only after a
 * successful submit. The text watcher is added when the dialog is built and removed in onDismiss.
 */
package com.mirero.articlereader.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.mirero.articlereader.R;

public class EditTextDialog extends DialogFragment implements View.OnClickListener, TextWatcher {
    private static final String ARG_DIALOG_TITLE = "arg_dialog_title";
    private static final String ARG_ORIGINAL_TEXT_VALUE = "arg_original_text";
    private static final String ARG_ITEM_ID = "arg_item_id";
    private static final String ARG_POSITIVE_BUTTON_LABEL = "arg_positive_button_label";
    private static final String ARG_EDIT_HINT = "arg_edit_hint";

    private TextInputEditText mNameTextView;
    private TextInputLayout mTextInputLayout;
    private String mOriginalText;
    private String mItemId;

    public interface EditTextDialogListener {
        /**
         * originalName is null when no original text was given; itemId is passed back as received.
         */
        void onActionSubmitted(@NonNull String newName, @Nullable String originalName, int requestCode, @Nullable String itemId);

        /**
         * Returns null to accept the name, or the text to show as the field's error.
         */
        @Nullable
        String getErrorMessage(@Nullable String name);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_create_folder, null);
        mNameTextView = (TextInputEditText) view.findViewById(R.id.dialog_create_edit_folder_name);
        mTextInputLayout = (TextInputLayout) view.findViewById(R.id.text_input_layout);

        if (args != null) {
            // Explicit null defaults make both values null when absent, which marks a new entry
            // rather than an edit.
            mOriginalText = args.getString(ARG_ORIGINAL_TEXT_VALUE, null);
            mItemId = args.getString(ARG_ITEM_ID, null);
            mTextInputLayout.setHint(args.getString(ARG_EDIT_HINT));
            if (mOriginalText != null) {
                mNameTextView.setText(mOriginalText);
                // Places the cursor after the prefilled text, so typing appends instead of
                // inserting at the start.
                mNameTextView.setSelection(mNameTextView.getText().length());
            }
        }
        // Registered after the prefill, so setting the original text does not trigger
        // onTextChanged.
        mNameTextView.addTextChangedListener(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String dialogTitle = args != null ? args.getString(ARG_DIALOG_TITLE) : "";
        String positiveButtonLabel = args != null ? args.getString(ARG_POSITIVE_BUTTON_LABEL) : getString(R.string.btn_positive_text_default);

        return builder.setView(view)
                .setTitle(dialogTitle)
                .setPositiveButton(positiveButtonLabel, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getDialog() != null && getDialog().getWindow() != null) {
            // Asks for the soft keyboard as soon as the dialog appears; the window exists only
            // after onCreateDialog, so both null checks guard an early call.
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up after the dialog is shown, since getButton returns null before that.
        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            positiveButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        String newName = mNameTextView.getText().toString();
        // The local check comes first, so the target's getErrorMessage never sees blank input.
        if (isEmpty(newName)) {
            showError(getString(R.string.error_message_name_cannot_be_empty));
        } else {

            if (getTargetFragment() == null
                    || !(getTargetFragment() instanceof EditTextDialogListener)) {
                throw new RuntimeException("TargetFragment must implement EditTextDialogListener interface");
            }

            // A non-null message blocks submission and keeps the dialog open.
            String errorMessage = ((EditTextDialogListener) getTargetFragment()).getErrorMessage(newName);

            if (errorMessage != null) {
                showError(errorMessage);
            } else {
                ((EditTextDialogListener) getTargetFragment()).onActionSubmitted(newName, mOriginalText, getTargetRequestCode(), mItemId);
                dismiss();
            }
        }
    }

    private void showError(String errorMessage) {
        // The layout is assigned only in onCreateDialog, so a call before that does nothing.
        if (mTextInputLayout != null) {
            mTextInputLayout.setError(errorMessage);
        }
    }

    /**
     * Removes only space characters, so "  a " counts as non-empty and "   " as empty, while a tab
     * or newline alone counts as non-empty; name must not be null.
     */
    public static boolean isEmpty(String name) {
        return TextUtils.isEmpty(name.replace(" ", ""));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mNameTextView != null) {
            // Detaches the watcher so later text changes no longer call back into the dismissed
            // fragment.
            mNameTextView.removeTextChangedListener(this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clears any shown error as soon as the text changes.
        showError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // do nothing
    }

    public static EditTextDialog newInstance(@Nullable String originalText, String dialogTitle, String positiveButtonLabel, String editHint, @Nullable String itemId) {
        Bundle args = new Bundle();
        args.putString(ARG_DIALOG_TITLE, dialogTitle);
        args.putString(ARG_POSITIVE_BUTTON_LABEL, positiveButtonLabel);
        args.putString(ARG_EDIT_HINT, editHint);
        args.putString(ARG_ORIGINAL_TEXT_VALUE, originalText);
        args.putString(ARG_ITEM_ID, itemId);

        EditTextDialog dialog = new EditTextDialog();
        dialog.setArguments(args);
        return dialog;
    }
}
