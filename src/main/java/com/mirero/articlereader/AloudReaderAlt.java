/*
 * Reads texts aloud by first rendering them to audio files with TextToSpeech and then playing
 * those files with MediaPlayer. init regroups the texts on a background task the same way
 * AloudReader does; on completion a TextToSpeech engine is created whose init callback posts
 * usable locales, sets the language and queues every piece for synthesis to a file. Each finished
 * file's path is appended to mAudioPaths, the first one starts playback, and MediaPlayer
 * completion steps through the list. State is published as a sticky UpdateAloudReadingStatusEvent
 * after each change.
 */
package com.mirero.articlereader;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.mirero.articlereader.Events.UpdateAloudReadingStatusEvent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AloudReaderAlt {



    /**
     * Same grouping threshold as in AloudReader: texts over three times this are split, texts
     * under half of it are merged.
     */
    public static final int TEXT_PIECE_SIZE = 200;
    private ArrayList<String> mTexts = new ArrayList<>();
    private TextToSpeech mTTS;
    private Map<String, Locale> mAvailableLocales = new LinkedHashMap<>();
    /**
     * Index into mAudioPaths, not into mTexts, of the file being played.
     */
    private int mCurrentAudioFile = 0;
    AsyncTask<Void, Void, ArrayList<String>> mRecomposeTextsTask;
    private boolean mIsFinishedPlayback;
    private Locale mLocale;
    private String mCurrentArticleUrl;
    private boolean mStartedPlayback;
    int mTextsProcessed;
    private MediaPlayer mMediaPlayer;
    /**
     * Paths of finished audio files in the order the engine reports them done; playback can only
     * reach files listed here.
     */
    private ArrayList<String> mAudioPaths = new ArrayList<>();



    public AloudReaderAlt(String currentArticleUrl, Locale locale){
        mCurrentArticleUrl = currentArticleUrl;
        mLocale = locale;
    }

    private void postAvailableLocales() {
        Locale[] locales = Locale.getAvailableLocales();
        for (Locale locale : locales){
            int result = mTTS.isLanguageAvailable(locale);
            if (result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED) {
                mAvailableLocales.put(locale.getDisplayLanguage(), locale);
            }
        }
        postStatus();
    }

    /**
     * Each piece's file comes from OfflineArticleHandler, keyed by the article URL's hashCode and
     * the piece index, and the file path doubles as the utterance id so onDone can record which
     * file is ready. Needs mTTS to be initialised.
     */
    public void processTextsPart(){
        for (int i = 0; i < mTexts.size(); i++) {
            File file = OfflineArticleHandler.getInstance(MyApplication.getAppContext()).
                    getAudioFile(String.valueOf(mCurrentArticleUrl.hashCode()), String.valueOf(i));
            HashMap<String, String> audioMap = new HashMap<>();
            audioMap.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, file.getPath());
            mTTS.synthesizeToFile(mTexts.get(i), audioMap, file.getPath());
        }
    }

    private void play(int textPosition){
        // stopReading returns the player to its idle state, which setDataSource needs before
        // another file can be loaded.
        stopReading();

        // The player and its completion listener are created once and reused until clean releases
        // them.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Compares the finished index with the number of texts: with 5 texts,
                    // finishing index 4 sets the flag, while finishing index 2 clears it.
                    mIsFinishedPlayback = (mCurrentAudioFile == mTexts.size() - 1);
                    next();
                }
            });
        }

        try {
            // A read or prepare failure is only logged; the index stays where it is, no status is
            // posted and nothing plays.
            mMediaPlayer.setDataSource(mAudioPaths.get(textPosition));
            mMediaPlayer.prepare();
            mMediaPlayer.start();
            postStatus();
        }catch(IOException e) {
            Log.e("Failed to play file", e.toString());
        }

    }

    public void next(){
        // Stops at the last file synthesized so far: if the next file is not done yet, completion
        // of the current one ends playback instead of waiting for it.
        if (mCurrentAudioFile != mAudioPaths.size() - 1){
            mCurrentAudioFile++;
            play(mCurrentAudioFile);
            postStatus();
        }
    }

    public void prev() {
        // Stepping back to index 0 is allowed; at 0 the call does nothing.
        if (mCurrentAudioFile != 0) {
            mCurrentAudioFile--;
            play(mCurrentAudioFile);
            postStatus();
        }
    }

    public void togglePlayback(){
        // Does nothing until playback has started, because mMediaPlayer is null until the first
        // file is ready and again after clean.
        if (mMediaPlayer == null) return;
        if (mMediaPlayer.isPlaying()){
            mMediaPlayer.pause();
        }else{
            mMediaPlayer.start();
        }
        System.out.println("Toggling Playback");
        postStatus();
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
     * Only the player is stopped here; the engine is created anew once regrouping finishes.
     */
    public void init(ArrayList<String> texts) {
        stopReading();
        recomposeTexts(texts);
    }

    private void recomposeTexts(final ArrayList<String> texts) {
        mRecomposeTextsTask = new AsyncTask<Void, Void, ArrayList<String>>() {
            @Override
            protected ArrayList<String> doInBackground(Void... params) {
                ArrayList<String> recomposedTexts = new ArrayList<>();
                // Same regrouping as in AloudReader: texts over 600 characters are split at
                // periods, and texts under 100 absorb following texts while the piece stays under
                // 200 characters and each join keeps the sum under 400.
                for (int i = 0; i < texts.size(); i++){
                    if (isCancelled()) {
                        recomposedTexts = null;
                        break;
                    }
                    String text = texts.get(i);
                    if (text.length() > (TEXT_PIECE_SIZE * 3)){
                        recomposedTexts.addAll(splitText(text));
                    }
                    else{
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
                    // Creating the engine here means synthesis starts only once mTexts holds the
                    // regrouped pieces.
                    mTTS = new TextToSpeech(MyApplication.getAppContext(), new TtsListener());
                }
            }
        };
        mRecomposeTextsTask.execute();
    }


    private class TtsListener implements TextToSpeech.OnInitListener {

        @Override
        public void onInit(int status) {
            if (status != TextToSpeech.ERROR) {
                postAvailableLocales();
                mTTS.setLanguage(mLocale);
                processTextsPart();
                mTTS.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // utteranceId is the file path set in processTextsPart, so this records
                        // which file is ready to play.
                        mAudioPaths.add(utteranceId);
                        postStatus();
                        // mStartedPlayback is never reset in this class, so only the first
                        // finished file triggers play(0); later files are just listed.
                        if (!mStartedPlayback) {
                            mStartedPlayback = true;
                            play(0);
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {

                    }

                });
            }
        }
    }

    public void stopReading() {
        // stop followed by reset returns the player to idle so that play can load another file.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
        }
    }

    /**
     * The engine is shut down last, after the regrouping task is cancelled and the player released
     * and cleared.
     */
    public void clean() {
        System.out.println("Cleaned");
        if (mRecomposeTextsTask != null){
            mRecomposeTextsTask.cancel(false);
        }

        if (mMediaPlayer != null){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mTTS != null) {
            mTTS.shutdown();
        }
    }

    private void postStatus() {
        // isProcessing is true when mTextsProcessed equals the number of texts, for example both 0
        // before regrouping finishes. hasNext counts only synthesized files, so it stays false
        // while the next piece is still being rendered.
        boolean isProcessing = mTextsProcessed == mTexts.size();
        boolean isPlaying = mMediaPlayer != null && mMediaPlayer.isPlaying();
        boolean hasNext = mCurrentAudioFile < mAudioPaths.size() - 1;
        boolean hasPrevious = mCurrentAudioFile > 0;
        System.out.println("Posting playback status: " + isPlaying);
        EventBus.getDefault().postSticky(
                new UpdateAloudReadingStatusEvent(
                        isProcessing,
                        isPlaying,
                        hasNext,
                        hasPrevious,
                        mTexts.size(),
                        mCurrentAudioFile,
                        mIsFinishedPlayback,
                        mAvailableLocales
                ));
    }
}
