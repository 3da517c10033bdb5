/*
 * Displays a grid of thumbnails built from a string array of asset file names and handles taps and
 * long-presses on them. A tap starts a content activity, looked up by class name, with the tapped
 * position. The long-press menu offers setting the matching asset as wallpaper or sharing it.
 * Setting a wallpaper first secures WRITE_EXTERNAL_STORAGE, then either copies the asset into the
 * public pictures folder and offers an ATTACH_DATA chooser, or streams it straight into
 * WallpaperManager. A broadcast receiver, registered in onCreate and released in onDestroy, reads
 * the shared wallpaperPending flag to confirm direct changes with a toast.
 */
package com.britero.SaludosyBendiciones;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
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

/**
 * Shows the gallery's photo thumbnails in a grid.
 */
public class Gallery227904 extends AndromoActivity implements ItemClickListener {

    /**
     * Chosen in onCreate from layoutMode: a GridLayoutManager with spanCount columns for grid
     * mode, a LinearLayoutManager otherwise.
     */
    protected RecyclerView.LayoutManager layoutManager;
    protected RecyclerView recyclerView;
    GalleryAdapter adapter;
    /**
     * Request code for the storage permission. It is set to 2 before asking, and
     * onRequestPermissionsResult only acts on code 2, so the two values must stay equal.
     */
    int pendingRequestCode;

    int themeId = -1;
    /**
     * Adapter position of the item whose wallpaper action is waiting on the permission answer. It
     * is read again in onRequestPermissionsResult, so it must be stored before any permission
     * request starts.
     */
    private int pendingPosition;
    /**
     * Static, so every instance of this activity shares one helper for deciding whether the parent
     * screen can be reached.
     */
    private final static AndromoActivity.ParentNavigationHelper parentHelper = new AndromoActivity.ParentNavigationHelper();

    private int spareIndex = -1;
    /**
     * True only between a direct WallpaperManager.setStream attempt and either its IOException or
     * the next wallpaper-changed broadcast. It tells the receiver whether a success toast belongs
     * to this screen.
     */
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Side length in pixels of each square thumbnail, computed in onCreate so that spanCount
     * columns fill the display width exactly.
     */
    private int columnWidth = 0;
    private int spanCount = 0;
    // 0 = list, 1 = grid
    private int layoutMode = 1;

    private Uri copyPhotoToGallery(int pos, boolean isWallpaper) {
        String path = getPhotoPath(pos);
        if (path != "") {
            Uri fileUri = Uri.parse(path);
            if (fileUri != null) {
                String fileName = fileUri.getLastPathSegment();
                // The type keeps the dot and runs from the last one, so "a.b.jpg" gives ".jpg"; a
                // name with no dot gives an empty type.
                String fileType = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
                String filePrefix = fileName;
                if (isWallpaper) {
                    filePrefix = "wallpaper";
                    if (fileName != null && !"".equals(fileName)) {
                        fileType = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
                    } else {
                        fileType = ".jpg";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        filePrefix = "image";
                        fileType = ".jpg";
                    }
                }
                File dir;
                // FROYO (API 8) introduced getExternalStoragePublicDirectory. Older releases build
                // the same Pictures subfolder from the storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // Android 2.2 and later method
                    dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Saludos y Bendiciones");
                } else {
                    // Android 2.1 and earlier method
                    dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Saludos y Bendiciones");
                }
                // mkdirs also creates any missing parent folders of the app's subfolder.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                String filePath = dir.getAbsolutePath();
                if (filePath != null) {
                    filePath = uniqueFileUrl(filePath, filePrefix, fileType);
                }
                File newPhoto = null;
                if (filePath != null) {
                    fileUri = Uri.parse(filePath);
                    if (fileUri != null) {
                        newPhoto = new File(fileUri.getPath());
                    }
                } else {
                    fileUri = null;
                }
                if (newPhoto != null) {
                    // Copy the photo to the new file, then notify the photo album that it has a new photo...
                    try {
                        // The copy must finish before the scan broadcast, so that the media
                        // scanner indexes a complete file.
                        copyAsset(getResources().getAssets().openFd(path), newPhoto);
                        // Asks the media scanner to index the new file so gallery apps and
                        // MediaStore can see it.
                        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        sendBroadcast(scanIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        newPhoto.delete();
                    }
                }
                return fileUri;
            }
        }
        return null;
    }

