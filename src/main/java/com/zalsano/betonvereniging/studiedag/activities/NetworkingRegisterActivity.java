/*
 * Lets a user either register a new networking account or edit an existing profile, depending on
 * the boolean "update" intent extra read in onCreate. In edit mode, updateFields prefills the form
 * and image from intent extras, and the email and password inputs are hidden and not validated.
 * checkFields validates each field when it loses focus and validates every field before sendData
 * builds a RegistrationData and runs a RegisterUserTask. The logo comes from the gallery (decoded
 * on a background task) or the camera (written to a temp file). photoFileUri and imageChanged
 * carry the logo state shared by the picker, the decoder, clearLogo and sendData.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.RegistrationData;
import com.zalsano.betonvereniging.studiedag.models.RequestResult;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.RegisterUserTask;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Set;

/**
 * The layout comes from getContentViewId. The remaining overrides at the end of the class return
 * fixed answers to BaseActivity hooks.
 */
public class NetworkingRegisterActivity extends BaseActivity {

	/**
	 * Keys of the intent extras that updateFields reads in edit mode. ARG_URI is instead the key
	 * under which photoFileUri is kept in the saved-instance bundle.
	 */
	public static final String ARG_FIRST_NAME = "first_name";
	public static final String ARG_LAST_NAME = "last_name";
	public static final String ARG_COMPANY = "company";
	public static final String ARG_POSITION = "position";
	public static final String ARG_EMAIL = "email";
	public static final String ARG_INSERTION = "insertion";
	public static final String ARG_LOGO_ID = "logo_id";
	public static final String ARG_URI = "uri";
	public static final String ARG_ADDRESS = "address";
	public static final String ARG_PHONE = "phone";
	public static final String ARG_WEBSITE = "website";
	public static final String ARG_SECTOR = "sector";
	public static final String ARG_EXPERTISE = "expertise";
	public static final String ARG_ABOUT = "about";
	public static final String ARG_IMAGE_ID = "imageId";
	public static final String ARG_HIDDEN = "hidden";

    /**
     * Camera captures go into this folder under the public Pictures directory. The prefix and
     * suffix frame the temp file name that File.createTempFile generates.
     */
    public static final String FOLDER_NAME = "CameraSample";
    public static final String JPEG_FILE_PREFIX = "IMG_";
    public static final String JPEG_FILE_SUFFIX = ".jpg";

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * ACTION_SELECT_TAGS only triggers a reload of the tag views.
     */
    public static final int ACTION_CAPTURE_IMAGE = 3;
    public static final int ACTION_GALLERY_IMAGE = 4;
    public static final int ACTION_SELECT_TAGS = 5;

	private TextInputEditText etFirstName, etInsertion, etLastName, etCompany,
			etPosition, etEmail, etPassword, etPasswordConfirm;
	private ImageView image;
	private Button btRegister;

    /**
     * Source of the current logo, or null when there is none. It is sent as the logo URI. A camera
     * capture stores a scheme-less absolute path here, while a gallery pick stores a content URI.
     */
    private Uri photoFileUri;
    /**
     * Snapshot taken just before the camera is launched, so that a cancelled capture can restore
     * the earlier logo and flag.
     */
    private Uri previousPhotoFileUri;
    private boolean previousImageChanged;

    /**
     * Profile values this screen cannot edit. updateFields copies them from the extras, and
     * sendData passes them back unchanged, so they stay null in a new registration.
     */
    private String address, phone, website, sector, expertise, about;

    private LayoutInflater inflater;
    private InputMethodManager inputMethodManager;

    /**
     * Gallery decode that may still be running. A newer gallery pick cancels it before starting
     * its own.
     */
    private GetResizedBitmapFromUri mGetImageTask = null;

    private ViewGroup tagsContainer;
    private CheckBox showMeInList;

    /**
     * Per-field editability from NetworkingUtils. They only take effect in edit mode, where they
     * lock the inputs and relax the emptiness checks in checkFields.
     */
    private boolean firstNameEditable;
    private boolean insertionEditable;
    private boolean lastNameEditable;
    private boolean companyEditable;
    private boolean positionEditable;

    /**
     * imageId comes from ARG_IMAGE_ID (Bundle.getInt defaults it to 0) and is forwarded as is to
     * RegistrationData.
     */
    private boolean updateMode;
    private int imageId;

    private int interactiveColor;
    private int currentUserId;

    private boolean tagsEnabled;
    /**
     * Set to true whenever the logo is replaced or cleared, and sent with the data so the receiver
     * knows whether the image changed.
     */
    private boolean imageChanged = false;

