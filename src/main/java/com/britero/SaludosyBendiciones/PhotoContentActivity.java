/*
 * Base for a gallery's photo screen: each subclass passes its asset folder, photo-file array and
 * title, and onCreate shows the photo at the intent's index_position. The photo comes from
 * ImageCache at once, or later from the ImageLoadTask it starts.
 */
package com.britero.SaludosyBendiciones;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * A gallery's photo screen: the photo at the "index_position" extra, under the gallery's title,
 * with Back to the gallery.
 */
public abstract class PhotoContentActivity extends AndromoActivity {
    private final String folder;
    private final int photoFilesId;
    private final int titleId;

    protected PhotoContentActivity(String folder, int photoFilesId, int titleId) {
        this.folder = folder;
        this.photoFilesId = photoFilesId;
        this.titleId = titleId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(titleId);
        String[] photoFiles = getResources().getStringArray(photoFilesId);
        // A missing extra means the first photo; an index outside the array leaves the view empty,
        // with no error.
        int position = getIntent().getIntExtra("index_position", 0);
        if (position >= 0 && position < photoFiles.length) {
            // Example: folder Gallery191556/gallery_7 and file a.jpg give the asset path
            // Gallery191556/gallery_7/a.jpg, which is also the cache key.
            String path = folder + "/" + photoFiles[position];
            ImageView photo = (ImageView) findViewById(R.id.photo);
            // The tag must be set before loading starts, because ImageLoadTask compares it with
            // its path when it finishes.
            photo.setTag(path);
            BitmapDrawable drawable = ImageCache.getInstance(this).loadDrawable(path, new ImageLoadTask(photo, path));
            // Null means the photo was not cached; the task just started sets the image once
            // decoded.
            if (drawable != null) {
                photo.setImageDrawable(drawable);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_content);
    }
}
