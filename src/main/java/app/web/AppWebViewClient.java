package app.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quasalia.cursocatolico.WebLoader;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AppWebViewClient extends WebViewClient {
	public final WebLoader loader;
	
	public AppWebViewClient(WebLoader ctx) {
		this.loader = ctx;
	}
	
	/**
	 * Returns true when the app deals with the URL itself and false to let the WebView load it.
	 * Only appDomain URLs return false.
	 */
	public final boolean handleUrl(String newUrl) {
		// If the URL starts with a special field or is not our domain
		// we open/try to open in a different app
		this.loader.reloadOnResume = false;
		// Cleared on every navigation; only the error path below sets it back to true.
		String cmpUrl = newUrl.toLowerCase();
		Uri uri = Uri.parse(newUrl);
		// getHost is null for URLs without a host. The domain checks then throw and land in the
		// catch below, which shows the error page.
		String domain = uri.getHost();
		
		try {
			if (cmpUrl.startsWith("http") || cmpUrl.startsWith("https") || 
				cmpUrl.startsWith("file")) {
				// Open all verification documents always in Chrome
				if (cmpUrl.contains("/verificar/")) {
					// This is checked before the domain test, so verification pages on appDomain
					// also open outside.
					ExternalLinks.openInChrome(this.loader, newUrl);
					return true;
				}
	
		    	// Let the webview handle any URL in our domain
				if (domain.equals(this.loader.appDomain))
		    		return false;
		    	
		    	// endsWith also matches subdomains such as m.youtube.com.
		    	if (domain.endsWith("youtube.com") || domain.endsWith("youtu.be") ||
		    		domain.endsWith("youtube.es")) {
		        	try {
		        		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
		    		    i.setPackage("com.google.android.youtube");
		    		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    		    this.loader.startActivity(i);
				        return true;
		    		} catch (Exception e) {
		    			ExternalLinks.openInChrome(this.loader, newUrl);
		    			return true;
		    		}
		    	}
	
				if (domain.endsWith("facebook.com")) {
		        	ExternalLinks.openWithSocialApp(this.loader, "facebook", newUrl);
		        	return true;
		        }
		        
		        if (domain.endsWith("instagram.com")) {
		        	ExternalLinks.openWithSocialApp(this.loader, "instagram", newUrl);
		        	return true;
		        }
		        
		        if (domain.endsWith("play.google.com")) {
		        	try {
		        		// The package is the text after the first '=' up to the next '&', so
		        		// ".../details?id=com.a.b&hl=es" gives "com.a.b". With no '=' the index throws
		        		// and Chrome gets the URL.
		        		String[] xspl = newUrl.split("=");
		        		String newPkg = xspl[1].split("&")[0].trim();
			        	ExternalLinks.openPlayStore(this.loader, newPkg);
		        	} catch (Exception e) {
		        		ExternalLinks.openInChrome(this.loader, newUrl);
		        	}
		        	return true;
		        }
	
		        if (domain.endsWith("twitter.com")) {
		        	ExternalLinks.openWithSocialApp(this.loader, "twitter", newUrl);
		        	return true;
		        }
	
		        // Open related Android apps directly from Play Store
		        if (domain.endsWith("siteone.example")) {
		        	ExternalLinks.openPlayStore(this.loader, "com.example.appone");
		        	return true;
		        }
		        if (domain.endsWith("sitetwo.example")) {
		        	ExternalLinks.openPlayStore(this.loader, "com.example.apptwo");
		        	return true;
		        }
		        if (domain.endsWith("sitethree.example")) {
		        	ExternalLinks.openPlayStore(this.loader, "com.example.appthree");
		        	return true;
		        }
		        if (domain.endsWith("sitefour.example")) {
		        	ExternalLinks.openPlayStore(this.loader, "com.example.appfour");
		        	return true;
		        }
	
		        // Open all external domains in the normal browser by default
		        ExternalLinks.openInChrome(this.loader, newUrl);
		        return true;
			}
		} catch (Exception e) {
			// If the URL could not be handled then display an error
			this.loader.webView.loadData(this.loader.htmlTemplate, "text/html", "utf-8");
			DialogHelper.showNoNetworkDialog(this.loader);
		    this.loader.reloadOnResume = true;
		    return true;
		}
		
		// Attempt opening anything that does not use the HTTP/HTTPS/file protocol with other apps
		try {
			// Other schemes, such as mailto: or tel:, go to whatever app handles them. A failure
			// is ignored and the WebView still does not load them.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    this.loader.startActivity(i);
		} catch (Exception e) {}
		
		return true;
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Newer WebViews call this overload and older ones the String one; both route to
        // handleUrl.
        return handleUrl(request.getUrl().toString());
    }
	
	@Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return handleUrl(url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// If it finished loading a proper page then change the stored value
		if (url.equals("") || url.toLowerCase().contains("/e/") ||
			url.toLowerCase().contains("/verificar/")) {
			// don't do anything if it is a redirected script or we are downloading a document
		} else {
			try {
				Uri uri = Uri.parse(url);
				String domain = uri.getHost();
				if (domain.equals(this.loader.appDomain)) {
					// Store the last visited URL in our domain and the time
				    String strDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime());
				    SharedPreferences shrPref = this.loader.getSharedPreferences("shareprefs", Context.MODE_PRIVATE);
				    SharedPreferences.Editor editor = shrPref.edit();
				    editor.putString("lasturl", url);
				    editor.putString("notyinit", strDate);
				    editor.apply();
				}
			} catch (Exception e) {}
		}
	}
	
	@Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// Replace the failed page with htmlTemplate and reload on resume. This overload reports
		// only main page errors.
		this.loader.webView.stopLoading();
		this.loader.webView.loadData(this.loader.htmlTemplate, "text/html", "utf-8");
		this.loader.reloadOnResume = true;
		if (this.loader.debugEnabled) {
			DialogHelper.showCustomErrorDialog(this.loader,
				"onReceivedError on " + failingUrl + ": (" + errorCode + ") " + description);
		} else {
			DialogHelper.showNoNetworkDialog(this.loader);
		}
		super.onReceivedError(view, errorCode, description, failingUrl);
    }
}