    /**
     * Find or insert a media entry for a file
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        String filePath = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=? ",
                new String[]{filePath}, null);
        if (c != null && c.moveToFirst()) {
            int id = c.getInt(c.getColumnIndex(MediaStore.MediaColumns._ID));
            c.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        } else {
            if (c != null) c.close();
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, filePath);
                return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
        }
        return null;
    }

    private static String uniqueFileUrl(String directory, String fileName, String fileType) {
        String altFileName = fileName + fileType;
        File newPhoto = new File(directory, altFileName);
        int seq = 0;
        while (newPhoto.exists()) {
            seq++;
            altFileName = fileName + seq + fileType;
            newPhoto = new File(directory, altFileName);
        }
        return "file://" + directory + File.separator + altFileName;
    }

    /**
     * Streams the asset into the destination file in 8 KiB chunks until read returns -1. Both
     * streams are closed in finally, and any IOException is printed and then rethrown so the
     * caller can clean up.
     */
    private static void copyAsset(AssetFileDescriptor srcFile, File destFile) throws IOException {
        final int BUFFER_SIZE = 8192; // 8K
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(srcFile.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(destFile));

            byte[] buffer = new byte[BUFFER_SIZE];
            while (true) {
                int count = in.read(buffer);
                if (count == -1) break;
                // Only count bytes are written, because the last read usually fills just part of
                // the buffer.
                out.write(buffer, 0, count);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Maps an adapter position to an asset path under the gallery folder, reading the photo_files
     * array on every call. An empty entry yields "", which every caller checks before using the
     * path. Positions come from the adapter, which draws from photo_index_files, so the two arrays
     * must list items in the same order and this one must be at least as long.
     */
    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery227904_photo_files);
        if (!"".equals(photoFiles[position])) {
            return "Gallery227904/gallery_5" +
                    "/" + photoFiles[position];
        }
        return "";
    }

    /**
     * Read once when the class loads, so a build flag change needs a new process to take effect.
     */
    private static boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();

