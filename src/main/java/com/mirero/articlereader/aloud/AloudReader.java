/*
 * Reads a list of text pieces aloud with Android's TextToSpeech engine. init first regroups the
 * input on a background task into pieces of a workable size, then creates the engine. The engine's
 * init callback lists the available languages, applies language, pitch and rate, and plays the
 * current piece. A ResumeTask polls every 50 ms on the main thread; whenever speech has stopped
 * and resuming is wanted, it moves to the next, previous or same piece according to mResumeMode
 * and plays it. The public controls only set those flags and stop the engine, and status goes out
 * as sticky UpdateAloudReadingStatusEvent posts on the default EventBus.
 */
package com.mirero.articlereader.aloud;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.widget.Toast;

import com.mirero.articlereader.R;
import com.mirero.articlereader.events.UpdateAloudReadingStatusEvent;
import com.mirero.articlereader.util.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import org.greenrobot.eventbus.EventBus;

/**
 * The suppression covers the speak overload that takes a HashMap of params, used in speak().
 */
@SuppressWarnings("deprecation")
/**
 * Implements the text-to-speech module
 */
public class AloudReader {

    public static final String TAG = "AloudReader";

    private static final int SDK_VERSION = Build.VERSION.SDK_INT;
    /**
     * Index of the piece being read. It is static, so every AloudReader instance shares it. -1
     * means no piece is chosen yet, and play() resets any out-of-range value to 0.
     */
    private static int mCurrentTextPiece = -1;
    /**
     * Target piece length in characters: pieces under half of it are merged with the ones after
     * them, and pieces over three times it are split.
     */
    public static final int TEXT_PIECE_SIZE = 300;

    /**
     * Tells ResumeTask how to move mCurrentTextPiece before it replays: keep the index, subtract
     * one, or add one.
     */
    public static final int PLAY_CURRENT = 0;
    public static final int PLAY_PREV = 1;
    public static final int PLAY_NEXT = 2;

    /**
     * A weak reference, so the reader does not hold the context alive; each use checks get() for
     * null.
     */
    private final WeakReference<Context> mRefContext;

    private TextToSpeech mTTS;
    private ArrayList<String> mTexts = new ArrayList<>();
    // Null until the engine has reported its languages; AloudReaderFragment waits for them.
    private ArrayList<Locale> mAvailableLocales;
    private Locale mLocale;
    private float mRate, mPitch;
    /**
     * Set by play() and onStart, cleared by stop(), onDone and the poll once the engine stops
     * speaking.
     */
    private boolean mIsPlaying;
    /**
     * Set by play() until the poll sees the engine speaking; while it is set, next, prev and
     * togglePlayback return without doing anything.
     */
    private boolean mIsPlayInitiating;
    /**
     * Whether the poll should start another piece once speech has stopped.
     */
    private boolean mShouldBeResumed;
    private String mEngine;
    /**
     * Params map reused for every speak call; it carries only the utterance id.
     */
    private HashMap<String, String> mTtsIdMap;

    private ResumeTask mResumeTask;
    private AsyncTask<Void, Void, ArrayList<String>> mRecomposeTextsTask;
    private int mResumeMode;

    public AloudReader(Locale locale, Context context) {
        mRate = 1f;
        mPitch = 1f;
        mShouldBeResumed = true;
        mResumeMode = PLAY_NEXT;
        mLocale = locale;
        mTtsIdMap = new HashMap<>();

        mRefContext = new WeakReference<>(context);
    }

    public AloudReader(Locale locale, String engine, Context context) {
        this(locale, context);
        mEngine = engine;
    }

