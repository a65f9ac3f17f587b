package com.obteria.media;

/**
 * Mutable int box, initially 0 unless given a value.
 */
class IntHolder {
	private int value;

	IntHolder() {
		value = 0;
	}

	IntHolder(int value) {
		this.value = value;
	}

	int getValue() {
		return value;
	}

	/** The value read as a native handle. */
	int getHandle() {
		return value;
	}

	void setValue(int value) {
		this.value = value;
	}
}
