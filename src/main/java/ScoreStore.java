/*
 * Keeps four tables of three best times, each with a three-byte name; a lower time ranks higher
 * and 0 marks an empty slot. open zeroes the times, opens or creates the store named by the two
 * numbers, and loads its first record, keeping that record's id. insertScore edits the arrays in
 * memory, and save writes them back as one 96-byte record, adding it the first time and
 * overwriting it after that.
 */
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** Хранилище таблицы рекордов */
public final class ScoreStore {
	private long[][] scores = new long[4][3];
	private byte[][][] names = new byte[4][3][3];
	private RecordStore store = null;
	private int recordId = -1;
	/**
	 * 5 bytes for each of 12 times plus 3 for each of 12 names: 60 + 36 = 96.
	 */
	private byte[] buffer = new byte[48 + 48];
	private String storeName = null;

	public final void open(int prefix, int suffix) {
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 3; j++) {
				this.scores[i][j] = 0L;
			}
		}

		try {
			this.storeName = "" + prefix + suffix;
			this.store = RecordStore.openRecordStore(this.storeName, true);
		} catch (RecordStoreException e) {
			return;
		}

		this.recordId = -1;

		RecordEnumeration enumeration;
		try {
			enumeration = this.store.enumerateRecords(null, null, false);
		} catch (RecordStoreNotOpenException e) {
			return;
		}

		if (enumeration.numRecords() > 0) {

			byte[] record;
			try {
				record = enumeration.nextRecord();

				// Reading the record advances the enumeration, so it is reset to fetch the id of
				// that same first record; finally destroys it on each path.
				enumeration.reset();
				this.recordId = enumeration.nextRecordId();
			} catch (RecordStoreNotOpenException e) {
				return;
			} catch (InvalidRecordIDException e) {
				return;
			} catch (RecordStoreException e) {
				return;
			} finally {
				enumeration.destroy();
			}

			load(record);
		} else {
			enumeration.destroy();
		}
	}

	/*
	 * Распаковать таблицу из записи: по 5 байт на результат (младший байт первым), затем по 3 байта имени.
	 */
	private void load(byte[] data) {

		int i = 0;
		for (int j = 0; j < 4; j++) {

			for (int k = 0; k < 3; k++) {
				long value = 0L;

				long factor = 1L;
				for (int m = i; m < i + 5; m++) {
					// (b + 256) % 256 turns a signed byte into 0..255, low byte first; bytes 16,
					// 39, 0, 0, 0 give 16 + 39*256 = 10000.
					value += factor * ((data[m] + 256) % 256);
					factor <<= 8;
				}

				this.scores[j][k] = value;
				i += 5;
			}
		}

		for (int j = 0; j < 4; j++) {
			for (int k = 0; k < 3; k++) {
				for (int m = 0; m < 3; m++) {
					this.names[j][k][m] = data[(i++)];
				}
			}
		}
	}

	/**
	 * Times are in hundredths of a second: 12345 gives 123 s and 45, so the label is the name, two
	 * spaces, then 02:03.45. Empty slots give null.
	 */
	public final String[] getScoreLabels(int table) {
		String[] labels = new String[3];
		for (int i = 0; i < 3; i++) {
			if (this.scores[table][i] != 0L) {
				int j = (int) this.scores[table][i] / 100;
				int k = (int) this.scores[table][i] % 100;
				labels[i] = new String(this.names[table][i]) + " ";
				if (j / 60 < 10) {
					labels[i] = (labels[i] + " 0" + j / 60);
				} else {
					labels[i] = (labels[i] + " " + j / 60);
				}
				if (j % 60 < 10) {
					labels[i] = (labels[i] + ":0" + j % 60);
				} else {
					labels[i] = (labels[i] + ":" + j % 60);
				}

				if (k < 10) {
					labels[i] = (labels[i] + ".0" + k);
				} else {
					labels[i] = (labels[i] + "." + k);
				}
			} else {
				labels[i] = null;
			}
		}
		return labels;
	}

	public final void save() {
		int i = 0;
		for (int j = 0; j < 4; j++) {

			for (int k = 0; k < 3; k++) {
				long l = this.scores[j][k];
				for (int m = i; m < i + 5; m++) {
					this.buffer[m] = (byte) (l % 256L);
					l /= 256L;
				}
				i += 5;
			}
		}

		for (int j = 0; j < 4; j++) {
			for (int k = 0; k < 3; k++) {
				for (int m = 0; m < 3; m++) {
					this.buffer[i++] = this.names[j][k][m];
				}
			}
		}

		// The buffer is filled first, but nothing is written unless open obtained a store.
		if (this.store == null)
			return;
		if (this.recordId == -1) {
			try {
				this.recordId = this.store.addRecord(this.buffer, 0, this.buffer.length);
			} catch (RecordStoreNotOpenException e) {
				return;
			} catch (RecordStoreException e) {
				return;
			}
		} else
			try {
				this.store.setRecord(this.recordId, this.buffer, 0, this.buffer.length);
			} catch (RecordStoreNotOpenException e) {
				return;
			} catch (RecordStoreException e) {
				return;
			}
	}

	/** позиция для нового результата в таблице, 3 — результат в таблицу не попадает */
	public final int findSlot(int table, long time) {
		for (int i = 0; i < 3; i++) {
			// The first slot holding a larger time or nothing wins, so an equal time goes after
			// the existing one.
			if ((this.scores[table][i] > time) || (this.scores[table][i] == 0L)) {
				return i;
			}
		}
		return 3;
	}

	/** вставка результата в список */
	public final void insertScore(int table, byte[] name, long time)
    {
		int i;
		if ((i = this.findSlot(table, time)) != 3) {
			// The cap keeps the time within the int cast in getScoreLabels.
			if (time > 16777000L) {
				time = 16777000L;
			}

			// Shifts lower entries down one, dropping the third: [100, 200, 0] with 150 becomes
			// [100, 150, 200]; name needs at least three bytes.
			for (int j = 2; j > i; j--) {
				this.scores[table][j] = this.scores[table][(j - 1)];
				System.arraycopy(this.names[table][(j - 1)], 0, this.names[table][j], 0, 3);
			}

			this.scores[table][i] = time;
			for (int j = 0; j < 3; j++) {
				this.names[table][i][j] = name[j];
			}
		}
	}


	public final void deleteOldStores() {

		// Deletes each of this suite's record stores except the one with the excluded name,
		// ignoring failures.
		String[] storeNames = RecordStore.listRecordStores();
		for (int i = 0; storeNames != null && i < storeNames.length; i++) {
			if (storeNames[i].equals("GDTRStates"))
				continue;
			try {
				RecordStore.deleteRecordStore(storeNames[i]);
			} catch (RecordStoreException e) {
			}
		}
	}

	public final void close() {
		// Only a store that was opened is closed; failures are ignored.
		if (this.store != null)
			try {
				this.store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
	}
}
