/*
 * Shows the images bundled as assets as a grid of thumbnails. A tap opens a detail screen, and a
 * long press opens a context menu to set the image as wallpaper or share it. PhotoViewHolder
 * passes taps to onItemClick and builds menu items whose group id picks the action and whose item
 * id carries the adapter position, which onContextItemSelected reads back. The wallpaper action
 * may wait for the storage permission, holding the index in pendingPhotoIndex until
 * onRequestPermissionsResult. It then either opens a "set as" chooser on a copy saved to Pictures
 * and registered with MediaStore, or streams the asset into WallpaperManager. wallpaperPending
 * links a direct set to the receiver registered in onCreate and unregistered in onDestroy, which
 * shows a success toast.
 */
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

public class Gallery208690 extends AndromoActivity
    implements ItemClickListener{
  private int selectedIndex = -1;
  /**
   * Set to true just before a wallpaper is applied from this screen and cleared on an IOException
   * or by WallpaperChangeReceiver, so the success toast appears once per pending set.
   */
  private boolean wallpaperPending = false;
  /**
   * Static, so it is computed once per class load. When false, the wallpaper menu item is never
   * added and both applyWallpaper and showSetAsChooser return at once.
   */
  private static boolean canSetWallpaper = !BuildFlags.isWallpaperDisabled();
  /**
   * Together with canSetWallpaper, decides whether a long press opens any context menu at all.
   */
  private static boolean canShare = true;

  /**
   * Registered in onCreate and unregistered in onDestroy; these two calls must stay paired.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

  /**
   * Both values are filled in onCreate from the display size. They stay 0 when the layout has no
   * recycler view.
   */
  private int columnWidth = 0;
  private int columnCount = 0;
  /**
   * 1 selects a GridLayoutManager with spacing; 0 or any other value selects a
   * LinearLayoutManager.
   */
  private int layoutMode = 1;
  private static ParentNavigationHelper parentHelper = new ParentNavigationHelper();

  /**
   * Holds the chosen position across the asynchronous permission request, so
   * onRequestPermissionsResult can still apply the right photo.
   */
  private int pendingPhotoIndex;
  /**
   * Set to 2 before a permission request, matching the case 2 branch in
   * onRequestPermissionsResult.
   */
  int permissionRequestCode;

  /**
   * Copies one gallery asset into a public Pictures subfolder and returns its file URI, or null
   * when the asset path is empty or no target name could be built. An IOException during the copy
   * is printed and the target deleted, so the returned URI can point to a missing file.
   */
  private Uri copyPhotoToPictures(int photoIndex, boolean isWallpaper) {
    final Uri resultUri;

    String assetPath = getPhotoAssetPath(photoIndex);
    // An empty path means the photo_files entry for this index is blank, so there is nothing to
    // copy.
    if (assetPath == "") {
      return null;
    }

    Uri sourceUri = Uri.parse(assetPath);
    if (sourceUri == null) {
      return null;
    }

    String sourceName = sourceUri.getLastPathSegment();
    // The extension keeps its dot: "rose.png" gives ".png", and a name without a dot gives "".
    String sourceExt = sourceName != null && sourceName.contains(".") ? sourceName.substring(sourceName.lastIndexOf(".")) : "";
    // Wallpaper copies always use the base name "wallpaper" with the source extension, or
    // "wallpaper.jpg" when no name exists; uniqueImageUri later adds a counter if needed.
    if (isWallpaper) {
      if (sourceName != null && !"".equals(sourceName)) {
        sourceExt = sourceName.contains(".") ? sourceName.substring(sourceName.lastIndexOf(".")) : "";
        sourceName = "wallpaper";
      } else {
        sourceName = "wallpaper";
        sourceExt = ".jpg";
      }
    } else if (sourceName == null || "".equals(sourceName)) {
      sourceName = "image";
      sourceExt = ".jpg";
    }

    File targetDir;
    // From API 8 the public Pictures directory is used; older versions build the same path by hand
    // under the external storage root.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
      targetDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Saludos y Bendiciones");
    else
      targetDir =
          new File(
              Environment.getExternalStorageDirectory() + File.separator + 
                  "Pictures" + File.separator + "Saludos y Bendiciones");
    // The folder must exist before copyAssetToFile opens a FileOutputStream inside it.
    if (!targetDir.exists()) {
      targetDir.mkdirs();
    }

    String targetUri = targetDir.getAbsolutePath();
    if (targetUri != null) {
      targetUri = uniqueImageUri(targetUri, sourceName, sourceExt);
    }

    File targetFile = null;
    if (targetUri != null) {
      resultUri = Uri.parse(targetUri);
      if (resultUri != null) {
        targetFile = new File(resultUri.getPath());
      }
    } else {
      resultUri = null;
    }
    if (targetFile != null) {
      try {
        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
        copyAssetToFile(afd, targetFile);
        // Asks the media scanner to index the new file so gallery apps can list it.
        Intent mediaScanIntent =
            new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, resultUri);
        sendBroadcast(mediaScanIntent);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        targetFile.delete();
      }
    }

    return resultUri;
  }

  /**
   * Looks up the MediaStore image row whose DATA column equals the file's absolute path and builds
   * its content URI from _ID. If no row matches and the file exists, it inserts a row holding only
   * DATA. It returns null when there is no match and no file. The cursor is closed on every path.
   */
  private static Uri insertImageIntoMediaStore(Context context, File targetImage) {
    Uri mediaUri = null;
    String targetImagePath = targetImage.getAbsolutePath();
    Cursor cursor =
        context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
            new String[]{targetImagePath}, null);
    if (cursor != null && cursor.moveToFirst()) {
      // For example, _ID 42 yields the external images content URI with "/42" appended.
      int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
      Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
      mediaUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
    } else {
      if (targetImage.exists()) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, targetImagePath);

        mediaUri =
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      }
    }
    if (cursor != null) {
      cursor.close();
    }
    return mediaUri;
  }


  private static String uniqueImageUri(String targetDirectory, String targetNameBase,
      String targetNameSuffix) {
    String targetName = targetNameBase + targetNameSuffix;
    File testFile = new File(targetDirectory, targetName);
    int index = 0;
    while (testFile.exists()) {
      ++index;
      targetName = targetNameBase + index + targetNameSuffix;
      testFile = new File(targetDirectory, targetName);
    }
    return "file://" + targetDirectory + File.separator + targetName;
  }

  /**
   * Streams the asset in 8 KiB chunks. Errors are printed and rethrown so copyPhotoToPictures can
   * delete the partial target. Closing the buffered output in finally flushes its last bytes to
   * the file.
   */
  private static void copyAssetToFile(AssetFileDescriptor sourceAfd, File targetFile)
      throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {

      byte[] buf = new byte[8192];
      in = new BufferedInputStream(sourceAfd.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(targetFile));

      int read;
      // read returns -1 at end of stream, and only read bytes are written because the last chunk
      // is usually shorter than the buffer.
      while ((read = in.read(buf)) != -1) {
        out.write(buf, 0, read);
      }
    } catch (IOException ioe) {
      ioe.printStackTrace();
      throw ioe;

    } finally {
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
        throw ioe;
      }
    }
  }

  /**
   * Reloads the photo_files array on each call and prefixes the asset folder, returning "" for a
   * blank entry. photoIndex must be within the array, or an ArrayIndexOutOfBoundsException is
   * thrown. The adapter draws thumbnails from photo_index_files, and the two arrays are matched by
   * the same position.
   */
  private String getPhotoAssetPath(int photoIndex) {
    String photoRelativePath = "";
    String[] photoFiles =
      getResources().getStringArray(R.array.Gallery208690_photo_files);
    if (!"".equals(photoFiles[photoIndex])) {
      photoRelativePath = "Gallery208690/gallery_14/" + photoFiles[photoIndex];
    }
    return photoRelativePath;
  }

  private void applyWallpaper(int photoIndex) {
    if (!canSetWallpaper) {
      return;
    }

    // On Gingerbread and later, or whenever WallpaperHelper.useSetAsChooser() is true, the chooser
    // flow handles the request; only older devices stream the asset directly here.
    if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser())) {

      showSetAsChooser(photoIndex);
    } else {

      String photoPath = getPhotoAssetPath(photoIndex);
      if (photoPath != "") {
        try {
          // Set before setStream so a wallpaper-changed broadcast arriving during or after the
          // call finds it true.
          wallpaperPending = true;
          InputStream wallpaperStream = getResources().getAssets().open(photoPath);
          try {
            WallpaperManager.getInstance(this).setStream(wallpaperStream);
          } finally {
            wallpaperStream.close();
          }
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Photo",
              "Set as wallpaper", photoPath);
        } catch (IOException e) {
          wallpaperPending = false;
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * Saves a copy under Pictures, registers it with MediaStore, and sends ACTION_ATTACH_DATA with
   * that content URI inside a chooser, granting read and write access to the receiver. If no
   * MediaStore URI results, nothing is launched.
   */
  private void showSetAsChooser(int index) {
    if (!canSetWallpaper) {
      return;
    }
    String photoPath = getPhotoAssetPath(index);
    if (photoPath == "") {
      return;
    }
    // canSetWallpaper is true past the guard above, so the copy takes the "wallpaper" base name.
    Uri targetUri = copyPhotoToPictures(index, canSetWallpaper);
    Uri mediaUri = insertImageIntoMediaStore(this, new File(targetUri.getPath()));
    Intent requestIntent;
    if (mediaUri != null) {
      requestIntent = new Intent(Intent.ACTION_ATTACH_DATA);
      requestIntent.setDataAndType(mediaUri, "image/*");
      requestIntent.putExtra("mimeType", "image/*");
      requestIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
          |Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

      Intent chooserIntent =
          Intent.createChooser(requestIntent, getString(R.string.set_as_chooser_title));
      // NEW_TASK lets the chosen app start in its own task.
      chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Photo",
          "Set picture as", photoPath);
      try {
        startActivity(chooserIntent);
      } catch (ActivityNotFoundException ex) {

        // If no app handles the chooser, the system wallpaper picker is tried first, and only then
        // is the asset set directly, as in applyWallpaper.
        if (WallpaperHelper.hasWallpaperPicker()) {
          WallpaperHelper.openWallpaperPicker(this);
        } else {

          // no chooser available: set the wallpaper directly
          try {
            if (photoPath != "") {
              try {
                wallpaperPending = true;
                InputStream wallpaperStream = getResources().getAssets().open(photoPath);
                try {
                  WallpaperManager.getInstance(this).setStream(wallpaperStream);
                } finally {
                  wallpaperStream.close();
                }
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Photo",
                    "Set as wallpaper", photoPath);
              } catch (IOException e) {
                wallpaperPending = false;
                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
              }
            }
          } catch(NullPointerException e) {

          }
        }
      }
    }
  }

  /**
   * Reads and clears the outer wallpaperPending flag. It reacts to every ACTION_WALLPAPER_CHANGED,
   * but toasts only while a set from this screen is pending.
   */
  final class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (wallpaperPending) {
        Toast
            .makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery208690_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this , "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo Index";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_index_main);
  }

  int themeId = -1;

  protected RecyclerView recyclerView;
  protected RecyclerView.LayoutManager layoutManager;
  PhotoAdapter photoAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    IntentFilter filter = new IntentFilter();

    filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);

    registerReceiver(wallpaperReceiver, filter);
    // -1 marks the theme as not yet loaded, so the preference is read once per instance.
    if (themeId == -1) {
      themeId = PreferenceHelper.getThemeId(this);
    }
    setToolbarTitle(R.string.Gallery208690_activity_title);

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    if(recyclerView != null){
      WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
      //measure screen size
      Display display = windowManager.getDefaultDisplay();
      // Targets about a third of the shorter side, rounds the column count up, then widens columns
      // to fill the width. For 1000x1800: min(333,600)=333, 1000/333=3, 3<3.003 gives 4 columns,
      // width 1000/4=250. For 1080x1920 it gives 3 columns of 360.
      columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
      columnCount = display.getWidth() / columnWidth;
      if (columnCount < (double) display.getWidth() / (double) columnWidth) {
        columnCount++;
      }
      columnWidth = display.getWidth() / columnCount;
      recyclerView.setHasFixedSize(true);

      switch (layoutMode) {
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
      // The activity is the click listener, so thumbnail taps reach onItemClick.
      photoAdapter = new PhotoAdapter(this, columnWidth, this);

      if(layoutMode == 1){
        // Spacing is added only in grid mode, where GridSpacingDecoration gets 4.0F.
        recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
      }

      recyclerView.setAdapter(photoAdapter);
    }

    // The banner is loaded here and again in onDelayedAdLoad.
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdBannerHelper.loadBanner(this, adLayout);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdBannerHelper.loadBanner(this, adLayout);
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onPause() {
    super.onPause();

  }

  @Override
  public void onStop() {
    super.onStop();

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with registerReceiver in onCreate; the receiver must not outlive the activity.
    unregisterReceiver(wallpaperReceiver);
  }

  /**
   * Serves one cell per entry of photo_index_files. Each cell is inflated from index_grid_entry,
   * with its thumbnail forced to a thumbSize square and its image taken from ImageCache.
   */
  public static final class PhotoAdapter extends RecyclerView.Adapter {
    private ItemClickListener clickListener;
    private final LayoutInflater inflater;
    private int thumbSize;
    private ImageCache imageLoader = null;
    int photoArrayRes = R.array.Gallery208690_photo_index_files;
    Resources resources;
    String[] photoFiles;

    public PhotoAdapter(Context context, int size, ItemClickListener listener){
      inflater = LayoutInflater.from(context);
      imageLoader = ImageCache.getInstance(context);
      resources = context.getResources();
      photoFiles = resources.getStringArray(photoArrayRes);
      thumbSize = size;
      clickListener = listener;
    }

    @Override
    public int getItemCount(){
      return photoFiles.length;
    }

    public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnCreateContextMenuListener{
      ImageView thumbnail = null;
      private ItemClickListener clickListener;

      public PhotoViewHolder(View itemView, int thumbSize, ItemClickListener listener){
        super(itemView);
        clickListener = listener;
        itemView.setOnClickListener(this);
        // Without any allowed action no menu listener is attached, so a long press shows no empty
        // menu.
        if (canSetWallpaper || canShare) {
          itemView.setOnCreateContextMenuListener(this);
        }
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        if (thumbnail != null) {
          LinearLayout.LayoutParams params =
              new LinearLayout.LayoutParams(thumbSize, thumbSize);
          thumbnail.setLayoutParams(params);
        }
      }
      @Override
      public void onClick(View v){
        if (clickListener != null){
          // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while an item is being
          // removed or rebound; the value is passed on unchanged.
          final int position = getAdapterPosition();
          clickListener.onItemClick(position);
        }
      }
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int position = getAdapterPosition();
        menu.setHeaderTitle(
            R.string.photo_context_menu_title);
        if (canSetWallpaper) {
          // The group id picks the action (1 for wallpaper, 3 for share), and the item id carries
          // the position that onContextItemSelected uses as the photo index.
          menu.add(1, position, 0,
                  R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
          menu.add(3, position, 0,
                  R.string.photo_context_menu_share);
        }
      }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      PhotoViewHolder thisHolder = (PhotoViewHolder) holder;
      if (thisHolder != null && thisHolder.thumbnail != null){
        // The thumbnail comes from the index-files array under the same asset folder as the full
        // images.
        String thumbnailPath = "Gallery208690/gallery_14/" + photoFiles[position];
        ImageLoadTask thumbTask = new ImageLoadTask(thisHolder.thumbnail, thumbnailPath);
        // The view is tagged with its path. When loadDrawable returns a drawable right away, it is
        // shown and the tag is cleared.
        thisHolder.thumbnail.setTag(thumbnailPath);
        final BitmapDrawable drawable = imageLoader.loadDrawable(thumbnailPath, thumbTask);
        if (drawable != null){
          thisHolder.thumbnail.setImageDrawable(drawable);
          thisHolder.thumbnail.setTag(null);
        }
      }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
      View itemView =
          LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
      return new PhotoViewHolder(itemView, thumbSize, clickListener);
    }
  }

  @Override
  public final void onItemClick(int position){
    try{
      // The detail activity is resolved by name at runtime. If the class is missing, the tap does
      // nothing. Its position travels as the "index_position" extra.
      Class<?> targetClass = Class.forName("com.britero.SaludosyBendiciones.Gallery208690_Content");
      Intent targetIntent = new Intent(this, targetClass);
      targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      targetIntent.putExtra("index_position",position);
      Navigator.startActivity(this, targetIntent);
    } catch (ClassNotFoundException e){
      return;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // An item id of -1 corresponds to NO_POSITION, so such selections go to the superclass.
    if (menuItem.getItemId() != -1) {
      int index = menuItem.getItemId();
      switch (menuItem.getGroupId()) {

        case 1:
          if (canSetWallpaper) {

            // The request code and index are stored first, because the permission result arrives
            // later in onRequestPermissionsResult.
            permissionRequestCode = 2;
            pendingPhotoIndex = index;
            if (ContextCompat.checkSelfPermission(this ,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

              // When a rationale is due, a dialog explains it, and only OK requests the
              // permission; Cancel ends the action without setting a wallpaper.
              if (ActivityCompat.shouldShowRequestPermissionRationale (this ,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                      case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Gallery208690.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            permissionRequestCode);
                        }
                        break;
                    }
                  }
                };

                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);
                builder.setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, dialogClickListener)
                    .setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
              } else {

                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionRequestCode);
              }
            } else {

              // The permission is already granted, so the wallpaper is applied immediately.
              applyWallpaper(pendingPhotoIndex);
            }
          }
          return true;
        // Group 2 is consumed without action; no menu item in this class uses it.
        case 2:
          return true;
        case 3:
          // Shares through a content URI made of the FileAssetProvider authority plus the asset
          // path, with a fixed image/jpeg type. A blank asset path sends nothing.
          if (canShare) {
            Intent shareIntent = null;
            if (canShare) {
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("image/jpeg");
              final String photoPath = getPhotoAssetPath(index);
              if (photoPath != "") {
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://com.britero.SaludosyBendiciones.provider.FileAssetProvider/" + photoPath));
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
      }
    }
    return super.onContextItemSelected(menuItem);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions,
      int[] grantResults) {
    switch (requestCode) {

      case 2: {
        // An empty result array, as when the request is cancelled, leaves the wallpaper unset.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          applyWallpaper(pendingPhotoIndex);
        }
        return;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray(){
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return super.onCreateOptionsMenu(menu);
  }


  @Override
  public void onBackPressed(){
    super.onBackPressed();
  }

}
