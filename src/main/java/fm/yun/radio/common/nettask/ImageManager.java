/*
 * Caches remote images as files and hands them out as Drawables, showing a placeholder until a
 * file exists. All instances share one static root, sDirRoot, set on first use to the app's
 * external files directory, or to its cache directory when that is unavailable. Each instance
 * works in the subdirectory named after its ImageDir value. Downloads are tracked per URL in
 * sSetUrl; DownloadImageTask writes a .part file, renames it into place and can broadcast an
 * Intent when done. init creates the subdirectories and starts DeleteImages, which trims each one
 * to its newest files.
 */
package fm.yun.radio.common.nettask;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.phone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class ImageManager {

	private Context mContext;
	private String mUrl;

	static String sDirRoot = null;
	private String mImageDir;

	public enum ImageDir {
		StationBig, StationSmall, User, RecommandBig, RecommandSmall, Temp
	};

	private ImageDir mImageDirType;

	int mDefImageId = 0;

	public enum ImageScale {
		One, Four
	};

	ImageScale mScale = ImageScale.One;

	// URLs whose download is currently in progress
	static Set<String> sSetUrl = new HashSet<String>();

	/**
	 * Called from onPostExecute with the drawable decoded after a download, and recycles that
	 * bitmap. The image is later obtained by reading the file again through getDrawable.
	 * Exceptions, such as a result that is not a BitmapDrawable, are swallowed.
	 */
	protected void onResult(Drawable result) {
		if (result != null) {
			try {
				Bitmap b = ((BitmapDrawable) result).getBitmap();
				if (b != null && b.isRecycled() == false) {
					b.recycle();
				}
			} catch (Exception e) {

			}
		}
	}

	public ImageManager(Context ctx) {
		mContext = ctx;
	}

	/**
	 * DeleteImages lists each of these directories, so they are created before that task is
	 * started.
	 */
	public void init() {
		setRootDir();
		if (sDirRoot != null) {
			String[] imagesPath = {
					sDirRoot + ImageDir.StationBig,
					sDirRoot + ImageDir.StationSmall,
					sDirRoot + ImageDir.User,
					sDirRoot + ImageDir.RecommandBig,
					sDirRoot + ImageDir.RecommandSmall,
					sDirRoot + ImageDir.Temp };
			for (String path : imagesPath) {
				File file = new File(path);
				if (file.exists() == false) {
					file.mkdirs();
				}
			}
			new DeleteImages().execute();
		}

	}

	/**
	 * Only these three constructors build mImageDir. With the context-only constructor it stays
	 * null, and DownloadImage does nothing.
	 */
	public ImageManager(Context ctx, String url, ImageDir dir) {
		mContext = ctx;
		mUrl = url;
		mImageDirType = dir;

		setDir();
	}

	public ImageManager(Context ctx, String url, ImageDir dir, int defImageid) {
		mContext = ctx;
		mUrl = url;
		mImageDirType = dir;
		mDefImageId = defImageid;

		setDir();
	}

	public ImageManager(Context ctx, String url, ImageDir dir, ImageScale scale) {
		mContext = ctx;
		mUrl = url;
		mImageDirType = dir;
		mScale = scale;

		setDir();
	}

	/**
	 * sDirRoot is static and only set while null, so the first instance to call this fixes the
	 * root for all others.
	 */
	private void setRootDir() {
		if (sDirRoot == null) {
			File flRoot = mContext.getExternalFilesDir(null);
			if (flRoot == null) {
				flRoot = mContext.getCacheDir();
			}
			sDirRoot = flRoot + "/";
		}
	}

	private void setDir() {
		setRootDir();

		// A File converts to its path and an enum to its name. With a root of /x/files/ and
		// ImageDir.User, the directory is /x/files/User.
		mImageDir = sDirRoot + mImageDirType;
	}

	/**
	 * Starts a download without returning an image. Nothing happens when the file is already on
	 * disk or the URL is already in sSetUrl.
	 */
	public void DownloadImage() {
		if (mUrl == null || mUrl.length() == 0 || mImageDir == null) {
			return;
		}
		String path = isDownloaded();
		if (path != null) {
			return;
		}

		if (sSetUrl.contains(mUrl) == false) {
			sSetUrl.add(mUrl);
		} else {
			return;
		}

		DownloadImageTask task = new DownloadImageTask();
		task.execute();
	}

	/**
	 * Returns the cached image, or the placeholder while a download is started for a missing file.
	 * With ImageScale.Four the file is decoded with inSampleSize 4, so an 800x600 image becomes
	 * 200x150, a sixteenth of the pixels; otherwise it is read at full size. Any exception leaves
	 * the result null.
	 */
	public Drawable getDrawable() {

		if (mUrl == null || mUrl.length() == 0 || mImageDir == null) {
			return getDefDrawable();

		}

		Drawable drawable = null;
		try {

			String path = isDownloaded();
			if (path == null) {
				// The URL is added before the task starts and removed in its onPostExecute, so
				// repeated calls during one download start no second task.
				if (sSetUrl.contains(mUrl) == false) {
					sSetUrl.add(mUrl);

					DownloadImageTask task = new DownloadImageTask();
					task.execute();

				}
				drawable = getDefDrawable();

			} else if (mScale == ImageScale.Four) {

				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 4;
				Bitmap btm = BitmapFactory.decodeFile(path, opt);

				drawable = new BitmapDrawable(mContext.getResources(), btm);

			} else {
				drawable = Drawable.createFromPath(path);
			}
		} catch (Exception e) {
		}

		return drawable;
	}

	/**
	 * Same as getDrawable(), except that a download started here sends a broadcast with the action
	 * broardcast when it finishes. A receiver can then ask again for the now cached file.
	 */
	public Drawable getDrawable(String broardcast) {

		if (mUrl == null || mUrl.length() == 0 || mImageDir == null) {
			return getDefDrawable();

		}

		Drawable drawable = null;
		try {

			String path = isDownloaded();
			if (path == null) {
				if (sSetUrl.contains(mUrl) == false) {
					sSetUrl.add(mUrl);

					DownloadImageTask task = new DownloadImageTask(broardcast);
					task.execute();

				}
				drawable = getDefDrawable();

			} else if (mScale == ImageScale.Four) {

				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 4;
				Bitmap btm = BitmapFactory.decodeFile(path, opt);

				drawable = new BitmapDrawable(mContext.getResources(), btm);

			} else {
				drawable = Drawable.createFromPath(path);
			}
		} catch (Exception e) {
		}

		return drawable;
	}

	/**
	 * Returns a path only when the file exists. The download writes to another name and renames
	 * the file to this one once it is complete, so only a whole image counts.
	 */
	public String isDownloaded() {
		String str = null;
		try {
			// Any exception from building the name or checking the file yields null, which callers
			// treat as not yet downloaded.
			String filename = CommonModule.getFileNameFromUrl(mUrl);
			File file = new File(mImageDir, filename);
			if (file.exists() == true) {
				str = mImageDir + "/" + filename;

			}
		} catch (Exception e) {
		}
		return str;
	}

	/**
	 * Picks a placeholder by directory type. A non-zero mDefImageId given to the constructor
	 * replaces that choice, and a failed resource lookup returns null.
	 */
	private Drawable getDefDrawable() {
		Drawable drawable = null;
		int id = R.drawable.def_sta_ico;
		switch (mImageDirType) {
		case StationBig:
			id = R.drawable.bg_translate;
			break;
		case StationSmall:
		case RecommandBig:
		case RecommandSmall:
			id = R.drawable.def_sta_ico;
			break;
		case Temp:
			id = R.drawable.def_sta_ico;
			break;
		case User:
			id = R.drawable.default_friend_icon;
			break;
		default:
			id = R.drawable.def_sta_ico;
			break;
		}

		if (mDefImageId != 0) {
			id = mDefImageId;
		}

		try {
			drawable = mContext.getResources().getDrawable(id);
		} catch (Exception e) {

		}
		return drawable;
	}

	class DeleteImages extends AsyncTask<Void, Void, Void> {
		static final int MAX_TEMP_BASE = 500;
		static final int MAX_TEMP = MAX_TEMP_BASE * 4;
		
		static final int MAX_SMALL_BASE = 500;
		static final int MAX_SMALL = MAX_SMALL_BASE * 2;

		static final int MAX_BIG_BASE = 500;
		static final int MAX_BIG = MAX_BIG_BASE * 2;

		class ComparatorBig implements Comparator<String> {
			// the directory the sorted names are in
			String mPath;

			ComparatorBig(String path) {
				mPath = path;
			}

			@Override
			public int compare(String object1, String object2) {
				File file1 = new File(mPath, object1);
				File file2 = new File(mPath, object2);

				long f1 = file1.lastModified();
				long f2 = file2.lastModified();
				// newest first
				return (f1 < f2 ? 1 : (f1 > f2 ? -1 : 0));
			}
		}

		// once a directory holds more than maximage files, keeps only the newest baseimage of them
		private void deleteImages(String path, int maximage, int baseimage) {

			File dir = new File(path);
			String[] fileNames = dir.list();

			if (fileNames.length > maximage) {
				Arrays.sort(fileNames, new ComparatorBig(path));

				// The names are sorted newest first, so indices from baseimage to the end are the
				// oldest files. For example, 1200 files with limits 1000 and 500 delete the 700
				// files at indices 500 to 1199. At exactly 1000 files nothing is deleted.
				for (int i = baseimage; i < fileNames.length; i++) {
					File file = new File(path, fileNames[i]);
					file.delete();

				}
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			String[] imagesPath = { sDirRoot + ImageDir.StationBig,
					sDirRoot + ImageDir.StationSmall,
					sDirRoot + ImageDir.User,
					sDirRoot + ImageDir.RecommandBig,
					sDirRoot + ImageDir.RecommandSmall,
					sDirRoot + ImageDir.Temp };

			// Rows pair with imagesPath by position as {maximum, kept}: StationBig 500/200,
			// StationSmall and User 1000/500, RecommandBig and RecommandSmall 200/100, Temp
			// 1000/100. Reordering either array changes which limits apply to which directory.
			int[][] IMAGE_MAX_COUNT = {  { 500, 200 },
					{ MAX_SMALL, MAX_SMALL_BASE },
					{MAX_SMALL, MAX_SMALL_BASE}, 
					{ MAX_BIG / 5, MAX_BIG_BASE / 5 },
					{ MAX_SMALL / 5, MAX_SMALL_BASE / 5 },
					{ 1000, 100 }, };

		
			if (CommonModule.isSdcardExist() == true) {
				
				int count = imagesPath.length;
				
				for (int i = 0; i < count; i++) {
					deleteImages(imagesPath[i], IMAGE_MAX_COUNT[i][0],
							IMAGE_MAX_COUNT[i][1]);
				}
			}
			return null;
		}

	}

	private class DownloadImageTask extends AsyncTask<Void, Void, Drawable> {
		
		String mBroadcast = null;
		public DownloadImageTask() {
			
		}

		public DownloadImageTask(String broadcast) {
			mBroadcast = broadcast;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			if (ImageManager.this.mUrl == null
					|| ImageManager.this.mUrl.length() == 0) {
				return null;
			}
			InputStream is = null;
			FileOutputStream fos = null;
			try {

				File fd = new File(ImageManager.this.mImageDir);
				if (fd.exists() == false) {
					fd.mkdirs();
				}
				File file = new File(ImageManager.this.mImageDir,
						CommonModule.getFileNameFromUrl(ImageManager.this.mUrl));
				// written here and renamed to file once whole, so a cut download never takes its name
				File part = new File(file.getPath() + ".part");
				URL url = new URL(ImageManager.this.mUrl);

				is = url.openStream();
				if (part.exists() == false) {
					part.createNewFile();
				}

				fos = new FileOutputStream(part.getPath());
				byte data[] = new byte[4096];

				int count = 0;
				// Copies the stream in 4096-byte blocks until read returns -1 at end of stream.
				while (true) {
					count = is.read(data);
					if (count == -1) {
						break;
					}
					fos.write(data, 0, count);
				}
				fos.flush();
				fos.close();
				is.close();
				// The file takes its final name only after both streams are closed, and that name
				// is what isDownloaded checks.
				part.renameTo(file);

				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize = 4;
				Bitmap btm = BitmapFactory.decodeFile(file.getPath(), opt);

				return new BitmapDrawable(mContext.getResources(), btm);
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (fos != null) fos.close();
					if (is != null) is.close();
				} catch (Exception e1) {
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				ImageManager.this.onResult(result);
			}

			// Removed whether or not the download succeeded, so a later request for the same URL
			// can try again.
			ImageManager.sSetUrl.remove(ImageManager.this.mUrl);
			
			if (mBroadcast != null) {
				Log.d("", "dowddd send");
				mContext.sendBroadcast(new Intent(mBroadcast));
			}
			

		}
	}

}
