/*
 * Shows the app's bundled photos as a grid of square thumbnails, opens a detail screen on tap, and
 * offers a long-press menu to set a photo as wallpaper or share it. onCreate sizes the columns and
 * builds PhotoAdapter. Each PhotoViewHolder sends taps to onItemClick and builds a context menu
 * whose group id picks the action (1 wallpaper, 3 share) and whose item id carries the photo's
 * adapter position. The wallpaper action may wait for a storage permission round trip through
 * pendingItemId and onRequestPermissionsResult. It then copies the asset into public Pictures
 * storage, registers it with MediaStore and opens a "set as" chooser, falling back to the
 * wallpaper picker or WallpaperManager. wallpaperPending is shared with a broadcast receiver, so a
 * success toast appears only for wallpaper changes this activity started.
 */
package com.britero.SaludosyBendiciones;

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
import android.provider.MediaStore.Images;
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

public class Gallery191561 extends AndromoActivity implements ItemClickListener
{
	/**
	 * Computed once when the class loads and read by the static nested PhotoViewHolder to decide
	 * which context menu entries exist.
	 */
	private static boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();
	/**
	 * Never reassigned in this class, so the share entry is always offered.
	 */
	private static boolean shareEnabled = true;
	private static ParentNavigationHelper helper = new ParentNavigationHelper();
	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;
	/**
	 * Read by the rationale dialog's listener when it requests the permission; set to 2 just
	 * before the permission check.
	 */
	int pendingPermissionRequestCode;
	/**
	 * Remembers which photo the user long-pressed, so the permission result can apply the
	 * wallpaper to the same photo after the round trip.
	 */
	private int pendingItemId;
	/**
	 * -1 means the theme has not been read yet; onCreate fills it once from PreferenceHelper.
	 */
	int themeId = -1;
	private int unusedId = -1;
	/**
	 * Set true just before WallpaperManager.setStream and cleared on failure or after the toast,
	 * so changes made by other apps show no toast.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Final so that the same instance registered in onCreate is the one unregistered in onDestroy.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	
	/**
	 * Non-static inner class so it can read and clear the outer activity's wallpaperPending flag.
	 */
	final class WallpaperChangeReceiver extends BroadcastReceiver 
	{
		private WallpaperChangeReceiver() {
		}
		
