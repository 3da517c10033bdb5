/*
 * Photo screen for the Gallery191558/gallery_10 asset folder, its photo array and title.
 */
package com.britero.SaludosyBendiciones;

public class Gallery191558_Content extends PhotoContentActivity {

    public Gallery191558_Content() {
        super("Gallery191558/gallery_10", R.array.Gallery191558_photo_files, R.string.Gallery191558_activity_title);
    }
}
