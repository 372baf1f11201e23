package com.galvinia.util.seekbar;

/**
 * Told the selected sub-range of a RangeSeekBar when the user moves a thumb.
 */
public interface RangeChangeListener<T extends Number> {

	void onRangeChanged(RangeSeekBar<T> bar, T selectedMin, T selectedMax);
}
