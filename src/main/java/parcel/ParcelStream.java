package parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Field layout written by setOutputField() and closeField(): a size int, the field id int, then
 * the payload. The size counts from the size slot, so it includes the 8-byte header.
 */
public class ParcelStream extends VersionedParcel {
    // Starts a field: closes the previous one, then writes a size placeholder and the field id.
    @Override
    public void setOutputField(int fieldId) {
        // Closing first makes each field's size end exactly where the next field's header begins.
        closeField();

        currentField = fieldId;
        // Keyed by id, so starting the same id twice replaces its start offset.
        offsets.put(fieldId, this.parcel.dataPosition());

        // Reserve some space for size.
        this.parcel.writeInt(0);
        this.parcel.writeInt(fieldId);
    }



    // Closes the current field by writing its size.
    @Override
    public void closeField() {
        // currentField is -1 until setOutputField() runs, so nothing is patched before the first
        // field.
        if (currentField >= 0) {
            int startOffset = offsets.get(currentField);
            int currentOffset = parcel.dataPosition();

            // Move to update size.

            parcel.setDataPosition(startOffset);
            // Example: header at 100 and one int payload ending at 112 gives size 12. readField()
            // adds this to skip whole fields.
            parcel.writeInt(currentOffset - startOffset);

            parcel.setDataPosition(currentOffset);
        }
    }

    // Creates a nested stream on the same parcel.
    @Override
    public VersionedParcel createSubParcel() {
        // The nested stream spans from here to the end of the field last found by readField(). If
        // nothing was found, entryPosition still equals start and the outer end is used. It shares
        // the parcel and indents prefix by two spaces.
        return new ParcelStream(parcel,
                parcel.dataPosition(),
                entryPosition == start ? end : entryPosition,
                prefix + "  ",
                readMethods,
                writeMethods,
                classes);
    }

    // Reads a boolean.
    @Override
    public boolean readBoolean() {
        int flag = parcel.readInt();
        // Any nonzero int reads as true.
        return flag != 0;
    }

    // Reads a byte array; a negative length means null.
    @Override
    public byte[] readByteArray() {
        byte[] bytes = null;
        // -1 from writeByteArray(null) gives null, and 0 gives an empty array.
        int len = parcel.readInt();
        if (len >= 0) {
            bytes = new byte[len];
            parcel.readByteArray(bytes);
        }

        return bytes;
    }

    // Reads a char sequence.
    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    // Reads an int.
    @Override
    public int readInt() {
        return parcel.readInt();
    }

    // Reads a parcelable.
    @Override
    public <T extends Parcelable> T readParcelable() {
        // The Parcelable's class is resolved with this class's loader.
        return parcel.readParcelable(ParcelStream.class.getClassLoader());
    }

    // Reads a string.
    @Override
    public String readString() {
        return parcel.readString();
    }

    // Moves to the field with the given id; returns whether it was found.
    @Override
    public boolean readField(int fieldid) {
        while (entryPosition < end) {
            if (currentFieldId == fieldid) {
                return true;
            }
            // Fields are ordered by the text form of their ids.
            if (String.valueOf(currentFieldId).compareTo(String.valueOf(fieldid)) > 0) {
                return false;
            }
            // On a match the parcel is left just after the id, so the next read gets the payload.
            parcel.setDataPosition(entryPosition);
            int fieldLength = parcel.readInt();
            currentFieldId = parcel.readInt();
            entryPosition += fieldLength;
        }
        // Past the end, only the last header read can match.
        return currentFieldId == fieldid;
    }

    // Writes a boolean.
    @Override
    public void writeBoolean(boolean value) {
        parcel.writeInt(value ? 1 : 0);
    }

    // Writes a byte array; null is written as length -1.
    @Override
    public void writeByteArray(byte[] bytes) {
        if (bytes != null) {
            parcel.writeInt(bytes.length);
            parcel.writeByteArray(bytes);
        } else {
            parcel.writeInt(-1);
        }
    }

    // Writes a char sequence.
    @Override
    public void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, parcel, 0);
    }

    // Writes an int.
    @Override
    public void writeInt(int value) {
        parcel.writeInt(value);
    }

    // Writes a parcelable.
    @Override
    public void writeParcelable(Parcelable value) {
        parcel.writeParcelable(value, 0);
    }

    // Writes a string.
    @Override
    public void writeString(String value) {
        parcel.writeString(value);
    }

    public ParcelStream(Parcel parcel) {
        // A root stream covers the parcel from its current position to its data size.
        this(parcel,
                parcel.dataPosition(),
                parcel.dataSize(),
                "",
                new ArrayMap<String, Method>(),
                new ArrayMap<String, Method>(),
                new ArrayMap<String, Class>()
                );
    }

    public ParcelStream(
            Parcel parcel,
            int start,
            int end,
            String prefix,
            ArrayMap<String, Method> readMethods,
            ArrayMap<String, Method> writeMethods,
            ArrayMap<String, Class> classes) {
        super(readMethods, writeMethods, classes);
        this.parcel = parcel;
        this.start = start;
        this.end = end;
        entryPosition = start;
        this.prefix = prefix;

    }

    public final Parcel parcel;

    public final SparseIntArray offsets = new SparseIntArray();
    /**
     * -1 means no field is open.
     */
    public int currentField = -1;

    public final int start;
    public final int end;
    // Where the next entry begins.
    public int entryPosition = 0;
    /**
     * -1 until the first header is read.
     */
    public int currentFieldId = -1;
    public final String prefix;
}