    /**
     * Runs from onInit, so the engine is ready to be queried. It fills mAvailableLocales, sorts it
     * by display language and posts status; from then on the list is non-null.
     */
    private void postAvailableLocales() {
        if (SDK_VERSION >= Build.VERSION_CODES.M) {
            mAvailableLocales = new ArrayList<>(mTTS.getAvailableLanguages());
        } else {
            // Adding available locales to mAvailableLocales
            mAvailableLocales = new ArrayList<>();
            Locale[] locales = Locale.getAvailableLocales();

            try {
                LinkedHashSet<String> localeStrings = new LinkedHashSet<>();

                for (Locale locale : locales) {
                    // getISO3Language throws MissingResourceException for a locale with no
                    // three-letter code. Either caught exception ends the whole scan, and the
                    // locales found before it are kept.
                    if (locale.getISO3Language().length() == 3) {
                        int languageAvailability = mTTS.isLanguageAvailable(locale);
                        if (languageAvailability != TextToSpeech.LANG_MISSING_DATA &&
                                languageAvailability != TextToSpeech.LANG_NOT_SUPPORTED) {
                            // Only the first locale for each display language is kept, so several
                            // variants of one language show up as a single entry.
                            if (localeStrings.add(locale.getDisplayLanguage())) {
                                mAvailableLocales.add(locale);
                            }
                        }
                    }
                }
            } catch (MissingResourceException e) {
                if (mRefContext.get() != null) {
                    Utils.showToast(R.string.tts_language_unsupported, Toast.LENGTH_LONG, mRefContext.get());
                }
            } catch (IllegalArgumentException e) {
                if (mRefContext.get() != null) {
                    Utils.showToast(R.string.tts_problem, Toast.LENGTH_LONG, mRefContext.get());
                }
            }
        }

        if (mAvailableLocales.size() > 0) {
            Collections.sort(mAvailableLocales, (lhs, rhs) -> lhs.getDisplayLanguage().compareTo(rhs.getDisplayLanguage()));
        }
        postStatus();
    }

    /**
     * Sets the initiating flag even when there is no engine yet, starts the poll once, clamps the
     * index and speaks that piece. Example: prev at piece 0 leaves the index at -1, and this
     * resets it to 0.
     */
    private void play() {
        mIsPlayInitiating = true;

        if (mTTS == null) {
            return;
        }

        // Only one polling task runs per reader; clean() interrupts and drops it, so the next play
        // starts a new one.
        if (mResumeTask == null) {
            mResumeTask = new ResumeTask();
            mResumeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (mCurrentTextPiece >= mTexts.size() || mCurrentTextPiece < 0) {
            mCurrentTextPiece = 0;
        }

        speak(mTexts.get(mCurrentTextPiece));
        mIsPlaying = true;

        postStatus();
    }

    /**
     * Rate and pitch are applied again for every piece, so a value changed through setRate or
     * applyPitch takes effect at the next speak. QUEUE_FLUSH drops anything still queued, and the
     * utterance id is the piece index as text.
     */
    private void speak(String text) {
        mTTS.setSpeechRate(mRate);
        mTTS.setPitch(mPitch);
        mTtsIdMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(mCurrentTextPiece));
        mTTS.speak(text, TextToSpeech.QUEUE_FLUSH, mTtsIdMap);
    }


    /**
     * Only stops speech with PLAY_NEXT; the poll makes the actual move on its next tick.
     */
    public void next(boolean fromUser) {
        if (mIsPlayInitiating) return;
        if (mCurrentTextPiece < mTexts.size()) {
            mShouldBeResumed = true;
            mResumeMode = PLAY_NEXT;
            stop();
        }
    }

    /**
     * Works like next but backwards; the poll's decrement can reach -1, which play() turns back
     * into 0.
     */
    public void prev() {
        if (mIsPlayInitiating) return;
        mShouldBeResumed = true;
        mResumeMode = PLAY_PREV;
        stop();
    }

    /**
     * When paused, this only turns resuming back on and lets the poll start speech. At the last
     * piece (index = size - 1) it sets -1 with PLAY_NEXT, so the poll's increment restarts reading
     * at piece 0. Otherwise PLAY_CURRENT replays the piece where reading stopped.
     */
    public void togglePlayback() {
        if (mIsPlayInitiating) return;

        if (mIsPlaying) {
            stopNotToResume();
        } else {
            if (mCurrentTextPiece == mTexts.size() - 1) {
                mCurrentTextPiece = -1;
                mResumeMode = PLAY_NEXT;
            } else {
                mResumeMode = PLAY_CURRENT;
            }
            mShouldBeResumed = true;
        }
    }


    /**
     * Stops with resuming off, so the poll leaves the reader idle until togglePlayback turns
     * resuming on again.
     */
    public void stopNotToResume() {
        mIsPlaying = false;
        mShouldBeResumed = false;
        mResumeMode = PLAY_CURRENT;
        stop();
    }

