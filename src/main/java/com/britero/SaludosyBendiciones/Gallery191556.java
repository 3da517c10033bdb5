/*
 * Shows image assets as a grid of thumbnails, opens a detail screen when one is tapped, and offers
 * a long-press menu to set the image as wallpaper or share it. PhotoAdapter builds the cells from
 * one string array of file names, while the activity reads a second array whenever it needs the
 * full asset path for a position. Setting wallpaper runs from the context menu through a
 * storage-permission check into setAsWallpaper. That either streams the asset into
 * WallpaperManager or copies it to the public pictures folder and offers a "Set as" chooser. The
 * wallpaperPending flag is shared with WallpaperReceiver, so a success toast appears only after a
 * direct set started here.
 */
package com.britero.SaludosyBendiciones;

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
import android.content.res.AssetManager;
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

public class Gallery191556 extends AndromoActivity implements ItemClickListener {
	/**
	 * Decided once at class load from the build flags. It is static so the static nested view
	 * holder can read it when building cells and context menus.
	 */
	private static boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();
	/**
	 * Never reassigned in this class, so every view holder registers a context-menu listener.
	 */
	private static boolean shareEnabled = true;
	/**
	 * Shared by all instances of this activity and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentNavigationHelper parentHelper = new AndromoActivity.ParentNavigationHelper();

	/**
	 * Binds one grid cell per file name, loading each thumbnail through the shared image cache.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
	// Properties
		private ImageCache imageLoader = null;	// Used to load image thumbnails
		private ItemClickListener clickListener;
		private final LayoutInflater inflater;
		private int thumbnailSize;
		/**
		 * The activity passes these adapter positions to getPhotoPath, which indexes the
		 * Gallery191556_photo_files array instead, so both arrays need the same order and length.
		 */
		int photoFilesResId = R.array.Gallery191556_photo_index_files;
		String[] photoFiles;
		Resources resources;

	// Public Methods
		@Override
		public final int getItemCount() {
			// The item count is fixed by the array read in the constructor.
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			// The cast holds because onCreateViewHolder only creates PhotoViewHolder instances.
			PhotoViewHolder viewHolder = (PhotoViewHolder) holder;
			if ((viewHolder != null) && (viewHolder.thumbnail != null)) {
				// Load the thumbnail through the image cache
				String assetPath = "Gallery191556" + "/" + "gallery_7" + "/" + photoFiles[position];
				// For example, a file name "a.jpg" gives the asset path
				// "Gallery191556/gallery_7/a.jpg". The view is tagged with the path it waits for.
				// On a cache hit the drawable is set at once and the tag cleared; otherwise the
				// tag stays and loadTask goes to the cache.
				ImageLoadTask loadTask = new ImageLoadTask(viewHolder.thumbnail, assetPath);
				viewHolder.thumbnail.setTag(assetPath);
				BitmapDrawable drawable = imageLoader.loadDrawable(assetPath, loadTask);
				if (drawable != null) {
					viewHolder.thumbnail.setImageDrawable(drawable);
					viewHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because the RecyclerView attaches the cell itself; the parent
			// is still passed so the layout params resolve.
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new PhotoViewHolder(v, thumbnailSize, clickListener);
		}

		/**
		 * File names are read once here, so the item count stays fixed for the adapter's life.
		 */
		public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
			inflater = LayoutInflater.from(context);
			imageLoader = ImageCache.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoFilesResId);
			this.thumbnailSize = thumbnailSize;
			this.clickListener = clickListener;
		}

	// Inner Classes
		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			private ItemClickListener listener;
			ImageView thumbnail = null;

