/*
 * Lets the user edit their own profile photos and view their details. onCreate wires the six slots
 * and asks the presenter for the user's data; the reply fills photoURLs, redraws the slots and
 * builds the detail rows. Adding a photo goes out through a camera or gallery intent and comes
 * back in onActivityResult, which decodes, orients, scales and compresses the image and uploads it
 * into selectedPhotoOrder. Replies to upload, profile-photo change and delete all end in
 * photoReplyReady, which on success reloads the details, so the slots are redrawn from the
 * server's answer and not from local changes.
 */
package com.talnofen.vanilla.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;
import com.talnofen.vanilla.R;
import com.talnofen.vanilla.adapters.UserDetailsListViewAdapter;
import com.talnofen.vanilla.models.DetailDescriptionsResponse;
import com.talnofen.vanilla.models.MessageEvent;
import com.talnofen.vanilla.models.UploadPhotoResponse;
import com.talnofen.vanilla.models.UserDetailsListViewItem;
import com.talnofen.vanilla.models.UserOwnDetailsResponse;
import com.talnofen.vanilla.models.UserPhoto;
import com.talnofen.vanilla.models.UserWithDetails;
import com.talnofen.vanilla.presenters.EditUserActivityPresenter;
import com.talnofen.vanilla.utils.Constants;
import com.talnofen.vanilla.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Edit-profile screen: the user's photos in six slots (slot n holds photo_order n) and the detail
 * rows. A tap on an empty slot offers camera or gallery and uploads into that slot; a tap on a
 * filled slot offers making it the profile photo or deleting it. Every successful photo reply
 * stores the returned profile photo, posts the sticky profile-photo refresh and reloads the slots.
 * The statics are shared with HomeActivity, whose first-photo upload uses the same request codes.
 */
