/*
 * Creates or edits a bucket goal, which has a title, description, optional due date, status
 * percentage, a one-to-five star priority, a private flag and an optional image. onCreate first
 * restores any saved image URI, priority and due date, then reads colours and flags from the
 * SQLite helper, and when an "id" extra is present it fills the form from that stored goal and may
 * download the goal's image. Images come from the gallery or the camera; when a runtime permission
 * is granted, the matching start method runs again, and the picked image arrives in
 * onActivityResult. On save, checkFields validates the form, then a BucketModel built from the
 * views is sent through SendBucketGoalTask together with imageUri and imageChanged, and a
 * successful send closes the screen.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.BucketModel;
import com.zalsano.betonvereniging.studiedag.network.Network;
import com.zalsano.betonvereniging.studiedag.tasks.CheckAndDownloadImageTask;
import com.zalsano.betonvereniging.studiedag.tasks.SendBucketGoalTask;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.ConfigUnits;
import com.zalsano.betonvereniging.studiedag.utils.DateUtils;
import com.zalsano.betonvereniging.studiedag.utils.ImageUtils;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NetworkingUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.CustomProgressDialog;
import com.zalsano.betonvereniging.studiedag.widgets.StarView;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.CancelableSnackBar;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class BucketDetailsActivity extends BaseActivity {

	/**
	 * Bundle keys used by onSaveInstanceState and read back at the top of onCreate.
	 */
	public static final String ARG_DATE = "date";
	public static final String ARG_URI = "uri";
	public static final String ARG_PRIORITY = "priority";

	/**
	 * Set when the date picker is opened and cleared by its Cancel button, so onDateSet only
	 * applies a date that was confirmed.
	 */
	private boolean clickDoneDue = false;
	/**
	 * True once a due date is shown; save sends the due date only when this is set, otherwise
	 * null.
	 */
	private boolean isDueSelected = false;
	/**
	 * Holds the negation of the "isBucketDueRequired" config flag; checkFields blocks saving
	 * without a due date only when this is true.
	 */
	private boolean dueRequired;

	/**
	 * Null until a date is restored, loaded or picked. In the edit branch it is always created,
	 * even when the goal has no due date, but isDueSelected stays false in that case.
	 */
	private Calendar dueCalendar;

	private TextView dueView;

	private EditText title;
	private EditText description;
	private LinearLayout priorityContainer;
	private ImageView image;
	private TextView imageTitle;
	private TextView statusView;
	private SeekBar setStatusView;
	/**
	 * Image to upload. It is a file path URI for camera or restored images and a content URI for
	 * gallery picks; null means no image.
	 */
	private Uri imageUri;
	/**
	 * Snapshot taken just before a camera capture so that a cancelled capture can put back the
	 * earlier image and flag.
	 */
	private Uri previousImageUri;
	private boolean previousImageChanged;
	/**
	 * Id of the goal being edited, or -1 for a new goal; it is passed unchanged to
	 * SendBucketGoalTask.
	 */
	private int id;
	/**
	 * Tells SendBucketGoalTask whether imageUri differs from the stored image, including a cleared
	 * image (null uri with true).
	 */
	private boolean imageChanged = false;
	private InputMethodManager inputMethodManager;
	private String statusPattern;
	private int priorityActiveColor;
	private int priorityInActiveColor;
	private TextView selectImageView;
	private boolean privateVisible;
	private CheckBox privateItemView;

	/**
	 * Number of active stars, 1 to 5; 0 means none is chosen, and checkFields rejects that.
	 */
	private int priority = 0;
	/**
	 * The gallery resize task that is still running, kept so a newer pick can cancel it.
	 */
	private GetResizedBitmapFromUri mGetImageTask = null;
    private Button create;
	private int currentUserId;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(ARG_URI, imageUri);
		outState.putInt(ARG_PRIORITY, priority);
		if (dueCalendar != null) {
			outState.putSerializable(ARG_DATE, dueCalendar.getTime());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores these before the views are built, so the branches below can give them
		// precedence over the stored goal.
		if (savedInstanceState != null) {
			imageUri = savedInstanceState.getParcelable(ARG_URI);
			priority = savedInstanceState.getInt(ARG_PRIORITY);
			Date date = (Date) savedInstanceState.getSerializable(ARG_DATE);
			if (date != null) {
				dueCalendar = Calendar.getInstance();
				// The restored instant is shifted by the raw offset of the zone looked up by the
				// "UTC" id before it is put into the calendar; the stored due date below is
				// treated the same way.
				dueCalendar.setTime(new Date(date.getTime()
						+ TimeZone.getTimeZone(TimeZone
						.getTimeZone("UTC").getID())
						.getRawOffset()));
			}
		}

		// The keyboard stays hidden on entry; showError opens it explicitly when the title is
		// missing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

		priorityInActiveColor = getResources().getColor(R.color.favorite_list_inactive);

		statusPattern = getString(R.string.bucket_status);

		title = (EditText) findViewById(R.id.title);
        title.addTextChangedListener(fieldTextWatcher);
		description = (EditText) findViewById(R.id.description);


        dueView = (TextView) findViewById(R.id.due_date);
        dueView.setOnClickListener(onSelectDueClickListener);
        findViewById(R.id.select_due_date).setOnClickListener(onSelectDueClickListener);

		statusView = (TextView) findViewById(R.id.status);
		setStatusView = (SeekBar) findViewById(R.id.set_status);
		setStatusView.setOnSeekBarChangeListener(statusListener);
		priorityContainer = (LinearLayout) findViewById(R.id.priority_container);
		// Adds the five star views now, because setPriority below colours the children of
		// priorityContainer.
		createPriorityView();
		privateItemView = (CheckBox) findViewById(R.id.private_item);
		create = (Button) findViewById(R.id.create);
		create.setOnClickListener(onCreateClickListener);
		image = (ImageView) findViewById(R.id.image);
		image.setOnClickListener(imageClickListener);
		selectImageView = (TextView) findViewById(R.id.select_image);
		selectImageView.setOnClickListener(imageClickListener);
		imageTitle = (TextView) findViewById(R.id.image_title);

		// The helper is used for config and the goal lookup, and the finally block releases it
		// whatever path onCreate takes.
		SQLiteDataHelper mHelper = getHelperInternal(this);
		try {
			// One interactive colour tints the seek bar, its thumb, the private checkbox and the
			// active stars.
			int mainColor = LFUtils.getInteractiveColor(mHelper);
			priorityActiveColor = mainColor;
			setStatusView.getProgressDrawable().setColorFilter(mainColor, PorterDuff.Mode.MULTIPLY);
			setStatusView.getThumb().setColorFilter(mainColor, PorterDuff.Mode.SRC_IN);
			ViewUtils.initCheckBox(privateItemView, mainColor);

			dueRequired = !ConfigUnits.getBoolean(mHelper,
					"isBucketDueRequired");
			privateVisible = ConfigUnits.getBoolean(mHelper,
					"isBucketPrivateEnabled");
			String titleFromHome = getIntent().getStringExtra(
					"title");
			if (TextUtils.isEmpty(titleFromHome)) {
				// With no "title" extra, the screen title comes from LFUtils.getTitle with key 65.
				titleFromHome = LFUtils.getTitle(65,
                        mHelper);
			}
			setTitle(titleFromHome);
			currentUserId = NetworkingUtils.getCurrentUserId();
			// A user id of -1 from NetworkingUtils is sent as 0.
			if (currentUserId == -1) {
				currentUserId = 0;
			}
			// change screen if we open existing goal
			id = getIntent().getIntExtra("id", -1);
			String eventsTimeZone = ConfigUnits.getString(mHelper,
					"eventsTimeZone");
			if (id != -1) {
				// edit screen
				create.setText(getString(R.string.bucket_save_changes));
				final BucketModel item = mHelper.getBucketsDAO().queryForId(id);
				if (item != null) {
					title.setText(item.getTitle());

					// Fills the status label directly, because setProgress does not fire the
					// listener when the value equals the current progress, for example a status of
					// 0.
					statusListener.onProgressChanged(setStatusView, item.getStatus(), true);
					setStatusView.setProgress(item.getStatus());
					privateItemView.setChecked(item.isPrivate());
					description.setText(item.getDescription());
					// A priority restored from saved state (non-zero) overrides the stored one, so
					// a rotation keeps the user's unsaved star choice.
					if (priority != 0) {
						setPriority(priority);
					} else {
						setPriority(item.getPriority());
					}

					// A due date restored from saved state takes precedence over the item's stored
					// due date. A goal without one keeps none.
					if (dueCalendar != null) {
						isDueSelected = true;
						dueView.setText(DateUtils.BUCKET_DISPLAY
								.format(dueCalendar.getTime()));
					} else {
						dueCalendar = Calendar.getInstance();
						if (item.getDueDate() != null) {
							isDueSelected = true;
							dueCalendar.setTime(new Date(item.getDueDate()
									.getTime()
									+ TimeZone.getTimeZone(
											TimeZone.getTimeZone(
													"UTC")
													.getID()).getRawOffset()));
							// The label is formatted from the stored date in the configured events
							// time zone, while dueCalendar holds the shifted copy used for the
							// picker and for saving.
							dueView.setText(DateUtils.getBucketWithTimeZone(
									eventsTimeZone).format(item.getDueDate()));
						}
					}
					// Becomes true when no restored image could be shown, which makes the stored
					// image eligible for download below.
					boolean updateImage = false;
					if (imageUri != null) {
						try {
							ImageUtils.ScaledImage scaledImage = ImageUtils
									.getScaledImage(
											new File(imageUri.getPath()), 150,
											150);
                            image.setImageBitmap(
                                    ImageUtils.getBitmapInCorrectOrientation(
                                            this,
                                            scaledImage.getScaledBitmap(),
                                            imageUri));
							updateImageTitle(true);
							setImageVisibility(true);
                            imageChanged = true;
						} catch (Exception e) {
							updateImage = true;
							e.printStackTrace();
						}
					} else {
						updateImage = true;
					}
					final int imageId = item.getImageId();
					final int loadedId = imageId;
					// Downloads when the goal has a stored image (id not 0) and nothing was
					// restored, or when the view holds a BitmapDrawable whose bitmap is null.
					if ((updateImage && loadedId != 0)
							|| (((BitmapDrawable) image.getDrawable()) != null && ((BitmapDrawable) image
									.getDrawable()).getBitmap() == null)) {
						new CheckAndDownloadImageTask(this, loadedId,
								item.getImageUrl()) {

							@Override
							protected void onPostExecute(Boolean aBoolean) {
								super.onPostExecute(aBoolean);
								// On success the downloaded file becomes imageUri, but
								// imageChanged stays false, so saving without changes does not
								// re-upload it.
								if (aBoolean) {
									try {
										File image2 = ImageUtils
												.getImageFile(imageId);
										if (image2.exists()) {
											imageUri = Uri.fromFile(image2);
											AsyncImageLoader.displayImage(image, loadedId);
                                            updateImageTitle(true);
                                            setImageVisibility(true);
										}
									} catch (NumberFormatException e) {
										e.printStackTrace();
									}
								}
							}
						}.execute();
					}
				}
			} else {
                // A new goal starts its status label at 0 percent.
                statusListener.onProgressChanged(setStatusView, 0, true);

                if (dueCalendar != null) {
                    isDueSelected = true;
                    dueView.setText(DateUtils.BUCKET_DISPLAY
                            .format(dueCalendar.getTime()));
                }
                // Colours the stars for the restored priority; with 0 all five stay inactive.
                setPriority(priority);
                if (imageUri != null) {
                    try {
                        ImageUtils.ScaledImage scaledImage = ImageUtils
                                .getScaledImage(
                                        new File(imageUri.getPath()), 150,
                                        150);
                        image.setImageBitmap(
                                ImageUtils.getBitmapInCorrectOrientation(
                                        this,
                                        scaledImage.getScaledBitmap(),
                                        imageUri));
                        updateImageTitle(true);
                        setImageVisibility(true);
                        imageChanged = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A drawable with a null bitmap counts as a failed load: the image is cleared,
                    // and imageChanged is reset to false and then set to true again by clearLogo.
                    if (((BitmapDrawable) image.getDrawable()) != null && ((BitmapDrawable) image
                            .getDrawable()).getBitmap() == null) {
                        imageChanged = false;
                        clearLogo();
                    }
                }
			}
			((View)privateItemView.getParent()).setVisibility(privateVisible ? View.VISIBLE : View.GONE);
		} finally {
			if (mHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		// 2018 is used for both camera and storage requests from startCameraIntent, and 2019 for
		// the storage request from startGalleryIntent. A grant re-runs the start method, which
		// checks every permission again and may ask for the next one; a denial does nothing.
		switch (requestCode) {
			case 2018: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startCameraIntent();
				}
				break;
			}
			case 2019: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startGalleryIntent();
				}
				break;
			}
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request 3 is the camera capture. The camera wrote to the file that startCameraIntent
			// already stored in imageUri, so only a 150×150 preview is decoded here.
			case 3:
				if (resultCode == Activity.RESULT_OK) {
					File f = new File(imageUri.getPath());
					ImageUtils.ScaledImage scaledImage = ImageUtils
							.getScaledImage(f, 150, 150);
					image.setImageBitmap(ImageUtils
							.getBitmapInCorrectOrientation(this,
									scaledImage.getScaledBitmap(), imageUri));
					updateImageTitle(true);
					setImageVisibility(true);
				} else {
					// A cancelled capture keeps the image chosen before it.
					imageUri = previousImageUri;
					imageChanged = previousImageChanged;
				}
				break;
			// Request 4 is the gallery pick. The chosen URI is resized off the main thread, at
			// most 600 wide, by GetResizedBitmapFromUri, which sets imageUri and imageChanged only
			// on success.
			case 4:
				if (resultCode == Activity.RESULT_OK) {
					Uri selectedImage = data.getData();
					if (selectedImage == null) {
						CancelableSnackBar.make(getView(), this,
								R.string.could_not_load_file,
								-1).show();
					} else {
						// Cancelling an earlier resize stops its result from overwriting this
						// newer pick.
						if (mGetImageTask != null) {
							mGetImageTask.cancel(true);
						}
						mGetImageTask = new GetResizedBitmapFromUri(this, 600,
								selectedImage);
						mGetImageTask.execute();
					}
				}
				break;
		}
	}

	/**
	 * Removes the image from the view and from the upload state. imageChanged is set to true so
	 * that the save reports the removal, not "unchanged".
	 */
	private void clearLogo() {
		image.setImageBitmap(null);
		updateImageTitle(false);
		setImageVisibility(false);
		imageUri = null;
		imageChanged = true;
	}

	@Override
	public int getContentViewId() {
		return R.layout.bucket_details_activity;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}


	private View.OnClickListener onCreateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Network availability is checked before validation, so an offline tap shows only the
			// network message.
			if (!Network.isNetworkAvailable(BucketDetailsActivity.this)) {
				CancelableSnackBar.make(getView(), BucketDetailsActivity.this,
						R.string.network_unavailable, 0).show();
			} else if (checkFields()) {
				SQLiteDataHelper mHelper = getHelperInternal(BucketDetailsActivity.this);
				try {
					BucketModel item = new BucketModel();
					int progress = setStatusView.getProgress();
					item.setTitle(title.getText().toString());
					item.setStatus(progress);
					item.setIsPrivate(privateItemView.isChecked());
					item.setDescription(description.getText().toString());
					// dueCalendar is read only when isDueSelected is true, which guarantees it is
					// non-null here.
					item.setDueDate(isDueSelected ? dueCalendar.getTime() : null);
					item.setPriority(priority);
					item.setUserId(currentUserId);
					// id -1 marks a new goal. The task receives imageUri and imageChanged so it
					// can tell a new, removed or untouched image apart; only a true result leaves
					// the screen.
					new SendBucketGoalTask(BucketDetailsActivity.this, item, id, imageUri, imageChanged) {

						@Override
						protected void onPostExecute(Boolean aBoolean) {
							super.onPostExecute(aBoolean);
							if (aBoolean) {
								onBackPressed();
							}
						}
					}.execute();
				} finally {
					if (mHelper != null) {
						releaseHelperInternal();
					}
				}


			}
		}
	};


	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	private View.OnClickListener onSelectDueClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opens the picker on the current date, or on the restored, loaded or previously
			// picked date.
			if (dueCalendar == null) {
				dueCalendar = Calendar.getInstance();
			}
			clickDoneDue = true;

			DatePickerDialog dateDialog = new DatePickerDialog(BucketDetailsActivity.this, onDueDateSetListener,
					dueCalendar.get(Calendar.YEAR), dueCalendar
					.get(Calendar.MONTH), dueCalendar.get(Calendar.DATE));

			// The Cancel button is replaced only from KitKat on; there it clears clickDoneDue so
			// that a date callback fired on cancel is ignored.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				dateDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						clickDoneDue = false;
					}
				});
			}
			dateDialog.show();

		}
	};

	private DatePickerDialog.OnDateSetListener onDueDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (clickDoneDue) {
				isDueSelected = true;
				// Changes only year, month and day, so the time-of-day already in dueCalendar is
				// kept.
				dueCalendar.set(year, month, day);
				dueView.setText(DateUtils.BUCKET_DISPLAY
						.format(dueCalendar.getTime()));
			}
		}

	};

	private SeekBar.OnSeekBarChangeListener statusListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// statusPattern is a format string with the percentage as its argument, for example 40
			// gives the bucket_status text for 40.
			statusView.setText(String.format(statusPattern, progress));
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

    private TextWatcher fieldTextWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            // Clears the "title required" error as soon as the user edits the title.
            if (s == title.getEditableText()) {
                title.setError(null);
            }
        }

    };


	/**
	 * Checks run in order (title, due date, priority) and only the first failure is reported;
	 * returns true only when all pass.
	 */
	private boolean checkFields() {
		if (TextUtils.isEmpty(title.getText().toString())) {
			showError(title, R.string.bucket_error_title_required);
		} else if (dueRequired && !isDueSelected) {
			showError(R.string.bucket_error_due_required);
		} else if (priority == 0) {
			showError(R.string.bucket_error_priority_required);
		} else {
			return true;
		}
		return false;
	}

	private void showError(int messageId) {
		CancelableSnackBar.make(getView(), this, getString(messageId), 0).show();
	}

	/**
	 * Marks the field, focuses it and opens the keyboard, which onCreate hid at start.
	 */
	private void showError(EditText ev, int messageId) {
		ev.setError(getString(messageId));
		ev.requestFocus();
		inputMethodManager.showSoftInput(ev, 0);
	}

	private void createPriorityView() {
		int dimension = LFUtils.getPixelsFromDp(this, 48);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				dimension, dimension);

		// Tags run from 1 to 5, so a star's tag is the priority it selects.
		for (int i = 0; i < 5; i++) {
			StarView star = new StarView(this);
			star.setTag(i + 1);
			star.setOnClickListener(mOnStarClickListener);
			priorityContainer.addView(star, layoutParams);
		}
	}

	private View.OnClickListener mOnStarClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			setPriority((int) v.getTag());
		}
	};

	/**
	 * Star i is active when priority > i. For example, priority 3 lights indexes 0, 1 and 2 and
	 * leaves 3 and 4 inactive; 0 leaves all five inactive.
	 */
	private void setPriority(int priority) {
		this.priority = priority;

		int count = priorityContainer.getChildCount();

		for (int i = 0; i < count; i++) {
			StarView star = (StarView) priorityContainer
					.getChildAt(i);
			star.setColor(priority > i ? priorityActiveColor
					: priorityInActiveColor);
		}

		priorityContainer.requestLayout();
	}

	private View.OnClickListener imageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			boolean isCameraAvailable = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
			boolean hasImage = imageUri != null;

			String gallery = getString(R.string.logo_gallery_string);
			String camera = getString(R.string.logo_camera_string);
			String clear = getString(R.string.logo_clear_string);

			// Builds the menu to match the device. Gallery is always item 0; Camera is item 1 when
			// a camera exists; Clear is last and only appears when an image is set.
			int itemsCount = 1;
			if (isCameraAvailable)
				itemsCount++;
			if (hasImage)
				itemsCount++;

			String[] items = new String[itemsCount];

			items[0] = gallery;

			if (isCameraAvailable) {
				items[1] = camera;
				if (hasImage) {
					items[2] = clear;
				}
			} else if (hasImage) {
				items[1] = clear;
			}

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					BucketDetailsActivity.this);
			alertDialog.setTitle(R.string.logo_source_select_text);
			final boolean finalHasImage = hasImage;
			alertDialog.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "which" indexes the items array. Index 1 means Camera when a camera exists,
					// otherwise Clear. Index 2 only exists when Camera and Clear are both shown.
					switch (which) {
					case 0:
						startGalleryIntent();
						break;
					case 1:
						if (isCameraAvailable) {
							startCameraIntent();
                                    break;
                                }
                                if (finalHasImage) {
                                    clearLogo();
                                }
                                break;
                        case 2:
                            clearLogo();
                            break;
                        default:
                            break;
				}
				}
			});

			alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			alertDialog.show();
		}
	};

	/**
	 * Without storage permission it asks with code 2019 and stops; onRequestPermissionsResult
	 * calls this method again after a grant.
	 */
	private void startGalleryIntent() {
		if (PermissionChecker.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					2019);
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, 4);
		}
	}

	private void startCameraIntent(){
		boolean cameraPermissionChecked =
				PermissionChecker.checkSelfPermission(this,
						Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		boolean storagePermissionChecked =
				PermissionChecker.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		// Asks for one permission at a time, camera first and then storage, both with code 2018,
		// so a full grant can take two rounds through onRequestPermissionsResult.
		if (!cameraPermissionChecked) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2018);
		} else if (!storagePermissionChecked) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					2018);
		} else {
			String timeStamp = DateUtils.NETWORKING_REGISTER.format(new Date());
			// createTempFile adds its own unique digits after this prefix, so two captures within
			// the same timestamp still get different files.
			String imageFileName = "IMG_" + timeStamp + "_";

			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				File storageDir = new File(Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						"CameraSample");
				// mkdirs returns false when the folder already exists, so only a folder that is
				// still missing counts as an error.
				if (!storageDir.mkdirs()) {
					if (!storageDir.exists()) {
						showToast(R.string.unknown_error);
						return;
					}
				}
				File image = null;
				String mCurrentPhotoPath;
				try {
					image = File.createTempFile(imageFileName, ".jpg",
							storageDir);
					mCurrentPhotoPath = image.getAbsolutePath();
				} catch (IOException e) {
					e.printStackTrace();
					showToast(R.string.unknown_error);
					return;
				}

				Intent cameraIntent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				cameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(image));
				// Remembers the current image before imageUri points at the capture target, so
				// onActivityResult can restore it if the capture is cancelled.
				previousImageUri = imageUri;
				previousImageChanged = imageChanged;
				// The URI is parsed from a bare path, so imageUri.getPath() gives the file path
				// back in onActivityResult and in onCreate.
				imageUri = Uri.parse(mCurrentPhotoPath);
				imageChanged = true;
				startActivityForResult(cameraIntent, 3);
			} else {
				showToast(R.string.sdcard_error);
			}
		}
	}

	private void showToast(final int msg) {
		// Posted to the UI thread, so the message can be shown from any thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CancelableSnackBar.make(getView(), BucketDetailsActivity.this, msg, -1).show();
			}
		});
	}

	/**
	 * Decodes a gallery image at most maxWidth wide. doInBackground publishes imageUri and
	 * imageChanged on success, and onPostExecute shows the bitmap or clears the image on failure.
	 */
	private class GetResizedBitmapFromUri extends
			AsyncTask<Void, Void, Boolean> {

		private Context context;
		private CustomProgressDialog progress;
		private Uri uri;
		private int maxWidth;
		private Bitmap bt = null;

		public GetResizedBitmapFromUri(Context c, int maxWidth, Uri uri) {
			context = c;
			this.maxWidth = maxWidth;
			this.uri = uri;
			progress = new CustomProgressDialog(context);
			progress.setCancelable(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// bt is still null on the first run, so it only reaches ImageUtils as its bitmap
			// argument.
			Bitmap bitmap = ImageUtils.getResizedBitmapFromUri(context, uri,
					bt, maxWidth);
			if (bitmap == null) {
				return false;
			} else {
				bt = bitmap;
				// Written from the background thread; the activity reads these values again only
				// on later UI events.
				imageUri = uri;
				imageChanged = true;
				return true;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (isCancelled()) {
				cancel();
			} else if (result) {
                image.setImageBitmap(ImageUtils.getBitmapInCorrectOrientation(
                        context, bt, uri));
                updateImageTitle(true);
                setImageVisibility(true);
            } else {
                clearLogo();
			}
			progress.dismiss();
		}

		@Override
		protected void onCancelled() {
			cancel();
		}

		/**
		 * Cancellation drops the decoded bitmap, clears the image (imageUri becomes null,
		 * imageChanged true) and dismisses the progress dialog.
		 */
		protected void cancel() {
			super.onCancelled();
			this.bt = null;
			clearLogo();
			progress.dismiss();
		}
	}

	private void updateImageTitle(boolean hasImage) {
		imageTitle.setText(getResources().getString(R.string.bucket_image_change));
	}

	/**
	 * Exactly one of the two is shown: the image when present, otherwise the "select image"
	 * prompt.
	 */
	private void setImageVisibility(boolean visibleImage) {
		image.setVisibility(visibleImage ? View.VISIBLE : View.GONE);
		selectImageView.setVisibility(visibleImage ? View.GONE : View.VISIBLE);
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

}
