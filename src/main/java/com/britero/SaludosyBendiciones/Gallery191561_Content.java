/*
 * Photo screen for the Gallery191561/gallery_13 asset folder, its photo array and title.
 */
package com.britero.SaludosyBendiciones;

public class Gallery191561_Content extends PhotoContentActivity {

    public Gallery191561_Content() {
        super("Gallery191561/gallery_13", R.array.Gallery191561_photo_files, R.string.Gallery191561_activity_title);
    }
}
