package app.web;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TtsHelper {
    public static TextToSpeech tts;
    public static boolean ttsReady;
    public static String lastUtterance = "";
 
    public static void speak(String vname, String utter) {
        int id = 0;
        if (!ttsReady)
        	return;
        // Reset to the default first so an unknown or empty name falls back to it. If several
        // voices share the name, the last one wins.
        tts.setVoice(tts.getDefaultVoice());
        Iterator<Voice> iter = tts.getVoices().iterator();
        // If we have a voice specified we select it.
        while (iter.hasNext()) {
            Voice voice = iter.next();
            if (voice.getName().equals(vname)){
                tts.setVoice(voice);
            }
        }
            
        // First we stop current speak if it is still speaking
        if (tts.isSpeaking()){
            tts.stop();
        }
        
        // Pattern that will grab each sentence
        int flag=(Pattern.MULTILINE | Pattern.COMMENTS);
        // Group 1 is one sentence up to its first '.', '!' or '?', or the text left after the last
        // one, and extra terminators and spaces after it are swallowed. "Hola. ¿Qué tal?  Bien!! Y"
        // queues "Hola.", "¿Qué tal?", "Bien!" and "Y".
        Pattern regex = Pattern.compile("\\s*([^.!?]*[.!?]|[^.!?]*[^.!?\\s])[\\s.!?]*", flag);
        Matcher regexMatcher = regex.matcher(utter);
        // We split the utterance in smaller sentences and queue each one
        while (regexMatcher.find()) {
            // Get utterance chunk
            try {
                String currentChunk = regexMatcher.group(1);
                // Ids restart at speak_1 on every call. With no sentence found the id stays 0, so
                // lastUtterance becomes speak_0, which was never queued.
                id++;
                Bundle bundle = new Bundle();
                bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_MUSIC);
                bundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "speak_" + id);
                tts.speak(currentChunk, TextToSpeech.QUEUE_ADD, bundle, "speak_" + id);
            } catch (Exception ignored) {}
        }  
        // Keep track of the last utterance id
        lastUtterance = "speak_" + id;
    }

    public static String getVoicesJson() {
        if (!ttsReady)
            return "{ \"voices\" : [] }";
        // We iterate through the voices returning only those in Spanish language with no network requirements
        Set<Voice> voiceLst = tts.getVoices();
        Iterator<Voice> iter = voiceLst.iterator();
        JSONArray lstvoices = new JSONArray();
        while (iter.hasNext()) {
            try {
                Voice voice = iter.next();
                Locale vloc = voice.getLocale();
                int lstatus = tts.isLanguageAvailable(vloc);
                boolean hasVar = (vloc.getVariant().length() > 0);
                boolean hasCtry = (vloc.getCountry().length() > 0);
                boolean langOk = false;
                // The status must be as specific as the locale.
                if ((!hasVar && !hasCtry && lstatus == TextToSpeech.LANG_AVAILABLE) ||
                    (!hasVar && hasCtry && lstatus == TextToSpeech.LANG_COUNTRY_AVAILABLE) ||
                    (lstatus == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE))
                    langOk = true;
                boolean isLangEs = vloc.getLanguage().toLowerCase().contains("es");
                // Network voices are filtered out here, which is why localService is always true.
                if (langOk && isLangEs && !voice.isNetworkConnectionRequired()) {
                    JSONObject vnew = new JSONObject();
                    vnew.put("name", voice.getName());
                    vnew.put("lang", vloc.getLanguage() + "_" + vloc.getCountry());
                    vnew.put("localService", true);
                    lstvoices.put(vnew);
                }
            } catch (Exception e) {
            }
        }
        JSONObject resObj = new JSONObject();
        try {
            resObj.put("voices", lstvoices);
            return resObj.toString();
        } catch (Exception e) {}
        return "{ \"voices\" : [] }";
    }
}
