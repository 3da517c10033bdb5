package com.britero.SaludosyBendiciones;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery191559 extends AndromoActivity implements ItemClickListener {
    private static final int MY_PERMISSIONS_REQUEST_SET_WALLPAPER = 2;
    /**
     * These static flags are read once when the class loads and are shared by every instance and
     * view holder.
     */
    private static boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    private static AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();
    PhotoAdapter adapter;
    int themeId = -1, pendingRequestCode;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    private int pendingItemId;
    private int lastPosition = -1;
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
    private int columnWidth = 0;
    private int spanCount = 0;
    private int layoutType = 1;

    /**
     * Queries the media store to find Uri for the picture given by the file path.
     */
    private static Uri findMediaStoreUri(Context context, File file) {
        // Query the media store to find out if there is already an entry for the given file name.
        String path = file.getAbsolutePath();
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{path}, null);

        // A row matching the absolute path is reused, which prevents duplicate media store entries
        // for the same file.
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
            c.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else if (file.exists()) {
            // No entry found in the media store but the file still exists -> create new entry.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            if (c != null) c.close();
            // Registers the file by its DATA path. The returned URI can be null if the insert is
            // rejected.
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            // File doesn't exist -> unable to create media store entry.
            if (c != null) c.close();
            return null;
        }
    }

    /**
     * Builds a Uri string for a picture file based on a given prefix string and a postfix (file name extension).
     * <p/>
     * Numerals will be inserted between the prefix and the postfix as necessary to make the
     * file name unique.
     */
    private static String buildUniqueFileUri(String path, String prefix, String postfix) {
        // Get a name for the new file.
        String fileName = prefix + postfix;
        // Make sure the file name is unique - and come up with one if it is already in use.
        File pictureFile = new File(path, fileName);
        // Appends 1, 2, 3, and so on until a free name is found. With prefix "wallpaper" and
        // postfix ".jpg" this tries wallpaper.jpg, then wallpaper1.jpg, wallpaper2.jpg, and so on,
        // so existing files are never overwritten.
        int counter = 0;
        while (pictureFile.exists()) {
            counter++;
            fileName = prefix + counter + postfix;
            pictureFile = new File(path, fileName);
        }
        return "file://" + path + File.separator + fileName;
    }

    /**
     * Copies an asset to a given target file.
     */
    private static void copyAssetToFile(AssetFileDescriptor afd, File target) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        // Copies in 8 KiB chunks. A read of -1 marks the end of the asset.
        byte[] buffer = new byte[8 * 1024];
        try {
            in = new BufferedInputStream(afd.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(target));

            int len;
            while ((len = in.read(buffer)) != -1)
                out.write(buffer, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after logging, so that saveImageFromAssets is the one to
            // handle the failure.
            throw e;
        } finally {
            try {
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery191559_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Handle the context menu actions of the list items.
        if (id != -1) {
            // Group ids 1 and 3 are the ones added in PhotoViewHolder.onCreateContextMenu, and the
            // item id is the adapter position. Group 2 is accepted but does nothing.
            switch (item.getGroupId()) {
                case 1:
                    if (wallpaperEnabled) {
                        // Pending "Set wallpaper" action that needs permission.
                        pendingRequestCode = MY_PERMISSIONS_REQUEST_SET_WALLPAPER;
                        // The item is remembered because the permission result arrives later in a
                        // separate callback, which then sets this item as wallpaper.
                        pendingItemId = id;
                        // Check if we have the permission needed to set wallpaper.
                        int permissionCheck = ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                // Explain the need for the permission.
                                String rationale = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener =
                                        new DialogInterface.OnClickListener() {
                                            public final void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_POSITIVE)
                                                    ActivityCompat.requestPermissions(Gallery191559.this,
                                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                            pendingRequestCode);
                                            }
                                        };
                                new AlertDialog.Builder(this).setMessage(rationale)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener).create().show();
                            } else
                                // Request the permission. The result will be received in onRequestPermissionResult().
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_SET_WALLPAPER);
                        } else {
                            // We already have the permission, just go ahead.
                            setAsWallpaper(pendingItemId);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (shareEnabled) {
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            // Set the MIME type
                            shareIntent.setType("image/jpeg");
                            // Get the asset path of the photo.
                            String path = getPhotoPath(id);
                            if (path != "") {
                                // Add the URI to the Intent.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.britero.SaludosyBendiciones.provider.FileAssetProvider/" + path));
                                // Wrap the Intent in a chooser.
                                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            } else {
                                shareIntent = null;
                            }
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else
            return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register the broadcast receiver to listen to wallpaper-set notifications.
        final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Paired with unregisterReceiver in onDestroy. Moving either call to another lifecycle
        // method would leak the receiver or unregister it twice.
        registerReceiver(wallpaperReceiver, wallpaperFilter);
        // -1 marks a theme id that has not been loaded yet.
        if (themeId == -1)
            themeId = PreferenceHelper.getThemeId(this);
        setToolbarTitle(R.string.Gallery191559_activity_title);
        // Configure the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Determine maximal screen width and height.
            Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            int maxWidth = display.getWidth();
            int maxHeight = display.getHeight();
            // Determine width of one cell.
            columnWidth = Math.min(maxWidth / 3, maxHeight / 3);
            // Determine how many columns we can fit into that space.
            spanCount = maxWidth / columnWidth;
            // Rounds the column count up rather than down. At 1000x1920 px the cell width is
            // min(333, 640) = 333, and 1000/333 gives 3 columns. Since 3 < 3.003, the count
            // becomes 4, and the final cell width is 1000/4 = 250. At 1080x1920 the division is
            // exact, so the result stays 3 columns of 360.
            if (spanCount < (double) maxWidth / (double) columnWidth)
                spanCount++;
            // Determine cell width based on actual number of columns.
            columnWidth = maxWidth / spanCount;

            // Fixed size is allowed because every cell has the same square size, computed from
            // columnWidth.
            recyclerView.setHasFixedSize(true);
            // Initialize LayoutManager
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            // Set LayoutManager
            recyclerView.setLayoutManager(layoutManager);
            // Set adapter with given column width.
            adapter = new PhotoAdapter(this, columnWidth, this);
            // Spacing is only added between grid cells, never to a linear list.
            if (layoutType == 1)
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            recyclerView.setAdapter(adapter);
        }
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_SET_WALLPAPER:
                // An empty result array means the request was interrupted, and it is treated like
                // a denial, so nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    // Permission was granted, we can set the wallpaper image.
                    setAsWallpaper(pendingItemId);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Save image from assets to pictures folder.
     */
    private Uri saveImageFromAssets(int photoIndex, boolean isWallpaper) {
        Uri uri = null;
        String path = getPhotoPath(photoIndex);
        if (path != "") {
            uri = Uri.parse(path);
            if (uri != null) {
                String fileName = uri.getLastPathSegment();
                // A name without a dot gives an empty postfix.
                String extension = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
                String prefix;
                String postfix;
                if (isWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        prefix = "wallpaper";
                        postfix = ".jpg";
                    } else {
                        prefix = "wallpaper";
                        postfix = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        prefix = "image";
                        postfix = ".jpg";
                    } else {
                        // The whole file name, extension included, becomes the prefix, so "a.jpg"
                        // is saved as "a.jpg.jpg" or "a.jpg1.jpg".
                        prefix = fileName;
                        postfix = extension;
                    }
                }
                File picDir = null;
                // Picks the public Pictures directory. Files are written into an app-named
                // subfolder, which is created if it is missing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    picDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Saludos y Bendiciones");
                } else {
                    picDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Saludos y Bendiciones");
                }
                if (!picDir.exists()) {
                    picDir.mkdirs();
                }
                fileName = picDir.getAbsolutePath();
                uri = null;
                if (fileName != null) {
                    // Build a unique name for the target file
                    String uniqueFileUri = buildUniqueFileUri(fileName, prefix, postfix);
                    if (uniqueFileUri != null) {
                        uri = Uri.parse(uniqueFileUri);
                    }
                    File pictureFile = null;
                    if (uri != null) {
                        pictureFile = new File(uri.getPath());
                    }
                    if (pictureFile != null) {
                        try {
                            // AssetManager.openFd only works for assets stored uncompressed in the
                            // package, so the photo assets must be packaged that way. An
                            // IOException here is logged, and the URI of the uncopied target is
                            // still returned.
                            copyAssetToFile(getResources().getAssets().openFd(path), pictureFile);
                            // Asks the media scanner to index the new file so that gallery apps
                            // and the media store can see it.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                        } catch (IOException e) {
                            e.printStackTrace();
                            pictureFile.delete();
                        }
                    }
                }
            }
        }
        return uri;
    }

    /**
     * Get path for asset at given position in the photo index.
     */
    private String getPhotoPath(int id) {
        // The position is an index into Gallery191559_photo_files, while the adapter draws from
        // Gallery191559_photo_index_files. Both arrays must have the same length and order, or the
        // wrong photo is used. A position outside the array throws ArrayIndexOutOfBoundsException.
        String[] photoFiles = getResources().getStringArray(R.array.Gallery191559_photo_files);
        String fileName = photoFiles[id];
        if (!"".equals(fileName))
            return "Gallery191559/gallery_11/" + fileName;
        else
            return "";
    }

    /**
     * Set photo at given position as wallpaper.
     *
     * @param photoIndex index of the photo in the photo index
     */
    private void setAsWallpaper(int photoIndex) {
        if (wallpaperEnabled == false) return;
        // From API 9 on, or whenever the helper asks for it, the photo is handed to other apps
        // through ATTACH_DATA. The direct WallpaperManager path is used only below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) {
            setAsPicture(photoIndex);
        } else {
            // get path for selected photo; return if there is no photo attached
            String filePath = getPhotoPath(photoIndex);
            if (filePath != "") {
                InputStream in;
                try {
                    // Specify flag that says that we are waiting for the WALLPAPER_CHANGED broadcast.
                    wallpaperPending = true;

                    // Open file
                    in = getResources().getAssets().open(filePath);
                    // Set wallpaper
                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                    try {
                        wallpaperManager.setStream(in);
                    } finally {
                        in.close();
                    }

                    // record analytics and return to activity
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Photo", "Set as wallpaper", filePath);
                } catch (IOException e) {
                    // Error: de-sync our pending flag since we didn't get the broadcast we were waiting for.
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Set photo at given position as picture.
     *
     * @param photoIndex index of the photo in the photo index
     */
    private void setAsPicture(int photoIndex) {
        if (wallpaperEnabled == false) return;
        // get path for selected photo; return if there is no photo attached
        String filePath = getPhotoPath(photoIndex);
        if (filePath != "") {
            // Save the photo to the pictures folder so that other applications can use it.
            Uri savedUri = saveImageFromAssets(photoIndex, wallpaperEnabled);
            File savedFile = new File(savedUri.getPath());
            Uri mediaUri = findMediaStoreUri(this, savedFile);
            if (mediaUri != null) {
                // Build intent for "set as" event
                Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(mediaUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                // Grants the receiving app access to the media store URI it is given.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                // Always show an application chooser.
                Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // Needed because the chooser is started as a new task.
                chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // record analytics and return to activity
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Photo", "Set picture as", filePath);

                try {
                    // If no app handles ATTACH_DATA, the helper's fallback is used when available.
                    // Otherwise the asset is set directly as the wallpaper.
                    startActivity(chooserIntent);
                } catch (ActivityNotFoundException e) {
                    // no activity found to handle ATTACH_DATA -> fall back
                    if (WallpaperHelper.hasWallpaperPicker()) {
                        WallpaperHelper.openWallpaperPicker(this);
                    } else {
                        try {
                            if (filePath != "") {
                                InputStream in;
                                try {
                                    // Specify flag that says that we are waiting for the WALLPAPER_CHANGED broadcast.
                                    wallpaperPending = true;

                                    // Open file
                                    in = getResources().getAssets().open(filePath);

                                    // Set wallpaper
                                    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                    try {
                                        wallpaperManager.setStream(in);
                                    } finally {
                                        in.close();
                                    }

                                    // record analytics and return to activity
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Photo", "Set as wallpaper", filePath);
                                } catch (IOException e1) {
                                    // Error: de-sync our pending flag since we didn't get the broadcast we were waiting for.
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (NullPointerException npe) {
                        }
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        try {
            // Start detail activity for corresponding item (if there is a detail activity)
            final Class detailClass = Class
                    .forName("com.britero.SaludosyBendiciones.Gallery191559_Content");
            // CLEAR_TOP brings back an existing detail activity instead of stacking another. The
            // detail screen reads the position from "index_position".
            Intent intent = new Intent(this, detailClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            Navigator.startActivity(Gallery191559.this, intent);
        } catch (final ClassNotFoundException cnfe) {
            return;
        }
    }

    /**
     * Adapter for Photo-RecyclerView
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        int photoFilesResId = R.array.Gallery191559_photo_index_files;
        String[] photoFiles;
        Resources resources;
        private ImageCache imageCache = null;
        private final LayoutInflater inflater;
        private int thumbnailSize;
        private ItemClickListener clickListener;

        /**
         * Instantiate adapter for Photo-RecyclerView
         */
        public PhotoAdapter(Context context, int thumbnailWidth, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoFilesResId);
            this.thumbnailSize = thumbnailWidth;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
            if (viewHolder == null) return;
            if (viewHolder.thumbnail == null) return;
            String filePath = "Gallery191559/gallery_11/" + photoFiles[position];
            ImageLoadTask task = new ImageLoadTask(viewHolder.thumbnail, filePath);
            // The tag records which path this recycled view currently expects, so a load that
            // finishes late for an earlier path can be told apart.
            viewHolder.thumbnail.setTag(filePath);
            BitmapDrawable image = imageCache.loadDrawable(filePath, task);
            if (image != null) {
                viewHolder.thumbnail.setImageDrawable(image);
                // The image was cached, so the load task must not update the view.
                viewHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
            return new PhotoViewHolder(view, thumbnailSize, clickListener);
        }

        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            /**
             * Instantiate view holder for item layout.
             */
            public PhotoViewHolder(View itemView, int thumbnailSize, ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // The context menu is registered only when at least one of its actions can appear.
                if (wallpaperEnabled || shareEnabled)
                    itemView.setOnCreateContextMenuListener(this);
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                // Set size of thumbnail to width computed based on number of columns
                if (thumbnail != null) {
                    // Width and height are equal, so the thumbnails are square and match the
                    // computed column width.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
                    thumbnail.setLayoutParams(layoutParams);
                }
            }

            /**
             * Handle a click on an item.
             */
            @Override
            public final void onClick(View v) {
                if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
            }

            /**
             * Create context menu for item click.
             */
            @Override
            public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Get item ID for this item
                int itemId = getAdapterPosition();
                // The group ids 1 (wallpaper) and 3 (share) are what onContextItemSelected
                // switches on. The item id carries the adapter position.
                contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled)
                    contextMenu.add(1, itemId, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled)
                    contextMenu.add(3, itemId, 0, R.string.photo_context_menu_share);
            }
        }
    }

    /**
     * BroadcastReceiver that listens for wallpaper-set events and displays a Toast when the wallpaper was set.
     */
    final class WallpaperSetReceiver extends BroadcastReceiver {
        private WallpaperSetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // ACTION_WALLPAPER_CHANGED fires for any wallpaper change, so the toast depends on the
            // pending flag. Clearing the flag limits it to one toast per request.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
