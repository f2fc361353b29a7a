package com.zentania.sdk;

/*
 * Ring buffer holding the most recent timestamped log entries.
 */
class LogBuffer {

	/**
	 * Only the most recent 100 entries are kept; older ones are overwritten.
	 */
	private static final int MAX_ENTRIES = 100;
	private static final Object LOCK = new Object();
	private static LogBuffer instance = null;
	private String[] entries;
	private int nextIndex;

	// Cannot instantiate this class.
	private LogBuffer() {
		reset();
	}

	// Get a reference to the only instance of this class.
	static LogBuffer getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new LogBuffer();
			}
		}

		return instance;
	}

	// Reset buffer to an empty state.
	private void reset() {
		entries = new String[MAX_ENTRIES];
		nextIndex = 0;
	}

	synchronized void append(String entry) {
		// Each entry is prefixed with epoch milliseconds.
		entries[nextIndex] = System.currentTimeMillis() + " " + entry;
		if (nextIndex < MAX_ENTRIES - 1) {
			nextIndex++;
		} else {
			nextIndex = 0;
		}
	}

	// Return a string with the entire contents of the buffer or just the end
	// of it if it is not full.
	synchronized String readAll() {
		StringBuilder builder = new StringBuilder();
		boolean copyMore = true;

		// First copies from nextIndex to the end (oldest when wrapped), stopping at the first
		// empty slot, which means it has not wrapped yet.
		for (int i = nextIndex; i < MAX_ENTRIES && copyMore; i++) {
			if (entries[i] == null || entries[i].length() == 0) {
				copyMore = false;
			} else {
				builder.append(entries[i]);
				builder.append("\n");
			}
		}

		// Then copies from the start up to nextIndex - 1, the newest entries.
		for (int i = 0; i <= nextIndex - 1; i++) {
			if (entries[i] != null) {
				builder.append(entries[i]);
				builder.append("\n");
			}
		}

		return builder.toString();
	}
}
