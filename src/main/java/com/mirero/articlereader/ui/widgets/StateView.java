/*
 * A placeholder panel that shows either a progress spinner or a title, a message and an optional
 * action button. Every show path first calls hide() to make everything invisible, then turns on
 * one part, then calls show(), which reapplies the theme's text color and makes the whole view
 * visible. Children are found by position, so the layout must keep the progress bar first and a
 * LinearLayout holding the title, message and button, in that order, second.
 */
package com.mirero.articlereader.ui.widgets;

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

import com.mirero.articlereader.R;
import com.mirero.articlereader.util.ViewSettings;

public class StateView extends RelativeLayout {

    private static final int PADDING = 24;
    private ProgressBar mProgressBar;
    private TextView mTitleMessage, mMessage;
    private Context mContext;
    private Button mActionButton;
    private LinearLayout mStateView;

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_state, this, true);
        // setPadding takes pixels, so the 24 is not scaled by screen density.
        setPadding(PADDING, PADDING,PADDING,PADDING);

        mProgressBar = (ProgressBar) getChildAt(0);

        mStateView = (LinearLayout) getChildAt(1);
        mTitleMessage = (TextView) mStateView.getChildAt(0);
        mMessage = (TextView) mStateView.getChildAt(1);
        mActionButton = (Button) mStateView.getChildAt(2);
    }


    public void showState(String titleMessage, String message, String actionButton) {
        hide();
        mTitleMessage.setText(titleMessage);
        mMessage.setText(message);
        mActionButton.setText(actionButton);
        // The two-argument variant hides the button, so it is shown again here.
        mActionButton.setVisibility(VISIBLE);
        mStateView.setVisibility(View.VISIBLE);
        show();
    }


    public void showState(String titleMessage, String message) {
        hide();
        mTitleMessage.setText(titleMessage);
        mMessage.setText(message);
        mActionButton.setVisibility(GONE);
        mStateView.setVisibility(View.VISIBLE);
        show();
    }

    public void showError() {
        showState(mContext.getString(R.string.something_wrong),
                mContext.getString(R.string.not_sure_why),
                mContext.getString(R.string.retry));
    }

    public void showNotArticle() {
        showState(mContext.getString(R.string.couldnt_recognize),
                mContext.getString(R.string.please_report),
                mContext.getString(R.string.report_look));
    }

    public void showQuestionary() {
        showState(mContext.getString(R.string.does_looks_correct),
                mContext.getString(R.string.please_report_look),
                mContext.getString(R.string.report_look));

    }

    public void showProgress() {
        hide();
        mProgressBar.setVisibility(View.VISIBLE);
        show();
    }

    public void hide() {
        // INVISIBLE rather than GONE keeps the view's space in the layout while it is hidden.
        setVisibility(View.INVISIBLE);
        mStateView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.INVISIBLE);
    }


    public void show() {
        // Colors are read from the current theme on every show, so a theme switch made after
        // construction takes effect on the next state shown.
        mTitleMessage.setTextColor(ViewSettings.getInstance(getContext()).getTheme().getTextColor(mContext));
        mMessage.setTextColor(ViewSettings.getInstance(getContext()).getTheme().getTextColor(mContext));
        setVisibility(View.VISIBLE);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        mActionButton.setOnClickListener(l);
    }
}
