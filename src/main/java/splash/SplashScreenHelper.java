package splash;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

import com.quasalia.cursocatolico.R;

/**
 * Splash screen theming functions for an activity.
 */
public class SplashScreenHelper {
    public final Activity activity;

    public SplashScreenHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Resolve shared splash screen theme attributes,
     * then apply the postSplash theme.
     */
    public void applySplashTheme() {
        // One TypedValue serves every lookup. Each resolveAttribute overwrites it, so read it
        // right after the call it belongs to.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = activity.getTheme();

        // Resolve the splashScreenBackground color
        theme.resolveAttribute(R.attr.windowSplashScreenBackground, typedValue, true);

        // Load the AnimatedIcon, if present
        if(theme.resolveAttribute(R.attr.windowSplashScreenAnimatedIcon, typedValue, true)) {
            // Only loaded when the attribute resolves. A false return leaves typedValue holding
            // the previous lookup.
            theme.getDrawable(typedValue.resourceId);
        }

        // Resolve the icon size.
        theme.resolveAttribute(R.attr.splashScreenIconSize, typedValue, true);

        // Optional postSplash theme.
        applyPostSplashTheme(theme, typedValue);

    }

    /**
     * Apply the postSplash theme, if one is set.
     * @param theme Resources.Theme
     * @param typedValue A temporary variable.
     */
    public final void applyPostSplashTheme(Resources.Theme theme, TypedValue typedValue) {
        int postSplashThemeId = 0;
        // The return value is checked because a failed lookup leaves typedValue unchanged. An id
        // of 0 means no post-splash theme, and the current theme stays.
        if (theme.resolveAttribute(R.attr.postSplashScreenTheme, typedValue, true)) {
            postSplashThemeId = typedValue.resourceId;
        }

        if (postSplashThemeId != 0) {
            activity.setTheme(postSplashThemeId);
        }
    }

}
