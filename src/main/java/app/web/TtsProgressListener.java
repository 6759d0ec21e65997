/*
 * Listens for text-to-speech progress and, when the utterance whose id matches
 * TtsHelper.lastUtterance finishes, posts SPEECH_DONE to the UI thread; start and error events do
 * nothing.
 */
package app.web;

import android.speech.tts.UtteranceProgressListener;

import com.quasalia.cursocatolico.WebLoader;

/**
 * Manages tts progress callbacks.
 * Registered once tts init succeeds.
 */
public class TtsProgressListener extends UtteranceProgressListener {
    public final WebLoader loader;

    public TtsProgressListener(final WebLoader loader) {
        super();
        this.loader = loader;
    }


    @Override
    public void onStart(final String utteranceId) {
    }

    @Override
    public void onDone(final String utteranceId) {
        // Other ids are ignored, and runOnUiThread moves the WebView work off the speech callback
        // thread.
        if (TtsHelper.lastUtterance.equals(utteranceId)) {
            try {
                loader.runOnUiThread(new LoaderRunnable(loader, LoaderRunnable.SPEECH_DONE));
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void onError(final String utteranceId) {
    }

}
