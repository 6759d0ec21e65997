/*
 * Stand-in for AndroidX's IconCompat, which keeps mObj1 and createLegacyIconFromAdaptiveIcon to
 * its own package, with the members that app.web.PinDialogListener and NotyPub use: mType,
 * mObj1 = resource name or package, mInt1 = resource id, getResPackage() = the resource's package.
 */
package androidx.core.graphics.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Icon;

public class IconCompat {
    public static final int TYPE_BITMAP = 1;
    public static final int TYPE_RESOURCE = 2;
    public static final int TYPE_ADAPTIVE_BITMAP = 5;

    public int mType;
    public Object mObj1;
    public int mInt1;

    /**
     * With Resources the full resource name ("pkg:type/entry") is kept; without them, the package.
     */
    public static IconCompat createWithResource(Resources resources, String pkg, int id) {
        IconCompat icon = new IconCompat();
        icon.mType = TYPE_RESOURCE;
        icon.mInt1 = id;
        if (resources != null) {
            try {
                icon.mObj1 = resources.getResourceName(id);
            } catch (Resources.NotFoundException e) {
                throw new IllegalArgumentException("Icon resource cannot be found");
            }
        } else {
            icon.mObj1 = pkg;
        }
        return icon;
    }

    /**
     * The resource's package: the part of the name before ':'.
     */
    public String getResPackage() {
        String name = (String) mObj1;
        return name.contains(":") ? name.split(":", -1)[0] : name;
    }

    /**
     * The platform icon; an empty package means the app's own.
     */
    public Icon toIcon(Context context) {
        String pkg = getResPackage();
        return Icon.createWithResource(pkg.isEmpty() ? context.getPackageName() : pkg, mInt1);
    }

    /**
     * The visible middle two thirds of an adaptive icon, cut to a circle.
     */
    public static Bitmap createLegacyIconFromAdaptiveIcon(Bitmap adaptiveIcon, boolean addShadow) {
        int size = (int) (Math.min(adaptiveIcon.getWidth(), adaptiveIcon.getHeight()) * 2 / 3f);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float radius = size / 2f * (addShadow ? 0.92f : 1f);
        if (addShadow) {
            paint.setColor(Color.TRANSPARENT);
            paint.setShadowLayer(size / 48f, 0, size / 96f, 0x3D000000);
            canvas.drawCircle(size / 2f, size / 2f, radius, paint);
            paint.clearShadowLayer();
            paint.setColor(Color.BLACK);
        }
        BitmapShader shader = new BitmapShader(adaptiveIcon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setTranslate(-(adaptiveIcon.getWidth() - size) / 2f, -(adaptiveIcon.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(size / 2f, size / 2f, radius, paint);
        canvas.setBitmap(null);
        return icon;
    }
}
