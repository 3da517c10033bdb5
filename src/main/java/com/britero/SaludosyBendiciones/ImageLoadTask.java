/*
 * Decodes one asset photo on a background thread and, back on the main thread, stores it in
 * ImageCache and shows it only if the view's tag still equals this path.
 */
package com.britero.SaludosyBendiciones;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an asset photo off the main thread, caches it and shows it in its ImageView, unless the
 * view has been given another path (its tag) meanwhile.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, BitmapDrawable> {
    private final ImageView target;
    private final String assetPath;
    private final Resources resources;

    public ImageLoadTask(ImageView target, String assetPath) {
        this.target = target;
        this.assetPath = assetPath;
        // Resources are taken here, on the creating thread, so doInBackground reads assets without
        // touching the view.
        this.resources = target.getResources();
    }

    @Override
    protected BitmapDrawable doInBackground(Void... params) {
        try (InputStream in = resources.getAssets().open(assetPath)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // A stream that is not an image decodes to null, so nothing gets cached or shown.
            return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(BitmapDrawable drawable) {
        if (drawable != null) {
            ImageCache.getInstance(target.getContext()).put(assetPath, drawable);
            // A view since tagged with another path keeps its image, while the decoded photo stays
            // cached for later.
            if (assetPath.equals(target.getTag())) {
                target.setImageDrawable(drawable);
            }
        }
    }
}