    /**
     * Clearing mIsPlaying here keeps the poll from treating this stop as a natural end, which
     * would reset mResumeMode to PLAY_NEXT; the mode the caller chose survives.
     */
    public void stop() {
        if (mTTS != null) {
            mTTS.stop();
            postStatus();
            mIsPlaying = false;
        }
    }

    /**
     * Stops with PLAY_CURRENT, so the poll replays the same piece at the new rate as long as
     * resuming is still on.
     */
    public void applyRate(float rate, boolean shouldBeResumed) {
        mRate = rate;
        if (mTTS != null) {
            mTTS.setSpeechRate(mRate);
            mResumeMode = PLAY_CURRENT;
            stop();
        }
    }

    /**
     * Works like applyRate, but for pitch.
     */
    public void applyPitch(float pitch, boolean restart) {
        mPitch = pitch;
        if (mTTS != null) {
            mTTS.setPitch(mPitch);
            mResumeMode = PLAY_CURRENT;
            stop();
        }
    }

    /**
     * Cuts each window of up to 300 characters at its last '.', or else at its last space, and
     * keeps that break character in the piece; with neither, it cuts hard at 300. Example: a
     * 700-character text whose first '.' before 300 is at index 250 gives a first piece of 251
     * characters, and the rest starts at index 251.
     */
    private static ArrayList<String> splitText(String text) {
        ArrayList<String> parts = new ArrayList<>();
        if (text.length() <= AloudReader.TEXT_PIECE_SIZE) {
            parts.add(text);
            text = "";
        }
        while (text.length() > 0) {
            int endIndex = Math.min(TEXT_PIECE_SIZE, text.length());
            String newPiece = text.substring(0, endIndex);
            int lastDot = newPiece.lastIndexOf(".");
            int lastSpace = newPiece.lastIndexOf(" ");

            int breakIndex = lastDot != -1 ? lastDot : lastSpace;
            if (breakIndex != -1) {
                newPiece = newPiece.substring(0, breakIndex + 1);
                text = text.substring(breakIndex + 1, text.length());
            } else {
                text = text.substring(newPiece.length(), text.length());
            }
            parts.add(newPiece);
        }
        return parts;
    }

    /**
     * Releases any earlier engine and poll, sets the starting piece and begins regrouping;
     * playback starts by itself once the new engine is initialized.
     */
    public void init(ArrayList<String> texts, int currentPiece) {

        clean();
        stopReading();

        mCurrentTextPiece = currentPiece;

        recomposeTexts(texts);
    }

