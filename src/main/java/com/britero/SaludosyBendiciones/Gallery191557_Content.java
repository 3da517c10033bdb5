/*
 * Photo screen for the Gallery191557/gallery_8 asset folder, its photo array and title.
 */
package com.britero.SaludosyBendiciones;

public class Gallery191557_Content extends PhotoContentActivity {

    public Gallery191557_Content() {
        super("Gallery191557/gallery_8", R.array.Gallery191557_photo_files, R.string.Gallery191557_activity_title);
    }
}
