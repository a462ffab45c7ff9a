package game;

import javax.microedition.rms.RecordStore;

/**
 * One open record store. Failures are printed and swallowed, so callers see no checked exception;
 * a failed getRecord returns null.
 */
public class RecordStorage {
	private RecordStore store;

	/** Opens the store, creating it when missing. */
	public RecordStorage(String name) {
		try {
			store = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public byte[] getRecord(int id) {
		try {
			return store.getRecord(id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public void setRecord(int id, byte[] data, int offset, int length) {
		try {
			store.setRecord(id, data, offset, length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addRecord(byte[] data, int offset, int length) {
		try {
			store.addRecord(data, offset, length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Deletes the named store; a missing store is no error. */
	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
		}
	}
}