public class EditUserActivity extends AppCompatActivity implements
        EditUserActivityPresenter.EditUserActivityPresenterListener {

    /**
     * The three codes (1, 101, 201) are told apart in onActivityResult and
     * onRequestPermissionsResult, so they must stay distinct or a result would reach the wrong
     * branch.
     */
    public static final int REQUEST_GALLERY_IMAGE = 1;
    public static final int REQUEST_IMAGE_CAPTURE = 101;
    public static final int CAMERA_PERMISSION_REQUEST = 201;
    /**
     * showPhotos appends each slot's photo_url to this prefix as it stands, so stored photo_url
     * values are read as paths relative to it.
     */
    public static final String PHOTOS_URL = "http://media.example/photos/";

    /**
     * Absolute path of the file the camera writes to; set by dispatchTakePictureIntent and read by
     * whichever activity receives the REQUEST_IMAGE_CAPTURE result.
     */
    public static String mCurrentPhotoPath;

    /**
     * These fields are filled by ButterKnife.bind in onCreate. They are null before that call and
     * after the binding's unbind.
     */
    @BindView(R.id.back_image_button)
    ImageButton backImageButton;
    /**
     * Bound in slot order, so list index i is photo_order i + 1; onCreate and showPhotos both rely
     * on that offset.
     */
    @BindViews({R.id.photoImageView1, R.id.photoImageView2, R.id.photoImageView3,
            R.id.photoImageView4, R.id.photoImageView5, R.id.photoImageView6})
    List<ImageView> photoImageViews;
    @BindView(R.id.usernameTextView)
    TextView usernameTextView;
    @BindView(R.id.aboutTextView)
    TextView aboutTextView;
    @BindView(R.id.userDetailsListView)
    ListView userDetailsListView;
    @BindView(R.id.loadingProgressBar)
    ProgressBar loadingProgressBar;

    /**
     * Created in onCreate with this activity as its listener. Each request it starts reports back
     * through one of the Ready or Failed callbacks below.
     */
    private EditUserActivityPresenter editUserActivityPresenter;
    /**
     * photoURLs[n] is the photo_url of photo_order n (1 to 6), null for an empty slot.
     */
    private final String[] photoURLs = new String[7];
    /**
     * The slot (photo_order) that the next camera or gallery result is uploaded into.
     */
    private int selectedPhotoOrder = 1;

    /**
     * Give the anonymous listeners below a short way to name the outer activity as a Context or an
     * Activity.
     */
    private Context getContext() {
        return EditUserActivity.this;
    }

    private Activity getActivity() {
        return EditUserActivity.this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy replaces fonts while views are inflated, so the wrap has to be in place
        // before setContentView runs.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default font is set before setContentView so that the layout inflated just after it
        // already picks it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath(Constants.Companion.getDEFAULT_FONT_PATH())
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_edit_user);
        // Must follow setContentView, because the binding looks each view up in the inflated
        // layout and fails on any required id that is missing.
        ButterKnife.bind(this);
        editUserActivityPresenter = new EditUserActivityPresenter(getContext(), this);

        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditUserActivity.this.onBackPressed();
            }
        });

        for (int i = 0; i < photoImageViews.size(); i++) {
            // A final copy is needed for the anonymous listener to capture. Adding 1 turns the
            // list index into photo_order, so photoImageView1 is order 1.
            final int photoOrder = i + 1;
            photoImageViews.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Empty or filled is decided at tap time from photoURLs, which only
                    // userOwnDetailsReady fills. Before the first reply, every slot counts as
                    // empty and opens the add menu.
                    if (photoURLs[photoOrder] == null) {
                        showAddPhotoMenu(photoOrder);
                    } else {
                        showPhotoOptionsMenu(photoOrder);
                    }
                }
            });
        }
        // Draws every slot as the plus image until the details reply arrives.
        showPhotos();

        // Shows the spinner and requests the profile; the reply comes back in userOwnDetailsReady
        // or userOwnDetailsFailed.
        getUserOwnDetailsPost();
    }

    /**
     * Empty slot: camera or gallery. The result comes back to onActivityResult with
     * REQUEST_IMAGE_CAPTURE or REQUEST_GALLERY_IMAGE.
     */
    private void showAddPhotoMenu(final int photoOrder) {
        String[] options = {getString(R.string.take_a_photo), getString(R.string.choose_from_gallery)};
        new AlertDialog.Builder(getContext())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the intent starts, because the result arrives later in
                        // onActivityResult and this field is the only place that knows the slot.
                        // which == 0 is the first option, taking a photo.
                        selectedPhotoOrder = photoOrder;
                        if (which == 0) {
                            dispatchTakePictureIntent(getActivity(), getContext());
                        } else {
                            pickImageFromGallery(getActivity(), getContext());
                        }
                    }
                })
                .show();
    }

    /**
     * Filled slot: make it the profile photo, or delete it.
     */
    private void showPhotoOptionsMenu(final int photoOrder) {
        // Item 0 makes the slot the profile photo and item 1 deletes it. Both replies go to
        // photoReplyReady, which reloads the slots.
        String[] options = {getString(R.string.edit_user_make_profile_photo), getString(R.string.edit_user_delete_photo)};
        new AlertDialog.Builder(getContext())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            editUserActivityPresenter.changeProfilePhoto(Utils.getToken(getContext()),
                                    Utils.getUserId(getContext()), photoOrder);
                        } else {
                            editUserActivityPresenter.deletePhoto(Utils.getToken(getContext()),
                                    Utils.getUserId(getContext()), photoOrder);
                        }
                    }
                })
                .show();
    }

    /**
     * Starts the camera (request code 101) writing into a new file under the app's pictures
     * directory, shared through the FileProvider. Without the camera permission it asks for it
     * (request code 201) and returns; the user taps again once it is granted.
     */
    public static void dispatchTakePictureIntent(Activity activity, Context context) {
        // Runtime permissions exist only from Marshmallow on, so older devices skip the check and
        // go straight to the camera.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA},
                    CAMERA_PERMISSION_REQUEST);
            // Nothing is started here. When EditUserActivity is the caller, its
            // onRequestPermissionsResult calls this method again once the grant comes back.
            return;
        }
        try {
            // Locale.US keeps the timestamp digits in ASCII whatever the device locale.
            // createTempFile also adds its own random part, so two shots in the same second still
            // get different files.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File photoFile = File.createTempFile(Utils.getUserId(context) + "_JPEG_" + timeStamp + "_",
                    ".jpg", context.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            // Saved before launch because with EXTRA_OUTPUT the camera writes to the file, and
            // this path is how onActivityResult finds the image.
            mCurrentPhotoPath = photoFile.getAbsolutePath();
            // getUriForFile throws IllegalArgumentException when no provider with this authority
            // covers the pictures directory. The catch below takes that as a RuntimeException.
            Uri photoURI = FileProvider.getUriForFile(context, "com.talnofen.vanilla.fileprovider", photoFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Lets the camera app write into the content Uri it receives.
            takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        } catch (IOException | RuntimeException e) {
            Log.e("Camera", "" + e.getMessage());
        }
    }

    /**
     * Asks for one image (request code 1); the result's data is its content Uri.
     */
    public static void pickImageFromGallery(Activity activity, Context context) {
        Intent getIntent = new Intent(Intent.ACTION_GET_CONTENT);
        getIntent.setType("image/*");
        try {
            activity.startActivityForResult(getIntent, REQUEST_GALLERY_IMAGE);
        } catch (ActivityNotFoundException e) {
            Log.e("Gallery", "" + e.getMessage());
        }
    }

    /**
     * A rotation of 90 or 270 swaps the sides, so a 640x480 source comes back as 480x640. The true
     * flag filters the pixels while rotating.
     */
    public static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Shrinks the bitmap to fit within maxWidth by maxHeight, keeping its aspect ratio. A bitmap
     * that already fits is returned as it is.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The same instance is returned when it already fits, so small images are never scaled up.
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }
        // The smaller factor keeps both sides inside the box: 1200x900 into 480x480 gives min(0.4,
        // 0.533) = 0.4, so 480x360. Math.max(1, ...) keeps a very thin image from rounding to
        // zero, since 5000x2 would give a height of round(0.192) = 0.
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)),
                Math.max(1, Math.round(height * ratio)), true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the prompt is dismissed. Only entry 0 is checked because
        // only CAMERA was requested.
        if (requestCode == CAMERA_PERMISSION_REQUEST && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Restarts the camera flow. selectedPhotoOrder still holds the slot that was chosen
            // before the prompt.
            dispatchTakePictureIntent(getActivity(), getContext());
        }
    }

    /**
     * Camera photos are turned upright by their EXIF orientation and the file is deleted; gallery
     * images are decoded from their Uri. Both are scaled to fit 480 by 480, compressed to JPEG at
     * quality 80 and uploaded into the selected slot.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays null for a cancelled result, another request code or a failed decode, and then
        // nothing is uploaded.
        Bitmap bitmap = null;
        if (requestCode == REQUEST_GALLERY_IMAGE && resultCode == RESULT_OK
                && data != null && data.getData() != null) {
            try {
                // Decodes the image at its full size; the scaling step below shrinks it.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && mCurrentPhotoPath != null) {
            // decodeFile returns null when the file cannot be decoded. The null checks below then
            // skip rotation, and no upload follows.
            bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath);
            try {
                // Cameras often save the raw sensor orientation and record the turn in EXIF. An
                // UNDEFINED or any other value, mirrored ones included, leaves the bitmap as it
                // is.
                int orientation = new ExifInterface(mCurrentPhotoPath).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                if (bitmap != null && orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    bitmap = rotateImage(bitmap, 90);
                } else if (bitmap != null && orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    bitmap = rotateImage(bitmap, 180);
                } else if (bitmap != null && orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    bitmap = rotateImage(bitmap, 270);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The file is deleted only after both decodeFile and the EXIF read, since both need
            // it. A failed delete is not reported to the user.
            File f = new File(mCurrentPhotoPath);
            if (!f.delete() && f.exists()) {
                getApplicationContext().deleteFile(f.getName());
            }
        }

        // Gallery and camera images meet here. For example, a 1200x900 photo becomes 480x360 and
        // is then compressed at quality 80 out of 100.
        if (bitmap != null) {
            bitmap = scaleBitmap(bitmap, 480, 480);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
            // The slot comes from selectedPhotoOrder, which was set when the add-menu item was
            // tapped.
            uploadPhotoPost(selectedPhotoOrder, stream.toByteArray());
        }
    }

    /**
     * Sends the JPEG bytes with the stored token and user id; the reply comes back in
     * uploadPhotoReady.
     */
    public void uploadPhotoPost(int photoOrder, byte[] photoByteArray) {
        editUserActivityPresenter.uploadPhoto(Utils.getToken(getContext()), Utils.getUserId(getContext()),
                photoOrder, photoByteArray);
    }

    /**
     * The spinner shown here is hidden again in userOwnDetailsReady or userOwnDetailsFailed.
     */
    public void getUserOwnDetailsPost() {
        loadingProgressBar.setVisibility(View.VISIBLE);
        editUserActivityPresenter.getUserOwnDetails(Utils.getToken(getContext()), Utils.getUserId(getContext()));
    }

    /**
     * Filled slots load their photo with Picasso; empty slots show the plus image.
     */
    private void showPhotos() {
        for (int i = 0; i < photoImageViews.size(); i++) {
            ImageView photoImageView = photoImageViews.get(i);
            String photoURL = photoURLs[i + 1];
            // Cancelling first stops an earlier load that is still running from landing in a slot
            // that is now empty or holds another URL.
            Picasso.with(getContext()).cancelRequest(photoImageView);
            if (photoURL != null) {
                // fit() waits until the view has been measured, and centerCrop fills the square
                // slot. no_photo shows while the image loads.
                Picasso.with(getContext()).load(PHOTOS_URL + photoURL)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.no_photo)
                        .into(photoImageView);
            } else {
                photoImageView.setImageResource(R.drawable.ic_plus_img_square);
            }
        }
    }

    @Override
    public void userOwnDetailsReady(UserOwnDetailsResponse userOwnDetailsResponse) {
        // Hidden before the status check, so the spinner goes away on every reply, failed ones
        // included.
        loadingProgressBar.setVisibility(View.GONE);
        if (!userOwnDetailsResponse.isStatus()) {
            userOwnDetailsResponse.handleFailure(getActivity());
            return;
        }
        // A missing or empty list leaves the screen as it was; only the first entry is used after
        // this.
        if (userOwnDetailsResponse.getUserData() == null || userOwnDetailsResponse.getUserData().isEmpty()) {
            return;
        }
        UserWithDetails userData = userOwnDetailsResponse.getUserData().get(0);

        usernameTextView.setText(userData.getUsername());
        String about = userData.getAbout();
        // The literal text "null" counts as no value, the same as an empty string, and the about
        // text is then hidden.
        boolean hasAbout = about != null && !about.equals("") && !about.equals("null");
        aboutTextView.setText(hasAbout ? about : "");
        aboutTextView.setVisibility(hasAbout ? View.VISIBLE : View.GONE);

        // Every entry is cleared first, including the unused index 0, so a photo that is missing
        // from the reply, such as a deleted one, shows as empty.
        for (int i = 0; i < photoURLs.length; i++) {
            photoURLs[i] = null;
        }
        if (userData.getUserPhotos() != null) {
            for (UserPhoto userPhoto : userData.getUserPhotos()) {
                String photoURL = userPhoto.getPhotoURL();
                // Orders outside 1 to 6 and blank URLs are skipped. If two photos share an order,
                // the later one wins.
                if (userPhoto.getPhotoOrder() >= 1 && userPhoto.getPhotoOrder() < photoURLs.length
                        && photoURL != null && !photoURL.equals("") && !photoURL.equals("null")) {
                    photoURLs[userPhoto.getPhotoOrder()] = photoURL;
                }
            }
        }
        showPhotos();

        // Rows appear in the order they are added below, and each optionId is handed to the
        // adapter with its row.
        List<UserDetailsListViewItem> rows = new ArrayList<>();
        addDetailRow(rows, R.string.gender, 1, "gender_description_", userData.getGender(), userData.getOriginalGenderDescription());
        addDetailRow(rows, R.string.sexual_preference, 3, "sexual_preference_description_", userData.getSexualPreference(), userData.getOriginalSexualPreferenceDescription());
        addDetailRow(rows, R.string.looking_for, 13, "looking_for_description_", userData.getLookingFor(), userData.getOriginalLookingForDescription());
        String birthDate = userData.getBirthDate();
        // Besides blank and "null", the value "0000-00-00" also counts as no birth date, and then
        // there is no row.
        if (birthDate != null && !birthDate.equals("") && !birthDate.equals("null") && !birthDate.equals("0000-00-00")) {
            // Chosen option id 101 makes the adapter read the date as "dd-MM-yyyy" and show it as
            // "dd MMM, yyyy"; the server's date is "yyyy-MM-dd".
            String[] yearMonthDay = birthDate.split("-");
            rows.add(new UserDetailsListViewItem(getString(R.string.edit_user_birth_date), 12,
                    yearMonthDay[2] + "-" + yearMonthDay[1] + "-" + yearMonthDay[0], 101, null));
        }
        addDetailRow(rows, R.string.body_type, 2, "body_type_description_", userData.getBodyType(), userData.getOriginalBodyTypeDescription());
        // Height 0 means no row. Otherwise the number is shown as text and also passed as the
        // chosen value.
        if (userData.getHeight() != 0) {
            rows.add(new UserDetailsListViewItem(getString(R.string.height), 4, "" + userData.getHeight(), userData.getHeight(), null));
        }
        addDetailRow(rows, R.string.sign, 5, "sign_description_", userData.getSign(), userData.getOriginalSignDescription());
        addDetailRow(rows, R.string.eye_color, 6, "eye_color_description_", userData.getEyeColor(), userData.getOriginalEyeColorDescription());
        addDetailRow(rows, R.string.hair_color, 7, "hair_color_description_", userData.getHairColor(), userData.getOriginalHairColorDescription());
        addDetailRow(rows, R.string.body_hair, 8, "body_hair_description_", userData.getBodyHair(), userData.getOriginalBodyHairDescription());
        addDetailRow(rows, R.string.smoking, 9, "smoking_description_", userData.getSmoking(), userData.getOriginalSmokingDescription());
        addDetailRow(rows, R.string.using_alcohol, 10, "using_alcohol_description_", userData.getUsingAlcohol(), userData.getOriginalUsingAlcoholDescription());
        addDetailRow(rows, R.string.race_type, 11, "race_type_description_", userData.getRaceType(), userData.getOriginalRaceTypeDescription());

        // Each reply builds a new adapter, so the rows are replaced rather than merged with the
        // old ones.
        userDetailsListView.setAdapter(new UserDetailsListViewAdapter(getActivity(), getContext(),
                R.layout.profile_detail_object_layout, rows));
    }

    /**
     * Adds a row as UserProfileActivity does: the app's "<prefix><code>" string if there is one,
     * otherwise the server's description for a non-zero code; no row when both are empty.
     */
    private void addDetailRow(List<UserDetailsListViewItem> rows, int titleId, int optionId,
                              String prefix, int code, String originalDescription) {
        Resources resources = getResources();
        String description = "";
        // Builds a resource name such as "eye_color_description_3" from prefix and code.
        // getIdentifier returns 0 when no such string exists.
        int descriptionId = resources.getIdentifier(prefix + code, "string", getPackageName());
        if (descriptionId != 0) {
            description = getString(descriptionId);
        }
        // The server text is used only when no app string was found and the code is non-zero. So
        // code 0 with no app string gives no row, even if the server sent a description.
        if (description.equals("") && code != 0 && originalDescription != null) {
            description = originalDescription;
        }
        if (!description.equals("")) {
            rows.add(new UserDetailsListViewItem(getString(titleId), optionId, description, code, null));
        }
    }

    @Override
    public void userOwnDetailsFailed() {
        // On failure only the spinner is hidden; the slots and rows keep whatever they showed.
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void uploadPhotoReady(UploadPhotoResponse uploadPhotoResponse) {
        // Upload, change and delete all share the handling in photoReplyReady.
        photoReplyReady(uploadPhotoResponse);
    }

    @Override
    public void changeProfilePhotoReady(UploadPhotoResponse uploadPhotoResponse) {
        photoReplyReady(uploadPhotoResponse);
    }

    @Override
    public void deletePhotoReady(UploadPhotoResponse uploadPhotoResponse) {
        photoReplyReady(uploadPhotoResponse);
    }

    /**
     * Upload, profile-photo change and delete all answer with the current profile photo. On
     * success it is stored, the profile tab is told to redraw it, and the slots are reloaded.
     */
    private void photoReplyReady(UploadPhotoResponse uploadPhotoResponse) {
        if (uploadPhotoResponse.isStatus()) {
            // Stores the profile photo URL returned by this reply, since any of the three actions
            // can change it.
            Utils.setProfilePhotoURL(getContext(), uploadPhotoResponse.getProfilePhotoURL());
            // Posted sticky so that a subscriber that registers later still receives the refresh.
            EventBus.getDefault().postSticky(new MessageEvent(
                    Constants.Companion.getEVENT_BUS_REFRESH_PROFILE_PHOTO_IMAGE()));
            // Reloads the details, so the slots show the server's current layout after the change.
            getUserOwnDetailsPost();
        } else {
            uploadPhotoResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void detailDescriptionsReady(DetailDescriptionsResponse detailDescriptionsResponse) {
        // Only a failed status is acted on here.
        if (!detailDescriptionsResponse.isStatus()) {
            detailDescriptionsResponse.handleFailure(getActivity());
        }
    }

    @Override
    public void detailDescriptionsFailed() {
    }
}
