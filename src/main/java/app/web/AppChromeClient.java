/*
 * A WebChromeClient for the WebLoader activity. It shows page console messages as an error dialog
 * when loader.debugEnabled is set, and grants web permission requests only to pages whose host is
 * loader.appDomain. It answers file inputs by opening a system picker for JSON files, keeping the
 * WebView's callback in loader.filePathCallback for the result of request 93.
 */
package app.web;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quasalia.cursocatolico.R;
import com.quasalia.cursocatolico.WebLoader;

/** Reports console messages in debug mode, grants permissions to our domain and opens the file chooser */
public class AppChromeClient extends WebChromeClient {
	public final WebLoader loader;
	
	public AppChromeClient(WebLoader ctx) {
		this.loader = ctx;
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage cmessage) {
	    // The dialog appears only in debug mode, and the superclass still receives every message.
	    if (this.loader.debugEnabled) {
	    	DialogHelper.showCustomErrorDialog(this.loader, cmessage.message() + 
	    		" \n -- From line " + cmessage.lineNumber() + " of " + cmessage.sourceId());
	    }
	    return super.onConsoleMessage(cmessage);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
    public void onPermissionRequest(final PermissionRequest request) {
        Uri origin = request.getOrigin();
        if (origin != null && origin.getHost() != null &&
        	origin.getHost().equals(this.loader.appDomain)) {
        	// Every resource the page asked for is granted at once, with no per-resource check.
        	request.grant(request.getResources());
        } else {
        	request.deny();
        }
    }
		
	// This is for uploading files
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(
            WebView webView, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams fileChooserParams) {
    	try {
	        // Double check that we don't have any existing callbacks
	        if (loader.filePathCallback != null) {
	        	// A callback still waiting is answered with null, so the earlier file request ends
	        	// as cancelled before the new one takes its place.
	        	loader.filePathCallback.onReceiveValue(null);
	        	loader.filePathCallback = null;
	        }
	        
	        loader.filePathCallback = filePathCallback;
	        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
	        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
	        contentSelectionIntent.setType("application/json");
	 
	        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
	        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
	        chooserIntent.putExtra(
	        	Intent.EXTRA_TITLE, loader.getResources().getString(R.string.file_chooser_title));
	 
	        // 93 is the request code the activity result comes back with.
	        loader.startActivityForResult(chooserIntent, 93);
	        return true;
    	} catch (Exception ignored) {}
    	// Returning false tells the WebView that no chooser was shown.
    	return false;
    }
}
