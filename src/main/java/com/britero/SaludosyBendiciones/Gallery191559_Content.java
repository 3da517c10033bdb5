/*
 * Photo screen for the Gallery191559/gallery_11 asset folder, its photo array and title.
 */
package com.britero.SaludosyBendiciones;

public class Gallery191559_Content extends PhotoContentActivity {

    public Gallery191559_Content() {
        super("Gallery191559/gallery_11", R.array.Gallery191559_photo_files, R.string.Gallery191559_activity_title);
    }
}
