/*
 * Lets the user take or choose a photo, crop it with the system crop activity, and hand the saved
 * file to a subclass. A context-menu choice either starts the camera, which writes to fileUri, or
 * starts a gallery pick. onActivityResult sends that image to doCrop with a _ZOOM request code.
 * When the _ZOOM result returns, its bitmap is written to a new timestamped file and passed to
 * disposePhoto or disposePhotoBg. fileUri is the only state shared between starting the camera and
 * handling its result, so it is saved and restored with the instance state. onCreateContextMenu
 * adds only the two user-photo entries, though the background ids are also handled.
 */
package fm.yun.radio.common.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import fm.yun.radio.common.CommonModule;
import fm.yun.radio.phone.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class CustomPhotoBase extends Activity {
	/**
	 * Crop output sizes in pixels, which doCrop also uses as the aspect ratio: 200x200 for the
	 * user photo and 320x198 for the background. They are static and not final, so a change
	 * applies to every instance.
	 */
	protected static int X = 200;
	protected static int Y = 200;
	protected static int XBg = 320;
	protected static int YBg = 198;
	

	/**
	 * Context-menu item ids, offset from Menu.FIRST, that onContextItemSelected dispatches on.
	 */
	protected static final int CONTEXT_MENU_CAMERA = Menu.FIRST + 1;
	protected static final int CONTEXT_MENU_ALBUM = Menu.FIRST + 2;
	protected static final int CONTEXT_MENU_CAMERA_BG = Menu.FIRST + 3;
	protected static final int CONTEXT_MENU_ALBUM_BG = Menu.FIRST + 4;

	/**
	 * Request codes. A capture code (1, 3) or pick code (5, 6) leads to doCrop with the matching
	 * zoom code (2 or 4), whose result carries the cropped bitmap.
	 */
	public final static int ON_ACTIVITY_RESULT_PHOTO_USER = 1;
	public final static int ON_ACTIVITY_RESULT_PHOTO_USER_ZOOM = 2;
	public final static int ON_ACTIVITY_RESULT_PHOTO_BG = 3;
	public final static int ON_ACTIVITY_RESULT_PHOTO_BG_ZOOM = 4;
	public final static int ON_ACTIVITY_RESULT_PICK_USER = 5;
	public final static int ON_ACTIVITY_RESULT_PICK_BG = 6;

/**
 * Type argument for getOutputMediaFile, which returns null for any other value.
 */
public static final int MEDIA_TYPE_IMAGE = 1;
public static final int MEDIA_TYPE_VIDEO = 2;
/**
 * Holds the camera target, or the Uri returned by the gallery, until doCrop is called with it.
 */
private Uri fileUri;

    /** fileUri outlives the activity being recreated while the camera runs. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("fileUri", fileUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        fileUri = savedInstanceState.getParcelable("fileUri");
    }

    /**
     * Both entries lead to onContextItemSelected, which starts the matching capture or pick.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(Menu.NONE, CONTEXT_MENU_CAMERA, Menu.NONE,
                R.string.camera_user);
        menu.add(Menu.NONE, CONTEXT_MENU_ALBUM, Menu.NONE,
                R.string.photo_user);
    }


    /**
     * Returns a file: Uri for a new timestamped name, or null when getOutputMediaFile gives none.
     * The file itself is not created here.
     */
    private Uri getOutputMediaFileUri(int type) {
	    File file = getOutputMediaFile(type);
	    return file == null ? null : Uri.fromFile(file);
	}
	
	/** Create a File for saving an image or video */
	private File getOutputMediaFile(int type) {
	    // To be safe, you should check that the SDCard is mounted
	    // using Environment.getExternalStorageState() before doing this.
	
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
	              Environment.DIRECTORY_PICTURES), "MyCameraApp");
	    // This location works best if you want the created images to be shared
	    // between applications and persist after your app has been uninstalled.
	
	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists()){
	        // When the directory cannot be created, null propagates through getOutputMediaFileUri
	        // as a null output Uri.
	        if (! mediaStorageDir.mkdirs()){
	            Log.d("MyCameraApp", "failed to create directory");
	            return null;
	        }
	    }
	
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    // The name has one-second resolution, so two calls within the same second give the same
	    // path, and a later write replaces the earlier file.
	    File mediaFile = null;
	    
	    if (type == MEDIA_TYPE_IMAGE){
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "IMG_"+ timeStamp + ".jpg");
	    } else if(type == MEDIA_TYPE_VIDEO) {
	        mediaFile = new File(mediaStorageDir.getPath() + File.separator +
	        "VID_"+ timeStamp + ".mp4");
	    } else {
	        return null;
	    }
	    return mediaFile;
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {


        // Returns true for every item, including unknown ids, so the selection is always consumed
        // here.
        switch (item.getItemId()) {
        case CONTEXT_MENU_CAMERA:
            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // start the image capture Intent
            fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); 
            
            // EXTRA_OUTPUT makes the camera write the full image at fileUri, which is why
            // onActivityResult crops from fileUri rather than from the returned intent.
            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            intentCamera.putExtra("return-data", true);
            startActivityForResult(intentCamera, ON_ACTIVITY_RESULT_PHOTO_USER);
            break;
        case CONTEXT_MENU_ALBUM:
            Intent intentAlbum = new Intent(Intent.ACTION_GET_CONTENT);
            intentAlbum.setType("image/*");
            startActivityForResult(intentAlbum, ON_ACTIVITY_RESULT_PICK_USER);

            break;
        case CONTEXT_MENU_CAMERA_BG:
              Intent intentCameraBg = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
              // start the image capture Intent
              fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); 
              intentCameraBg.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
              startActivityForResult(intentCameraBg, ON_ACTIVITY_RESULT_PHOTO_BG);
              break;
          case CONTEXT_MENU_ALBUM_BG:
              Intent intentAlbumBg = new Intent(Intent.ACTION_GET_CONTENT);
              intentAlbumBg.setType("image/*");
              startActivityForResult(intentAlbumBg, ON_ACTIVITY_RESULT_PICK_BG);

              break;
       default:
            break;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored entirely, and fileUri keeps its last value.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            // Camera results are cropped from the file the camera wrote at fileUri.
            case ON_ACTIVITY_RESULT_PHOTO_USER:
                doCrop(fileUri, ON_ACTIVITY_RESULT_PHOTO_USER_ZOOM);
                break;
            case ON_ACTIVITY_RESULT_PHOTO_BG:
                doCrop(fileUri, ON_ACTIVITY_RESULT_PHOTO_BG_ZOOM);
                break;

            case ON_ACTIVITY_RESULT_PHOTO_USER_ZOOM:
                // The cropped bitmap arrives in the "data" extra because doCrop sets return-data.
                Bundle extrasUser = data.getExtras();
                if (extrasUser != null) {
                    Bitmap photoBmpUser = extrasUser.getParcelable("data");
                    // Each crop is saved to a fresh timestamped file in the pictures directory,
                    // not over the camera file.
                    File fileUser = getOutputMediaFile(MEDIA_TYPE_IMAGE);
                    FileOutputStream foutUser = null;
                    try {
                        foutUser = new FileOutputStream(fileUser);
                        // The user photo is saved as JPEG at quality 100, while the background
                        // below is saved as PNG.
                        photoBmpUser.compress(Bitmap.CompressFormat.JPEG, 100, foutUser);
                        foutUser.flush();
                        // The stream is closed before disposePhoto so the subclass reads a
                        // complete file. The close in finally then has nothing left to do.
                        foutUser.close();
                        disposePhoto(Uri.fromFile(fileUser));
                    } catch (Exception e) {
                        // Any exception here, such as a null file from getOutputMediaFile, ends in
                        // the toast and skips disposePhoto.
                        e.printStackTrace();
                       	CommonModule.showToastLong(this, "缩放图片失败");
                    } finally {
                        try { if (foutUser != null) foutUser.close(); } catch (Exception e) { }
                    }
                    
                }else {
                	CommonModule.showToastLong(this, "缩放图片失败");
                }
                
                break;
            case ON_ACTIVITY_RESULT_PHOTO_BG_ZOOM:
                Bundle extrasBg = data.getExtras();
                if (extrasBg != null) {
                    Bitmap photoBmpBg = extrasBg.getParcelable("data");
                    File fileBg = getOutputMediaFile(MEDIA_TYPE_IMAGE);
                    FileOutputStream foutBg = null;
                try {
                        foutBg = new FileOutputStream(fileBg);
                        photoBmpBg.compress(Bitmap.CompressFormat.PNG, 100, foutBg);
                        foutBg.flush();
                        foutBg.close();
                        disposePhotoBg(Uri.fromFile(fileBg));
                   } catch (Exception e) {
                           e.printStackTrace();
                          	CommonModule.showToastLong(this, "缩放图片失败");
                   } finally {
                        try { if (foutBg != null) foutBg.close(); } catch (Exception e) { }
                   }
                
                }else {
                	CommonModule.showToastLong(this, "缩放图片失败");
                }
                break;
            case ON_ACTIVITY_RESULT_PICK_USER:

                // The gallery Uri replaces fileUri and then goes through the same crop path as a
                // camera photo.
                fileUri = data.getData(); //选择相册后，得到data包含Uri
                doCrop(fileUri, ON_ACTIVITY_RESULT_PHOTO_USER_ZOOM);
                
                break;
            case ON_ACTIVITY_RESULT_PICK_BG:
                fileUri = data.getData(); //选择相册后，得到data包含Uri
                doCrop(fileUri, ON_ACTIVITY_RESULT_PHOTO_BG_ZOOM);
                break;

            default:
                break;
            }
        }
    }


    protected void doCrop(Uri targetUri, int requestCode) {
        // queryIntentActivities lists the activities that answer the crop action for images.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setType("image/*");

        List<ResolveInfo> list = getPackageManager().queryIntentActivities(
                intent, 0);

        int size = list.size();

        // With no crop handler installed, only the toast is shown and nothing is started.
        if (size == 0) {
            CommonModule.showToastLong(this, "缩放图片失败");
        } else {
                intent.setData(targetUri);
            
            int x, y;
            // Any code other than the user zoom code, in practice
            // ON_ACTIVITY_RESULT_PHOTO_BG_ZOOM, gets the background size.
            if (requestCode == ON_ACTIVITY_RESULT_PHOTO_USER_ZOOM )
            {
            	x = X;
            	y = Y;
            }else {
            	x = XBg;
            	y = YBg;
            }
            intent.putExtra("outputX", x);
            intent.putExtra("outputY", y);
            // Setting the aspect equal to the output size fixes the crop box ratio, for example
            // 200:200 (square) for the user photo and 320:198 for the background.
            intent.putExtra("aspectX", x);
            intent.putExtra("aspectY", y);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", true);

            // The copy is pinned to the first matching handler, so no chooser is shown.
            Intent i = new Intent(intent);
            ResolveInfo res = list.get(0);
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            // requestCode is one of the _ZOOM codes, so the result reaches the matching _ZOOM
            // case.
            startActivityForResult(i, requestCode);
        }
    }

    /**
     * Receives the file Uri of the saved, cropped user photo.
     */
    protected abstract void disposePhoto(Uri uri);
    
 /**
  * Does nothing by default; a subclass that uses the background menu entries overrides it.
  */
 protected void disposePhotoBg(Uri uri) {
        
    }
}