    /**
     * On GINGERBREAD (API 9) and later, or whenever WallpaperHelper asks for it, the photo goes
     * through the "set as" chooser. Otherwise the asset stream is written straight into the system
     * wallpaper.
     */
    private void setAsWallpaper(int position) {
        if (wallpaperEnabled) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.useSetAsChooser()) {
                attachPhotoIntent(position);
            } else {
                // Older devices set the wallpaper directly
                String path = getPhotoPath(position);
                if (path != "") {
                    try {
                        // Set before setStream so that the wallpaper-changed broadcast this call
                        // causes finds the flag and shows the success toast.
                        wallpaperPending = true;
                        InputStream inps = getResources().getAssets().open(path);
                        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            wallpaperManager.setStream(inps);
                        } finally {
                            // The asset stream is closed even when setStream throws. That
                            // IOException still reaches the catch below, which clears the flag and
                            // shows the failure toast.
                            inps.close();
                        }
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", path);
                    } catch (IOException e1) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Copies the asset to shared storage under a "wallpaper" name and resolves a MediaStore
     * content Uri for it, because other apps need a Uri they can read. It then opens an
     * ATTACH_DATA chooser. If no app can handle that intent, it falls back to the system wallpaper
     * picker, or else to writing the asset stream directly.
     */
    private void attachPhotoIntent(int position) {
        if (wallpaperEnabled) {
            String path = getPhotoPath(position);
            if (path != "") {
                Uri fileUri = copyPhotoToGallery(position, wallpaperEnabled);
                Uri uri = findOrInsertMediaUri(this, new File(fileUri.getPath()));
                if (uri != null) {
                    Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(uri, "image/*");
                    intent.putExtra("mimeType", "image/*");
                    // Lets the chosen app read and write the MediaStore entry through this intent
                    // without holding storage permission itself.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK makes the chooser start as its own task instead of inside this
                    // activity's stack.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Photo", "Set picture as", path);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // First fallback when nothing handles ATTACH_DATA: the system wallpaper
                        // picker. The direct setStream path below is used only when no picker is
                        // available.
                        if (WallpaperHelper.hasWallpaperPicker()) {
                            WallpaperHelper.openWallpaperPicker(this);
                        } else {
                            try {
                                if (path != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream inps = getResources().getAssets().open(path);
                                        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        try {
                                            wallpaperManager.setStream(inps);
                                        } finally {
                                            inps.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Photo", "Set as wallpaper", path);
                                    } catch (IOException e1) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException n) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Static and true, so the share menu entry is always added and every thumbnail gets a context
     * menu listener.
     */
    private static boolean shareEnabled = true;

    /*
     * open item contents
     */
    @Override
    public final void onItemClick(int position) {
        Class<?> itemClass = null;
        try {
            itemClass = Class.forName("com.britero.SaludosyBendiciones.Gallery227904_Content");
            Intent intent = new Intent(this, itemClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            Navigator.startActivity(this, intent);
        } catch (
                ClassNotFoundException e
                )

        {
            // activity does not exist;
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery227904_activity_title);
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
        // Whether the parent screen can be reached is decided by the shared helper for this
        // activity.
        return parentHelper.isReachable(this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /*
     * onContextItemSelected is a callback for when items are selected in the
     * context Menu, which is the one that shows up when
     * you 'long-click' on an items
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    // Set as wallpaper
                    // Check if we have write permission
                    pendingRequestCode = 2;
                    // Stored before the permission check because the grant arrives later through
                    // onRequestPermissionsResult, which needs to know which photo to use.
                    pendingPosition = position;
                    int permissionCheck = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // The platform returns true here after the user has denied the permission
                        // once. In that case a dialog explains the request, and only its OK button
                        // goes on to ask. Cancel leaves the action dropped.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                            String permissionRationale = getString(R.string.file_save_permission_request);
                            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // If the "OK" button was clicked, request the permission.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        ActivityCompat.requestPermissions(Gallery227904.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                }
                            };
                            // Show a dialog describing the permission and request it
                            new AlertDialog.Builder(this)
                                    .setMessage(permissionRationale)
                                    .setPositiveButton(android.R.string.ok, clickListener)
                                    .setNegativeButton(android.R.string.cancel, clickListener)
                                    .create().show();

                        } else {

                            // The literal 2 must match both pendingRequestCode and the code
                            // onRequestPermissionsResult checks.
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    2);
                        }
                    } else {
                        // Permission is already held, so the wallpaper is set at once without a
                        // round trip.
                        setAsWallpaper(pendingPosition);
                    }
                }
                return true;
            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    // Share Action
                    if (shareEnabled) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        // The type is always image/jpeg, whatever the asset's extension.
                        shareIntent.setType("image/jpeg");
                        String path = getPhotoPath(position);
                        if (path != "") {
                            // The asset path is appended to the app's FileAssetProvider authority,
                            // so the photo is shared straight from the assets without copying it
                            // to storage first.
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.britero.SaludosyBendiciones.provider.FileAssetProvider/" + path));
                            shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                        } else {
                            shareIntent = null;
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        this.registerReceiver(this.wallpaperReceiver, filter);

        // The theme id is fetched only once per activity instance.
        if (themeId == -1) {
            themeId = PreferenceHelper.getThemeId(this);
        }
        setToolbarTitle(R.string.Gallery227904_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            columnWidth = Math.min(display.getWidth()/3,display.getHeight()/3);
            spanCount=display.getWidth()/columnWidth;
            // Integer division truncates, so a fractional column count is compared against the
            // exact quotient and bumped up by one when anything is left over.
            if (spanCount<display.getWidth()/(double)columnWidth) spanCount++;
            // calculate
            columnWidth = display.getWidth()/spanCount;
            recyclerView.setHasFixedSize(true);
            switch (layoutMode) {
                case 0 : layoutManager = new LinearLayoutManager(this);
                    break;
                case 1: layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                default : layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);
            // The adapter receives this activity as the click listener, so taps come back to
            // onItemClick.
            adapter = new GalleryAdapter(this, columnWidth, this);
            // Spacing is added only in grid mode. A list layout has no columns to separate.
            if (layoutMode == 1) recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
            recyclerView.setAdapter(adapter);
        }

        // Get ad section layout
        LinearLayout galleryAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Create and load ad
        AdBannerHelper.loadBanner(this, galleryAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the same layout used in onCreate, once the deferred ad load is
        // triggered.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /*
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate. Skipping it would leak the receiver past this
        // activity's lifetime.
        unregisterReceiver(this.wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /*
     * Perform any final cleanup before an activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsWallpaper(pendingPosition);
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
     * Runs for every wallpaper change on the device, whatever its source. It shows the success
     * toast only while wallpaperPending is set, then clears the flag so one attempt gives at most
     * one toast. The chooser path never sets the flag, so wallpapers applied through another app
     * show no toast here.
     */
    private class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /*
     * public static class GalleryAdapter - GalleryAdapter
     *
     */

    public static final class GalleryAdapter extends RecyclerView.Adapter  {
        private ImageCache imageLoader = null;
        private final LayoutInflater inflater;
        Resources resources;
        /**
         * Thumbnails come from this index array, while the wallpaper and share actions use
         * photo_files at the same position.
         */
        int photoFilesArrayId = R.array.Gallery227904_photo_index_files;
        String[] photoFiles;
        private int thumbSize;
        private ItemClickListener listener;

        public GalleryAdapter(final Context context, int thumbSize, ItemClickListener listener) {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = resources.getStringArray(photoFilesArrayId);
            this.thumbSize = thumbSize;
            this.listener = listener;
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ThumbnailHolder h = (ThumbnailHolder) holder;
            if (h != null) {
                if (h.thumbnail != null) {
                    String path = "Gallery227904/gallery_5" + "/" + photoFiles[position];
                    ImageLoadTask task = new ImageLoadTask(h.thumbnail, path);
                    h.thumbnail.setTag(path);
                    BitmapDrawable image = imageLoader.loadDrawable(path, task);
                    if (image != null) {
                        h.thumbnail.setImageDrawable(image);
                        h.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // create a new view
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
            return new ThumbnailHolder(view, thumbSize, listener);
        }

        /**
         * Holds one thumbnail cell. Taps are forwarded as positions to the ItemClickListener. The
         * long-press menu is built only when wallpaper or share is enabled.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public ThumbnailHolder(View itemView, int size, ItemClickListener listener) {
                super (itemView);
                clickListener = listener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled) itemView.setOnCreateContextMenuListener(this);
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                // Forces the image into a size × size square, so every cell matches the column
                // width computed in onCreate.
                if (thumbnail!=null) thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            }

            @Override
            public final void onClick(View view) {
                if (clickListener!=null)
                {
                    // getAdapterPosition returns -1 when the holder is no longer bound, and that
                    // value is passed on to the listener unchanged.
                    final int position = getAdapterPosition();
                    clickListener.onItemClick(position);
                }

            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Create the context menu for the menu item that was clicked...
                final int position = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled) {
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled) {
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }
}
