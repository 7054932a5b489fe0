/*
 * Saves and loads a flat sequence of UTF strings, ints and booleans in record 1 of a named RMS
 * record store. To read, openStore loads the whole record into an in-memory reader; the read calls
 * must then follow the same order and types used when writing, and closeReader drops the reader.
 * To write, beginWrite starts a byte buffer, the write calls append to it, and commit stores it as
 * the record and discards the buffer. Static split and replace helpers work on plain strings.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class PersistentStore {

    private String storeName;
    private DataInputStream reader;
    private DataOutputStream writer;
    private ByteArrayOutputStream buffer;

    public PersistentStore(String storeName) {
        this.storeName = storeName;
    }

    public final boolean deleteStore() {
        // When listRecordStores returns null, the MIDlet owns no stores, so there is nothing to
        // delete and success is reported.
        if (RecordStore.listRecordStores() == null) {
            return true;
        }

        try {
            RecordStore.deleteRecordStore(storeName);
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public final boolean openStore() {
        // With createIfNecessary false, a missing store throws RecordStoreNotFoundException, a
        // RecordStoreException subclass, and that gives false below.
        if (RecordStore.listRecordStores() == null) {
            return false;
        }

        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, false);
            try {
                // The record bytes are held in memory, so the store can be closed at once and
                // later reads need no open store.
                reader = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (RecordStoreException e) {
            return false;
        }
    }

    public final void closeReader() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
            reader = null;
        }
    }

    /**
     * Each read method falls back to "", -1 or false when no reader is open or the data runs out,
     * so a stored -1 or false looks the same as a missing value.
     */
    public final String readString() {
        if (reader != null) {
            try {
                return reader.readUTF();
            } catch (IOException e) {
                return "";
            }
        }
        return "";
    }

    public final int readInt() {
        if (reader != null) {
            try {
                return reader.readInt();
            } catch (IOException e) {
                return -1;
            }
        }
        return -1;
    }

    public final boolean readBoolean() {
        if (reader != null) {
            try {
                return reader.readBoolean();
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    public final void beginWrite() {
        buffer = new ByteArrayOutputStream();
        writer = new DataOutputStream(buffer);
    }

    public final boolean commit() {
        boolean saved = false;
        if (writer != null && buffer != null) {
            // DataOutputStream keeps no buffer of its own, so this array already holds every value
            // written since beginWrite.
            byte[] data = buffer.toByteArray();
            try {
                writer.close();
                buffer.close();

                RecordStore rs = RecordStore.openRecordStore(storeName, true);
                try {
                    // A fresh store receives its first record by addRecord, which gets id 1; an
                    // existing store has record 1 overwritten, the record openStore reads.
                    if (rs.getNumRecords() == 0) {
                        rs.addRecord(data, 0, data.length);
                    } else {
                        rs.setRecord(1, data, 0, data.length);
                    }
                } finally {
                    rs.closeRecordStore();
                }
                saved = true;
            } catch (IOException e) {
            } catch (RecordStoreFullException e) {
            } catch (RecordStoreNotFoundException e) {
            } catch (RecordStoreException e) {
            }
        }
        // Writer and buffer are dropped whether or not saving worked, so beginWrite must be called
        // again before the next write.
        writer = null;
        buffer = null;
        return saved;
    }

    public final void writeString(String value) {
        try {
            writer.writeUTF(value);
        } catch (IOException e) {
        }
    }

    public final void writeInt(int value) {
        try {
            writer.writeInt(value);
        } catch (IOException e) {
        }
    }

    public final void writeBoolean(boolean value) {
        try {
            writer.writeBoolean(value);
        } catch (IOException e) {
        }
    }

    public PersistentStore() {
    }

    /**
     * A null input gives null, and an empty input or an empty or null delimiter gives a
     * one-element array; otherwise every piece between delimiters is kept, including empty ones.
     */
    public static String[] split(String str, String delim) {
        if (str == null) {
            return null;
        }

        if (str.equals("") || delim == null || delim.length() == 0) {
            return new String[]{str};
        }

        Vector parts = new Vector();
        int delimIndex = 0;
        int searchStart = 0;

        for (delimIndex = str.indexOf(delim, searchStart); delimIndex != -1;
                searchStart = delimIndex + delim.length(), delimIndex = str.indexOf(delim, searchStart)) {
            parts.addElement(str.substring(searchStart, delimIndex));
        }

        // The text after the last delimiter, possibly empty, always becomes the final piece; "a,"
        // on "," gives "a" and "".
        parts.addElement(str.substring(searchStart));

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Any null argument gives null, and an empty target returns str unchanged. Each pass cuts str
     * after the match, so inserted text is never searched again; "aaa" with "aa" replaced by "b"
     * gives "ba".
     */
    public static String replaceAll(String str, String target, String replacement) {
        if (str == null || target == null || replacement == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        int idx;

        while (target.length() > 0 && (idx = str.indexOf(target)) != -1) {
            sb.append(str.substring(0, idx));
            sb.append(replacement);
            str = str.substring(idx + target.length());
        }

        sb.append(str);
        return sb.toString();
    }
}
