package parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelStreamTest {

    @Test
    public void fieldsAreFoundAndReadBackIncludingANestedStream() {
        Parcel parcel = Parcel.obtain();
        ParcelStream writer = new ParcelStream(parcel);
        writer.p(1);
        writer.t(7);
        writer.q(true);
        writer.p(2);
        writer.v("dos");
        writer.s("tres");
        writer.p(3);
        writer.r(null);
        writer.r(new byte[0]);
        writer.p(4);
        a_2 child = writer.b();
        child.p(1);
        child.v("hijo");
        child.a();
        writer.p(5);
        writer.r(new byte[]{5, 6});
        writer.a();

        parcel.setDataPosition(0);
        ParcelStream reader = new ParcelStream(parcel);
        assertTrue(reader.i(1));
        assertEquals(7, reader.j());
        assertTrue(reader.f());
        assertTrue(reader.i(3));
        assertNull(reader.g());
        assertArrayEquals(new byte[0], reader.g());
        assertTrue(reader.i(4));
        a_2 nested = reader.b();
        assertTrue(nested.i(1));
        assertEquals("hijo", nested.n());
        assertFalse(nested.i(2));
        assertTrue(reader.i(5));
        assertArrayEquals(new byte[]{5, 6}, reader.g());
        assertFalse(reader.i(8));

        parcel.setDataPosition(0);
        reader = new ParcelStream(parcel);
        assertTrue(reader.i(2));
        assertEquals("dos", reader.n());
        assertEquals("tres", reader.h().toString());
        parcel.recycle();
    }
}
