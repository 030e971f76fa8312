/*
 * Shows the read-aloud controls for the article text pieces passed in its arguments. onCreate
 * builds an AloudReader with the saved language and rate, and the fragment is retained, so the
 * reader outlives re-creation of the activity. While the fragment is started it receives the
 * reader's sticky status events and updates the buttons, the progress line and the language
 * spinner. Choosing a new language replaces the reader and saves the choice, and the rate seek bar
 * applies and saves the speech rate. Clicks on the buttons go straight to the reader.
 */
package com.mirero.articlereader.aloud;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.mirero.articlereader.R;
import com.mirero.articlereader.events.UpdateAloudReadingStatusEvent;
import com.mirero.articlereader.ui.UiVisibilityHandler;
import com.mirero.articlereader.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AloudReaderFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument and preference keys. PREF_LANGUAGE holds a language code, which onCreate turns back
     * into a Locale.
     */
    public static final String ARTICLE_URL = "article_url";
    public static final String TEXTS = "mTexts";
    public static final String LANGUAGE_ENGLISH = "en";
    public static final String PREF_LANGUAGE = "pref_lang";
    public static final String PREF_SPEECH_RATE = "speech_rate";


    private ImageButton mPauseResumeBtn;
    private ImageButton mPrevBtn;
    private ImageButton mNextBtn;
    private View mProgressLine;
    private View mProgressBar;

    private AloudReader mAloudReader;
    private Spinner mLanguagesSpinner;
    /**
     * Latest piece count and index from a status event, used to size the progress line.
     */
    private int mPiecesCount;
    private int mCurrentPieceIndex;
    private SharedPreferences mSharedPreferences;
    private float mSpeechRate;

    private ArrayList<String> mTexts;
    private Locale mSavedLocale;
    /**
     * Counts spinner selections treated as setup; at 2, selections rebuild the reader.
     */
    private int initialSelectedEvents;

    public AloudReaderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps mAloudReader and its engine across re-creation of the
        // activity, and onCreate is not run again.
        setRetainInstance(true);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String language = mSharedPreferences.getString(PREF_LANGUAGE, LANGUAGE_ENGLISH);
        mSavedLocale = new Locale(language);

        mTexts = getArguments().getStringArrayList(TEXTS);
        mAloudReader = new AloudReader(mSavedLocale, getActivity().getApplicationContext());
        // Reading starts from piece 0. The engine is created later, after the background
        // regrouping, so the rate set next is already in place when onInit applies it.
        mAloudReader.init(mTexts, 0);

        mSpeechRate = mSharedPreferences.getFloat(PREF_SPEECH_RATE, 1f);
        mAloudReader.setRate(mSpeechRate);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reset with each new view, so the spinner's first selections count as setup again.
        initialSelectedEvents = 0;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_read_aloud, container, false);
        mPauseResumeBtn = (ImageButton) view.findViewById(R.id.fragment_aloud_btn_pause_resume);
        mPauseResumeBtn.setOnClickListener(this);
        mPrevBtn = (ImageButton) view.findViewById(R.id.fragment_aloud_btn_prev);
        mPrevBtn.setOnClickListener(this);
        mNextBtn = (ImageButton) view.findViewById(R.id.fragment_aloud_btn_next);
        mNextBtn.setOnClickListener(this);
        mProgressLine = view.findViewById(R.id.fragment_aloud_progress_line);
        mProgressBar = view.findViewById(R.id.fragment_aloud_progress);
        SeekBar rateSeekBar = (SeekBar) view.findViewById(R.id.fragment_aloud_rate_seekbar);
        // Maps rate to progress as rate * 10 - 5, the inverse of the mapping in
        // onStopTrackingTouch: a rate of 1.0 gives progress 5.
        rateSeekBar.setProgress(Math.round(mSpeechRate*10) - 5);
        rateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress 0 gives 0.5, progress 5 gives 1.0 and progress 15 gives 2.0. The rate
                // is applied only when the user releases the bar, not while dragging.
                mSpeechRate = seekBar.getProgress() / 10f + 0.5f;
                mAloudReader.applyRate(mSpeechRate, true);
                mSharedPreferences.edit().putFloat(PREF_SPEECH_RATE, mSpeechRate).apply();
            }
        });
        mLanguagesSpinner = (Spinner) view.findViewById(R.id.fragment_aloud_spinner_lng);

        // Avoid tapping on background
        view.findViewById(R.id.fragment_aloud_background).setOnClickListener(v -> {});
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting status right after registering delivers a fresh sticky event, because the
        // handler removes each event after using it.
        EventBus.getDefault().register(this);

        if (mAloudReader != null) {
            mAloudReader.postStatus();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.showSystemTrimContent(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // Speech stops when the fragment leaves the screen; the reader itself is released only in
        // onDestroy.
        mAloudReader.stopReading();
    }

    @Override
    public void onDestroy() {
        // clean() shuts the engine down and ends the poll. The cast requires the host activity to
        // implement UiVisibilityHandler; otherwise it throws ClassCastException.
        mAloudReader.clean();
        UiVisibilityHandler uiVisibilityHandler = (UiVisibilityHandler) getActivity();
        if (uiVisibilityHandler != null) uiVisibilityHandler.hideSystemUI();
        super.onDestroy();
    }

    /**
     * articleUrl is stored under ARTICLE_URL, and the texts under TEXTS for onCreate.
     */
    public static AloudReaderFragment newInstance(String articleUrl, ArrayList<String> texts) {
        AloudReaderFragment fragment = new AloudReaderFragment();
        Bundle args = new Bundle();
        args.putString(ARTICLE_URL, articleUrl);
        args.putStringArrayList(TEXTS, texts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // The reader ignores these calls while a piece is still starting.
        switch (v.getId()) {
            case R.id.fragment_aloud_btn_pause_resume:
                mAloudReader.togglePlayback();
                break;
            case R.id.fragment_aloud_btn_prev:
                mAloudReader.prev();
                break;
            case R.id.fragment_aloud_btn_next:
                mAloudReader.next(true);
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onAloudReaderStatus(UpdateAloudReadingStatusEvent event) {
        // The pause/resume button is activated while speech is paused.
        boolean isPaused = !event.isPlaying();
        mPauseResumeBtn.setActivated(isPaused);

        mCurrentPieceIndex = event.getCurrentTextPieceNumber();
        mPiecesCount = event.getTextPiecesCount();
        // A non-null locale list means the engine has finished init, so this is the moment the
        // progress bar gives way to the controls.
        if (event.getAvailableLocales() != null) showControls(true);
        mPrevBtn.setEnabled(event.isHavePrev());
        mNextBtn.setEnabled(event.isHaveNext());

        setLanguagesSpinner(event.getAvailableLocales());

        // Remove event from the queue
        EventBus.getDefault().removeStickyEvent(event);
    }


    private void updateProgress(int textParts, int currentPieceIndex) {
        int displayWidth = Utils.getDisplayWidth(getContext());

        ViewGroup.LayoutParams params = mProgressLine.getLayoutParams();
        // The integer division is done first. Example: width 1080, 7 parts, index 2 gives 1080 / 7
        // = 154, times 3, so 462 pixels.
        params.width = displayWidth / textParts * (currentPieceIndex + 1);
        mProgressLine.setLayoutParams(params);
    }


    private void setLanguagesSpinner(final ArrayList<Locale> availableLocales) {

        // The spinner is built only once per view, on the first event that carries locales.
        if (availableLocales == null || mLanguagesSpinner.getAdapter() != null) return;

        ArrayList<String> locs = new ArrayList<>();
        for (Locale locale : availableLocales) {
            locs.add(locale.getDisplayLanguage());
        }

        // The reader sorted its locales by display language as well, so each spinner position
        // matches the same index in availableLocales, which is used below.
        Collections.sort(locs);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_text_view, locs);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mLanguagesSpinner.setAdapter(adapter);

        mLanguagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Selections are treated as setup until the spinner shows the saved language: they
                // move the spinner back to it instead of rebuilding the reader. A saved language at
                // the first position fires no second selection.
                if (initialSelectedEvents < 2) {
                    ArrayAdapter<String> adapter = ((ArrayAdapter<String>) mLanguagesSpinner.getAdapter());
                    int currentLngPosition = adapter.getPosition(mSavedLocale.getDisplayLanguage());
                    mLanguagesSpinner.setSelection(currentLngPosition);

                    // Example: saved language at position 3. The first automatic selection at 0
                    // moves the spinner to 3 and the count becomes 1; the selection at 3 then sets
                    // it to 2, and later selections count as the user's.
                    initialSelectedEvents = position == currentLngPosition ? 2 : initialSelectedEvents + 1;
                } else {
                    // The old reader is cleaned first, so its engine and poll stop before the new
                    // reader starts from piece 0.
                    if (mAloudReader != null) mAloudReader.clean();
                    Locale locale = availableLocales.get(position);
                    mAloudReader = new AloudReader(locale, getActivity().getApplicationContext());
                    mAloudReader.setRate(mSpeechRate);
                    mAloudReader.init(mTexts, 0);
                    mSavedLocale = locale;
                    PreferenceManager.getDefaultSharedPreferences(getContext())
                            .edit()
                            .putString(PREF_LANGUAGE, locale.getLanguage())
                            .apply();
                    // The progress bar shows until the new reader's engine posts its locales.
                    showControls(false);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Tints the spinner's background white.
        mLanguagesSpinner.getBackground().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);

        mLanguagesSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the playback controls and hides the progress bar, or the reverse
     * @param show - show controls
     */
    private void showControls(boolean show) {
        // The progress bar and the controls are always shown in opposite states.
        int progressVisibility = show ? View.GONE : View.VISIBLE;
        int otherControlsVisibility = show ? View.VISIBLE : View.GONE;

        mProgressBar.setVisibility(progressVisibility);
        getView().findViewById(R.id.fragment_aloud_rate_layout).setVisibility(otherControlsVisibility);
        mPauseResumeBtn.setVisibility(otherControlsVisibility);
        mPrevBtn.setVisibility(otherControlsVisibility);
        mNextBtn.setVisibility(otherControlsVisibility);

        // The progress line is resized from the last status numbers each time visibility changes.
        updateProgress(mPiecesCount, mCurrentPieceIndex);
    }
}
