/*
 * Photo screen for the Gallery208690/gallery_14 asset folder, its photo array and title.
 */
package com.britero.SaludosyBendiciones;

public class Gallery208690_Content extends PhotoContentActivity {

    public Gallery208690_Content() {
        super("Gallery208690/gallery_14", R.array.Gallery208690_photo_files, R.string.Gallery208690_activity_title);
    }
}
