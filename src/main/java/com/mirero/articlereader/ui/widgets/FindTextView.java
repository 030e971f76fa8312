/*
 * A search bar that inflates its own layout, forwards close, previous and next clicks to one
 * listener, and reports the typed search text only after 300 ms without further edits. The
 * listener must be set through setListener before the user interacts, because every callback calls
 * it directly. Text set from code with setText(text, false) still fires the text watcher, but its
 * delayed report is skipped once. setMatchesViewCount shows the result count that the listener
 * works out.
 */
package com.mirero.articlereader.ui.widgets;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirero.articlereader.R;

public class FindTextView extends LinearLayout {

    private OnFindTextViewListener mListener;
    private LinearLayout mLayout;
    private View mCloseButton, mPrevButton, mNextButton;
    private TextView mMatchesView;
    private EditText mEditText;
    /**
     * A one-shot switch: when it is false, the next delayed report is skipped and the switch goes
     * back to true.
     */
    private boolean mShouldNotifyListener = true;
    /**
     * The pending delayed report, kept so that a newer edit can cancel it with removeCallbacks.
     */
    private Runnable mRunnable;

    public FindTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_find_text, this, true);
        // The inflated layout is attached to this view, so its root is the child at index 0.
        mLayout = (LinearLayout) getChildAt(0);
        mCloseButton = mLayout.findViewById(R.id.find_text_close_button);
        mCloseButton.setOnClickListener(v -> onCloseButtonClick());


        setEditText();

        mMatchesView = mLayout.findViewById(R.id.find_text_matches);

        mPrevButton = mLayout.findViewById(R.id.find_text_prev);
        mPrevButton.setOnClickListener(v -> mListener.onPrevClick());

        mNextButton = mLayout.findViewById(R.id.find_text_next);
        mNextButton.setOnClickListener(v -> mListener.onNextClick());
    }


    private void onCloseButtonClick() {
        mListener.onCloseClick();
        // Clearing the field runs afterTextChanged with empty text, which cancels any pending
        // report before the count is hidden.
        mEditText.setText("");
        mMatchesView.setVisibility(View.GONE);
    }

    private void setEditText() {
        mEditText = mLayout.findViewById(R.id.find_text_edit);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                if (mRunnable != null) {
                    // Each edit cancels the previous pending report. Typing a, ab and abc less
                    // than 300 ms apart therefore gives one onTextChange("abc").
                    removeCallbacks(mRunnable);
                }
                if (TextUtils.isEmpty(s)) {
                    // An empty field posts nothing, so clearing the text never reaches the
                    // listener through this path; it only hides the count.
                    mMatchesView.setVisibility(GONE);
                } else {
                    // Filter only if the edit text is not empty.
                    mRunnable = () -> notifyAboutTextChange(s);
                    postDelayed(mRunnable, 300);
                }
            }

            private void notifyAboutTextChange(Editable s) {
                if (mShouldNotifyListener) {
                    mListener.onTextChange(s.toString());
                    mRunnable = null;
                }
                // This is reset even when the report was skipped, so one suppression from setText
                // affects exactly one report.
                mShouldNotifyListener = true;
            }
        });
    }

    public void setListener(OnFindTextViewListener listener) {
        this.mListener = listener;
    }

    public void setMatchesViewCount(int matches, int current) {
        // Zero or fewer matches shows the no-matches string; otherwise the zero-based current 1
        // and matches 5 shows "2/5".
        String text = matches < 1
                ? getContext().getString(R.string.no_matches)
                : (current + 1) + "/" + matches;
        mMatchesView.setText(text);
        mMatchesView.setVisibility(VISIBLE);
    }

    public void setText(String text, boolean shouldNotifyListener) {
        mEditText.setText(text);
        // Setting the flag after setText still works, because the watcher has only posted its
        // report, which reads this flag 300 ms later.
        mShouldNotifyListener = shouldNotifyListener;
    }

    public interface OnFindTextViewListener {
        void onCloseClick();

        void onTextChange(String textToFind);

        void onPrevClick();

        void onNextClick();
    }
}
