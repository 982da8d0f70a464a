/*
 * Saves each named byte array as its own record store, split across records, and reads it back by
 * joining the records in id order. Writing always starts from a deleted store, and a write that
 * fails partway deletes the store it created.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Stores byte arrays as record stores.
 */
public final class RecordStoreFiles
{
    private static final String[] EMPTY_LIST = {};

    private RecordStoreFiles() {}

    public static byte[] read(String name) throws IOException {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                int recordCount = rs.getNumRecords();
                int size = 0;
                // Ids 1 to n match how write fills a freshly created store, whose first record id
                // is 1.
                for (int i = 1; i <= recordCount; i++) {
                    size += rs.getRecordSize(i);
                }
                byte[] contents = new byte[size];
                int offset = 0;
                for (int i = 1; i <= recordCount; i++) {
                    offset += rs.getRecord(i, contents, offset);
                }
                return contents;
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            throw new IOException(e.getMessage());
        }
    }
    
    public static void write(String name, byte[] content) throws IOException {
        delete(name);
        try
		{
			RecordStore rs = RecordStore.openRecordStore(name, true);
			boolean completed = false;
			try
			{
				int offset = 0;
				int length = content.length;
				while (length > 0)
				{
					// Records hold at most 16384 bytes, so 40000 bytes become records of 16384,
					// 16384 and 7232. Empty content leaves a store with no records, which reads
					// back as an empty array.
					int count = length > 16384 ? 16384 : length;
					rs.addRecord(content, offset, count);
					offset += count;
					length -= count;
				}
				completed = true;
			}
			finally
			{
				rs.closeRecordStore();
				if (!completed)
					RecordStore.deleteRecordStore(name);
			}
		}
		catch (RecordStoreException e)
		{
			throw new IOException(e.getMessage());
		}
    }

    public static void delete(String name) throws IOException {
        try
		{
			// A missing store is silently ignored, so delete works on names that were never
			// written.
			RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreException e)
		{
			throw new IOException(e.getMessage());
		}
    }
    
    public static String[] list() {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when the suite has no stores.
        return (stores != null) ? stores : EMPTY_LIST;
    }
}
