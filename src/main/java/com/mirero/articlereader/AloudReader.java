/*
 * Reads a list of texts aloud with Android TextToSpeech, one piece at a time. init cancels earlier
 * work, then a background task regroups the texts into pieces of workable length; when it finishes
 * it creates the engine, whose init callback collects usable locales, starts the first piece and
 * registers a progress listener. That listener drives playback: each finished piece calls next,
 * the last one is followed by two seconds of silence, and an interruption not caused by the user
 * schedules a resume after one second. Each state change is published as a sticky
 * UpdateAloudReadingStatusEvent on the default EventBus.
 */
package com.mirero.articlereader;

import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.mirero.articlereader.Events.UpdateAloudReadingStatusEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AloudReader {



    /**
     * Target piece length in characters: texts over three times this are split, and texts under
     * half of it are merged with the texts after them.
     */
    public static final int TEXT_PIECE_SIZE = 200;
    private ArrayList<String> mTexts = new ArrayList<>();
    /**
     * Every utterance and the closing silence carry the same utterance id from this map, so
     * listener callbacks cannot tell pieces apart and rely on mCurrentTextPiece instead.
     */
    private HashMap<String, String> mTtsIdMap;
    private TextToSpeech mTTS;
    private Map<String, Locale> mAvailableLocales = new LinkedHashMap();
    /**
     * Index into mTexts of the piece being spoken; -1 marks that the closing silence after the
     * last piece is playing.
     */
    private int mCurrentTextPiece = 0;
    private float mSpeechRate;
    private ResumeTask mResumeTask;
    private boolean mIsPlaying;
    private boolean mStartedPlayback;
    AsyncTask<Void, Void, ArrayList<String>> mRecomposeTextsTask;
    boolean mIsFinishedPlayback;
    private Locale mLocale;
    /**
     * True while the latest stop came from a user action, so onStop does not auto-resume; onStop
     * clears it after every stop.
     */
    private boolean mIsAfterUserInput;


    public AloudReader(Locale locale){
        mLocale = locale;
        mTtsIdMap = new HashMap<>();
        mTtsIdMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "bla bla");
    }

    /**
     * Locales are keyed by display language, so several locales sharing a language name keep one
     * map entry holding the last one queried. An exception for one locale only skips that locale.
     */
    private void postAvailableLocales() {
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales){
            try {
                int result = mTTS.isLanguageAvailable(locale);
                if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                    mAvailableLocales.put(locale.getDisplayLanguage(), locale);
                }
            }catch (Exception e ){
            }
        }
        postStatus();
    }

    /**
     * An index of -1, left by the closing silence, restarts from the first piece. QUEUE_FLUSH in
     * speak drops whatever the engine was still saying.
     */
    private void play(){
        if (mCurrentTextPiece < 0)
            mCurrentTextPiece = 0;
        mIsFinishedPlayback = false;
        speak(mTexts.get(mCurrentTextPiece));
        mIsPlaying = true;
        postStatus();
    }

    private void speak(String textToSpeak){
        mTTS.setSpeechRate(mSpeechRate);
        mTTS.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, mTtsIdMap);
    }

    /**
     * On the last piece the index becomes -1 and a 2000 ms silence is spoken instead of text;
     * onDone for that silence then marks playback finished instead of advancing again.
     */
    public void next(boolean isAfterUserInput){
        afterUserInput(isAfterUserInput);
        //Play silence
        if (mCurrentTextPiece == mTexts.size() - 1){
            mCurrentTextPiece = -1;
            //play 2 sec silence instead
            mTTS.playSilence(2000, TextToSpeech.QUEUE_FLUSH, mTtsIdMap);
        }else{
            mCurrentTextPiece++;
            play();
        }
    }

    /**
     * Does nothing on the first piece; at index -1 it steps to -2, which play resets to 0.
     */
    public void prev() {
        afterUserInput(true);
        if (mCurrentTextPiece != 0) {
            mCurrentTextPiece--;
            play();
        }
    }

    /**
     * Recorded as user input so that the stop this may cause does not trigger the automatic resume
     * in onStop.
     */
    public void togglePlayback() {
        afterUserInput(true);
        if (mTTS.isSpeaking()){
            stop();
        }else{
            play();
        }
    }

    public void stop() {
        mTTS.stop();
        mIsPlaying = false;
        postStatus();
    }

    /**
     * Before the engine exists only the rate is stored, and speak applies it to the first piece;
     * afterwards the current piece is stopped and restarted from its beginning at the new rate.
     */
    void setRate(float speechRate, boolean isAfterUserInput){
        afterUserInput(isAfterUserInput);
        mSpeechRate = speechRate;
        if (mTTS != null) {
            mTTS.setSpeechRate(mSpeechRate);
            stop();
            play();
        }
    }

    private void afterUserInput(boolean isAfterUserInput){
        mIsAfterUserInput = isAfterUserInput;
    }



    /**
     * Splits text which is longer than {@link AloudReader}.TEXT_PIECE_SIZE symbols on pieces
     * @param text text to process
     * @return ArrayList of split pieces
     */
    private ArrayList<String> splitText(String text) {
        ArrayList<String> processedTexts = new ArrayList<>();
        if (text.length() <= TEXT_PIECE_SIZE){
            processedTexts.add(text);
            text = "";
        }

        // Trace for a 650-character text whose last period in the first 200 characters is at index
        // 150: the piece is characters 0 to 149 without the period, and the rest resumes at index
        // 151. A window with no period turns all remaining text into one final piece, which can
        // then be longer than TEXT_PIECE_SIZE.
        while (text.length() > 0) {
            String textToProcess = text.substring(0, Math.min(TEXT_PIECE_SIZE, text.length()));
            String currentText;
            int lastIndex = textToProcess.lastIndexOf(".");
            if (lastIndex != -1) {
                currentText = textToProcess.substring(0, lastIndex);
                text = text.substring(lastIndex + 1, text.length());
            } else {
                currentText = text;
                text = "";
            }
            processedTexts.add(currentText);
        }
        return processedTexts;
    }

    /**
     * clean shuts down the previous engine and cancels pending tasks before regrouping starts; a
     * new engine is created only when regrouping finishes.
     */
    public void init(ArrayList<String> texts) {
        clean();
        stopReading();
        recomposeTexts(texts);
    }

    private void recomposeTexts(final ArrayList<String> texts) {
        mRecomposeTextsTask = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> recomposedTexts = new ArrayList<>();
                for (int i = 0; i < texts.size(); i++){
                    // cancel(false) does not interrupt this loop, so the flag is polled on every
                    // iteration and the partial result is dropped.
                    if (isCancelled()) {
                        recomposedTexts = null;
                        break;
                    }
                    String text = texts.get(i);
                    if (text.length() > (TEXT_PIECE_SIZE * 3)){
                        recomposedTexts.addAll(splitText(text));
                    }
                    else{
                        // Trace for lengths 50, 120, 300: 50 is under 100, so 120 is appended (sum
                        // 170 < 400, piece now 171 with the newline); at 171 the next sum 471 is
                        // not under 400, so the loop stops, the 171-character piece is added and
                        // 300 follows unchanged.
                        if (text.length() < (TEXT_PIECE_SIZE / 2)) {
                            while (text.length() < TEXT_PIECE_SIZE && i < texts.size() - 1) {
                                String textToAppend = texts.get(i + 1);
                                if (text.length() + textToAppend.length() < TEXT_PIECE_SIZE * 2) {
                                    text = text + "\n" + textToAppend;
                                    i++;
                                }else
                                    break;
                                if (i == texts.size()){
                                    break;
                                }
                            }
                        }
                        recomposedTexts.add(text);
                    }
                }
                return recomposedTexts;
            }

            @Override
            protected void onPostExecute(ArrayList<String> strings) {
                if (!isCancelled()) {
                    mTexts = strings;
                    // The engine is created only after mTexts is set, because onInit plays
                    // mTexts.get(0) right away.
                    mTTS = new TextToSpeech(MyApplication.getAppContext(), new TtsListener());
                }
            }
        };
        mRecomposeTextsTask.execute();
    }

    /**
     * Waits one second off the main thread, then resumes the current piece on the main thread
     * unless cancelled; clean and each new automatic resume cancel the pending one.
     */
    private class ResumeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (this) {
                try {
                    wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!isCancelled()) {
                play();
            }
        }
    }

    private class TtsListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {
            if (status != TextToSpeech.ERROR) {
                postAvailableLocales();
                // The language is set after the locales are posted and before the first play, so
                // the first piece already uses mLocale.
                mTTS.setLanguage(mLocale);
                play();
                mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                        mIsPlaying = true;
                        postStatus();
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // The closing silence shares the id; its end finishes the article.
                        if (mCurrentTextPiece == -1) {
                            mIsPlaying = false;
                            mIsFinishedPlayback = true;
                            postStatus();
                            return;
                        }
                        postStatus();
                        // Passing false records that this advance was automatic, so a later
                        // interruption can still auto-resume.
                        next(false);
                    }

                    @Override
                    public void onError(String utteranceId) {

                    }

                    @Override
                    public void onStop(String utteranceId, boolean interrupted){
                        super.onStop(utteranceId, interrupted);
                        mIsPlaying = false;
                        postStatus();
                        // An interruption without user input restarts the current piece after one
                        // second; any pending resume is cancelled first, so at most one is
                        // scheduled.
                        if (interrupted && !mIsAfterUserInput){
                            if (mResumeTask != null){
                                mResumeTask.cancel(true);
                            }
                            mResumeTask = new ResumeTask();
                            mResumeTask.execute();
                        }
                        afterUserInput(false);
                    }
                });
            }
        }
    }

    public void stopReading() {
        if (mTTS != null){
            mTTS.stop();
        }
    }

    /**
     * cancel(true) interrupts the resume task's wait, and a cancelled AsyncTask skips
     * onPostExecute, so no play follows clean.
     */
    public void clean() {
        if (mRecomposeTextsTask != null){
            mRecomposeTextsTask.cancel(false);
        }
        if (mTTS != null) {
            stopReading();
            mTTS.shutdown();
        }
        if (mResumeTask != null){
            mResumeTask.cancel(true);
        }
    }

    private void postStatus() {
        // isProcessing is always false here. While the closing silence plays, index -1 makes
        // hasPrevious false and hasNext true for any non-empty mTexts.
        boolean isProcessing = false;
        boolean hasNext = mCurrentTextPiece < mTexts.size() - 1;
        boolean hasPrevious = mCurrentTextPiece > 0;
        EventBus.getDefault().postSticky(
                new UpdateAloudReadingStatusEvent(
                        isProcessing,
                        mIsPlaying,
                        hasNext,
                        hasPrevious,
                        mTexts.size(),
                        mCurrentTextPiece,
                        mIsFinishedPlayback,
                        mAvailableLocales
                ));
    }
}
