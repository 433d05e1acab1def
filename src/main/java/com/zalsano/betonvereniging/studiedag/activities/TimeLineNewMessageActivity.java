/*
 * Lets the current user compose or edit a timeline message with text, attached images and optional
 * tags, then posts it through SendTimeLineMessageTask. Attached images live in two parallel lists,
 * imagesUri and imagesType, whose indexes must stay aligned: camera and gallery entries hold Uris,
 * backend entries hold Integer image ids. The size checks cap the lists at ten images. Every
 * change to those lists is followed by updateImages, which rebuilds the three-column thumbnail
 * grid from scratch. Camera and gallery pickers go through runtime permission requests and
 * startActivityForResult, and onActivityResult appends their results; the lists survive recreation
 * through onSaveInstanceState and the restore block at the top of onCreate.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.MMUserModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.TimeLineMessageModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.DisplayImageFromUri;
import com.zalsano.betonvereniging.studiedag.tasks.SendTimeLineMessageTask;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.ImageDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class TimeLineNewMessageActivity extends BaseActivity {
    /**
     * Records where each attached image came from, which decides how it is saved, restored and
     * displayed: CAMERA and GALLERY entries are Uris, BACKEND entries are Integer image ids.
     */
    public enum Type {
        CAMERA, GALLERY, BACKEND
    }
    /**
     * Bundle keys under which onSaveInstanceState stores the image list as strings and the
     * parallel type list.
     */
    public static final String ARG_IMAGES_URI = "images";
    public static final String ARG_IMAGES_TYPE = "type";
    private TextView userTitle, userSubTitle;
    private ImageView userImage;
    private ImageView send;

    private EditText messageText;
    private ViewGroup tagsContainer;
    private ViewGroup imagesContainer;

    private LayoutInflater inflater;

    private DisplayImageOptions options;
    private ImageLoader imageLoader;

    /**
     * Thumbnail edge length and gap size in pixels, computed once in onCreate and used by
     * updateImages for every cell and spacer.
     */
    private int imagePadding, imageSize;
    /**
     * Thumbnails per grid row; updateImages starts a new row after this many.
     */
    private final int COUNT_OF_IMAGES_COLUMNS = 3;

    /**
     * Profile of the current user shown in the header; onPerformDiffUpdatedResult reloads it.
     */
    private MMUserModel userModel;

    /**
     * Row that updateImages is currently filling; createNewRow replaces it.
     */
    private LinearLayout imagesRow;

    private int currentUserId; // id of the current user

    private ArrayList<Object> imagesUri = new ArrayList<Object>(); // uris of gallery or camera images, ids of backend images
    /**
     * Parallel to imagesUri: index i here gives the source of imagesUri entry i, so every add or
     * remove must touch both lists at the same position.
     */
    private ArrayList<Type> imagesType = new ArrayList<Type>();

    /**
     * Read from config in onCreate; when false, setData skips building the tag groups.
     */
    private boolean tagsEnabled;

    /**
     * Id of the message being edited, or -1 when the intent carries no "id" extra and a new
     * message is being composed.
     */
    private int messageId;

    private TimeLineMessageModel messageModel;

    /**
     * Config value passed to AsyncImageLoader when showing BACKEND images.
     */
    private String imageProvider;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Uris and Integer ids are both flattened with toString so they fit in one string list;
        // the saved type list is what tells them apart on restore.
        ArrayList<String> uris = new ArrayList<String>();
        for (Object uri : imagesUri)
            uris.add(uri.toString());
        outState.putStringArrayList(ARG_IMAGES_URI, uris);
        outState.putSerializable(ARG_IMAGES_TYPE, imagesType);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring rebuilds imagesUri from the strings: BACKEND entries are parsed back to
        // Integer ids and all others to Uris, so the type list is read first and must be the same
        // length as the strings.
        if (savedInstanceState != null) {
            ArrayList<String> uris = savedInstanceState.getStringArrayList(ARG_IMAGES_URI);
            imagesType = (ArrayList<Type>) savedInstanceState.getSerializable(ARG_IMAGES_TYPE);
            imagesUri = new ArrayList<Object>();
            for (int i = 0; i < uris.size(); i++)
                imagesUri.add(imagesType.get(i) == Type.BACKEND ? (Object) Integer.valueOf(uris.get(i)) : Uri.parse(uris.get(i)));
        }

        // Thumbnail options for camera photos: cached on disk, scaled exactly to the view, decoded
        // as RGB_565 to halve memory per pixel, rotated by EXIF and faded in over 300 ms.
        options =
            new DisplayImageOptions.Builder().resetViewBeforeLoading(true).cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true).displayer(new FadeInBitmapDisplayer(300)).build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        inflater = LayoutInflater.from(this);

        String title = getIntent().getStringExtra("title");

        imagePadding = (int) getResources().getDimension(R.dimen.timeline_image_padding);
        // Three thumbnails per row share the window width minus four base margins and the two gaps
        // between them; for example, with width 1080, margin 16 and padding 8 the size is (1080 -
        // 64 - 16) / 3 = 333 after truncation.
        imageSize = (int) ((ImageUtils.getXWindowSize(this) - 4 * getResources().getDimension(R.dimen.base_margin) - 2 * imagePadding) / 3f);

        tagsContainer = (ViewGroup) findViewById(R.id.tags_container);
        imagesContainer = (ViewGroup) findViewById(R.id.images_container);
        send = (ImageView) findViewById(R.id.send);
        send.setOnClickListener(onClickListener);
        userImage = (ImageView) findViewById(R.id.user_image);
        userTitle = (TextView) findViewById(R.id.user_title);
        userSubTitle = (TextView) findViewById(R.id.user_sub_title);
        messageText = (EditText)findViewById(R.id.message_edit_text);
        messageText.setVisibility(View.VISIBLE);
        findViewById(R.id.select_image).setOnClickListener(onClickListener);

        // The helper is acquired here and released in the finally block below, whatever the try
        // block throws.
        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            imageProvider = ConfigUnits.getString(dbHelper, "api.image-provider-ex");
            tagsEnabled = ConfigUnits.getBoolean(dbHelper, "timeLineTagsEnabled");

            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(66, dbHelper);
            }

            setTitle(title);

            currentUserId = NetworkingUtils.getCurrentUserId();

            userModel = dbHelper.getMMUserDAO().queryForId(currentUserId);
            messageId = getIntent().getIntExtra("id", -1);

            // Editing an existing message: prefill its text and its images.
            if (messageId != -1) {
                messageModel = dbHelper.getTimeLineMessagesDAO().queryForId(messageId);

                if (messageModel != null) {
                    messageText.setText(messageModel.getMessage());

                    // A non-empty list here means images were restored from saved state, so they
                    // take precedence and the stored images are not read from the database.
                    if (imagesUri.size() != 0) {
                        updateImages();
                    }
                    else {
                        Cursor cursor = null;

                        try {
                            String [] selectColumns = {"right_item_id"};
                            cursor = dbHelper.getPreparedQueries().getImages(Global.currentLanguage, messageId, 66, selectColumns);

                            if (cursor.moveToFirst()) {
                                while(true) {
                                    // Loads stored image ids as BACKEND entries; the check runs
                                    // before each add, so at size 9 one more is added and at size
                                    // 10 the loop stops.
                                    if (imagesType.size() <= 9) {
                                        imagesType.add(Type.BACKEND);
                                        imagesUri.add(cursor.getInt(cursor.getColumnIndex("right_item_id")));
                                    }
                                    else
                                        break;

                                    if (!cursor.moveToNext())
                                        break;
                                }

                                updateImages();
                            }
                        }
                        finally {
                            if (cursor !=null && !cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                }
            }
            else if (imagesUri.size() != 0) {
                updateImages();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }

        setData();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // These codes match the ones passed to requestPermissions: 2018 comes from the camera flow
        // and 2019 from the gallery flow.
        switch (requestCode) {
            case 2018:
                // Retry once the requested permission is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // startCameraIntent asks for one permission at a time, camera first and then
                    // storage, so each grant leads back here and the next call requests whatever
                    // is still missing until both are held.
                    startCameraIntent();
                }
                break;

            case 2019:
                // Retry once the requested permission is granted
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGalleryIntent();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the startActivityForResult calls: 3 is the camera and 4 the gallery
        // picker; 5 refreshes the tags from the saved tags.
        switch (requestCode) {
            case 3: {
                // startCameraIntent already appended the photo entry, so a successful result only
                // needs a redraw.
                if (resultCode == Activity.RESULT_OK) {
                    updateImages();
                }
                else if (!imagesType.isEmpty() && imagesType.get(imagesType.size() - 1) == Type.CAMERA) {
                    // The photo was not taken, drop the placeholder added before starting the camera
                    imagesType.remove(imagesType.size() - 1);
                    imagesUri.remove(imagesUri.size() - 1);
                }
                break;
            }
            case 4:
                if (resultCode == Activity.RESULT_OK) {
                    // With EXTRA_ALLOW_MULTIPLE the picker may return ClipData holding several
                    // items. Each non-null Uri is appended until the list reaches ten, and any
                    // further items are dropped without notice.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && data.getClipData() != null) { // Multiple selection
                        ClipData clipData = data.getClipData();

                        for (int i = 0; i < clipData.getItemCount() && imagesType.size() <= 9; i++) {
                            if (clipData.getItemAt(i).getUri() == null) {
                                CancelableSnackBar.make(getView(), this, R.string.could_not_load_file, Snackbar.LENGTH_SHORT).show();
                            }
                            else{
                                imagesType.add(Type.GALLERY);
                                imagesUri.add(clipData.getItemAt(i).getUri());
                            }
                        }

                        updateImages();
                    }
                    else if (data.getData() != null){ // Single selection
                        if (imagesType.size() <= 9) {
                            imagesType.add(Type.GALLERY);
                            imagesUri.add(data.getData());

                            updateImages();
                        }
                    }
                    else {
                        CancelableSnackBar.make(getView(), this, R.string.could_not_load_file, Snackbar.LENGTH_SHORT).show();
                    }
                }
                break;
            case 5:
                updateTags(true);
                break;
        }

        // Whatever the request code, a result flagged as updated or removed reloads the user
        // header.
        if (isResultUpdated(data) || isResultRemoved(data)) {
            onPerformDiffUpdatedResult();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the header from userModel and, when tags are enabled, builds the tag groups from the
     * database rather than from the saved tags.
     */
    private void setData() {
        AsyncImageLoader.displayImage(userImage, userModel.getImageId());
        userTitle.setText(userModel.getCurrentName(true));

        // The subtitle joins position and company with ", " and skips empty parts: position P and
        // company C give "P, C", company alone gives "C", and with neither the view is hidden.
        StringBuilder subTitle = new StringBuilder();

        if (!TextUtils.isEmpty(userModel.getPosition()))
            subTitle.append(userModel.getPosition());

        String company = userModel.getCompany();

        if (!TextUtils.isEmpty(company))
            subTitle.append(subTitle.length() != 0 ? ", " : "").append(company);

        if (!TextUtils.isEmpty(subTitle.toString())) {
            userSubTitle.setText(subTitle);
            userSubTitle.setVisibility(View.VISIBLE);
        }
        else
            userSubTitle.setVisibility(View.GONE);

        if (tagsEnabled) {
            updateTags(false);
        }
    }

    /**
     * A single listener serves the send button, the image source button, and each thumbnail's
     * image and delete views; updateImages attaches it to every new thumbnail.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view){
            switch (view.getId()) {
                case R.id.send:
                    sendMessage();
                    break;
                case R.id.image:
                    // The thumbnail tag is the entry from imagesUri. An Integer opens the dialog
                    // for that backend image id; otherwise the Uri is passed along with whether
                    // the type tag marks a camera photo.
                    if (view.getTag() instanceof Integer)
                        new ImageDialog(TimeLineNewMessageActivity.this, null, (Integer) view.getTag(), null,
                                false, false, false, null, 0);
                    else
                        new ImageDialog(TimeLineNewMessageActivity.this, null, 0, null, false, false,
                                view.getTag(R.id.type) == TimeLineNewMessageActivity.Type.CAMERA, (Uri) view.getTag(), 600);
                    break;
                case R.id.select_image:
                    // The source chooser opens only while at most nine images are attached, so the
                    // camera can add one more image and the gallery can fill the list up to ten.
                    if (imagesType.size() <= 9) {
                        //Is camera available
                        final boolean isCameraAvailable = getPackageManager().hasSystemFeature(
                                PackageManager.FEATURE_CAMERA);

                        final String galleryTitle = getString(R.string.logo_gallery_string);
                        final String cameraTitle = getString(R.string.logo_camera_string);

                        // Gallery always takes index 0 so that the which values in the click
                        // handler line up; camera is listed only when the device reports the
                        // feature.
                        String[] arr = new String[isCameraAvailable ? 2 : 1];
                        arr[0] = galleryTitle;

                        if (isCameraAvailable) {
                            arr[1] = cameraTitle;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                TimeLineNewMessageActivity.this);
                        builder.setTitle(R.string.logo_source_select_text);
                        builder.setItems(arr,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        switch (which) {
                                            case 0: // Gallery
                                                startGalleryIntent();
                                                break;
                                            case 1: // Camera
                                                if (isCameraAvailable) {
                                                    startCameraIntent();
                                                }
                                                break;
                                        }
                                    }
                                });

                        builder.setNegativeButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.show();
                    }
                    break;
                case R.id.delete_image: {
                    // The delete tag holds the same object as the list entry, so indexOf finds its
                    // position. Removing at that position from both lists keeps them aligned
                    // before the grid is rebuilt.
                    int position = imagesUri.indexOf(view.getTag());

                    imagesUri.remove(position);
                    imagesType.remove(position);

                    updateImages();
                    break;
                }
            }
        }
    };

    /**
     * Validates before sending: an empty trimmed text marks the field with an error, and a missing
     * network shows a snackbar; the task starts only when both checks pass.
     */
    private void sendMessage() {
        String text = messageText.getText().toString().trim();

        if (text.length() == 0) {
            messageText.setError(getResources().getString(R.string.message_body_empty));
        }
        else if (!Network.isNetworkAvailable(this)) {
            CancelableSnackBar.make(getView(), this, R.string.network_unavailable, Snackbar.LENGTH_LONG).show();
        }
        else {
            final CustomProgressDialog progress = new CustomProgressDialog(this);
            progress.setCancelable(false);
            SQLiteDataHelper dbHelper = getHelperInternal(this);

            try {
                // The task receives the current image list, the saved tag ids and the "event_id"
                // extra, which defaults to 0; messageId is passed as is, including -1 for a new
                // message.
                SendTimeLineMessageTask task = new SendTimeLineMessageTask(this, messageId, text, imagesUri, dbHelper.getPreparedQueries().getSavedTags(1002),
                        getIntent().getIntExtra("event_id", 0)) {
                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);

                        progress.dismiss();

                        // A successful send closes the screen through onBackPressed.
                        if (result)
                            onBackPressed();
                    }
                };

                task.execute();
            }
            finally {
                if (dbHelper != null) {
                    releaseHelperInternal();
                }
            }
        }
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    private void showToast(final int message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CancelableSnackBar.make(getView(), TimeLineNewMessageActivity.this, message, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    public boolean isSomeDetailsActivity() {
        return false;
    }

    public boolean isHidingActionBar() {
        return false;
    }

    /**
     * Requests storage permission with code 2019 when it is missing; onRequestPermissionsResult
     * calls back here once it is granted.
     */
    private void startGalleryIntent() {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2019);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

            // Multiple selection needs API 18; older pickers return a single image in getData.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, 4);
        }
    }

    /**
     * Checks camera and then storage permission and requests only the first one missing, under
     * code 2018. Once both are granted, it creates an empty JPEG file in a CameraSample folder
     * under the public Pictures directory and asks the camera app to write the photo there.
     */
    private void startCameraIntent() {
        boolean hasCameraPermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        boolean hasStoragePermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

        if (!hasCameraPermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2018);
        }
        else if (!hasStoragePermission) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2018);
        }
        else {
            String timeStamp = DateUtils.NETWORKING_REGISTER.format(new Date());
            String imageFileName = "IMG_" + timeStamp + "_";
            String state = Environment.getExternalStorageState();
            String mCurrentPhotoPath;
            File albumF;

            if (Environment.MEDIA_MOUNTED.equals(state)) {
                albumF = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraSample");
                // mkdirs returns false both on failure and when the folder already exists, so
                // exists decides which case applies.
                if (!albumF.mkdirs() && !albumF.exists()) {
                    showToast(R.string.unknown_error);
                    return;
                }
            }
            else {
                showToast(R.string.sdcard_error);
                return;
            }

            File imageF;

            try {
                // createTempFile adds a unique part between the IMG_ timestamp prefix and .jpg, so
                // shots taken in the same second do not collide.
                imageF = File.createTempFile(imageFileName, ".jpg", albumF);
                mCurrentPhotoPath = imageF.getAbsolutePath();
            }
            catch (IOException e) {
                e.printStackTrace();
                showToast(R.string.unknown_error);
                return;
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            Uri capturedImageUri = Uri.fromFile(imageF);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);

            // A placeholder entry is added before the camera starts, and onActivityResult drops it
            // if no photo comes back. It stores the plain path parsed as a Uri, which updateImages
            // turns back into a file Uri through getPath.
            imagesType.add(Type.CAMERA);
            imagesUri.add(Uri.parse(mCurrentPhotoPath));

            startActivityForResult(intent, 3);
        }
    }

    @Override
    protected void onPerformDiffUpdatedResult() {
        super.onPerformDiffUpdatedResult();

        SQLiteDataHelper dbHelper = getHelperInternal(this);

        try {
            userModel = dbHelper.getMMUserDAO().queryForId(currentUserId);

            if (userModel != null) {
                setData();
            }
        }
        finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    public int getTopImageHeightForAbAnimation() {
        return 0;
    }

    @Override
    public boolean isCrossNavigationProhibited() {
        return true;
    }

    /**
     * Rebuilds the tag views; with true it passes the saved tag ids to createItemTagGroups, and
     * with false it passes null.
     */
    private void updateTags(boolean getDataFromSavedTags) {
        tagsContainer.removeAllViews();
        SQLiteDataHelper dbHelper = getHelperInternal(this);
        Set<Integer> tagsIds = null;

        try {
            if (getDataFromSavedTags) {
                tagsIds = dbHelper.getPreparedQueries().getSavedTags(1002);
            }

            ViewUtils.createItemTagGroups(this, 66, messageId, true, tagsIds, inflater, tagsContainer, false);
        }
        finally {
            if (dbHelper != null) {
                releaseHelperInternal();
            }
        }
    }

    /**
     * Rebuilds the grid from scratch on every call, so it must follow any change to the two lists;
     * the container is hidden when the lists are empty.
     */
    private void updateImages() {
        imagesContainer.removeAllViews();

        final int count = imagesType.size();

        imagesContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

        if (count > 0) {
            final int background = getResources().getColor(R.color.white);

            ViewGroup.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(imageSize, imageSize);

            int countOfAddedElementsInRow = 0;

            createNewRow();

            for (int i = 0; i < count; i++) {
                // Starts a new row after every three thumbnails.
                if (countOfAddedElementsInRow == COUNT_OF_IMAGES_COLUMNS) {
                    countOfAddedElementsInRow = 0;

                    createNewRow();
                }

                final Object uri = imagesUri.get(i);
                ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.timeline_square_image, imagesRow, false);
                ImageView image = (ImageView) viewGroup.findViewById(R.id.image);
                image.setTag(uri);
                image.setTag(R.id.type, imagesType.get(i));
                image.setOnClickListener(onClickListener);
                final ProgressBar progress = (ProgressBar) viewGroup.findViewById(R.id.progress);
                progress.getIndeterminateDrawable().setColorFilter(LFUtils.getInteractiveColor(this), PorterDuff.Mode.MULTIPLY);
                ImageView delete = (ImageView) viewGroup.findViewById(R.id.delete_image);
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(onClickListener);
                delete.setTag(imagesUri.get(i));

                // Each source has its own loader: camera photos go by file Uri through the image
                // loader, which toggles the progress bar; gallery Uris go through
                // DisplayImageFromUri; backend ids go through AsyncImageLoader with the configured
                // provider.
                switch (imagesType.get(i)) {
                    case CAMERA:
                        imageLoader.displayImage(
                            Uri.fromFile(new File(((Uri) uri).getPath())).toString(),
                                image,
                                options,
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingStarted(String imageUri, View view) {
                                        progress.setVisibility(View.VISIBLE);
                                    }

                                    @Override
                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        progress.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        progress.setVisibility(View.GONE);
                                    }
                                });
                        break;
                    case GALLERY: {
                        DisplayImageFromUri task = new DisplayImageFromUri(this, 600, (Uri) uri, progress, image);
                        task.execute();
                        break;
                    }
                    case BACKEND: {
                        AsyncImageLoader.displayImage(this, image, (Integer) uri, progress, null, imageProvider);
                        break;
                    }
                }

                imagesRow.addView(viewGroup, imageLayoutParams);

                // A vertical gap follows every thumbnail except the last one in a row and the last
                // one overall; with four images, row one is image, gap, image, gap, image.
                if (countOfAddedElementsInRow != COUNT_OF_IMAGES_COLUMNS - 1 && i != count - 1) {
                    View view = new View(this);
                    view.setBackgroundColor(background);
                    view.setLayoutParams(new ViewGroup.LayoutParams(imagePadding, ViewGroup.LayoutParams.MATCH_PARENT));
                    imagesRow.addView(view);
                }

                // A row is attached once it is full or holds the last image, and a horizontal gap
                // is added below it only if more images follow; with four images that gives a full
                // row, a gap, then a row with one image.
                if (countOfAddedElementsInRow == COUNT_OF_IMAGES_COLUMNS - 1 || i == count - 1) {
                    imagesContainer.addView(imagesRow);

                    if (i != count - 1) {
                        View view = new View(this);
                        view.setBackgroundColor(background);
                        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imagePadding));

                        imagesContainer.addView(view);
                    }
                }

                countOfAddedElementsInRow++;
            }
        }
    }

    /**
     * Only creates the row; updateImages attaches it to the container once it is full or the last
     * image has been placed.
     */
    private void createNewRow() {
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        imagesRow = new LinearLayout(this);
        imagesRow.setOrientation(LinearLayout.HORIZONTAL);
        imagesRow.setLayoutParams(rowParams);
    }

    @Override
    public int getContentViewId() {
        return(R.layout.timeline_new_message_activity);
    }

    @Override
    public boolean hideKeyboard() {
        return(false);
    }
}
