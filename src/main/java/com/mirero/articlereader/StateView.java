/*
 * Overlay that shows either a progress bar or a message block with a title, a message and an
 * optional action button, and is hidden otherwise. It inflates view_state into itself and picks
 * the children by position, so the layout must keep the progress bar first and, inside the message
 * block, the title, message and button in that order. Each show method hides everything first and
 * then shows one part, with text colours taken from the current theme.
 */
package com.mirero.articlereader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class StateView extends RelativeLayout {

    /**
     * Passed to setPadding, so the value is in pixels.
     */
    private final static int PADDING = 24;
    private Context mContext;
    private ProgressBar mProgressBar;
    private TextView mMessage;
    private TextView mTitleMessage;
    private Button mActionButton;
    private LinearLayout mStateView;

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        setGravity(Gravity.CENTER_VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.view_state, this, true);

        setPadding(PADDING, PADDING, PADDING, PADDING);

        mProgressBar = (ProgressBar) getChildAt(0);
        mStateView = (LinearLayout) getChildAt(1);
        mTitleMessage = (TextView) mStateView.getChildAt(0);
        mMessage = (TextView) mStateView.getChildAt(1);
        mActionButton = (Button) mStateView.getChildAt(2);
    }

    public void showState(String titleMessage, String message, String action) {
        hide();
        mTitleMessage.setText(titleMessage);
        mMessage.setText(message);
        mActionButton.setText(action);
        mActionButton.setVisibility(VISIBLE);
        mStateView.setVisibility(VISIBLE);
        show();
    }

    /**
     * Works like the three-argument form but hides the action button.
     */
    public void showState(String titleMessage, String message) {
        hide();
        mTitleMessage.setText(titleMessage);
        mMessage.setText(message);
        mActionButton.setVisibility(GONE);
        mStateView.setVisibility(VISIBLE);
        show();
    }

    public void showError() {
        showState(mContext.getString(R.string.something_wrong), mContext.getString(R.string.not_sure_why), mContext.getString(R.string.retry));
    }

    public void showNotArticle() {
        showState(mContext.getString(R.string.couldnt_recognize), mContext.getString(R.string.please_report), mContext.getString(R.string.report));
    }

    public void showQuestionary() {
        showState(mContext.getString(R.string.does_looks_correct), mContext.getString(R.string.please_report_look), mContext.getString(R.string.report));
    }

    public void showProgress() {
        hide();
        mProgressBar.setVisibility(VISIBLE);
        show();
    }

    public void hide() {
        // The view and both children become INVISIBLE, so they still take up layout space.
        this.setVisibility(INVISIBLE);
        mStateView.setVisibility(INVISIBLE);
        mProgressBar.setVisibility(INVISIBLE);
    }

    public void show() {
        // Colours are applied on every show, so a theme change takes effect.
        mTitleMessage.setTextColor(ViewSettings.getInstance().getTheme().getTextColor());
        mMessage.setTextColor(ViewSettings.getInstance().getTheme().getTextColor());
        this.setVisibility(VISIBLE);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mActionButton.setOnClickListener(l);
    }
}
