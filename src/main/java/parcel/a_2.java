package parcel;

import android.os.Parcelable;

import java.lang.reflect.Method;

/**
 * Base of a field-id stream. The method and class caches are shared with nested streams.
 */
public abstract class a_2 {
    public final a.a_2<String, Method> a;
    public final a.a_2<String, Method> b;
    public final a.a_2<String, Class> c;

    public a_2(a.a_2<String, Method> readMethods, a.a_2<String, Method> writeMethods, a.a_2<String, Class> classes) {
        a = readMethods;
        b = writeMethods;
        c = classes;
    }

    // Closes the current field.
    public abstract void a();

    // Creates a nested stream.
    public abstract a_2 b();

    public abstract boolean f();

    public abstract byte[] g();

    public abstract CharSequence h();

    // Moves to the field with the given id.
    public abstract boolean i(int fieldid);

    public abstract int j();

    public abstract <T extends Parcelable> T l();

    public abstract String n();

    // Starts a field.
    public abstract void p(int fieldId);

    public abstract void q(boolean value);

    public abstract void r(byte[] bytes);

    public abstract void s(CharSequence charSequence);

    public abstract void t(int value);

    public abstract void u(Parcelable value);

    public abstract void v(String value);
}
