/*
 * Holds a track's label and numeric attributes and compares tracks by value, with hashCode built
 * from the same fields that equals checks.
 */
package com.obteria.media;

class TrackInfo {
	private String label;
	private int index;
	private int depth;
	private int slot;
	private int level;
	private float scale;
	private float weight;
	private float bias;
	private float rate;
	/** Language code of a media track; not part of equals or hashCode. */
	private String language;

	TrackInfo() {
		label = null;
		index = 0;
		depth = 0;
		slot = 0;
		level = 0;
		scale = 0;
		weight = 0;
		bias = 0;
		rate = 0;
	}

	/**
	 * The parameter order differs from the field order: depth comes before index, level before
	 * slot, and the floats arrive as weight, scale, rate, bias.
	 */
	TrackInfo(String label, int depth, int index, int level, int slot,
			float weight, float scale, float rate, float bias) {
		this.label = label;
		this.index = index;
		this.depth = depth;
		this.slot = slot;
		this.level = level;
		this.scale = scale;
		this.weight = weight;
		this.bias = bias;
		this.rate = rate;
	}

	String getLabel() {
		return label;
	}

	void setScale(float scale) {
		this.scale = scale;
	}

	void setIndex(int index) {
		this.index = index;
	}

	void setLabel(String label) {
		this.label = label;
	}

	int getIndex() {
		return this.index;
	}

	void setWeight(float weight) {
		this.weight = weight;
	}

	void setDepth(int depth) {
		this.depth = depth;
	}

	int getDepth() {
		return this.depth;
	}

	void setBias(float bias) {
		this.bias = bias;
	}

	void setSlot(int slot) {
		this.slot = slot;
	}

	int getSlot() {
		return this.slot;
	}

	void setRate(float rate) {
		this.rate = rate;
	}

	void setLevel(int level) {
		this.level = level;
	}

	int getLevel() {
		return this.level;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TrackInfo)) {
			return false;
		}
		TrackInfo that = (TrackInfo) other;
		// The other track's label must not be null, because equals is called on it. Floats are
		// compared with ==, so a NaN value never matches.
		return that.getLabel().equals(getLabel())
				&& that.getDepth() == getDepth()
				&& that.getIndex() == getIndex() && that.getLevel() == getLevel()
				&& that.getSlot() == getSlot()
				&& that.getWeight() == getWeight()
				&& that.getScale() == getScale()
				&& that.getRate() == getRate()
				&& that.getBias() == getBias();
	}

	float getScale() {
		return scale;
	}

	float getWeight() {
		return weight;
	}

	float getBias() {
		return bias;
	}

	@Override
	public int hashCode() {
		// Joins the fields with ###. Label en with depth 1 and every other value zero gives
		// en###1###0###0###0###0.0###0.0###0.0###0.0, and a null label becomes the text null
		// instead of failing.
		String value = getLabel() + "###" + getDepth() + "###" + getIndex()
				+ "###" + getLevel() + "###" + getSlot() + "###" + getWeight()
				+ "###" + getScale() + "###" + getRate() + "###" + getBias();
		return value.hashCode();
	}

	float getRate() {
		return rate;
	}

	String getLanguage() {
		return language;
	}

	void setLanguage(String language) {
		this.language = language;
	}

}
