/*
 * Exposes methods to the page's JavaScript through @JavascriptInterface, covering share sheets,
 * toasts, the delete dialog, theme colour, progress export and text-to-speech through TtsHelper.
 * Each call is wrapped in try/catch so errors never reach the page, and getters return a fallback
 * instead, such as false or an empty voice list. The state it changes lives on the shared
 * WebLoader, such as drawReady, backgroundAllowed, exitToast and themeColor.
 */
package app.web;

import android.app.ActivityManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.quasalia.cursocatolico.R;
import com.quasalia.cursocatolico.WebLoader;

public class JsBridge {
	public final WebLoader loader;
	
	public JsBridge(WebLoader ctx) {
		this.loader = ctx;
	}
	
	@JavascriptInterface
    public void showAlertBeforeDelete() {
		try {
			DialogHelper.showDeleteDataDialog(loader);
		} catch (Exception ignored) {}
	}
	
	@JavascriptInterface
    public void openAppShare(String subject, String msg) {
		try {
		    Intent sendIntent = new Intent();
		    sendIntent.setAction(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		    sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		    loader.startActivity(Intent.createChooser(sendIntent, loader.getResources().getText(R.string.tit_share)));
		} catch (Exception ignored) {}
	}
	    
	@JavascriptInterface
	public void showToast(String toast) {
		try {
			// Cancel any running toast
			loader.exitToast.cancel();
			// Create and show the new toast
			loader.exitToast = Toast.makeText(loader.getBaseContext(), toast, Toast.LENGTH_LONG);
			// Replacing loader.exitToast before showing means a later call can cancel this toast.
			loader.exitToast.show();
		} catch (Exception ignored) {}
	}
	
	@JavascriptInterface
	public String getTTSVoices() {
		try {
			return TtsHelper.getVoicesJson();
		} catch (Exception ignored) {}
		// Fallback in the same shape TtsHelper returns when it is not ready, so the page always
		// gets a "voices" array.
		return "{ \"voices\" : [] }";
	}
	
	@JavascriptInterface
	public void correctFirstLoad() {
		try {
		    // Reintroduce the scrollbar
			loader.drawReady = true;
			loader.backgroundAllowed = true;
			loader.webView.setVerticalScrollBarEnabled(true);
		} catch (Exception ignored) {}
	}
	
	@JavascriptInterface
	public void stopTTS() {
		try {
			// If tts has not been created yet, the exception is swallowed and nothing stops.
			if (TtsHelper.tts.isSpeaking()) {
				TtsHelper.tts.stop();
			}
		} catch (Exception ignored) {}
	}
	
	@JavascriptInterface
	public boolean isTTSok() {
		try {
			return TtsHelper.ttsReady;
		} catch (Exception ignored) {}
		return false;
	}
	@JavascriptInterface
	public boolean isPlayingTTS() {
		try {
			// False also when tts is missing, because the exception falls through to the return
			// below.
			return TtsHelper.tts.isSpeaking();
		} catch (Exception ignored) {}
		return false;
	}
	
	@JavascriptInterface
	public void playTTS(String voice, String utter) {
		try {
			TtsHelper.speak(voice, utter);
		} catch (Exception ignored) {}
	}
	
	@JavascriptInterface
	public void saveProgressFile(String file) {
		try {
			ExternalLinks.saveAndShareFile(loader, file);
		} catch (Exception ignored) {}
	}

	@JavascriptInterface
	public void changeTheme(String theme) {
		try {
		    // The launcher icon and theme colour become the app's entry in the recent tasks list.
		    Bitmap icon = BitmapFactory.decodeResource(loader.getResources(), R.mipmap.ic_launcher);
	        ActivityManager.TaskDescription taskDesc = 
	        		new ActivityManager.TaskDescription(loader.getString(R.string.app_name), 
	        				icon, Color.parseColor(theme));
			loader.setTaskDescription(taskDesc);
		} catch (Exception ignored) {}
		// themeColor is stored even when parseColor throws on an unreadable colour such as
		// "blue2", because this line is outside the try.
		loader.themeColor = theme;
	}
}
