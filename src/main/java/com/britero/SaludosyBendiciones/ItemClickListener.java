package com.britero.SaludosyBendiciones;

/**
 * Told which grid cell was tapped; position is the adapter position (-1 when the cell has none).
 */
public interface ItemClickListener {
    /**
     * Check the position before indexing, since it can be -1.
     */
    void onItemClick(int position);
}