    /**
     * Handles only the register button. With no network it shows a snackbar and sends nothing.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnRegisterOk:
                    if (!Network.isNetworkAvailable(NetworkingRegisterActivity.this)) {
                        CancelableSnackBar.make(getView(),
                                NetworkingRegisterActivity.this,
                                R.string.network_unavailable, Snackbar.LENGTH_LONG).show();
                    } else {
                        sendData(RegistrationData.Type.RAW, updateMode);
                    }
                    break;
            }
        }
    };

    /**
     * Builds a chooser with only the sources that apply. Gallery is always offered, camera only if
     * the device has one, and clear only if a logo is set.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final boolean isCameraAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            final boolean isImageNotEmpty = photoFileUri != null;

            final String gallery = getString(R.string.logo_gallery_string);
            final String camera = getString(R.string.logo_camera_string);
            final String clear = getString(R.string.logo_clear_string);

            // The array holds one entry per offered option. With a camera and an image: [gallery,
            // camera, clear]. Without a camera but with an image: [gallery, clear]. With neither:
            // [gallery].
            final String[] variants = new String[1 + (isCameraAvailable ? 1 : 0) + (isImageNotEmpty ? 1 : 0)];
            variants[0] = gallery;
            if (isCameraAvailable) {
                variants[1] = camera;
                if (isImageNotEmpty) {
                    variants[2] = clear;
                }
            } else if (isImageNotEmpty) {
                variants[1] = clear;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(NetworkingRegisterActivity.this);
            builder.setTitle(R.string.logo_source_select_text);
            builder.setItems(variants, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The meaning of which follows the array built above. Index 1 is the camera
                    // when one exists, otherwise clear. Index 2 can only exist when both camera
                    // and clear are shown.
                    switch (which) {
                        case 0:
                            startGalleryIntent();
                            break;
                        case 1:
                            if (isCameraAvailable) {
                                startCameraIntent();
                            } else if (isImageNotEmpty) {
                                clearLogo();
                            }
                            break;
                        case 2:
                            clearLogo();
                            break;
                    }

                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        }
    };

	/**
	 * When text changes, the error on that field's wrapping TextInputLayout is cleared. The field
	 * is identified by comparing the Editable instance itself, not its content.
	 */
	private TextWatcher fieldTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		};

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		};

		@Override
		public void afterTextChanged(Editable s) {
			// The TextInputLayout sits two parents above the EditText, which is why getParent() is
			// called twice here and throughout the class.
			if (s == etFirstName.getEditableText()) {
				((TextInputLayout) etFirstName.getParent().getParent()).setErrorEnabled(false);
			} else if (s == etInsertion.getEditableText()) {
				((TextInputLayout) etInsertion.getParent().getParent()).setErrorEnabled(false);
			} else if (s == etLastName.getEditableText()) {
				((TextInputLayout) etLastName.getParent().getParent()).setErrorEnabled(false);
			} else if (s == etCompany.getEditableText()) {
				((TextInputLayout) etCompany.getParent().getParent()).setErrorEnabled(false);
			} else if (s == etPosition.getEditableText()) {
				((TextInputLayout) etPosition.getParent().getParent()).setErrorEnabled(false);
			} else if (s == etEmail.getEditableText()) {
				((TextInputLayout) etEmail.getParent().getParent()).setErrorEnabled(false);
			} else if (s == etPassword.getEditableText()) {
				((TextInputLayout) etPassword.getParent().getParent()).setErrorEnabled(false);
			} else if (s == etPasswordConfirm.getEditableText()) {
				((TextInputLayout) etPasswordConfirm.getParent().getParent()).setErrorEnabled(false);
			}
		}
	};

	/**
	 * Checks one field when the user leaves it, but only if it has text. Passing false keeps focus
	 * from jumping back to a field that failed.
	 */
	private View.OnFocusChangeListener fieldOnFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (!hasFocus && !TextUtils.isEmpty(((EditText) v).getText()
					.toString())) {
				checkFields((EditText) v, false);
			}
		}
	};

    /**
     * Keeps photoFileUri so that a capture path set before the camera app took over survives if
     * this activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_URI, photoFileUri);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The URI must be restored before updateFields, which shows the photo it points to instead
        // of the stored logo.
        if (savedInstanceState != null) {
            photoFileUri = savedInstanceState.getParcelable(ARG_URI);
        }
		getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        inflater = LayoutInflater.from(this);
		inputMethodManager = (InputMethodManager) getApplicationContext()
				.getSystemService(Service.INPUT_METHOD_SERVICE);

		// The editability flags are read before any view is set up, because the edit-mode branch
		// below applies them.
		firstNameEditable = NetworkingUtils.isUserFieldEditable(this, "firstname");
		insertionEditable = NetworkingUtils.isUserFieldEditable(this, "insertion");
		lastNameEditable = NetworkingUtils.isUserFieldEditable(this, "lastname");
		companyEditable = NetworkingUtils.isUserFieldEditable(this, "company");
		positionEditable = NetworkingUtils.isUserFieldEditable(this, "position");

        // The title extra wins. Otherwise a title is looked up via LFUtils. The data helper is
        // released in finally, even when a lookup throws.
        String title = getIntent().getStringExtra("title");
        SQLiteDataHelper dataHelper = getHelperInternal(this);
        String userWord = null;
        try {
            if (TextUtils.isEmpty(title)) {
                title = LFUtils.getTitle(64, dataHelper);
            }
            setTitle(title);
            // This lowercased word is inserted into the visibility checkbox label further down.
            userWord = LFUtils.getTitle(62, dataHelper).toLowerCase();
            tagsEnabled = ConfigUnits.getBoolean(dataHelper, "userProfileTagsEnabled");

            currentUserId = NetworkingUtils.getCurrentUserId();

            interactiveColor = LFUtils.getInteractiveColor(dataHelper);
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }

		updateMode = getIntent().getBooleanExtra("update", false);

        // Container for the tag groups that updateTags fills.
        tagsContainer = (ViewGroup) findViewById(R.id.tags_container);

		etFirstName = (TextInputEditText) findViewById(R.id.first_name);
		etInsertion = (TextInputEditText) findViewById(R.id.insertion);
		etLastName = (TextInputEditText) findViewById(R.id.last_name);
		etCompany = (TextInputEditText) findViewById(R.id.company);
		etPosition = (TextInputEditText) findViewById(R.id.position);

		etEmail = (TextInputEditText) findViewById(R.id.email);
		etPassword = (TextInputEditText) findViewById(R.id.password);
		etPasswordConfirm = (TextInputEditText) findViewById(R.id.password_confirm);

		((TextInputLayout) etFirstName.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout) etInsertion.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout) etLastName.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout) etCompany.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout) etPosition.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout) etEmail.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout) etPassword.getParent().getParent()).setHintAnimationEnabled(false);
		((TextInputLayout) etPasswordConfirm.getParent().getParent()).setHintAnimationEnabled(false);

		ViewUtils.initEditText(etFirstName, interactiveColor);
		ViewUtils.initEditText(etInsertion, interactiveColor);
		ViewUtils.initEditText(etLastName, interactiveColor);
		ViewUtils.initEditText(etCompany, interactiveColor);
		ViewUtils.initEditText(etPosition, interactiveColor);
		ViewUtils.initEditText(etEmail, interactiveColor);
		ViewUtils.initEditText(etPassword, interactiveColor);
		ViewUtils.initEditText(etPasswordConfirm, interactiveColor);

		etFirstName.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etFirstName.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etInsertion.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etLastName.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etCompany.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etPosition.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etEmail.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etPassword.setOnFocusChangeListener(fieldOnFocusChangeListener);
		etPasswordConfirm.setOnFocusChangeListener(fieldOnFocusChangeListener);

		etFirstName.addTextChangedListener(fieldTextWatcher);
		etInsertion.addTextChangedListener(fieldTextWatcher);
		etLastName.addTextChangedListener(fieldTextWatcher);
		etCompany.addTextChangedListener(fieldTextWatcher);
		etPosition.addTextChangedListener(fieldTextWatcher);
		etEmail.addTextChangedListener(fieldTextWatcher);
		etPassword.addTextChangedListener(fieldTextWatcher);
		etPasswordConfirm.addTextChangedListener(fieldTextWatcher);

        showMeInList = (CheckBox) findViewById(R.id.show_me_in_list);
        showMeInList.setText(getString(R.string.networking_user_visible, userWord));
        ViewUtils.initCheckBox(showMeInList, interactiveColor);

		image = (ImageView) findViewById(R.id.image);
		btRegister = (Button) findViewById(R.id.btnRegisterOk);
		// Clearing the transformation method stops the button from showing its label in all caps.
		btRegister.setTransformationMethod(null);
		btRegister.setTypeface(Typeface.DEFAULT);
		btRegister.setTextColor(getResources().getColor(R.color.black));
		btRegister.setOnClickListener(onClickListener);

        // The image heading is only shown in edit mode.
        if (!updateMode) {
            findViewById(R.id.image_title).setVisibility(View.GONE);
        }

		// In edit mode, locked fields are both disabled and made unfocusable, so the focus
		// validator never runs on them. updateFields must run after the views are found, because
		// it writes into them.
		if (updateMode) {
			etFirstName.setEnabled(firstNameEditable);
			etLastName.setEnabled(lastNameEditable);
			etInsertion.setEnabled(insertionEditable);
			etPosition.setEnabled(positionEditable);
			etCompany.setEnabled(companyEditable);

			etFirstName.setFocusable(firstNameEditable);
			etLastName.setFocusable(lastNameEditable);
			etInsertion.setFocusable(insertionEditable);
			etPosition.setFocusable(positionEditable);
			etCompany.setFocusable(companyEditable);

			updateFields();

			etEmail.setVisibility(View.GONE);
			etPassword.setVisibility(View.GONE);
			etPasswordConfirm.setVisibility(View.GONE);

			btRegister.setText(R.string.networking_register_save);

            updateTags(false);
		} else {
            showMeInList.setEnabled(true);
            showMeInList.setVisibility(View.GONE);
        }

        // Tapping either the image or the select_image view opens the same source chooser.
        image.setOnClickListener(imageClickListener);
        findViewById(R.id.select_image).setOnClickListener(imageClickListener);
	}

    /**
     * If the first requested permission was granted, the action that asked for it is retried. A
     * camera launch asks for one permission at a time. For example, once CAMERA is granted,
     * startCameraIntent runs again and may then ask for storage under the same code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // storage permission requested for the gallery
            case 2019: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startGalleryIntent();
                }
                break;
            }
            // camera or storage permission requested for the camera
            case 2018: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCameraIntent();
                }
                break;
            }
        }
    }

    /**
     * Rebuilds the tag views from scratch. Only when getDataFromSavedTags is true are the saved
     * tags passed in as the selection; otherwise null is passed. A shadow is appended only if at
     * least one group was added. The views are still built when tags are disabled, and the
     * container is then hidden.
     */
    private void updateTags(boolean getDataFromSavedTags) {
        tagsContainer.removeAllViews();

        SQLiteDataHelper dataHelper = getHelperInternal(this);
        try {
            Set<Integer> tags = getDataFromSavedTags
                    ? dataHelper.getPreparedQueries().getSavedTags(1001)
                    : null;
            ViewUtils.createItemTagGroups(this, 62, currentUserId,
                    true, tags, inflater, tagsContainer, true);

            if (tagsContainer.getChildCount() > 0) {
                View shadow = inflater.inflate(R.layout.details_shadow_full, tagsContainer, false);
                tagsContainer.addView(shadow);
            }
        } finally {
            if (dataHelper != null) {
                releaseHelperInternal();
            }
        }
        if (!tagsEnabled) {
            tagsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Prefills the form from the intent extras. A field is only overwritten when its extra is
     * non-empty. A missing ARG_LOGO_ID defaults to -1, which means there is no stored logo.
     */
    private void updateFields() {
		Bundle b = getIntent().getExtras();

		if (b != null) {
			String company = b.getString(ARG_COMPANY);
			String position = b.getString(ARG_POSITION);
			String email = b.getString(ARG_EMAIL);
			String firstName = b.getString(ARG_FIRST_NAME);
			String lastName = b.getString(ARG_LAST_NAME);
			String insertion = b.getString(ARG_INSERTION);

			address = b.getString(ARG_ADDRESS);
			phone = b.getString(ARG_PHONE);
			website = b.getString(ARG_WEBSITE);
			sector = b.getString(ARG_SECTOR);
			expertise = b.getString(ARG_EXPERTISE);
			about = b.getString(ARG_ABOUT);
            imageId = b.getInt(ARG_IMAGE_ID);
            int photoId = b.getInt(ARG_LOGO_ID, -1);

			if (!TextUtils.isEmpty(firstName)) {
				etFirstName.setText(firstName);
			}
			if (!TextUtils.isEmpty(insertion)) {
				etInsertion.setText(insertion);
			}
			if (!TextUtils.isEmpty(lastName)) {
				etLastName.setText(lastName);
			}
			if (!TextUtils.isEmpty(company)) {
				etCompany.setText(company);
			}
			if (!TextUtils.isEmpty(position)) {
				etPosition.setText(position);
			}
			if (!TextUtils.isEmpty(email)) {
				etEmail.setText(email);
			}

            // A restored capture URI takes priority: the file is decoded to fit 400 by 400,
            // rotated upright, and marked as changed. If that fails, setImage is raised so the
            // stored logo is tried instead.
            boolean setImage = false;
            if (photoFileUri != null) {
                try {
                    File picture = new File(photoFileUri.getPath());
                    ImageUtils.ScaledImage scaled = ImageUtils.getScaledImage(picture, 400, 400);
                    image.setImageBitmap(ImageUtils.getBitmapInCorrectOrientation(this, scaled.getScaledBitmap(), photoFileUri));
                    image.setVisibility(View.VISIBLE);
                    imageChanged = true;
                } catch (Exception e) {
                    setImage = true;
                    e.printStackTrace();
                }
            } else {
                setImage = true;
            }
            // Because && binds tighter than ||, this reads (setImage && photoId > -1) || the view
            // holds no bitmap. The stored logo is only used when its local file exists, in which
            // case photoFileUri points at that file.
            if (setImage && photoId > -1
                    || ((BitmapDrawable) image.getDrawable()).getBitmap() == null) {
                try {
                    File file = ImageUtils.getImageFile(photoId);
                    if (file.exists()) {
                        photoFileUri = Uri.fromFile(file);
                        AsyncImageLoader.displayImage(image, photoId);
                        image.setVisibility(View.VISIBLE);
                    }
                } catch (final NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // The extra stores hidden, while the checkbox means visible, so the value is inverted.
            showMeInList.setChecked(!b.getBoolean(ARG_HIDDEN));
		}
	}

    /**
     * Runs only if every field passes checkFields, which also focuses the first failing field. The
     * display name joins first name, insertion and last name with single spaces. For example, Jan,
     * van, Dijk gives "Jan van Dijk"; Jan, empty, Dijk gives "Jan Dijk"; and Jan alone gives
     * "Jan".
     */
    private void sendData(final RegistrationData.Type type, boolean update) {
		if (checkFields(null, true)) {
			StringBuilder name = new StringBuilder();
			String lastName = etLastName.getText().toString();
			String insertion = etInsertion.getText().toString();
			name.append(etFirstName.getText().toString());
			if (!TextUtils.isEmpty(insertion) || !TextUtils.isEmpty(lastName)) {
				name.append(' ');
			}
			if (!TextUtils.isEmpty(insertion)) {
				name.append(insertion).append(' ');
			}
			name.append(lastName);
			RegistrationData data = new RegistrationData(name.toString());

			data.setCompany(etCompany.getText().toString());
			data.setPosition(etPosition.getText().toString());
			data.setEmail(etEmail.getText().toString());

			data.setType(type);

			// This may be null after clearLogo. imageChanged, set below, then tells the receiver
			// the logo was removed.
			data.setLogoUri(photoFileUri);

			data.setFirstName(etFirstName.getText().toString());
			data.setLastName(etLastName.getText().toString());
			data.setNameInsertion(etInsertion.getText().toString());
			data.setTitle("");

			data.setAddress(address);
			data.setPhone(phone);
			data.setWebSite(website);
			data.setSector(sector);
			data.setExpertise(expertise);
			data.setAbout(about);
			// In edit mode the hidden password field is normally empty, so an empty password is
			// sent.
			data.setPassword(etPassword.getText().toString());
			data.setHidden(!showMeInList.isChecked());
            data.setImageId(imageId);
            data.setImageChanged(imageChanged);

            // The tag ids come from the saved tags, queried with the same argument updateTags
            // uses. The helper is released in finally.
            SQLiteDataHelper dataHelper = getHelperInternal(this);
            try {
                data.setTagsIds(dataHelper.getPreparedQueries().getSavedTags(1001));
            } finally {
                if (dataHelper != null) {
                    releaseHelperInternal();
                }
            }

            // On success, a new registration also stores the entered password in the config, and
            // the activity then returns RESULT_OK and finishes. super.onPostExecute runs for every
            // status, after that handling.
            RegisterUserTask task = new RegisterUserTask(this, data, true) {
                @Override
                protected void onPostExecute(RequestResult result) {
                    if (result.getStatus() == RequestResult.Status.OK) {
                        if (!updateMode) {
                            SQLiteDataHelper dataHelper = NetworkingRegisterActivity.this.getHelperInternal(NetworkingRegisterActivity.this);
                            try {
                                String password = etPassword.getText().toString();
                                ConfigUnits.saveToConfig(dataHelper, "mbUserPassword", password, true);
                            } finally {
                                if (dataHelper != null) {
                                    OpenHelperManager.releaseHelper();
                                }
                            }
                        }
                        setResult(RESULT_OK);
                        finish();
                    }
                    super.onPostExecute(result);
                }
            };
            task.setUpdate(update);
			task.execute();
		}
	}

	/**
	 * With field null every field is checked; otherwise only the field with a matching id is
	 * checked. Only the first failure shows its message, because later failures see result already
	 * false and just lower it. Fields that pass get their error cleared, so stale messages
	 * disappear.
	 */
	private boolean checkFields(EditText field, boolean focusOnField) {
		boolean result = true;

		if (!updateMode) {

			// The email must have 1 to 100 characters and match the RFC 2822 pattern. An empty
			// email gets only the length message, since the format test needs text.
			if (field == null || field.getId() == etEmail.getId()) {
				boolean isCorrectEmail = true;
				if (etEmail.getText().length() == 0
						|| etEmail.getText().length() > 100) {
					showError(etEmail, R.string.email_invalid_length,
							focusOnField);
					result = false;
					isCorrectEmail = false;
				}
				if (etEmail.getText().length() > 0
						&& !ViewUtils.RFC_2822_PATTERN.matcher(
								etEmail.getText()).matches()) {
					if (result) {
						showError(etEmail, R.string.email_invalid_format,
								focusOnField);
					}
					result = false;
					isCorrectEmail = false;
				}
				if (isCorrectEmail) {
					((TextInputLayout) etEmail.getParent().getParent()).setErrorEnabled(false);
				}
			}

			// The password needs at least 8 characters, an uppercase letter, a lowercase letter
			// and a digit, and nothing but letters or digits. For example, "Abc123" fails only the
			// length rule, while "abcdefg1" fails only the uppercase rule.
			if (field == null || field.getId() == etPassword.getId()) {
				boolean isCorrectPassword = true;
				String pass = etPassword.getText().toString();
				if (pass.length() < 8) {
					if (result) {
						showError(etPassword,
								R.string.networking_error_at_list_8_symbols,
								focusOnField);
					}
					result = false;
					isCorrectPassword = false;
				}
				if (!ViewUtils.CAPITAL_LETTERS_PATTERN.matcher(pass).find()) {
					if (result) {
						showError(etPassword,
								R.string.networking_error_1_capital_letter, 
								focusOnField);
					}
					result = false;
					isCorrectPassword = false;
				}
				if (!ViewUtils.SMALL_LETTERS_PATTERN.matcher(pass).find()) {
					if (result) {
						showError(etPassword,
								R.string.networking_error_1_small_letter,
								focusOnField);
					}
					result = false;
					isCorrectPassword = false;
				}
				if (!ViewUtils.DIGITS_PATTERN.matcher(pass).find()) {
					if (result) {
						showError(etPassword, R.string.networking_error_1_digit,
								focusOnField);
					}
					result = false;
					isCorrectPassword = false;
				}
				// The loop stops at the first character that is not a letter or digit, so that
				// message is reported at most once.
				for (int i = 0; i < pass.length(); i++) {
					if (!Character.isLetterOrDigit(pass.charAt(i))) {
						if (result) {
							showError(etPassword,
									R.string.networking_error_only_digit_or_letters,
									focusOnField);
						}
						result = false;
						isCorrectPassword = false;
						break;
					}
				}
				if (isCorrectPassword) {
					((TextInputLayout) etPassword.getParent().getParent()).setErrorEnabled(false);
				}
			}

			// An exact string match is required. Two empty inputs pass here and are left for the
			// password rules to reject.
			if (field == null || field.getId() == etPasswordConfirm.getId()) {
				if (!etPassword.getText().toString()
						.equals(etPasswordConfirm.getText().toString())) {
					if (result) {
						showError(etPasswordConfirm,
								R.string.networking_passwords_are_different,
								focusOnField);
					}
					result = false;
				} else {
					((TextInputLayout) etPasswordConfirm.getParent().getParent()).setErrorEnabled(false);
				}
			}

		}

		// This condition is (updateMode && !firstNameEditable) || text non-empty. A locked first
		// name in edit mode may therefore be empty, but any first name over 50 characters fails.
		if (field == null || field.getId() == etFirstName.getId()) {
			if (updateMode && (!updateMode || !firstNameEditable)
					|| etFirstName.getText().length() != 0) {
				if (etFirstName.getText().length() <= 50) {
					((TextInputLayout) etFirstName.getParent().getParent()).setErrorEnabled(false);
				} else {
					if (result) {
						showError(etFirstName,
								R.string.invalid_field_first_name, focusOnField);
					}
					result = false;
				}
			} else {
				if (result) {
					showError(etFirstName, R.string.invalid_field_first_name,
							focusOnField);
				}
				result = false;
			}
		}
		// An insertion may be empty and has a limit of 10 characters, unless it is locked in edit
		// mode.
		if (field == null || field.getId() == etInsertion.getId()) {
			if (updateMode && (!updateMode || !insertionEditable)
					|| etInsertion.getText().length() <= 10) {
				((TextInputLayout) etInsertion.getParent().getParent()).setErrorEnabled(false);
			} else {
				if (result) {
					showError(etInsertion, R.string.invalid_field_insertion,
							focusOnField);
				}
				result = false;
			}
		}
		// Same rule as the first name: required unless locked in edit mode, and at most 50
		// characters.
		if (field == null || field.getId() == etLastName.getId()) {
			if (updateMode && (!updateMode || !lastNameEditable)
					|| etLastName.getText().length() != 0) {
				if (etLastName.getText().length() <= 50) {
					((TextInputLayout) etLastName.getParent().getParent()).setErrorEnabled(false);
				} else {
					if (result) {
						showError(etLastName,
								R.string.invalid_field_last_name, focusOnField);
					}
					result = false;
				}
			} else {
				if (result) {
					showError(etLastName, R.string.invalid_field_last_name,
							focusOnField);
				}
				result = false;
			}
		}
		// The company and position limits of 200 and 100 apply in both modes, and either field may
		// be empty.
		if (field == null || field.getId() == etCompany.getId()) {
			if (etCompany.getText().length() > 200) {
				if (result) {
					showError(etCompany, R.string.invalid_field_company,
							focusOnField);
				}
				result = false;
			} else {
				((TextInputLayout) etCompany.getParent().getParent()).setErrorEnabled(false);
			}
		}
		if (field == null || field.getId() == etPosition.getId()) {
			if (etPosition.getText().length() > 100) {
				if (result) {
					showError(etPosition, R.string.invalid_field_position,
							focusOnField);
				}
				result = false;
			} else {
				((TextInputLayout) etPosition.getParent().getParent()).setErrorEnabled(false);
			}
		}

        if (photoFileUri != null) {
            File image = new File(photoFileUri.getPath());
            if (image == null) {
                clearLogo();
                showToast(R.string.error_sending_logo);
                result = false;
            }
        }
		return result;
	}

	/**
	 * The message goes on the wrapping TextInputLayout. With focusOnField, the field is focused
	 * and the soft keyboard is requested.
	 */
	private void showError(EditText field, int errorId, boolean focusOnField) {
		((TextInputLayout) field.getParent().getParent()).setError(getString(errorId));
		if (focusOnField) {
			field.requestFocus();
			inputMethodManager.showSoftInput(field, 0);
		}
	}

    /**
     * The gallery needs write-storage permission. Without it, the permission is requested under
     * 2019 and onRequestPermissionsResult restarts this method once it is granted.
     */
    private void startGalleryIntent() {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PermissionChecker.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2019);

            return;
        }

        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, ACTION_GALLERY_IMAGE);
    }

	/**
	 * The camera permission is checked first, then storage. Only one missing permission is
	 * requested per call, both under 2018.
	 */
	private void startCameraIntent() {
        boolean hasCamera = PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PermissionChecker.PERMISSION_GRANTED;
        boolean hasMemoryPermission = PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PermissionChecker.PERMISSION_GRANTED;

        if (!hasCamera) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    2018);
            return;
        } else if (!hasMemoryPermission) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2018);
            return;
        }

		// The temp file name is the prefix, the timestamp and "_", to which createTempFile adds
		// its own characters and the .jpg suffix.
		String timeStamp = DateUtils.NETWORKING_REGISTER.format(new Date());
		String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";

		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {

			File albumFile = new File(
					Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
					FOLDER_NAME);

			// mkdirs returns false when the folder already exists, so that case is let through by
			// the exists check.
			if (!albumFile.mkdirs() && !albumFile.exists()) {
				showToast(R.string.unknown_error);
				return;
			}

			File imageFile;
			String mCurrentPhotoPath;
			try {
				imageFile = File.createTempFile(imageFileName, JPEG_FILE_SUFFIX,
						albumFile);
				mCurrentPhotoPath = imageFile.getAbsolutePath();
			} catch (IOException e) {
				e.printStackTrace();
				showToast(R.string.unknown_error);
				return;
			}

			Intent cameraIntent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			// file the camera writes the photo to
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(imageFile));

            // The current state is saved before being replaced, so a cancelled capture can restore
            // it. The new path is stored without a scheme, and getPath later returns it unchanged.
            previousPhotoFileUri = photoFileUri;
            previousImageChanged = imageChanged;
            photoFileUri = Uri.parse(mCurrentPhotoPath);
            imageChanged = true;

            startActivityForResult(cameraIntent, ACTION_CAPTURE_IMAGE);

		} else {
			showToast(R.string.sdcard_error);
		}
	}

    /**
     * Removes the logo from the view and the URI, and raises imageChanged so the next send reports
     * the removal.
     */
    private void clearLogo() {
        image.setImageBitmap(null);
        image.setVisibility(View.GONE);
        photoFileUri = null;
        imageChanged = true;
    }

	/**
	 * A successful capture is decoded from photoFileUri to fit 400 by 400 and shown upright. A
	 * cancelled capture puts back the URI and flag saved before launch. A gallery pick starts a
	 * background decode, and a tag result reloads the tags with the saved selection.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case ACTION_CAPTURE_IMAGE:
				if (resultCode != RESULT_OK) {
                    photoFileUri = previousPhotoFileUri;
                    imageChanged = previousImageChanged;
				} else {
					File picture = new File(photoFileUri.getPath());
					ImageUtils.ScaledImage scaled = ImageUtils.getScaledImage(picture, 400, 400);
                    image.setImageBitmap(ImageUtils.getBitmapInCorrectOrientation(this, scaled.getScaledBitmap(), photoFileUri));
                    image.setVisibility(View.VISIBLE);
				}
				break;
			case ACTION_GALLERY_IMAGE :
				if (resultCode == RESULT_OK) {
					Uri uri = data.getData();
                    // A successful pick without a URI only shows a snackbar. The current logo is
                    // left as it was.
                    if (uri == null) {
                        CancelableSnackBar.make(getView(), this, R.string.could_not_load_file, Snackbar.LENGTH_SHORT).show();
                    } else {
                        if (mGetImageTask != null) {
                            mGetImageTask.cancel(true);
                        }

                        mGetImageTask = new GetResizedBitmapFromUri(this, 400, uri);
                        mGetImageTask.execute();
                    }
				}
				break;
			case ACTION_SELECT_TAGS:
				updateTags(true);
				break;
		}
	}

	/**
	 * These overrides give fixed answers to the BaseActivity hooks.
	 */
	@Override
	public boolean isDiffUpdateProhibited() {
		return true;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	@Override
	public boolean isHidingActionBar() {
        return false;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	/**
	 * Decodes a gallery image off the main thread, limited by maxWidth. On success it takes over
	 * photoFileUri and imageChanged; on failure or cancellation it clears the logo. The progress
	 * dialog is dismissed on every path that finishes.
	 */
	private class GetResizedBitmapFromUri extends AsyncTask<Void, Void, Boolean> {

        private Bitmap bt = null;
        private int maxWidth;

        private Uri uri;
        private CustomProgressDialog progress;
        private Context context;

        public GetResizedBitmapFromUri(Context c, int maxWidth, Uri uri) {
            context = c;
            this.maxWidth = maxWidth;
            this.uri = uri;

            progress = new CustomProgressDialog(context);
            progress.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // bt is null on the first run and is passed through to the utility together with the
            // width limit.
            Bitmap result = ImageUtils.getResizedBitmapFromUri(context, uri, bt, maxWidth);
            if (result == null) {
                return false;
            } else {
                bt = result;
                // These fields are written from the background thread, before onPostExecute shows
                // the bitmap.
                photoFileUri = uri;
                imageChanged = true;
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A cancelled task clears the logo instead of showing its bitmap.
            if (isCancelled()) {
                cancel();
            } else if (result) {
                image.setImageBitmap(ImageUtils.getBitmapInCorrectOrientation(context, bt, uri));
                image.setVisibility(View.VISIBLE);
            } else {
                clearLogo();
            }
            progress.dismiss();
        }

        /**
         * AsyncTask calls this instead of onPostExecute after a cancel, and it routes to the same
         * cleanup.
         */
        protected void onCancelled() {
            cancel();
        }

        /**
         * This no-argument method is separate from AsyncTask.cancel(boolean), which
         * onActivityResult calls to request cancellation. It drops the bitmap, clears the logo and
         * closes the dialog.
         */
        protected void cancel() {
            super.onCancelled();
            bt = null;
            clearLogo();
            progress.dismiss();
        }
    }

    @Override
    public int getContentViewId() {
        return R.layout.networking_register;
    }

	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

    /**
     * The message is posted through runOnUiThread, and it appears as a short snackbar rather than
     * a toast.
     */
    private void showToast(final int messageId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CancelableSnackBar.make(getView(),
                        NetworkingRegisterActivity.this,
                        messageId, Snackbar.LENGTH_SHORT).show();
            }
        });
    }
}
