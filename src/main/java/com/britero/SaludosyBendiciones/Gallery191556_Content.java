/*
 * Photo screen for the Gallery191556/gallery_7 asset folder, its photo array and title.
 */
package com.britero.SaludosyBendiciones;

public class Gallery191556_Content extends PhotoContentActivity {

    public Gallery191556_Content() {
        super("Gallery191556/gallery_7", R.array.Gallery191556_photo_files, R.string.Gallery191556_activity_title);
    }
}
