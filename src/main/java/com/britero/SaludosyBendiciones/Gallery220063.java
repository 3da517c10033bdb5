/*
 * Shows a grid of photo thumbnails taken from the app's bundled assets, and lets the user open a
 * photo, share it, or set it as the wallpaper. onCreate works out the thumbnail size from the
 * display, builds the RecyclerView with ThumbnailAdapter, and registers a receiver for
 * wallpaper-change broadcasts. A tap starts the detail activity with the item position. Long-press
 * menu items carry the position as their item id and the action as their group id. Setting a
 * wallpaper needs write-storage permission first, so pendingPhotoIndex holds the chosen photo
 * until the permission result arrives. The wallpaperPending flag ties this activity's own
 * setStream calls to the success toast that the receiver shows.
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
 * Implements ItemClickListener so that each ThumbnailHolder can report taps back to onItemClick
 * with its adapter position.
 */
public class Gallery220063 extends AndromoActivity implements ItemClickListener
{
    /**
     * -1 means the theme has not been loaded yet; onCreate fills it from PreferenceHelper.
     */
    int themeId = -1;
    private int lastIndex = -1;
    /**
     * Set to true just before a direct WallpaperManager.setStream call and cleared on IOException
     * or by the receiver, so only a change this activity asked for produces the success toast.
     */
    private boolean wallpaperPending = false;

