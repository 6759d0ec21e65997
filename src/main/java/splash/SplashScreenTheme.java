package splash;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Splash screen theming that only applies the postSplash theme.
 */
public final class SplashScreenTheme extends SplashScreenHelper {

    /**
     * Apply the postSplash theme.
     */
    @Override
    public void applySplashTheme() {
        // Skips the background, icon and size lookups; only the post-splash theme is switched.
        Resources.Theme theme = activity.getTheme();
        TypedValue typedValue = new TypedValue();
        applyPostSplashTheme(theme, typedValue);
    }

    public SplashScreenTheme(Activity activity) {
        super(activity);
    }
}
