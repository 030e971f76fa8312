/*
 * Lists the highlights of one saved article, looked up in History by URL, and lets the user open,
 * copy, share or delete each one. Tapping a highlight stores its cleaned text in the activity
 * result under EXTRA_SELECTED_HIGHLIGHT and finishes. A deletion triggers the adapter observer,
 * which stores the whole HistoryItem in the result and finishes once no highlights remain. Both
 * paths go through setResult, which merges their extras into one result intent. The observer is
 * registered only between onStart and onStop, and onStop writes the item back to History.
 */
package com.mirero.articlereader.ui.highlights;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.mirero.articlereader.R;
import com.mirero.articlereader.data.HighlightsUtil;
import com.mirero.articlereader.data.History;
import com.mirero.articlereader.model.HistoryItem;
import com.mirero.articlereader.ui.widgets.StateView;
import com.mirero.articlereader.util.Utils;

import java.util.List;

public class HighlightFragment extends Fragment {

    /**
     * Argument key written by newInstance and read in onCreate.
     */
    private static final String EXTRA_URL = "extra_url";
    private HistoryItem mHistoryItem;
    private HighlightListAdapter mAdapter;
    public static final String EXTRA_HISTORY_ITEM = "history_item";
    public static final String FIREBASE_EVENT_HIGHLIGHT_CLICKED = "highlight_clicked";
    public static final String EXTRA_SELECTED_HIGHLIGHT = "EXTRA_SELECTED_HIGHLIGHT";
    private RecyclerView.AdapterDataObserver mDataObserver;
    /**
     * Result intent that collects extras from each setResult call.
     */
    private Intent mResultIntent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getArguments() != null ? getArguments().getString(EXTRA_URL) : null;
        if (!TextUtils.isEmpty(url)) {
            // mHistoryItem stays null when no URL argument is present, and onCreateView then shows
            // the error state.
            mHistoryItem = History.getInstance(getContext()).getItemByUrl(url);
        }

