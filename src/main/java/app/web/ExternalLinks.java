/*
 * Static helpers that the web clients and the JavaScript bridge use to hand URLs to other apps,
 * write and share a JSON file, check the running package's identity, read the last visited URL and
 * re-arm the loader's timeout. Most methods catch their own failures and fall back to a simpler
 * option instead of throwing. They share state through the "shareprefs" preferences and through
 * WebLoader fields such as handler, timeoutRunnable and debugEnabled.
 */
package app.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.quasalia.cursocatolico.R;
import com.quasalia.cursocatolico.WebLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ExternalLinks {
	
	/**
	 * Tries three launches in order, each only if the previous startActivity threw. First a VIEW
	 * intent pinned to the Chrome package, then Chrome's main launcher component with the URL as
	 * data, and finally a plain VIEW intent any installed browser can answer. If all three fail,
	 * nothing happens.
	 */
	public static void openInChrome(WebLoader app, String newUrl) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
			i.setPackage("com.android.chrome");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			app.startActivity(i);
			return;
		} catch (Exception e) {
			try {
				Intent i = new Intent(Intent.ACTION_MAIN);
			    i.setComponent(ComponentName.unflattenFromString
			    ("com.android.chrome/com.android.chrome.Main"));
			    i.addCategory(Intent.CATEGORY_LAUNCHER);
			    i.setData(Uri.parse(newUrl));
			    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    app.startActivity(i);
				return;
			} catch (Exception e2) {
				try {
		            Intent anotherIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl));
		            anotherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            app.startActivity(anotherIntent);				    
				} catch (Exception e3) {
					// If we cannot open Chrome just exit
				}
			}
		}
	}
	
	public static void saveAndShareFile(WebLoader app, String file) {
		try {
			final String fnprefix = "Curso_Catolico";
			final String fnsuffix = ".json";
			// The name is stamped to the second, so two saves within the same second share one
			// name, and the second overwrites the first because append is false.
			String fname = fnprefix + "_" + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss", Locale.US).format(Calendar.getInstance().getTime()) + fnsuffix;
		    File outputDir = app.getCacheDir();
		    // mkdirs does nothing when the cache directory already exists.
		    outputDir.mkdirs();
		    File outputFile = new File(outputDir, fname);
			FileOutputStream  fos = new FileOutputStream(outputFile, false);
		    PrintStream ps = new PrintStream(fos);       
		    ps.print(file);
		    ps.flush();
		    fos.flush();
		    ps.close();
		    fos.close();
		    
		    if (outputFile.exists()) {
			    Intent shareIntent = new Intent();
			    shareIntent.setAction(Intent.ACTION_SEND);
			    // The authority is R.string.app_id plus ".fileprovider" and must match a
			    // FileProvider the app registers. Otherwise getUriForFile throws, the catch below
			    // swallows it, and no share sheet appears.
			    Uri fileUri = FileProvider.getUriForFile(app, app.getResources().getText(R.string.app_id) + ".fileprovider", outputFile);
			    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			    shareIntent.setType("application/json");
			    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    shareIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			    shareIntent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
			    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			    app.startActivity(Intent.createChooser(shareIntent, app.getResources().getText(R.string.app_name)));
		    }
		} catch (Exception ignored) {}
	}
	
	/**
	 * Returns "package:<name>" when the package name does not start with R.string.app_id, and
	 * "signature:<base64>" for the first signing certificate whose SHA-256 does not start with
	 * R.string.app_sha256. Otherwise it returns "original". An exception in either check skips
	 * that check.
	 */
	public static String checkSignature(Context ctx) {
        // Check that the package name is ours
        try {
	        String pkg = ctx.getPackageName();
	        if (!pkg.startsWith(ctx.getResources().getString(R.string.app_id)))
	        	return "package:" + pkg;
        } catch (Exception e) {}
        
        // Check the APK signatures against the expected SHA-256 and
        // return the calculated one if it does not match
        try {
            PackageInfo packageInfo =
              ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                                                     PackageManager.GET_SIGNATURES);
            // Every signature has to match, and the first mismatch returns at once.
            for (Signature signature : packageInfo.signatures) {
              MessageDigest md = MessageDigest.getInstance("SHA-256");
              md.update(signature.toByteArray());
              String signatureBase64 =
                Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
              if (!signatureBase64.startsWith(ctx.getResources().getString(R.string.app_sha256)))
                return "signature:" + signatureBase64;
            }
       } catch (Exception e) { }
       return "original";
    }
	
	public static String getLastUrl(WebLoader app) {
		SharedPreferences shrPref = app.getSharedPreferences("shareprefs", Context.MODE_PRIVATE);
		return shrPref.getString("lasturl", app.appScheme + "://" + app.appDomain + "/");
	}
	
	public static void openPlayStore(WebLoader app, String newPkg) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// The market: URI opens the store app. If no activity takes it, the web details page
			// for the same id goes through openInChrome.
			i.setData(Uri.parse("market://details?id=" + newPkg));
		    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    app.startActivity(i);
			return;
		} catch (Exception e) {
			ExternalLinks.openInChrome(app, "https://play.google.com/store/apps/details?id=" + newPkg);
		}
	}
	
	public static void openWithSocialApp(WebLoader ctx, final String newApp, String origUrl) {
		// First we try a social app if it is installed
		try {
			String cUrl = origUrl;
			if (newApp.equals("facebook")) {
				// Facebook requires special handling
				cUrl = "fb://facewebmodal/f?href=" + origUrl;
			}
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(cUrl));
			final PackageManager pm = ctx.getPackageManager();
			// The first matching activity wins when its package or activity name, lowercased,
			// contains newApp, so "twitter" matches any handler with "twitter" in either name.
			final List<ResolveInfo> matches = pm.queryIntentActivities(i, 0);
			String lpkg = "";
			boolean found = false;
			for (final ResolveInfo info : matches) {
				if (info.activityInfo.packageName.toLowerCase(Locale.getDefault()).contains(newApp) ||
					info.activityInfo.name.toLowerCase(Locale.getDefault()).contains(newApp)) {
					lpkg = info.activityInfo.packageName;
					found = true;
					break;
				}
			}
			if (found) {    		
	        	i.setPackage(lpkg);
	        	// The same URI is also passed as EXTRA_TEXT.
	        	i.putExtra(Intent.EXTRA_TEXT, Uri.parse(cUrl));
	        	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	ctx.startActivity(i);
	        	return;
	    	}
		} catch (Exception e) {}
		// If we cannot use a social app, then just open in Chrome
		ExternalLinks.openInChrome(ctx, origUrl);
	}

	/**
	 * Cancels the pending timeout on the current handler, where the try lets a missing handler
	 * pass, then builds a new DRAW_READY runnable. Only outside debug mode is a fresh Handler
	 * created and the runnable posted after 7900 ms. In debug mode the runnable is stored but
	 * never posted.
	 */
	public static void rescheduleTask(WebLoader app) {
		// Stop the pending loader task and schedule a new one
    	try {
    		app.handler.removeCallbacks(app.timeoutRunnable);
    	} catch (Exception ignored) {}
    	app.timeoutRunnable = new LoaderRunnable(app, LoaderRunnable.DRAW_READY);
    	if (!app.debugEnabled) {
		    app.handler = new Handler();
		    app.handler.postDelayed(app.timeoutRunnable, 7900);
    	}    	
	}
}
