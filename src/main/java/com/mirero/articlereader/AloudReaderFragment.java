/*
 * Hosts the read-aloud controls for one article's text pieces. onCreate builds an AloudReader from
 * the saved language and rate preferences and from the arguments that newInstance sets. The
 * buttons and the rate seek bar drive that reader, and the screen is refreshed from sticky
 * UpdateAloudReadingStatusEvent posts, which are received between onStart and onStop. The first
 * status event that carries locales fills the language spinner, and a later user pick replaces the
 * reader with one for the new locale. onDestroy stops and cleans the reader, then removes the
 * article's audio folder.
 */
package com.mirero.articlereader;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.TextView;

import com.mirero.articlereader.Events.UpdateAloudReadingStatusEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AloudReaderFragment extends Fragment implements View.OnClickListener {

    /**
     * Keys for the arguments bundle that newInstance fills and onCreate reads; the PREF_ keys live
     * in the default shared preferences.
     */
    public static final String ARTICLE_URL = "article_url";
    public static final String TEXTS = "mTexts";
    public static final String PREF_LANGUAGE = "pref_lang";
    public static final String PREF_SPEECH_RATE = "speech_rate";
    /**
     * Language code used when no language has been saved yet.
     */
    public static final String LANGUAGE_ENGLISH = "en";
    private AloudReader mAloudReader;
    private ArrayList<String> mTexts;
    private Spinner mLanguagesSpinner;
    private TextView mTextPiecesView;
    private ImageButton mPrevBtn;
    private ImageButton mPauseResumeBtn;
    private ImageButton mNextBtn;
    private View mProgressBar;
    private SeekBar mRateSeekBar;

    /**
     * The locale the spinner is moved to during set-up; it starts from the saved preference and
     * follows each later user pick.
     */
    private Locale mSavedLocale;
    private SharedPreferences mSharedPreferences;
    /**
     * Current speech rate, kept in step with the preference and with the seek bar via progress =
     * rate * 10 - 5.
     */
    private float mSpeechRate;
    private boolean isAfterSettingUp = true;
    /**
     * Number of spinner selection callbacks handled as set-up so far; at 2, later selections are
     * treated as user picks.
     */
    private int initialSelectedEvents = 0;
    private String mArticleUrl;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String savedLanguage = mSharedPreferences.getString(PREF_LANGUAGE, LANGUAGE_ENGLISH);
        mSavedLocale = new Locale(savedLanguage);
        // getArguments() is read without a null check, so the fragment needs the bundle that
        // newInstance provides.
        mArticleUrl = getArguments().getString(ARTICLE_URL);
        mTexts = getArguments().getStringArrayList(TEXTS);
        // The reader gets its locale and texts before the rate is applied, and it is created here
        // rather than in onCreateView so it outlives view recreation.
        mAloudReader = new AloudReader(mSavedLocale);
        mAloudReader.init(mTexts);
        // Defaults to a rate of 1 when nothing is saved, which puts the seek bar at progress 5.
        mSpeechRate = mSharedPreferences.getFloat(PREF_SPEECH_RATE, 1);
        mAloudReader.setRate(mSpeechRate, false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A new view gets a new spinner, so its first selections count as set-up again.
        initialSelectedEvents = 0;
        View view = inflater.inflate(R.layout.fragment_read_aloud, container, false);
        mPauseResumeBtn = (ImageButton) view.findViewById(R.id.fragment_aloud_btn_pause_resume);
        mPauseResumeBtn.setOnClickListener(this);
        mPrevBtn = (ImageButton) view.findViewById(R.id.fragment_aloud_btn_prev);
        mPrevBtn.setOnClickListener(this);
        mNextBtn = (ImageButton) view.findViewById(R.id.fragment_aloud_btn_next);
        mNextBtn.setOnClickListener(this);
        mTextPiecesView = (TextView) view.findViewById(R.id.fragment_aloud_texts_counter);
        mProgressBar = view.findViewById(R.id.fragment_aloud_progress);
        mRateSeekBar = (SeekBar) view.findViewById(R.id.fragment_aloud_rate_seekbar);
        // Inverse of the mapping in onStopTrackingTouch: a rate of 1.0 gives round(10) - 5 = 5,
        // and a rate of 0.5 gives 0.
        int progress = Math.round(mSpeechRate * 10) - 5;
        mRateSeekBar.setProgress(progress);
        mRateSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The rate is applied only when the finger lifts, not on every progress change, so
                // the reader gets one update per drag.
                int progress = seekBar.getProgress();
                // Progress 5 gives 5 / 10 + 0.5 = 1.0, and progress 0 gives 0.5. The value is
                // saved so the next onCreate starts at the same rate.
                mSpeechRate = progress / 10.0F + 0.5F;
                mAloudReader.setRate(mSpeechRate, true);
                mSharedPreferences.edit().putFloat(PREF_SPEECH_RATE, mSpeechRate).apply();
            }
        });
        mLanguagesSpinner = (Spinner) view.findViewById(R.id.fragment_aloud_spinner_lng);
        // A clickable background consumes taps, so touches on empty parts of this screen don't
        // reach the views beneath it.
        view.findViewById(R.id.fragment_aloud_background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do nothing
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the subscriber is sticky, the last status event posted before registration is
        // delivered as soon as the fragment registers.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.showSystemUi(getActivity());
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop(), which mirrors the registration in onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Playback is stopped and the reader cleaned before the article's audio folder is removed.
        mAloudReader.stopReading();
        mAloudReader.clean();
        OfflineArticleHandler.getInstance(getContext()).removeAudioFolder(mArticleUrl);
        super.onDestroy();
    }

    /**
     * The only place the arguments that onCreate needs are set: the article URL and the list of
     * text pieces.
     */
    public static AloudReaderFragment newInstance(String articleUrl, ArrayList<String> texts) {
        Bundle args = new Bundle();
        AloudReaderFragment fragment = new AloudReaderFragment();
        args.putString(ARTICLE_URL, articleUrl);
        args.putStringArrayList(TEXTS, texts);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        // Maps each of the three button ids to one reader action; clicks from other views are
        // ignored.
        switch (v.getId()) {
            case R.id.fragment_aloud_btn_prev: {
                mAloudReader.prev();
                break;
            }
            case R.id.fragment_aloud_btn_pause_resume: {
                mAloudReader.togglePlayback();
                break;
            }
            case R.id.fragment_aloud_btn_next: {
                mAloudReader.next(true);
                break;
            }
        }
    }

    /**
     * Delivered on the main thread because it touches views. Each event refreshes every control.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onAloudReaderStatus(UpdateAloudReadingStatusEvent e) {
        // The pause/resume button is marked activated while playback is not running.
        mPauseResumeBtn.setActivated(!e.isPlaying());
        // Controls reappear only once playback is running, so the progress shown by
        // showControls(false) after a language switch stays until the new reader plays.
        if (e.isPlaying()) showControls(true);
        mPrevBtn.setEnabled(e.isHavePrev());
        mNextBtn.setEnabled(e.isHaveNext());
        // The piece number is zero-based, so piece 0 of 12 is shown as "1/12".
        mTextPiecesView.setText((e.getCurrentTextPieceNumber() + 1) + "/" + e.getTextPiecesCount());
        setLanguagesSpinner(e.getAvailableLocales());
        // Removing the sticky copy stops the same status from being redelivered at the next
        // registration.
        EventBus.getDefault().removeStickyEvent(e);
    }

    private void setLanguagesSpinner(final Map<String, Locale> availableLocales) {
        // The spinner is filled once per view: only when locales are present and no adapter is set
        // yet. A recreated view has a fresh spinner and gets filled again.
        if (availableLocales != null && mLanguagesSpinner.getAdapter() == null) {
            // The map keys are the display names; they are sorted for the list and used again to
            // look up the Locale when one is picked.
            ArrayList<String> localesNames = new ArrayList<>(availableLocales.keySet());
            Collections.sort(localesNames);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_text_view, localesNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mLanguagesSpinner.setAdapter(adapter);
            mLanguagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The selection callbacks count as set-up until the spinner shows the saved
                    // locale, matched by its display-language name; they leave the reader alone.
                    // A saved locale at the first position fires no second callback. Only later
                    // picks switch the voice.
                    if (initialSelectedEvents < 2) {
                        int index = ((ArrayAdapter) mLanguagesSpinner.getAdapter()).getPosition(mSavedLocale.getDisplayLanguage());
                        mLanguagesSpinner.setSelection(index);
                        // For example, with the saved language at position 3, the first callback
                        // at 0 calls setSelection(3) and the count becomes 1. The callback at 3
                        // then matches the index and sets the count to 2.
                        initialSelectedEvents = position == index ? 2 : initialSelectedEvents + 1;
                    } else {
                        // The old reader is cleaned before being replaced, and the new one is set
                        // up with the same texts and the current rate.
                        if (mAloudReader != null) {
                            mAloudReader.clean();
                        }
                        String name = (String) mLanguagesSpinner.getAdapter().getItem(position);
                        Locale locale = availableLocales.get(name);
                        mAloudReader = new AloudReader(locale);
                        // A recreated view's set-up selects this language.
                        mSavedLocale = locale;
                        mAloudReader.init(mTexts);
                        mAloudReader.setRate(mSpeechRate, false);
                        // Only the language code is stored, so onCreate rebuilds the Locale from
                        // the language alone.
                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(PREF_LANGUAGE, locale.getLanguage()).apply();
                        // Hides the controls and shows progress until a status event reports that
                        // the new reader is playing.
                        showControls(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // Tints the spinner's background white with SRC_ATOP so the dropdown arrow matches the
            // screen.
            mLanguagesSpinner.getBackground().setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            mLanguagesSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The progress indicator and the controls are mutually exclusive: one is shown and the other
     * hidden. getView() must exist when this is called.
     */
    private void showControls(boolean needShow) {
        int progressVisibility, controllsVisibility;
        if (needShow) {
            progressVisibility = View.GONE;
            controllsVisibility = View.VISIBLE;
        } else {
            progressVisibility = View.VISIBLE;
            controllsVisibility = View.GONE;
        }
        mProgressBar.setVisibility(progressVisibility);
        getView().findViewById(R.id.fragment_aloud_rate_layout).setVisibility(controllsVisibility);
        mPauseResumeBtn.setVisibility(controllsVisibility);
        mPrevBtn.setVisibility(controllsVisibility);
        mNextBtn.setVisibility(controllsVisibility);
        mTextPiecesView.setVisibility(controllsVisibility);
    }
}
