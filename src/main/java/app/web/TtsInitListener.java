package app.web;

import android.speech.tts.TextToSpeech;

import com.quasalia.cursocatolico.WebLoader;

/**
 * Handles tts init [OnInitListener] callback.
 */
public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final WebLoader loader;

    public TtsInitListener(final WebLoader loader) {
        this.loader = loader;
    }

    /**
     * Marks tts as ready and registers the progress listener.
     *
     * @param status SUCCESS or ERROR.
     */
    @Override
    public final void onInit(final int status) {
        // On ERROR nothing changes: ttsReady is not set and no progress listener is added, so no
        // speech-done callback will run.
        if (status == TextToSpeech.SUCCESS) {
            TtsHelper.ttsReady = true;
            TtsHelper.tts.setOnUtteranceProgressListener(new TtsProgressListener(loader));
        }
    }

}