			/**
			 * The thumbnail is sized to a square of thumbnailSize pixels computed in onCreate, so
			 * every column has equal width.
			 */
			public PhotoViewHolder(View v, int thumbnailSize, ItemClickListener listener) {
				super(v);
				this.listener = listener;
				v.setOnClickListener(this);
				// The context menu is only registered when at least one of its entries can be
				// shown.
				if ((wallpaperEnabled) || (shareEnabled)) {
					v.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView) v.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
					thumbnail.setLayoutParams(params);
				}
			}

			@Override
			public final void onClick(final View v) {
				if(listener != null) {
					// getAdapterPosition gives the cell's position at click time rather than at
					// bind time.
					final int position = getAdapterPosition();
					listener.onItemClick(position);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
				// The adapter position becomes the menu item id, and the group id picks the
				// action: 1 for wallpaper, 3 for share. onContextItemSelected decodes both.
				final int position = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (Gallery191556.wallpaperEnabled) {
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if (Gallery191556.shareEnabled) {
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}



	protected RecyclerView recyclerView;
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;
	/**
	 * Holds the chosen position while the permission request is in flight so
	 * onRequestPermissionsResult can resume the wallpaper action.
	 */
	private int pendingPosition;
	int pendingRequestCode;

	/**
	 * -1 means no theme read yet; onCreate fills it from preferences.
	 */
	int themeId = -1;
	private int lastIndex = -1;
	/**
	 * Set just before a direct WallpaperManager call and cleared on failure or by
	 * WallpaperReceiver once the change broadcast arrives.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new Gallery191556.WallpaperReceiver();

	// Spacing stuff
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 1 selects the grid layout and spacing decoration in onCreate; 0 selects a vertical list.
	 */
	private int layoutType = 1;

	// Private Methods

	@SuppressWarnings("deprecation")
	private Uri saveImage(int position, boolean isWallpaper) {
		Uri photoUri;
		File photoFile;
		String imagePath = getPhotoPath(position);
		if (imagePath != "") {
			photoUri = Uri.parse(imagePath);
			if (photoUri != null) {
				final String imageName = photoUri.getLastPathSegment();
				// Takes the text from the last dot: "a.b.jpg" gives ".jpg", and a name with no dot
				// gives "".
				String imageExtension = imageName != null && imageName.contains(".") ? imageName.substring(imageName.lastIndexOf(".")) : "";
				String imageTitle = null;
				// Wallpaper copies are titled "wallpaper". Only when the asset has no name is
				// ".jpg" forced as the extension.
				if (isWallpaper) {
					if ((imageName != null) && (!"".equals(imageName))) {
						imageTitle = "wallpaper";
					} else {
						imageTitle = "wallpaper";
						imageExtension = ".jpg";
					}
				} else {
					imageTitle =  imageName;
					if ((imageName == null) || ("".equals(imageName))) {
						imageTitle = "image";
						imageExtension = ".jpg";
					}
				}
				String folderPath;
				// getExternalStoragePublicDirectory only exists from Froyo on; older versions
				// build the same Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					File pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Saludos y Bendiciones");
					folderPath = pictureFolder.getAbsolutePath();
				} else {
					File pictureFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Saludos y Bendiciones");
					folderPath = pictureFolder.getAbsolutePath();
				}
				File imagePathFile = new File(folderPath);
				// Creates the folder and any missing parents before the unique-name search.
				if (!imagePathFile.exists()) {
					imagePathFile.mkdirs();
				}
				Uri imgUri = null;
				String uniqueFile = folderPath;
				if (uniqueFile != null) {
					uniqueFile = uniqueFileUri(folderPath, imageTitle, imageExtension);
				}
				if (uniqueFile != null) {
					imgUri = Uri.parse(uniqueFile);
					if (imgUri != null) {
						photoFile = new File(imgUri.getPath());
					} else {
						photoFile = null;
					}
				} else {
					photoFile = null;
				}
				if (photoFile != null) {
					try {
						AssetManager assetManager = getResources().getAssets();
						// AssetManager.openFd throws for compressed assets. On any IOException the
						// partly written target is deleted so no broken file is left.
						AssetFileDescriptor afd = assetManager.openFd(imagePath);
						copyStream(afd, photoFile);
						// The scan broadcast lets the media store index the new file; findMediaUri
						// can also insert the row itself if the scan has not finished.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imgUri));
					} catch (IOException e) {
						e.printStackTrace();
						photoFile.delete();
					}
				}
				return imgUri;
			}
		}
		return null;
	}

	/**
	 * Looks up the media-store row whose DATA column equals the file's absolute path. If no row
	 * matches and the file exists, it inserts one. It returns null when neither works.
	 */
	private static Uri findMediaUri(Context ctx, File image) {
		Uri mediaUri = null;
		String imagePath =  image.getAbsolutePath();

		Cursor c = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
				new String[] {imagePath}, null);
		if (c != null && c.moveToFirst()) {
			int id = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
			Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			// For example, row id 42 gives EXTERNAL_CONTENT_URI with "/42" appended.
			mediaUri = Uri.withAppendedPath(baseUri, String.valueOf(id));
		} else if (image.exists()) {
			ContentValues newImage = new ContentValues();
			newImage.put(MediaStore.Images.Media.DATA, imagePath);
			mediaUri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, newImage);
		}
		// The cursor is closed after either branch, including when the insert path ran.
		if (c != null) {
			c.close();
		}
		return mediaUri;
	}

	private static String uniqueFileUri(String basePath, String name, String fileExt) {
		int added = 0;
		File file = new File(basePath, name + fileExt);
		String baseName = name;

		while (file.exists()) {
			// We already have a file with the newly chose name, so let's modify it
			added++;
			name = baseName + added;
			file = new File(basePath, name + fileExt);
		}

		return "file://" + basePath + File.separator + name + fileExt;
	}

	/**
	 * Copies the asset through an 8 KB buffer. A failure is logged and rethrown so saveImage can
	 * delete the target file.
	 */
	private static void copyStream(AssetFileDescriptor afd, File target) throws IOException {
		InputStream in = null;
		OutputStream out = null;

		try {
			byte[] buf = new byte[8192];
			int len;

			in = new BufferedInputStream(afd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(target));

			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Runs after success and failure alike, and a failure while closing is rethrown like a
			// copy failure.
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Returns "" for an empty entry, which every caller checks before using the path. For example,
	 * "b.png" gives "Gallery191556/gallery_7/b.png".
	 */
	private String getPhotoPath(int position) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery191556_photo_files);
		if (!"".equals(photoFiles[position])) {
			return "Gallery191556/gallery_7" + "/" + photoFiles[position];
		}
		return "";
	}

	/**
	 * Below Gingerbread, and unless WallpaperHelper prefers the chooser, the asset is streamed
	 * straight into WallpaperManager. Otherwise setPhotoAs shows the system "Set as" chooser.
	 */
	private void setAsWallpaper(int position) {
		if (wallpaperEnabled) {
			// See if we should use the stock Android "Set as" dialog
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!WallpaperHelper.useSetAsChooser())) {
				String imagePath = getPhotoPath(position);
				if (imagePath != "") {
					// Set the wallpaper directly on older Android versions
					try {
						// The flag is raised before setStream so the wallpaper-changed broadcast
						// finds it set; an IOException lowers it again.
						wallpaperPending = true;
						InputStream stream = getResources().getAssets().open(imagePath);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						try {
							wm.setStream(stream);
						} finally {
							stream.close();
						}
						// The returned title is discarded; only the event call below records
						// anything.
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Photo", "Set as wallpaper", imagePath);
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				// Use the "Set as" chooser
				setPhotoAs(position);
			}
		}
	}

	/**
	 * Saves a copy of the asset, resolves it to a media-store content URI and offers it through an
	 * ACTION_ATTACH_DATA chooser. If no app handles the chooser, it falls back to the wallpaper
	 * picker or a direct set.
	 */
	private void setPhotoAs(int position) {
		if (wallpaperEnabled) {
			Intent i;
			String imagePath = getPhotoPath(position);
			if (imagePath != "") {
				// wallpaperEnabled is true inside this branch, so the saved copy is named
				// "wallpaper".
				Uri imageUri = saveImage(position, wallpaperEnabled);
				Uri mediaUri = findMediaUri(this, new File(imageUri.getPath()));
				if (mediaUri != null) {
					i = new Intent(Intent.ACTION_ATTACH_DATA);
					i.setDataAndType(mediaUri, "image/*");
					i.putExtra("mimeType", "image/*");
					// The grant flags let the receiving app read and write the media-store row
					// through this intent.
					i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					Intent chooserIntent = Intent.createChooser(i, getString(R.string.set_as_chooser_title));
					// NEW_TASK starts the chooser in its own task.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Photo", "Set picture as", imagePath);
					try {
						startActivity(chooserIntent);
					} catch (ActivityNotFoundException e) {
						// Used when no app can handle the chooser; the wallpaper picker wins over
						// setting the wallpaper directly.
						if (WallpaperHelper.hasWallpaperPicker()) {
							WallpaperHelper.openWallpaperPicker(this);
						} else {
							// No chooser available, set the wallpaper directly
							try {
								if (imagePath != "") {
									try {
										wallpaperPending = true;
										InputStream stream = getResources().getAssets().open(imagePath);
										WallpaperManager wm = WallpaperManager.getInstance(this);
										try {
											wm.setStream(stream);
										} finally {
											stream.close();
										}
										getActivityTitleForAnalytics();
										Analytics.trackEvent("Photo", "Set as wallpaper", imagePath);
									} catch (IOException e1) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}
								}
							} catch (NullPointerException e1) {
							}
						}
					}
				}
			}
		}
	}

	// Public Methods

	@Override
	public final void onItemClick(int position) {
		try {
			// The detail activity is looked up by name. If the class is absent, the tap does
			// nothing.
			Class detailClass = Class.forName("com.britero.SaludosyBendiciones.Gallery191556_Content");
			Intent intent = new Intent(this, detailClass);
			// CLEAR_TOP reuses an existing detail screen in the back stack, and index_position
			// tells it which image to open.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("index_position", position);
			Navigator.startActivity(this, intent);
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery191556_activity_title);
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
		// Parent reachability is decided by the shared helper with the "material" style key.
		return parentHelper.isReachable(this, "material");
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
		// The item id is the adapter position stored by onCreateContextMenu, and the group id
		// selects the action.
		int position = item.getItemId();
		Intent shareIntent = null;

		if (position != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						// Request code 2 matches the case handled in onRequestPermissionsResult.
						pendingRequestCode = 2;
						pendingPosition = position;

						if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
							// When Android advises a rationale, a dialog explains the request
							// first. Only its OK button asks for permission; Cancel drops the
							// action.
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
								String dialogText = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										// Ask for file access permission
										if (which == DialogInterface.BUTTON_POSITIVE) {
											ActivityCompat.requestPermissions(Gallery191556.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
										}
									}
								};
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setMessage(dialogText).
										setPositiveButton(android.R.string.ok, dialogListener).
										setNegativeButton(android.R.string.cancel, dialogListener).
										create().
										show();
							} else {
								ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, 2);
							}
						} else {
							setAsWallpaper(pendingPosition);
						}
					}
					return true;

				// The view holder never adds group 2, so the selection is simply consumed.
				case 2:
					return true;

				case 3:
					if (shareEnabled) {
						if (shareEnabled) {
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");
							String imagePath = getPhotoPath(position);
							if (imagePath != "") {
								// The image is shared as a content URI on the FileAssetProvider
								// authority followed by the asset path, for example
								// ".../Gallery191556/gallery_7/a.jpg". The MIME type is image/jpeg
								// whatever the extension.
								shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://" + "com.britero.SaludosyBendiciones.provider.FileAssetProvider"+ "/" + imagePath));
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
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register wallpaper receiver
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(wallpaperReceiver, wallpaperFilter);

		if (themeId == -1) {
			themeId = PreferenceHelper.getThemeId(this);
		}
		setToolbarTitle(R.string.Gallery191556_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		if (recyclerView != null) {
			// Grid spacing stuff
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Starts from a third of the shorter side and rounds the column count up so cells fill
			// the width. For 1080×1920: min(360, 640) = 360, 3 columns, size 360. For 1920×1080:
			// 360 gives 5 columns, 5 < 5.33 makes 6, so the size becomes 1920 / 6 = 320.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;
			if (columnCount < ((double) display.getWidth() / (double) thumbnailSize)) {
				columnCount = columnCount + 1;
			}
			thumbnailSize = display.getWidth() / columnCount;
			LinearLayoutManager llm;
			recyclerView.setHasFixedSize(true);
			// GridLayoutManager extends LinearLayoutManager, so both cases fit llm. Any unknown
			// layoutType falls back to the list.
			switch (layoutType) {
				default:
				case 0:
					llm = new LinearLayoutManager(this);
					break;

				case 1:
					llm = new GridLayoutManager(this, columnCount);
					break;
			}
			layoutManager = llm;
			recyclerView.setLayoutManager(layoutManager);
			adapter = new Gallery191556.PhotoAdapter(this, thumbnailSize, this);
			if (layoutType == 1) {
				// Spacing is added only between grid cells; the list layout uses none.
				recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4f));
			}
			recyclerView.setAdapter(adapter);
		}
		final LinearLayout scrollViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// The banner is loaded here and again in onDelayedAdLoad, both into the contentAdLayout
		// container.
		AdBannerHelper.loadBanner(this, scrollViewLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout scrollViewLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdBannerHelper.loadBanner(this, scrollViewLayout);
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
			case 2: {
				// An empty result array, as when the request is interrupted, leaves the action
				// undone.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					// Resumes with the position saved before the permission request.
					setAsWallpaper(pendingPosition);
				}
				return;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
		// Supplies the layout that onCreate searches for the recycler and ad container.
		setContentView(R.layout.photo_index_main);
	}

	// Inner Classes

	final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context ctx, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(ctx, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

}
