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
        writer.setOutputField(1);
        writer.writeInt(7);
        writer.writeBoolean(true);
        writer.setOutputField(2);
        writer.writeString("dos");
        writer.writeCharSequence("tres");
        writer.setOutputField(3);
        writer.writeByteArray(null);
        writer.writeByteArray(new byte[0]);
        writer.setOutputField(4);
        VersionedParcel child = writer.createSubParcel();
        child.setOutputField(1);
        child.writeString("hijo");
        child.closeField();
        writer.setOutputField(5);
        writer.writeByteArray(new byte[]{5, 6});
        writer.closeField();

        parcel.setDataPosition(0);
        ParcelStream reader = new ParcelStream(parcel);
        assertTrue(reader.readField(1));
        assertEquals(7, reader.readInt());
        assertTrue(reader.readBoolean());
        assertTrue(reader.readField(3));
        assertNull(reader.readByteArray());
        assertArrayEquals(new byte[0], reader.readByteArray());
        assertTrue(reader.readField(4));
        VersionedParcel nested = reader.createSubParcel();
        assertTrue(nested.readField(1));
        assertEquals("hijo", nested.readString());
        assertFalse(nested.readField(2));
        assertTrue(reader.readField(5));
        assertArrayEquals(new byte[]{5, 6}, reader.readByteArray());
        assertFalse(reader.readField(8));

        parcel.setDataPosition(0);
        reader = new ParcelStream(parcel);
        assertTrue(reader.readField(2));
        assertEquals("dos", reader.readString());
        assertEquals("tres", reader.readCharSequence().toString());
        parcel.recycle();
    }
}