		@Override
		public final void onReceive(Context context, Intent intent) 
		{
			if (wallpaperPending) 
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	private Uri prepareImageUri(int itemId, boolean wallpaper) 
	{
    	String assetUrl = getPhotoPath(itemId);
    	if (assetUrl == "")
    	{
    		return null;
    	}
    	// The asset path is relative, and only its last segment is used, to supply the source file
    	// name.
    	Uri assetUri = Uri.parse(assetUrl);
        if (assetUri != null) 
        {
	    	File outputFile = null;
	    	Uri outputUri = null;
	    	String outputFileName = "";
	    	String outputFileExtension = "";
	    	String inputFileName = assetUri.getLastPathSegment();
	    	// The extension here keeps its leading dot, e.g. "rose.jpg" gives ".jpg"; a name
	    	// without a dot gives an empty extension.
	    	String inputFileExtension = inputFileName != null && inputFileName.contains(".") ? inputFileName.substring(inputFileName.lastIndexOf(".")) : "";
	    	if (wallpaper)
	    	{
	    		outputFileName="wallpaper";
	    		if (inputFileName != null && !"".equals(inputFileName)) 
	    		{
	    			// A file name without a dot keeps no extension here; only a missing or empty
	    			// name falls back to ".jpg".
	    			outputFileExtension = inputFileName.contains(".") ? inputFileName.substring(inputFileName.lastIndexOf(".")) : "";
	    		}
	    		else
	    		{
	    			outputFileExtension = ".jpg";
	    		}    		
	    	}
	    	else
	    	{
		    	outputFileExtension = inputFileExtension;
	    		if (inputFileName != null && !"".equals(inputFileName)) 
	    		{
	    			outputFileName=inputFileName;
	    		}
	    		else
	    		{
	    			// With no usable source name, the copy becomes image.jpg (or image1.jpg and so
	    			// on).
	    			outputFileName="image";
	    			outputFileExtension = ".jpg";
	    		}
	    	}    		
	    	File destinationDirectory;
	        // The public Pictures directory API exists from API 8 on; older devices build the same
	        // folder path by hand under external storage.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
	        {
	        	destinationDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),File.separator + "Saludos y Bendiciones");
	        }
	        else
	        {
	        	destinationDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Saludos y Bendiciones");
	        }
	        if (!destinationDirectory.exists())
	        {
	          // Creates the folder and any missing parent folders on first use.
	          destinationDirectory.mkdirs();
	        }
	        String destinationDirectoryUrl = destinationDirectory.getAbsolutePath();
	        String uniqueUrl = null;
	        if (destinationDirectoryUrl != null)
	        {
	        	uniqueUrl = uniqueFileUrl(destinationDirectoryUrl, outputFileName, outputFileExtension);
	        }
	        if (uniqueUrl != null)
	        {
	        	outputUri = Uri.parse(uniqueUrl);
	            if (outputUri != null)
	            {
	            	String path = outputUri.getPath();
	            	outputFile = new File(path);
	            }
	        }
	        if (outputFile != null)
	        {
			    try
	            {
	                // AssetManager.openFd needs a descriptor for the asset; a compressed asset
	                // makes it throw, which lands in the catch below.
	                copyAsset(getResources().getAssets().openFd(assetUrl), outputFile);
	                // Asks the media scanner to index the copy so gallery apps and MediaStore can
	                // see it.
	                sendBroadcast( new  Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outputUri));
	            } catch (IOException e) {
	            	e.printStackTrace();
	            	// Removes a partly written copy after a failed copy.
	            	outputFile.delete();
	            }
	        }
		    return outputUri;
        }
        return null;
    }
	
	/**
	 * Returns a MediaStore content URI for the file. It first looks for a row whose DATA column
	 * equals the file's absolute path and builds the URI from that row's _ID. If no row is found
	 * and the file exists, it inserts a new row and returns that row's URI; otherwise it returns
	 * null. The insert covers the case where the scan requested in prepareImageUri has not yet
	 * added the row.
	 */
	private static Uri findMediaUri(Context context, File file) {
		String mediaPath = file.getAbsolutePath();
		ContentResolver contentResolver = context.getContentResolver();
		Cursor photoCursor = contentResolver.query(Images.Media.EXTERNAL_CONTENT_URI, new String[] {Images.Media._ID, }, Images.Media.DATA + "=? ", new String[] {mediaPath,}, null);
		if (photoCursor != null && photoCursor.moveToFirst())
		{
			int id = photoCursor.getInt(photoCursor.getColumnIndex(Images.Media._ID));
			// The cursor is closed on both the found and not-found paths before returning.
			photoCursor.close();
	        return Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
		}
		else 
		{
			if (photoCursor != null)
			{
				photoCursor.close();
			}
			if (file.exists())
			{
				ContentValues contentValues = new ContentValues();
				contentValues.put(Images.Media.DATA, mediaPath);
				return context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, contentValues);
			}
	    }
	    return null;
	}

	private static String uniqueFileUrl(String parentDir, String imageName, String imageNameExtension) 
	{
		String uniqueImageName = imageName + imageNameExtension;
        File file = new File(parentDir, uniqueImageName);
        int version = 0;
        while (file.exists())
        {
            version++;
            uniqueImageName = imageName + version + imageNameExtension;
            file = new File(parentDir, uniqueImageName);
        }
        return "file://" + parentDir + File.separator + uniqueImageName;
	}
	
	/**
	 * Streams the asset into dst in 8 KB chunks. Errors are logged and rethrown, so
	 * prepareImageUri can delete the partial file.
	 */
	private static void copyAsset(AssetFileDescriptor src, File dst) throws IOException 
    {
        InputStream in = null;
        OutputStream out = null;
        try 
        {
          in = new BufferedInputStream (src.createInputStream());
          out = new BufferedOutputStream(new FileOutputStream (dst));
          byte[] buf = new byte[8192];
          int len;
          while ((len = in.read(buf)) != -1) 
          {
                out.write(buf, 0, len);
          }
        }
        catch(IOException e)
        {
        	e.printStackTrace();
        	throw e;	
        }
        finally
        {
            try 
            {
				if (in != null)
			    {
					in.close();
			    }
				if (out != null)
			    {
			    	out.close();
			    }
			} 
            catch (IOException e)
         	{
   			  e.printStackTrace();
    		  throw e;	
    		}
		}
    }

    /**
     * Maps a photo index to its asset path under "Gallery191561/gallery_13/" using
     * R.array.Gallery191561_photo_files, or returns "" for a blank entry. The index comes from
     * adapter positions over Gallery191561_photo_index_files, so it must be within this array's
     * bounds and point at the same photo.
     */
    private String getPhotoPath(int itemId)
    {
    	String pictureUrl = "";
	    Resources resources = this.getResources();
	    String[] fileNames = resources.getStringArray(R.array.Gallery191561_photo_files);
	    // Value comparison: any blank array entry is treated as missing.
	    if (!"".equals(fileNames[itemId]))
	    {
	    	pictureUrl = "Gallery191561/gallery_13/" + fileNames[itemId];
	    }
    	return pictureUrl;
    }

    /**
     * On Gingerbread or later, or when WallpaperHelper asks for the chooser, this hands off to
     * setPictureAs. Otherwise it streams the asset straight into WallpaperManager, which then
     * broadcasts the change that the receiver turns into a toast.
     */
    private void applyWallpaper(int itemId) 
    {
    	if (wallpaperEnabled)
    	{
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.useSetAsChooser()) 
	        {
	           setPictureAs(itemId);
	        } 
	        else 
	        {
	    	    String path = getPhotoPath(itemId);
	    	    if (path != "")
	    	    {
	                try
	                {
	                    wallpaperPending = true;
	                    InputStream in = getResources().getAssets().open(path);
	                    WallpaperManager manager = WallpaperManager.getInstance(this);
	                    try
	                    {
	                        manager.setStream(in);
	                    }
	                    finally
	                    {
	                        // Closes the asset stream even when setStream throws.
	                        in.close();
	                    }
	                    getActivityTitleForAnalytics();
	                    Analytics.trackEvent("Photo", "Set as wallpaper", path);
	                } 
	                catch (IOException e) 
	                {
	                    wallpaperPending = false;
	                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	                }
	    	    }
	        }
    	}
    }
    
	/**
	 * Shares a copy of the photo with the system "set as" flow. The asset is copied to public
	 * storage, resolved to a MediaStore content URI, and sent as ACTION_ATTACH_DATA through a
	 * chooser that grants read and write access. If no activity handles it, the code tries the
	 * wallpaper picker and then, last, sets the wallpaper directly from the asset stream.
	 */
	private void setPictureAs(int itemId)
    {
    	if (wallpaperEnabled)
    	{
	    	String path = getPhotoPath(itemId);
	    	if (path != "")
	    	{
	    		// wallpaperEnabled is true inside this branch, so the copy is always named
	    		// wallpaper, wallpaper1 and so on.
	    		Uri mediaUri = prepareImageUri(itemId, wallpaperEnabled);
	        	Uri imageUri = findMediaUri(this, new File(mediaUri.getPath()));
	        	if (imageUri != null)
	    		{
	    	        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
	    	        intent.setDataAndType(imageUri, "image/*");
	    	        intent.putExtra("mimeType", "image/*");
	    	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
	    	        String setAsChooserTitle = getString(R.string.set_as_chooser_title);
	    	        Intent chooserIntent = Intent.createChooser(intent, setAsChooserTitle);
	    	        // The chooser is marked NEW_TASK, so the receiving app runs in its own task.
	    	        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    	        getActivityTitleForAnalytics();
	    	        Analytics.trackEvent("Photo", "Set picture as", path);
		            try 
		            {
	    	            startActivity(chooserIntent);
		            }
		            catch(ActivityNotFoundException e)
		            {
	    	            // Fallback order: the system wallpaper picker if one exists, else a direct
	    	            // setStream from the asset as in applyWallpaper.
	    	            if (WallpaperHelper.hasWallpaperPicker())
	    	            {
	    	            	WallpaperHelper.openWallpaperPicker(this);
	    	            }
	    	            else
	    	            {
	    	                try
	    	                {
	    	                    if (path != "")
	    	                    {
	        	                    try
	        	                    {
	        	                        wallpaperPending = true;
	        	                        InputStream in = getResources().getAssets().open(path);
	        	                        WallpaperManager manager = WallpaperManager.getInstance(this);
	        	                        try
	        	                        {
	        	                            manager.setStream(in);
	        	                        }
	        	                        finally
	        	                        {
	        	                            in.close();
	        	                        }
	        	                        getActivityTitleForAnalytics();
	        	                        Analytics.trackEvent("Photo", "Set as wallpaper", path);
	        	                    } 
	        	                    catch (IOException e1) 
	        	                    {
	        	                        wallpaperPending = false;
	        	                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
	        	                    }
	    	                    }
	    	                }  
	    	                catch (NullPointerException npe1)
	    	                {
	    	                }
	    	            }
	    	        }
	    		}
	    	}
    	}
    }

	/**
	 * Opens the detail activity for the tapped photo, passing its adapter position as
	 * "index_position". The class is looked up by name, so if it cannot be loaded the tap does
	 * nothing.
	 */
	@Override
	public final void onItemClick(int position)
	{
		Class<?> contentActivityClass;
		try
		{
			contentActivityClass = Class.forName("com.britero.SaludosyBendiciones.Gallery191561_Content");
			Intent contentIntent = new Intent(this, contentActivityClass);
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			contentIntent.putExtra("index_position", position);
			Navigator.startActivity(this, contentIntent);
		}
		catch (ClassNotFoundException e)
		{
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery191561_activity_title);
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
	
	@Override
	public String[] getParentClassNamesArray()
	{
		Resources resources = getResources();
		return resources.getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	/**
	 * Reachability is decided only by ParentNavigationHelper for the "material" style.
	 */
	@Override
	protected boolean isParentReachable()
	{
		if (helper.isReachable(this, "material"))
		{
			return true;
		}
		else
		{
			return false;
		}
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
	 * The group id selects the action and the item id is the photo's adapter position, both set in
	 * PhotoViewHolder.onCreateContextMenu. An id of -1 (RecyclerView.NO_POSITION) has no photo and
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) 
		{
		case 1:
		    if (wallpaperEnabled)
		    {			
				// Recorded before the permission check, so the dialog listener and
				// onRequestPermissionsResult both see the request code and photo.
				pendingPermissionRequestCode = 2;
				pendingItemId = itemId;
				if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
				{
					// When Android asks for a rationale, a dialog explains the need first. OK then
					// requests the permission, and Cancel leaves the request unmade.
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
					{
						String dialogMessage = this.getString(R.string.file_save_permission_request);
						DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								if (which == DialogInterface.BUTTON_POSITIVE)
								{
									ActivityCompat.requestPermissions(Gallery191561.this,new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequestCode);
								}
							}
						};
						new AlertDialog.Builder(this).setMessage(dialogMessage).setPositiveButton(android.R.string.ok, permissionListener).setNegativeButton(android.R.string.cancel, permissionListener).create().show();
					}
					else
					{
						// The literal 2 matches pendingPermissionRequestCode and the case handled
						// in onRequestPermissionsResult.
						ActivityCompat.requestPermissions(this,new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
					}
					// Leaves the switch without setting the wallpaper; that happens later in
					// onRequestPermissionsResult if the user grants the permission.
					break;
				}
				applyWallpaper(pendingItemId);
		    }
			return true;
		// No menu entry in the shown code uses group 2; the item is consumed without action.
		case 2:
			return true;
		case 3:
		    if (shareEnabled)
		    {
				Intent shareIntent = null;
		        if (shareEnabled)
		        {
		    	    shareIntent = new Intent(Intent.ACTION_SEND);
	    	        shareIntent.setType("image/jpeg");
	    	        String path = getPhotoPath(itemId);
		            if (path != "")
		            {	
		                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(ContentResolver.SCHEME_CONTENT + "://com.britero.SaludosyBendiciones.provider.FileAssetProvider/" + path));
		                shareIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.share_using));					    	
		            }
		            else
		            {
		            	shareIntent = null;
		            }
		        }
	    	    if (shareIntent != null)
	    	    {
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
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered at the start of onCreate and paired with the unregister in onDestroy.
		registerReceiver(wallpaperReceiver, intentFilter);
		if (themeId == -1)
		{
		    themeId = PreferenceHelper.getThemeId(this);
		}
		setToolbarTitle(R.string.Gallery191561_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
	    if (recyclerView != null)
	    {
	    	WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
	        Display screenDisplay = windowManager.getDefaultDisplay();
	        // Thumbnails start at a third of the shorter screen side, then are widened to fill the row
	        columnWidth = Math.min(screenDisplay.getWidth()/3,screenDisplay.getHeight()/3);
	        columnCount = screenDisplay.getWidth() / columnWidth;
	        if (columnCount < (double) screenDisplay.getWidth() / (double) columnWidth)
	        {
	        	columnCount++;
	        }
	        columnWidth = screenDisplay.getWidth() / columnCount;
	        // Item changes never resize the RecyclerView itself, so it can skip relayout of its
	        // own bounds.
	        recyclerView.setHasFixedSize(true);
	        switch (layoutType) 
	        {
	        case ListView_Layout:
	            layoutManager = new LinearLayoutManager(this);
	        	break;
	        case GridView_Layout:
	        	layoutManager = new GridLayoutManager(this, columnCount);
	        	break;
	        default:
	        	layoutManager = new LinearLayoutManager(this);
	        	break;
	        }
	        recyclerView.setLayoutManager(layoutManager);
	        // The final column width is passed on, so each thumbnail is a square of that many
	        // pixels.
	        adapter = new PhotoAdapter(this, columnWidth, this);	
	        if (layoutType == GridView_Layout)
            {
    	        // Spacing is added only in grid mode.
    	        GridSpacingDecoration gridSpacingDecoration = new GridSpacingDecoration(this, 4f);
    	        recyclerView.addItemDecoration(gridSpacingDecoration);
            }	        
	        recyclerView.setAdapter(adapter);
	    }
		// The same banner load is repeated in onDelayedAdLoad.
		LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerHelper.loadBanner(this, adContentLayout);
	}
	
    private static final int ListView_Layout = 0;
    private static final int GridView_Layout = 1;
    /**
     * Instance field initializers run before onCreate, so layoutType is already GridView_Layout
     * there and the list branch is not taken.
     */
    private int columnWidth = 0;
    private int columnCount = 0;
    private int layoutType = GridView_Layout;

	/**
	 * Binds each name in R.array.Gallery191561_photo_index_files to a square thumbnail. The item
	 * count is that array's length, and images come through the shared ImageCache.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter
	{
		private ImageCache imageCache = null;
		int photoArrayId = R.array.Gallery191561_photo_index_files;
		private final LayoutInflater inflater;
		Resources resources;
		String[] photoFiles;
		private int columnWidth;
		private ItemClickListener listener;

		public PhotoAdapter(Context context, int vcolumnWidth, ItemClickListener itemClickListener)
		{
			super();
			inflater = LayoutInflater.from(context);
			imageCache = ImageCache.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoArrayId);
			columnWidth = vcolumnWidth;
			listener = itemClickListener;
		}
		
		@Override
		public final int getItemCount()
		{
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
			if (photoViewHolder == null)
			{
				return;
			}
			else if (photoViewHolder.thumbnail == null)
			{
				return;
			}
			String path = null;
	    	path = "Gallery191561/gallery_13/" + photoFiles[position];
	    	ImageLoadTask imageLoadTask = new ImageLoadTask(photoViewHolder.thumbnail, path);
	    	// The tag holds the requested path while a load is outstanding. It is cleared when the
	    	// cache returns a drawable at once; otherwise loading is left to imageLoadTask.
	    	photoViewHolder.thumbnail.setTag(path);
	    	BitmapDrawable drawable = imageCache.loadDrawable(path, imageLoadTask);
	    	if (drawable != null)
	    	{
	            photoViewHolder.thumbnail.setImageDrawable(drawable);
	            photoViewHolder.thumbnail.setTag(null);
	    	}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Inflates with the parent's context rather than the stored inflater field, so the row
			// is laid out against this RecyclerView.
			View photoView = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(photoView, columnWidth, listener);
		}
		
        /**
         * Makes the thumbnail a vcolumnWidth-sided square and forwards taps with the current
         * adapter position. The context menu listener is attached only when wallpaper or share is
         * enabled.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
        {
        	ImageView thumbnail = null;
    		private ItemClickListener clickListener;

    		public PhotoViewHolder(View itemView, int vcolumnWidth, ItemClickListener itemClickListener)
            {
                super(itemView);
                clickListener = itemClickListener;
                itemView.setOnClickListener(this);
                if (wallpaperEnabled || shareEnabled)
	            {
                	itemView.setOnCreateContextMenuListener(this);
	            }
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null)
                {
    				LinearLayout.LayoutParams vlayoutParams = new LinearLayout.LayoutParams(vcolumnWidth,vcolumnWidth);
	                thumbnail.setLayoutParams(vlayoutParams);
                }
            }

    		@Override
    		public final void onClick(View v)
    		{
    			if (clickListener != null)
    			{
    				int position = getAdapterPosition();
    				clickListener.onItemClick(position);
    			}
    		}
    		
    	    @Override
    	    public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    	    {
    	    	// The adapter position becomes the menu item id, and groups 1 and 3 match the
    	    	// cases in onContextItemSelected.
    	    	int itemId = this.getAdapterPosition();
    			menu.setHeaderTitle(R.string.photo_context_menu_title);
    	        if (wallpaperEnabled)
    	        {
    	        	menu.add(1, itemId, 0, R.string.photo_context_menu_wallpaper);
    	        }
    	        if (shareEnabled)
    	        {
    	        	menu.add(3, itemId, 0, R.string.photo_context_menu_share);
    	        }
    	    }
        }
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
	    LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerHelper.loadBanner(this, adContentLayout);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters the receiver registered in onCreate, so it does not outlive the activity.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) 
		{
			case 2:
			{
				// An empty result array means the request was cancelled; like a denial, it leaves
				// the wallpaper unset.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyWallpaper(pendingItemId);
				}
				break;
			}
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
		// Supplies the layout whose recycler and contentAdLayout views onCreate looks up; without
		// the recycler view, the grid setup is skipped.
		setContentView(R.layout.photo_index_main);
	}
}