    /**
     * Registered in onCreate and unregistered in onDestroy; unregisterReceiver needs this same
     * instance.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * A non-static inner class so it can read and clear the activity's wallpaperPending flag.
     */
    final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        private WallpaperChangeReceiver()
        {
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // WALLPAPER_CHANGED also arrives when other apps change the wallpaper; the flag keeps
            // those broadcasts from showing a toast.
            if (wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * thumbnailSize and columnCount are both computed in onCreate from the display; layoutMode 1
     * selects a grid with spacing, and any other value falls back to a vertical list.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    private int layoutMode = 1;

    /**
     * These are static because the static ThumbnailHolder reads them to decide whether to attach a
     * context menu and which entries to add.
     */
    private static boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    private static ParentNavigationHelper parentHelper = new ParentNavigationHelper();

    /**
     * Stored in a field because the rationale dialog's listener reads it later, when the user
     * presses OK.
     */
    int permissionRequestCode;
    /**
     * The photo position waiting for the storage permission; onRequestPermissionsResult uses it
     * once the permission is granted.
     */
    private int pendingPhotoIndex;
    ThumbnailAdapter adapter;

    private Uri saveWallpaperFile(int index, boolean wallpaper)
    {
        Uri assetUri = null;
        String photoAssetPath = getPhotoAssetPath(index);
        if (photoAssetPath != "")
        {
            assetUri = Uri.parse(photoAssetPath);
            if (assetUri != null)
            {
                String fileName = assetUri.getLastPathSegment();
                // The extension keeps its dot: "abc.png" gives ".png", and a name without a dot
                // gives an empty extension.
                String extension = fileName != null && fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";

                if (wallpaper)
                {
                    if (fileName != null && !"".equals(fileName))
                    {
                        extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
                        fileName = "wallpaper";
                    }
                    else
                    {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    }
                }
                else
                {
                    if (fileName == null || "".equals(fileName))
                    {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }

                // Find the SD folder
                File sdCardDirectory = null;
                // Both branches name the same subfolder; older platforms build the Pictures path
                // by hand from the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) // Android 2.2 or greater
                    sdCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Saludos y Bendiciones");
                else
                {
                    sdCardDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Saludos y Bendiciones");
                }

                // Creates any missing parent folders so that the copy below has a folder to write
                // into.
                if (!sdCardDirectory.exists())
                {
                    sdCardDirectory.mkdirs();
                }

                String storeAtFolderPath = sdCardDirectory.getAbsolutePath();

                // Create a file to save the image
                if (storeAtFolderPath != null)
                    storeAtFolderPath = uniqueFileUrl(storeAtFolderPath, fileName, extension);

                File pictureFile = null;
                Uri newUri = null;
                if (storeAtFolderPath != null)
                {
                    newUri = Uri.parse(storeAtFolderPath);
                    if (newUri != null)
                    {
                        pictureFile = new File(newUri.getPath());
                    }
                }

                if (pictureFile != null)
                {
                    try
                    {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // APK. On an IOException the partial file is deleted, but newUri is still
                        // returned.
                        copyStream(getResources().getAssets().openFd(photoAssetPath), pictureFile);
                        // Asks the media scanner to index the new file so that gallery and picker
                        // apps can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pictureFile.delete();
                    }
                }
                return newUri;
            }
        }
        return null;
    }

    /**
     * On platforms below Gingerbread, unless WallpaperHelper asks for the chooser, the asset
     * stream goes straight to WallpaperManager; every other case goes through setPictureAs and the
     * "set as" chooser.
     */
    private void setAsWallpaper(int index)
    {
        if (!wallpaperEnabled)
            return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser())
        {
            String photoAssetPath = getPhotoAssetPath(index);
            if (photoAssetPath != "")
            {
                try
                {
                    // Set before setStream so that the WALLPAPER_CHANGED broadcast caused by this
                    // call finds the flag already true.
                    wallpaperPending = true;
                    InputStream is = getResources().getAssets().open(photoAssetPath);
                    try
                    {
                        WallpaperManager.getInstance(this).setStream(is);
                    }
                    finally
                    {
                        is.close();
                    }
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
                }
                catch (IOException e)
                {
                    wallpaperPending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        {
            setPictureAs(index);
        }
    }

    /**
     * Finds the MediaStore row whose DATA column equals the file's absolute path and returns its
     * content Uri; for example, id 42 gives EXTERNAL_CONTENT_URI/42. If there is no row and the
     * file exists, it inserts a row holding only DATA and returns the new Uri; otherwise it
     * returns null. The cursor is closed on each of the three paths.
     */
    private static Uri insertMediaFile(final Context context, final File file)
    {
        final ContentResolver resolver = context.getContentResolver();
        final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String filePath = file.getAbsolutePath();

        Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ", new String[] { filePath }, null);

        if (cursor != null && cursor.moveToFirst())
        {
            final int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            final Uri uri = Uri.withAppendedPath(contentUri, String.valueOf(id));
            cursor.close();
            return uri;
        }
        else if (file.exists())
        {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            if (cursor != null)
                cursor.close();
            return resolver.insert(contentUri, values);
        }
        else
        {
            if (cursor != null)
                cursor.close();
            return null;
        }
    }

    /**
     * Saves the asset to public storage, turns the file into a MediaStore content Uri, and offers
     * it through an ACTION_ATTACH_DATA chooser. If no activity can handle the chooser, it falls
     * back to the system wallpaper picker when one exists, and otherwise sets the asset directly
     * through WallpaperManager.
     */
    private void setPictureAs(int index)
    {
        if (!wallpaperEnabled)
            return;

        String photoAssetPath = null;
        Uri newUri = null;

        photoAssetPath = getPhotoAssetPath(index);
        if (photoAssetPath != "")
        {
            // wallpaperEnabled is always true here because of the early return, so the saved copy
            // is always named "wallpaper" plus a number if needed.
            newUri = saveWallpaperFile(index, wallpaperEnabled);

            Uri contentUri = insertMediaFile(this, new File(newUri.getPath()));
            Intent intent = null;
            if (contentUri != null)
            {
                intent = new Intent(Intent.ACTION_ATTACH_DATA);
                intent.setDataAndType(contentUri, "image/*");
                intent.putExtra("mimeType", "image/*");
                // The receiving app gets access to the content Uri only through these grant flags.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                // The flag is added to the chooser intent itself, after wrapping.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                getActivityTitleForAnalytics();
                Analytics.trackEvent("Photo", "Set picture as", photoAssetPath);

                try
                {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e)
                {
                    // Reached only when startActivity finds no activity for the chooser.
                    if (WallpaperHelper.hasWallpaperPicker())
                    {
                        WallpaperHelper.openWallpaperPicker(this);
                    }
                    else
                    {
                        try
                        {
                            if (photoAssetPath != "")
                            {
                                try
                                {
                                    // As in setAsWallpaper, the flag is raised before setStream so
                                    // the resulting broadcast shows the success toast.
                                    wallpaperPending = true;
                                    InputStream is = getResources().getAssets().open(photoAssetPath);
                                    try
                                    {
                                        WallpaperManager.getInstance(this).setStream(is);
                                    }
                                    finally
                                    {
                                        is.close();
                                    }

                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Photo", "Set as wallpaper", photoAssetPath);
                                }
                                catch (IOException e2)
                                {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        catch (NullPointerException ex)
                        {
                        }
                    }
                }
            }
        }
    }

    private static String uniqueFileUrl(String directory, String name, String extension)
    {
        int version = 0;
        String result = name + extension;
        File candidateFile = new File(directory, result);
        while (candidateFile.exists())
        {
            version++;
            result = name + version + extension;
            candidateFile = new File(directory, result);
        }
        return "file://" + directory + File.separator + result;
    }

    /**
     * Copies the asset in 8 KB buffered chunks, closes both streams in finally, and rethrows any
     * IOException after printing it, so the caller can remove the partial file.
     */
    private static void copyStream(AssetFileDescriptor sourceAsset, File destFile) throws IOException
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try
        {
            byte[] buffer = new byte[8192];
            inputStream = new BufferedInputStream(sourceAsset.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(destFile));
            // n starts at 0, so the first write copies nothing; the loop then writes each block
            // that was read until read returns -1 at the end of the stream.
            for (int n = 0; n != -1; n = inputStream.read(buffer))
                outputStream.write(buffer, 0, n);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Full-size photo names come from photo_files, while the adapter shows thumbnails from
     * photo_index_files, so the two arrays must line up by position. An empty entry gives "", and
     * an index outside the array throws ArrayIndexOutOfBoundsException.
     */
    private String getPhotoAssetPath(int index)
    {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery220063_photo_files);
        if (!"".equals(photoFiles[index]))
            return "Gallery220063" + "/" + "gallery_16" + "/" + photoFiles[index];
        return "";
    }

    /**
     * Loads the detail activity class by name and passes the tapped position as "index_position".
     * CLEAR_TOP reuses an existing instance in the task. If the class is absent, the exception is
     * swallowed and the tap does nothing.
     */
    @Override
    public final void onItemClick(final int position)
    {
        try
        {
            Class<?> contentActivityClass = Class.forName("com.britero.SaludosyBendiciones.Gallery220063_Content");
            Intent intent = new Intent(Gallery220063.this, contentActivityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            Navigator.startActivity(Gallery220063.this, intent);
        }
        catch (ClassNotFoundException e)
        {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Gallery220063_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Class names used by the base activity for parent navigation, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The "material" argument is passed as-is to ParentNavigationHelper.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The item id carries the adapter position and the group id carries the action (1 wallpaper, 3
     * share), both set in ThumbnailHolder.onCreateContextMenu. An id of -1 is
     * RecyclerView.NO_POSITION, meaning the holder was not bound, so it is passed to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int itemIndex = item.getItemId();
        if (itemIndex == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
        case 1: // Use as wallpaper
            if (wallpaperEnabled)
            {
                final String wallpaperReason = getString(R.string.file_save_permission_request);
                // Request code 2 is the only code onRequestPermissionsResult handles for this
                // flow; the index is saved because the result arrives later, in a separate
                // callback.
                permissionRequestCode = 2;
                pendingPhotoIndex = itemIndex;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                {
                    // When the platform says a rationale is due, the request is made only after
                    // the user presses OK; Cancel leaves the photo unset.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                if (which == DialogInterface.BUTTON_POSITIVE)
                                {
                                    ActivityCompat.requestPermissions(Gallery220063.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                }
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(wallpaperReason).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
                    }
                    else
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                }
                else
                {
                    // Permission is already held, so the wallpaper is set at once with the index
                    // stored just above.
                    setAsWallpaper(pendingPhotoIndex);
                }
            }
            return true;
        // Group 2 is consumed without any action; onCreateContextMenu adds no items with this
        // group.
        case 2:
            return true;
        case 3: // Share
            if (shareEnabled)
            {
                Intent shareIntent = null;
                if (shareEnabled)
                {
                    Intent imgIntent = new Intent(Intent.ACTION_SEND);
                    imgIntent.setType("image/jpeg");

                    String photoAssetPath = getPhotoAssetPath(itemIndex);
                    if (photoAssetPath != "")
                    {
                        // The photo is shared by content Uri through the app's own
                        // FileAssetProvider, with the asset path appended. The MIME type is always
                        // declared as image/jpeg, whatever the file's extension.
                        Uri uri = Uri.parse("content://com.britero.SaludosyBendiciones.provider.FileAssetProvider/" + photoAssetPath);
                        imgIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        
                        String shareText = getResources().getString(R.string.share_using);
                        shareIntent = Intent.createChooser(imgIntent, shareText);
                    }
                }
                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            return true;
        }
        return super.onContextItemSelected(item);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so success toasts can appear for
        // as long as the activity exists.
        IntentFilter filter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperReceiver, filter);

        // The theme id is read from the manifest only once per instance; -1 marks it as not
        // yet loaded.
        if (themeId == -1)
            themeId = PreferenceHelper.getThemeId(this);

        setToolbarTitle(R.string.Gallery220063_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        if (recyclerView != null)
        {
            Display displaySize = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // The cell starts at a third of the shorter side and the column count is then rounded
            // up. Display 1080x1920 gives min(360, 640) = 360, 3 columns, cell 360. Display
            // 1080x900 gives min(360, 300) = 300 and 1080/300 = 3, but 3 < 3.6, so 4 columns and a
            // 270-pixel cell.
            thumbnailSize = Math.min(displaySize.getWidth() / 3, displaySize.getHeight() / 3);
            columnCount = displaySize.getWidth() / thumbnailSize;
            if ((double)columnCount < (double)displaySize.getWidth() / (double)thumbnailSize)
                columnCount = columnCount + 1;
            // The width is recomputed from the final column count so the cells fill the screen
            // width.
            thumbnailSize = displaySize.getWidth() / columnCount;

            // Item sizes do not depend on adapter contents, because every cell is the same square.
            recyclerView.setHasFixedSize(true);

            switch (layoutMode)
            {
            case 0:
                layoutManager = new LinearLayoutManager(this);
                break;
            case 1:
                layoutManager = new GridLayoutManager(this, columnCount);
                break;
            default:
                layoutManager = new LinearLayoutManager(this);
                break;
            }

            recyclerView.setLayoutManager(layoutManager);

            adapter = new ThumbnailAdapter(this, thumbnailSize, this);
            // Spacing is added only in grid mode; the list layout gets none.
            if (layoutMode == 1)
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            recyclerView.setAdapter(adapter);
        }

        // onDelayedAdLoad repeats this call into the same container.
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate; without it, the activity's receiver
        // would stay registered after destroy.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Only code 2 is handled here; a denial or an empty result (a cancelled request) does nothing,
     * and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case 2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsWallpaper(pendingPhotoIndex);
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // Layout must contain R.id.recycler and R.id.contentAdLayout; onCreate tolerates a missing
        // recycler by skipping the grid setup.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Reads the thumbnail names from photo_index_files once, at construction; the item count is
     * the length of that array, and each cell loads its image through the shared ImageCache.
     */
    public static final class ThumbnailAdapter extends RecyclerView.Adapter
    {
        String[] photoFiles;
        Resources resources;

        private ImageCache imageLoader = null;

        private final LayoutInflater inflater;

        int photoIndexArrayId = R.array.Gallery220063_photo_index_files;

        /**
         * Holds one square thumbnail cell. It sends taps to the listener and builds the long-press
         * menu whose group and item ids onContextItemSelected decodes.
         */
        public static final class ThumbnailHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener
        {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            @Override
            public final void onClick(final View view)
            {
                if (clickListener != null)
                {
                    // The position is read at click time rather than bind time, so it stays
                    // correct after items move.
                    int adapterPosition = getAdapterPosition();
                    clickListener.onItemClick(adapterPosition);
                }
            }

            public ThumbnailHolder(final View itemView, int thumbnailWidth, ItemClickListener clickListener)
            {
                super(itemView);
                this.clickListener = clickListener;

                itemView.setOnClickListener(this);

                // No context menu is attached when both wallpaper and share are turned off.
                if (wallpaperEnabled || shareEnabled)
                {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null)
                {
                    // Width and height both use thumbnailWidth, so every cell is square.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailWidth, thumbnailWidth));
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                final int adapterPosition = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (wallpaperEnabled)
                {
                    // Group id 1 selects the wallpaper action and the item id carries the
                    // position; group 3 below selects share.
                    menu.add(1, adapterPosition, 0, R.string.photo_context_menu_wallpaper);
                }
                if (shareEnabled)
                {
                    menu.add(3, adapterPosition, 0, R.string.photo_context_menu_share);
                }
            }
        }

        private ItemClickListener clickListener;
        private int thumbnailWidth;

        public ThumbnailAdapter(Context context, int thumbnailWidth, ItemClickListener clickListener)
        {
            inflater = LayoutInflater.from(context);
            imageLoader = ImageCache.getInstance(context);
            resources = context.getResources();
            photoFiles = resources.getStringArray(photoIndexArrayId);
            this.thumbnailWidth = thumbnailWidth;

            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount()
        {
            return photoFiles.length;
        }

        @Override // Method to replace the contents of a view (invoked by the layout manager)
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            ThumbnailHolder thumbnailHolder = (ThumbnailHolder)holder;

            if (thumbnailHolder != null)
            {
                // Get the UI element
                if (thumbnailHolder.thumbnail != null)
                {
                    // Thumbnails live in the same asset folder as the full photos, which
                    // getPhotoAssetPath builds.
                    String assetPath = "Gallery220063" + "/" + "gallery_16" + "/" + photoFiles[position];
    
                    ImageLoadTask task = new ImageLoadTask(thumbnailHolder.thumbnail, assetPath);
    
                    // The view is tagged with its asset path before the lookup. When the cache
                    // returns a drawable at once, it is shown and the tag is cleared; a null
                    // result leaves the tag and the view to the ImageLoadTask handed to the cache.
                    thumbnailHolder.thumbnail.setTag(assetPath);
    
                    BitmapDrawable thumbnailImage = imageLoader.loadDrawable(assetPath, task);
                    if (thumbnailImage != null)
                    {
                        thumbnailHolder.thumbnail.setImageDrawable(thumbnailImage);
                        thumbnailHolder.thumbnail.setTag(null);
                    }
                }
                // Element needs to render image after image has been fetched in background
            }
        }

        @Override // Method to create new views (invoked by the layout manager)
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Create a new view
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            // Create and return a ViewHolder object
            return new ThumbnailHolder(itemView, thumbnailWidth, clickListener);
        }
    }
}
