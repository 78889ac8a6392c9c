/*
 * Manages a single profile picture file in the app's files directory, whose absolute path is kept
 * in AppPreferenceStore. The camera path writes to a temporary file, and setProfileImage later
 * renames it over the final file. The gallery path copies the picked content into the final file
 * on a background thread and then updates the preference and views on the main thread. Both paths
 * end in setIfPreviouslySelected, which shows either the decoded picture or the placeholder. The
 * host screen starts an intent with the dispatch methods and must call setProfileImage or
 * setPickedImage from its result handler for the matching request code.
 */
package com.quatalor.core.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quatalor.core.ErrorReportHandler;
import com.quatalor.core.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.nordedex.helper.Utils;

/**
 * The user's profile picture: taken with the camera (request code 1) or picked from the gallery
 * (request code 2) by the host screen, kept in the app's files and shown in place of a
 * placeholder.
 */
public class ProfileImageUtility {

    private static final int REQUEST_TAKE_PICTURE = 1;
    private static final int REQUEST_PICK_PICTURE = 2;
    private static final String IMAGE_ID = "profile_image";
    /**
     * Upper bound, in pixels, for the longer side used to choose decode's sample size.
     */
    private static final int MAX_SIZE = 512;
    /**
     * FileProvider.getUriForFile needs this authority to belong to a FileProvider that covers the
     * files directory. If it does not, the camera call fails.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.quatalor.fileprovider";

    /**
     * Null when the instance was built from a Fragment; startActivityForResult then uses
     * mFragment.
     */
    private final Activity mActivity;
    /**
     * Null when the instance was built from an Activity.
     */
    private final Fragment mFragment;
    /**
     * The application context, so that this object, including the background copy thread, does not
     * hold on to the screen's context.
     */
    private final Context mContext;
    private final ImageView mImageView;
    private final ImageView mPlaceholder;
    private final AppPreferenceStore mPreferences;

    /**
     * Called on the main thread only after a picked image was copied and shown; it is not called
     * when the copy fails.
     */
    public interface ProfileImageDownloadListener {
        void onProfileImageDownloadComplete();
    }

    public ProfileImageUtility(Activity activity, ImageView imageView, ImageView placeholder, AppPreferenceStore preferences) {
        this(activity, null, activity, imageView, placeholder, preferences);
    }

    public ProfileImageUtility(Fragment fragment, ImageView imageView, ImageView placeholder, AppPreferenceStore preferences) {
        // The fragment must already be attached, because its activity supplies the context that
        // the private constructor dereferences.
        this(null, fragment, fragment.getActivity(), imageView, placeholder, preferences);
    }

    private ProfileImageUtility(Activity activity, Fragment fragment, Context context, ImageView imageView,
                                ImageView placeholder, AppPreferenceStore preferences) {
        mActivity = activity;
        mFragment = fragment;
        mContext = context.getApplicationContext();
        mImageView = imageView;
        mPlaceholder = placeholder;
        mPreferences = preferences;
    }

    /**
     * Shows the stored picture, or the placeholder when there is none.
     */
    public void setIfPreviouslySelected() {
        String path = mPreferences.getProfileImagePath();
        // decode can return null for a file that is missing or unreadable, and the placeholder is
        // then shown as if no picture were stored.
        Bitmap bitmap = path == null ? null : decode(path);
        mImageView.setImageBitmap(bitmap);
        mImageView.setVisibility(bitmap != null ? View.VISIBLE : View.GONE);
        mPlaceholder.setVisibility(bitmap != null ? View.GONE : View.VISIBLE);
    }

    public void dispatchTakePictureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app handles image capture, a toast replaces the intent and no file is prepared.
        if (intent.resolveActivity(mContext.getPackageManager()) == null) {
            Toast.makeText(mContext, R.string.profile_image_no_camera, Toast.LENGTH_SHORT).show();
            return;
        }
        // The camera app writes the full-size photo into the temporary file through this content
        // URI. The write permission flag lets it open that URI.
        Uri output = FileProvider.getUriForFile(mContext, FILE_PROVIDER_AUTHORITY, file(true));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PICTURE);
    }

    public void dispatchSelectPictureIntent() {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_PICTURE);
    }

    /**
     * Keeps the picture the camera has just taken.
     */
    public void setProfileImage() {
        // A missing temporary file, for example after the camera was cancelled, leaves the stored
        // path as it was and only refreshes the views.
        File taken = file(true);
        File image = file(false);
        // The rename replaces the final file in one step, so the previous picture stays in place
        // if the camera produced nothing.
        if (taken.exists() && taken.renameTo(image)) {
            mPreferences.storeProfileImagePath(image.getAbsolutePath());
        }
        setIfPreviouslySelected();
    }

    /**
     * Copies the picked picture, which may have to be downloaded, off the main thread; listener
     * is told on the main thread once it is shown.
     */
    public void setPickedImage(Intent data, final ProfileImageDownloadListener listener) {
        // Without data or a URI, for example when the picker was cancelled, the method returns
        // without starting a thread or calling listener.
        final Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File image = file(false);
                // The copy runs off the main thread because the content may be remote. A null
                // stream from the resolver fails on read and is reported through the
                // RuntimeException branch.
                try (InputStream in = mContext.getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(image)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException | RuntimeException e) {
                    ErrorReportHandler.reportException(e);
                    return;
                }
                // The preference and views are updated on the main looper, because views may only
                // be touched from the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mPreferences.storeProfileImagePath(image.getAbsolutePath());
                        setIfPreviouslySelected();
                        if (listener != null) {
                            listener.onProfileImageDownloadComplete();
                        }
                    }
                });
            }
        }).start();
    }

    public void deleteImage() {
        Utils.deleteImage(mContext, IMAGE_ID);
        mPreferences.removeProfileImagePath();
        setIfPreviouslySelected();
    }

    private void startActivityForResult(Intent intent, int requestCode) {
        // The result is delivered to the fragment's onActivityResult when one was given, otherwise
        // to the activity's.
        if (mFragment != null) {
            mFragment.startActivityForResult(intent, requestCode);
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    private File file(boolean taken) {
        // true gives profile_image.tmp.jpg, the camera's target; false gives profile_image.jpg,
        // the stored picture.
        return new File(mContext.getFilesDir(), IMAGE_ID + (taken ? ".tmp.jpg" : ".jpg"));
    }

    private static Bitmap decode(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth and outHeight and allocates no
        // pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Doubles the sample size until the longer side fits MAX_SIZE. For a 3000×2000 photo:
        // 3000, then 1500, then 750, then 375, so inSampleSize is 8 and the bitmap is about
        // 375×250.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
