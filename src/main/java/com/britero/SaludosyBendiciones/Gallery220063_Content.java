/*
 * Photo screen for the Gallery220063/gallery_16 asset folder, its photo array and title.
 */
package com.britero.SaludosyBendiciones;

public class Gallery220063_Content extends PhotoContentActivity {

    public Gallery220063_Content() {
        super("Gallery220063/gallery_16", R.array.Gallery220063_photo_files, R.string.Gallery220063_activity_title);
    }
}
