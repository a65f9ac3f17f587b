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

	void setValue(int value) {
		this.value = value;
	}
}
