/*
 * Handles the buttons of the pin-shortcut and rating prompts, recording each answer in shared
 * preferences through the given editor before closing the dialog and clearing loader.dialog.
 * Action 0 accepts the pin and asks the launcher to pin a shortcut that starts WebLoader, 1
 * rejects the pin, 2 accepts rating and opens the Play Store page, and 3 and any other value
 * reject rating. Pinning goes through ShortcutManager on Android O and later, and through the
 * install-shortcut broadcast before that, in which case the icon must first be turned into intent
 * extras.
 */
package app.web;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.quasalia.cursocatolico.R;
import com.quasalia.cursocatolico.WebLoader;

/**
 * Click handler for the pin-shortcut and rating dialogs.
 */
public final class PinDialogListener implements DialogInterface.OnClickListener {
    public final WebLoader loader;
    public final SharedPreferences.Editor editor;
    public final int action;

    public PinDialogListener(final SharedPreferences.Editor editor, final WebLoader loader, final int action) {
        this.action = action;
        this.editor = editor;
        this.loader = loader;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        //noinspection SwitchIntDef
        switch (action) {
            case 1:
                editor.putBoolean("rejected_pin", true);
                editor.putBoolean("disallow_pin", true);
                // Both the answer flag and the disallow flag are written, and commit() stores them
                // synchronously before the dialog closes.
                editor.commit();
                dialog.dismiss();
                loader.dialog = null;
                break;

            case 2:
                editor.putBoolean("accepted_rate", true);
                editor.putBoolean("disallow_rate", true);
                editor.commit();
                // Preferences are committed before the store opens, so the answer is kept even if
                // the user leaves the app here.
                ExternalLinks.openPlayStore(loader, loader.appId);
                dialog.dismiss();
                loader.dialog = null;
                break;

                default:
                // Any action other than 0, 1 and 2 lands here and is taken as a rating rejection.
                case 3:
                    editor.putBoolean("rejected_rate", true);

                    editor.putBoolean("disallow_rate", true);
                    editor.commit();
                    dialog.dismiss();
                    loader.dialog = null;
                    return;

            case 0:
                editor.putBoolean("accepted_pin", true);

                editor.putBoolean("disallow_pin", true);
                editor.commit();
                // When the launcher cannot pin, the answer is still saved and the dialog just
                // closes with no shortcut made.
                if (ShortcutManagerCompat.isRequestPinShortcutSupported(loader.getApplicationContext())) {
                    final ComponentName cn = new ComponentName(loader.getPackageName(), WebLoader.class.getName());
                    final Context appContext = loader.getApplicationContext();
                    if (appContext == null) {
                        // The application context is checked before the icon is built, because the
                        // icon and the pre-O broadcast both depend on it.
                        throw new IllegalArgumentException("Context must not be null.");
                    }
                    final IconCompat iconCompat = IconCompat.createWithResource(appContext.getResources(),
                            appContext.getPackageName(), R.mipmap.ic_launcher);
                    final String shortLabel = loader.getResources().getString(R.string.app_name);
                    final String longLabel = loader.getResources().getString(R.string.app_name);
                    // The initial ACTION_VIEW is replaced by ACTION_MAIN on the next line; with
                    // the LAUNCHER category and FLAG_ACTIVITY_NEW_TASK, the intent starts
                    // WebLoader as a launcher entry in its own task.
                    final Intent shortcutIntent = new Intent(Intent.ACTION_VIEW);
                    shortcutIntent.setAction(Intent.ACTION_MAIN);
                    shortcutIntent.setComponent(new ComponentName(loader.getPackageName(), WebLoader.class.getName()));
                    shortcutIntent.addCategory("android.intent.category.LAUNCHER");
                    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    final Intent[] intents = {shortcutIntent};
                    final Context shortcutContext = loader.getApplicationContext();
                    // An empty app_name stops pinning with an exception before any request is
                    // made; the preferences are already committed by then.
                    if (TextUtils.isEmpty(shortLabel)) {
                        throw new IllegalArgumentException("Shortcut must have a non-empty label");
                    }
                    final int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= Build.VERSION_CODES.O) {
                        final ShortcutManager mgr = shortcutContext.getSystemService(ShortcutManager.class);
                        // The fixed id "mainpin" means every request names the same shortcut
                        // rather than making a new id.
                        final ShortcutInfo.Builder builder = new ShortcutInfo.Builder(loader, "mainpin")
                                .setShortLabel(shortLabel)
                                .setIntents(intents);
                        // The IconCompat resource icon is turned into a platform Icon for the
                        // framework builder.
                        builder.setIcon(iconCompat.toIcon(loader));
                        if (!TextUtils.isEmpty(longLabel)) {
                            builder.setLongLabel(longLabel);
                        }
                        if (!TextUtils.isEmpty(null)) {
                            builder.setDisabledMessage(null);
                        }
                        builder.setActivity(cn);
                        // Rank 0 puts it first among the app's shortcuts for the activity.
                        builder.setRank(0);
                        // From Q on, the long-lived flag is set on the builder; older versions get
                        // it as an "extraLongLived" extra in the bundle instead, and in both cases
                        // it is false.
                        if (sdkInt >= Build.VERSION_CODES.Q) {
                            builder.setLongLived(false);
                        } else {
                            final PersistableBundle persistableBundle = new PersistableBundle();
                            persistableBundle.putBoolean("extraLongLived", false);
                            builder.setExtras(persistableBundle);
                        }
                        // Passing null as the callback means the app is not told whether the user
                        // accepted the pin.
                        mgr.requestPinShortcut(builder.build(), null);

                    } else if (ShortcutManagerCompat.isRequestPinShortcutSupported(shortcutContext)) {
                        // Older launchers: install the shortcut by broadcast.
                        final Intent installIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
                        // The launch intent and label go in as extras; the icon extra is added
                        // below once its type is known.
                        installIntent.putExtra("android.intent.extra.shortcut.INTENT", intents[0])
                                .putExtra("android.intent.extra.shortcut.NAME", shortLabel);

                        // Refresh the id of an icon given by resource name.
                        if (iconCompat.mType == IconCompat.TYPE_RESOURCE) {
                            // For a resource icon, mObj1 holds the resource name as
                            // package:type/entry; for "pkg:mipmap/ic_launcher" the splits give
                            // namePackage "pkg", resType "mipmap" and resEntry "ic_launcher",
                            // which getIdentifier then turns into the current id.
                            final Object resObject = iconCompat.mObj1;
                            if (resObject != null) {
                                final String resName = (String) resObject;
                                if (resName.contains(":")) {
                                    final String typeAndEntry = resName.split(":", -1)[1];
                                    final String resType = typeAndEntry.split("/", -1)[0];
                                    final String resEntry = typeAndEntry.split("/", -1)[1];
                                    final String namePackage = resName.split(":", -1)[0];
                                    if ("0_resource_name_obfuscated".equals(resEntry)) {
                                        Log.i("IconCompat",
                                                "Found obfuscated resource, not trying to update resource id for it");
                                    } else {
                                        final String resPackage = iconCompat.getResPackage();
                                        Resources resources;
                                        // Icons from the "android" package resolve against the
                                        // system resources; any other package is looked up through
                                        // the package manager, with MATCH_UNINSTALLED_PACKAGES so
                                        // that a package whose data remains after uninstall is
                                        // still found.
                                        if ("android".equals(resPackage)) {
                                            resources = Resources.getSystem();
                                        } else {
                                            final PackageManager packageManager = loader.getPackageManager();
                                            try {
                                                final ApplicationInfo applicationInfo =
                                                        packageManager.getApplicationInfo(resPackage, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                                                if (applicationInfo != null) {
                                                    resources = packageManager.getResourcesForApplication(applicationInfo);
                                                } else {
                                                    resources = null;
                                                }
                                            } catch (PackageManager.NameNotFoundException e) {
                                                Log.e("IconCompat",
                                                        String.format("Unable to find pkg=%s for icon", resPackage), e);
                                                resources = null;
                                            }
                                        }
                                        final int identifier = resources.getIdentifier(resEntry, resType, namePackage);
                                        // The id is overwritten only when the lookup gives a
                                        // different value, and that change is logged.
                                        if (iconCompat.mInt1 != identifier) {
                                            Log.i("IconCompat", "Id has changed for " + resPackage + " " + resName);
                                            iconCompat.mInt1 = identifier;
                                        }
                                    }
                                }
                            }
                        }

                        // Only bitmap, adaptive bitmap and resource icons can go into the
                        // broadcast; any other type throws.
                        final int iconType = iconCompat.mType;
                        Bitmap bitmap;
                        if (iconType != IconCompat.TYPE_BITMAP) {
                            if (iconType == IconCompat.TYPE_RESOURCE) {
                                try {
                                    installIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                                            Intent.ShortcutIconResource.fromContext(
                                                    loader.createPackageContext(iconCompat.getResPackage(), 0), iconCompat.mInt1));
                                } catch (PackageManager.NameNotFoundException e) {
                                    throw new IllegalArgumentException("Can't find package " + iconCompat.mObj1, e);
                                }
                            } else {
                                if (iconType != IconCompat.TYPE_ADAPTIVE_BITMAP) {
                                    throw new IllegalArgumentException("Icon type not supported for intent shortcuts");
                                }
                                // An adaptive bitmap is converted to a legacy bitmap before sending.
                                bitmap = IconCompat.createLegacyIconFromAdaptiveIcon((Bitmap) iconCompat.mObj1, true);
                                installIntent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
                            }
                        } else {
                            bitmap = (Bitmap) iconCompat.mObj1;
                            installIntent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
                        }
                        // sendBroadcast returns nothing, so the code does not learn whether a
                        // launcher added the shortcut.
                        shortcutContext.sendBroadcast(installIntent);

                    }
                }
                // The dialog closes after the pin request in both API paths, and also when pinning
                // was not supported.
                dialog.dismiss();
                loader.dialog = null;
        }
    }
}
