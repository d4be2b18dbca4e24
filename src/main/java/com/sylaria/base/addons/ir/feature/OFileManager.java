/*
 * Runs a camera capture into a timestamped file under files/images, turns the result into
 * attachment values, and decodes images at reduced size for display. requestForFile and
 * handleResult work as a pair. The first stores the target path in private preferences before
 * launching the camera; the second reads and clears it when result 111 comes back, so the path
 * survives the activity being recreated. getImagesDir is also used by the download task, so photos
 * and downloaded files share one folder.
 */
package com.sylaria.base.addons.ir.feature;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.sylaria.App;
import com.sylaria.R;
import com.sylaria.core.orm.OValues;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes photos with the camera app into the app's files and turns the result into attachment
 * values ("name", "file_uri", "file_type", "mimetype") ready for IrAttachment.insert.
 * The camera writes through the app's FileProvider; the stored file_uri is the file:// uri.
 */
public class OFileManager {
    /** Request code of the camera capture (AssetImageListFragment handles 111). */
    public static final int REQUEST_CAMERA = 111;
    /** Authority of the app's FileProvider, declared in the manifest with res/xml/image_paths. */
    public static final String FILE_PROVIDER_AUTHORITY = App.APPLICATION_ID + ".fileprovider";
    /** Folder under the files dir holding photos and downloaded attachments. */
    public static final String IMAGES_DIR = "images";
    /**
     * Private preferences file that holds only the pending capture path.
     */
    private static final String PREFS = "o_file_manager";
    private static final String KEY_PENDING_FILE = "pending_capture_file";
    /**
     * Longest side, in pixels, that getBitmapFromURI keeps decoded images at or under.
     */
    private static final int MAX_BITMAP_SIDE = 1024;

    public enum RequestType {
        CAPTURE_IMAGE
    }

    /**
     * Must be an Activity for requestForFile to do anything; any Context works for the other
     * methods.
     */
    private Context mContext;

    public OFileManager(Context context) {
        mContext = context;
    }

    /**
     * Starts the camera for result (request code 111) from the Activity given to the constructor,
     * into a new file of the app. The file path is kept in preferences so the result can be
     * handled even after the activity was recreated.
     */
    public void requestForFile(RequestType type) {
        if (type != RequestType.CAPTURE_IMAGE || !(mContext instanceof Activity)) {
            return;
        }
        // The millisecond stamp gives two captures in the same second different file names, and
        // Locale.US keeps the digits ASCII.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        File file = new File(getImagesDir(mContext), "IMG_" + stamp + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(mContext, FILE_PROVIDER_AUTHORITY, file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Saved before launching so handleResult can find the file even if this object or the
        // activity is gone by the time the result arrives.
        prefs().edit().putString(KEY_PENDING_FILE, file.getAbsolutePath()).apply();
        try {
            ((Activity) mContext).startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            // When no camera app exists, the saved path is dropped at once so a later result can't
            // pick it up, and a toast tells the user.
            prefs().edit().remove(KEY_PENDING_FILE).apply();
            Toast.makeText(mContext, R.string.toast_no_camera, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the values of the photo taken for requestForFile, or null when the result is not
     * ours, was cancelled or left no file.
     */
    public OValues handleResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAMERA) {
            return null;
        }
        String path = prefs().getString(KEY_PENDING_FILE, null);
        // Cleared before any check, so every camera result consumes the pending path exactly once.
        prefs().edit().remove(KEY_PENDING_FILE).apply();
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // Cancelled, missing or empty captures are deleted and give null, so no unused file stays
        // in the images folder.
        if (resultCode != Activity.RESULT_OK || !file.isFile() || file.length() == 0) {
            file.delete();
            return null;
        }
        OValues values = new OValues();
        // The name is the generated IMG_<stamp>.jpg file name; both type fields are fixed to
        // image/jpeg because the capture always targets a .jpg file.
        values.put("name", file.getName());
        values.put("file_uri", Uri.fromFile(file).toString());
        values.put("file_type", "image/jpeg");
        values.put("mimetype", "image/jpeg");
        return values;
    }

    /**
     * Decodes the image at a file:// or content:// uri, scaled down to at most 1024 pixels a side;
     * null when it can't be read.
     */
    public Bitmap getBitmapFromURI(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only reads the size: with inJustDecodeBounds no pixels are
            // allocated, and outWidth and outHeight are filled in.
            options.inJustDecodeBounds = true;
            decode(uri, options);
            options.inSampleSize = 1;
            // Doubles the sample size until the longest side divided by it fits. A 4000x3000 image
            // gives 4000, 2000, then 1000 ≤ 1024, so inSampleSize is 4 and the result is about
            // 1000x750. If the size could not be read, the loop doesn't run and the full image is
            // decoded.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_BITMAP_SIDE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            return decode(uri, options);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = mContext.getContentResolver().openInputStream(uri);
        // A provider may return null instead of throwing; null is passed on, so the bitmap is
        // null.
        if (in == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** The app's folder for image files (created when missing). */
    public static File getImagesDir(Context context) {
        File dir = new File(context.getFilesDir(), IMAGES_DIR);
        // Called on every lookup so callers can write straight into the folder; nothing changes
        // when it already exists.
        dir.mkdirs();
        return dir;
    }

    private SharedPreferences prefs() {
        return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