    /**
     * The task works on its own copy of the list, not on the caller's list.
     */
    private void recomposeTexts(ArrayList<String> texts) {

        List<String> listToRecompose = new ArrayList<>(texts);
        mRecomposeTextsTask = new RecomposeTextsTask(listToRecompose).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class RecomposeTextsTask extends AsyncTask<Void, Void, ArrayList<String>> {

        List<String> texts;

        RecomposeTextsTask(List<String> textsToFix) {
            texts = textsToFix;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> newParts = new ArrayList<>();

            for (int i = 0; i < texts.size(); i++) {
                String part = texts.get(i);

                if (TextUtils.isEmpty(part)) {
                    continue;
                }
                if (part.length() > TEXT_PIECE_SIZE * 3) {
                    newParts.addAll(splitText(part));
                    continue;
                }

                // If the size of a part is smaller than half of piece size
                if (part.length() < TEXT_PIECE_SIZE / 2) {

                    // combine it with parts that follow until it's size is at least TEXT_PIECE_SIZE,
                    // but not more than TEXT_PIECE_SIZE * 2
                    while (part.length() < TEXT_PIECE_SIZE) {
                        if (i < texts.size() - 1) {
                            String nextPart = texts.get(i + 1);
                            if (part.length() + nextPart.length() < TEXT_PIECE_SIZE * 2) {
                                part = part + "\n" + nextPart;
                                i++;
                            } else {
                                break;
                            }
                            if (i == texts.size()) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                if (!TextUtils.isEmpty(part)) newParts.add(part);
            }

            Context context = mRefContext.get();
            if (context != null) {
                // A closing piece is added after the article's text, so it is always the last
                // piece read.
                newParts.add(context.getString(R.string.the_end_article));
            }

            return newParts;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (isCancelled()) return;

            // mTexts is replaced before the engine is created, so the play() started from onInit
            // reads the new pieces.
            mTexts = result;

            if (mRefContext.get() != null) {
                // The new mTTS is passed to the InitListener
                if (mEngine == null) {
                    mTTS = new TextToSpeech(mRefContext.get(), new TtsListener());
                } else {
                    mTTS = new TextToSpeech(mRefContext.get(), new TtsListener(), mEngine);
                }
            }
        }
    }

    public void stopReading() {
        if (mTTS != null) {
            mTTS.stop();
        }
    }

    public void clean() {

        if (mRecomposeTextsTask != null) {
            mRecomposeTextsTask.cancel(false);
        }

        if (mTTS != null) {
            stopReading();
            mTTS.shutdown();
        }

        if (mResumeTask != null) {
            mResumeTask.cancel(true);
            mResumeTask = null;
        }
    }

    /**
     * canNext is true when a later piece exists: with 5 pieces it is true at index 3 and false at
     * index 4. The sticky event also carries the playing flag, the piece count, the index and the
     * locale list, which is null until the engine has reported.
     */
    public void postStatus() {
        boolean canNext = mCurrentTextPiece < mTexts.size() - 1;

        EventBus.getDefault().postSticky(new UpdateAloudReadingStatusEvent(
                false, mIsPlaying, canNext, true, mTexts.size(),
                mCurrentTextPiece, false, mAvailableLocales));
    }


    private class TtsListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {

            // Locales are posted first, so the fragment can show its controls. Playback begins as
            // soon as language, pitch and rate are set.
            if (status != TextToSpeech.ERROR) {

                postAvailableLocales();

                // At this step, this mTTS is fully initialized
                mTTS.setLanguage(mLocale);
                mTTS.setPitch(mPitch);
                mTTS.setSpeechRate(mRate);

                play();

                mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {

                    @Override
                    public void onStart(String utteranceId) {
                        mIsPlaying = true;
                        postStatus();
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        mIsPlaying = false;
                        postStatus();
                    }

                    @Override
                    public void onError(String utteranceId) {
                    }
                });
            }
        }
    }

    /**
     * Its background loop only wakes every 50 ms and publishes progress; every playback decision
     * is made in onProgressUpdate on the main thread, where the reader's fields are changed.
     */
    private class ResumeTask extends AsyncTask<Void, Boolean, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (this) {
                // Polls until the task is cancelled with interruption
                try {
                    while (true) {
                        wait(50);
                        publishProgress(true);
                    }
                } catch (InterruptedException ignored) {
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            // A poll posted before clean() must not move or play a cleaned reader.
            if (isCancelled()) return;
            // At the last piece resuming is switched off, so playback does not run past the end,
            // unless the user has asked for the previous piece.
            boolean isFinished = mCurrentTextPiece == mTexts.size() - 1;
            if (isFinished) {
                if (mResumeMode != PLAY_PREV) {
                    mShouldBeResumed = false;
                }
                postStatus();
            }

            // While a piece is starting, the poll waits until the engine reports speaking before
            // it judges whether speech has stopped.
            if (mIsPlayInitiating) {
                mIsPlayInitiating = !mTTS.isSpeaking();
            } else {
                if (mIsPlaying) {
                    mIsPlaying = mTTS.isSpeaking();

                    // A piece that ended before its done call came in advances as well.
                    if (!mIsPlaying) {
                        postStatus();
                        mResumeMode = PLAY_NEXT;
                    }
                }

                // After the move, the mode goes back to PLAY_NEXT, so each later natural end
                // advances by one piece.
                if (mShouldBeResumed && !mIsPlaying) {
                    switch (mResumeMode) {
                        case PLAY_NEXT:
                            mCurrentTextPiece++;
                            break;
                        case PLAY_PREV:
                            mCurrentTextPiece--;
                            break;
                        case PLAY_CURRENT:
                    }
                    mResumeMode = PLAY_NEXT;
                    play();
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

    /**
     * Only stores the rate. It is applied at engine init and at each speak, and speech already
     * under way is not stopped.
     */
    public void setRate(float rate) {
        mRate = rate;
    }
}