        // Reacts only to onChanged, which the adapter fires through notifyDataSetChanged after a
        // highlight is deleted.
        mDataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                Intent intent = new Intent();
                intent.putExtra(EXTRA_HISTORY_ITEM, mHistoryItem);
                setResult(intent);
                // Closes the screen once the last highlight is deleted. The result holding the
                // updated item has already been set at this point.
                if (mAdapter != null && mAdapter.getItemCount() == 0 && getActivity() != null) {
                    getActivity().finish();
                }
            }
        };
    }

    /**
     * The first intent becomes the result, and later intents are merged into it with putExtras.
     * For example, a delete followed by a tap returns both EXTRA_HISTORY_ITEM and
     * EXTRA_SELECTED_HIGHLIGHT.
     */
    private void setResult(Intent intent) {
        if (mResultIntent == null) {
            mResultIntent = intent;
        } else {
            mResultIntent.putExtras(intent);
        }

        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, mResultIntent);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_highlights, container, false);
        RecyclerView recyclerView;
        StateView stateView = rootView.findViewById(R.id.state_view_highlights);
        // There are three outcomes. An unknown item shows an error, an empty list shows a message,
        // and only otherwise is the list and adapter built. mAdapter therefore stays null in the
        // first two cases, and onStart and onStop skip the observer.
        if (mHistoryItem == null) {
            stateView.showError();
        } else if (mHistoryItem.getHighlights().isEmpty()) {
            stateView.showState(null, getString(R.string.message_there_are_no_highlight));
        } else {
            recyclerView = rootView.findViewById(R.id.recycler_view_highlights);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            // A tap logs the event, puts the highlight into the result and closes the screen.
            OnHighlightClickListener highlightClickListener = highlight -> {
                Utils.logEvent(FIREBASE_EVENT_HIGHLIGHT_CLICKED, getContext());
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SELECTED_HIGHLIGHT, highlight);
                setResult(intent);

                if (getActivity() != null) {
                    getActivity().finish();
                }
            };
            mAdapter = new HighlightListAdapter(mHistoryItem.getHighlights(), mHistoryItem.getUrl(), highlightClickListener);

            recyclerView.setAdapter(mAdapter);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAdapter != null) {
            // The observer is attached only while the fragment is started, matching the removal in
            // onStop.
            mAdapter.registerAdapterDataObserver(mDataObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mHistoryItem != null) {
            // Writes the item back to History on every stop, whether or not any highlight was
            // deleted.
            History.getInstance(getContext()).updateHistory(mHistoryItem);
        }
        if (mAdapter != null) {
            mAdapter.unregisterAdapterDataObserver(mDataObserver);

        }
    }

    /**
     * Binds highlight strings to rows. Each row can open, delete, copy or share its highlight.
     */
    private static class HighlightListAdapter extends RecyclerView.Adapter<HighlightListAdapter.HighlightItemHolder> {


        private List<String> mItems;
        private OnHighlightClickListener mOnHighlightClickListener;
        private final String mSrcUrl;

        HighlightListAdapter(List<String> items, String srcUrl, OnHighlightClickListener onHighlightClickListener) {
            mItems = items;
            mOnHighlightClickListener = onHighlightClickListener;
            mSrcUrl = srcUrl;
        }

        @NonNull
        @Override
        public HighlightItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_highlight, parent, false);
            return new HighlightItemHolder(view, mOnHighlightClickListener);
        }

        @Override
        public void onBindViewHolder(@NonNull HighlightItemHolder holder, int position) {
            // Each row's delete callback holds the position from bind time. notifyDataSetChanged
            // rebinds every row after a removal, so the positions stay current, and it also fires
            // the fragment's observer.
            holder.bindView(mItems.get(position), position, mSrcUrl, (p) -> {
                mItems.remove(p);
                notifyDataSetChanged();
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        static class HighlightItemHolder extends RecyclerView.ViewHolder {

            OnHighlightClickListener mOnHighlightClickListener;

            HighlightItemHolder(View itemView, OnHighlightClickListener onHighlightClickListener) {
                super(itemView);
                mOnHighlightClickListener = onHighlightClickListener;
            }

            void bindView(String item, int position, String src, OnDeleteHighlightListener onDeleteHighlightListener) {
                // The cleaned text is what the row shows, what a tap passes on, and what copy and
                // share use.
                String cleanItem = HighlightsUtil.cleanText(item);
                TextView tvContent = itemView.findViewById(R.id.tv_highlight);
                tvContent.setText(cleanItem);
                itemView.findViewById(R.id.iv_card).setOnClickListener(v -> mOnHighlightClickListener.onHighlightClick(cleanItem));
                itemView.findViewById(R.id.iv_delete).setOnClickListener(v -> {
                    if (onDeleteHighlightListener != null) {
                        onDeleteHighlightListener.onDeleteHighlight(position);
                    }
                });
                // Copied or shared text is the highlight, a blank line, and then the text_src_url
                // string formatted with the source URL.
                String clipboardText = String.format("%s\n\n%s", tvContent.getText().toString(), String.format(itemView.getContext().getString(R.string.text_src_url), src));
                itemView.findViewById(R.id.iv_copy).setOnClickListener(
                        v -> copyToClipboard(itemView.getContext(), "", clipboardText));
                itemView.findViewById(R.id.iv_share).setOnClickListener(
                        v -> shareText(clipboardText, v.getContext()));

            }
        }
    }

    /**
     * Wraps the plain-text send intent in a chooser titled with share_using.
     */
    private static void shareText(String text, Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_using)));

    }

    private static void copyToClipboard(Context context, String label, String content) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(label, content);
        // If the clipboard service is unavailable nothing is copied, but the toast is still shown.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
        Toast.makeText(context, context.getString(R.string.text_copied_in_clipboard), Toast.LENGTH_SHORT).show();
    }

    /**
     * Factory that stores the article URL as the argument read in onCreate.
     */
    public static HighlightFragment newInstance(String url) {
        HighlightFragment fragment = new HighlightFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_URL, url);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Called by a row's delete button with the position the row was bound at.
     */
    interface OnDeleteHighlightListener {
        void onDeleteHighlight(int position);
    }

    /**
     * Receives the cleaned text of the tapped highlight.
     */
    interface OnHighlightClickListener {
        void onHighlightClick(String highlight);
    }
}
