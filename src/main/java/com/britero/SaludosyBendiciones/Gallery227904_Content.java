/*
 * Photo screen for the Gallery227904/gallery_5 asset folder, its photo array and title.
 */
package com.britero.SaludosyBendiciones;

public class Gallery227904_Content extends PhotoContentActivity {

    public Gallery227904_Content() {
        super("Gallery227904/gallery_5", R.array.Gallery227904_photo_files, R.string.Gallery227904_activity_title);
    }
}
