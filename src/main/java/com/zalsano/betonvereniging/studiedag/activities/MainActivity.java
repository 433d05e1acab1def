/*
 * Builds and refreshes the home screen: initUI reads look-and-feel settings, home button ids and
 * sponsors through the SQLite helper, then lays out a cyclic paged button grid, a tags button, a
 * top banner and a sponsor feed, which are revealed when a delayed sponsor loader runs 400 ms
 * later. initUI runs again from onPerformDiffUpdatedResult, reached when a child activity reports
 * changes or when onResume finds more than a minute since the last refresh. Badge state flows
 * through updateBadge, driven by three receivers registered in onCreate and unregistered in
 * onDestroy, with unapplied updates retried on page changes. A background task decides whether to
 * prompt for location settings or start the tracking service.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.MainButtonsAdapter;
import com.zalsano.betonvereniging.studiedag.adapters.cyclicadapter.CyclicViewPagerHandler;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.core.Settings;
import com.zalsano.betonvereniging.studiedag.core.UpdateNetworkingController;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.MainButtonsFragment;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.SponsorModel;
import com.zalsano.betonvereniging.studiedag.service.LocationTrackingService;
import com.zalsano.betonvereniging.studiedag.tasks.AskLocationProvidersTask;
import com.zalsano.betonvereniging.studiedag.tasks.AsyncTaskCompat;
import com.zalsano.betonvereniging.studiedag.tasks.GetLFTask;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.AsyncImageLoader;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.LocalizationUtils;
import com.zalsano.betonvereniging.studiedag.utils.ViewUtils;
import com.zalsano.betonvereniging.studiedag.widgets.AnimatedSponsorFeed;
import com.zalsano.betonvereniging.studiedag.widgets.SponsorFeed;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.zalsano.betonvereniging.studiedag.widgets.CirclePageIndicator;

import java.util.Collections;
import java.util.List;

/**
 * Home activity; it also implements the fragment callback so a button fragment can ask for the
 * navigation drawer through open().
 */
public class MainActivity extends BaseActivity implements MainButtonsFragment.OpenNavigationDrawerInterface {

	/**
	 * Request code matched in onActivityResult to recognise the return from the system location
	 * settings screen.
	 */
	private static final int REQUEST_LOCATION_SYSTEM_SETTINGS = 102;

	private ViewGroup mainLayout;
	private ImageView topBannerView;
	private Button tags;
	private AnimatedSponsorFeed animatedSponsorFeed;
	private SponsorFeed sponsorFeed;
	private ImageView oneSponsor;
	private ViewPager buttonContainer;
	private CirclePageIndicator indicator;
	private MainButtonsAdapter adapter;

	/**
	 * Non-null only while the provider check runs; onPostExecute nulls it, so onBackPressed
	 * cancels only a task that is still pending.
	 */
	private AsyncTaskCompat<Void, Void, boolean[]> mAskLocationProvidersTask;

	private AlertDialog askLocationProvidersDialog;
	/**
	 * Copied from result[1] when the prompt is shown, and read after the settings screen returns
	 * to decide whether to start LocationTrackingService.
	 */
	private boolean needStartLocationServiceAfterTornOnLocation;

	private List<SponsorModel> sponsors;
	private String tagsTitle;

	private BroadcastReceiver notificationsBroadcast;
	private BroadcastReceiver invitationBroadcast;
	private BroadcastReceiver userMatchReceiver;

	/**
	 * These three flags are true when a badge update could not be applied to the shown button
	 * page; pagerListener retries them when another page is selected.
	 */
	private boolean pendingUserMatchUpdate = false;
	private boolean messagesBadgeUpdate = false;
	private boolean notificationsBadgeUpdate = false;

	/**
	 * indicatorVisible and tagsVisible are computed in initUI but applied only in
	 * setItemsVisibility, so the views keep their earlier state until a sponsor loader runs.
	 */
	private boolean indicatorVisible = false;
	private boolean tagsVisible = false;
	/**
	 * Layout switch read from the database: 0 selects the type-one button height and no side
	 * padding; 1 hides the tags button and enables sponsor feed side margins.
	 */
	private int buttonType = 0;

	private int sponsorFeedDisplayedItems;

	/**
	 * Top margin for the sponsor feed: half the base margin when the page indicator sits above it,
	 * the full base margin otherwise.
	 */
	private int topSponsorFeedPadding = 0;

	private Drawable sponsorFeedBackground;
	private int baseMargin = 0;
	/**
	 * Pager position saved before a rebuild so initUI can restore it; -1 means nothing to restore
	 * and is reset after use.
	 */
	private int currentButtonsPosition = -1;
	private GetLFTask decorTask = null;
	/**
	 * Kept so a rebuild can detach the previous handler before attaching a new one; otherwise
	 * every initUI call would stack another page-change listener on the same pager.
	 */
	private CyclicViewPagerHandler cyclicPagerHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set logged in to true
		if (!Settings.get().getBoolean("loggedInToApp")) {
			Settings.get().putBoolean("loggedInToApp", true);
		}

		mainLayout = (ViewGroup) findViewById(R.id.main_layout);
		topBannerView = (ImageView) findViewById(R.id.top_banner);
		tags = (Button) findViewById(R.id.main_tags);
		tags.setOnClickListener(onClickListener);
		tags.setTransformationMethod(null);
		tags.setTypeface(Typeface.DEFAULT);
		animatedSponsorFeed = (AnimatedSponsorFeed) findViewById(R.id.animated_sponsor_feed);
		sponsorFeed = (SponsorFeed) findViewById(R.id.sponsor_feed);
		oneSponsor = (ImageView) findViewById(R.id.logos_only_one);

		// baseMargin must be read before initUI, which uses it for the pager, banner and sponsor
		// feed margins.
		baseMargin = (int) getResources().getDimension(R.dimen.base_margin);
		initUI();

		// Registered once per activity instance; onDestroy unregisters the same three receivers.
		registerReceivers();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Announces that the application has started each time this activity becomes visible,
		// through an action name built by ActivityUnits.
		sendBroadcast(new Intent(ActivityUnits.buildCustomIntentAction(getApplicationContext(), "ACTION_APPLICATION_WAS_STARTED")));

		//automatically show the tutorial once, if it has content
		if (!Settings.get(this).getBoolean("tutorial_shown")) {

			SQLiteDataHelper dbHelper = getHelperInternal(this);
			Cursor c = null;
			try {
				// The flag is set only when the tutorial query returns at least one row, so with
				// no tutorial content this check runs again on every start.
				c = dbHelper.getPreparedQueries().tutorialContentListItems(Global.currentLanguage, "Contentlist._id");
				if (c.moveToFirst()) {
					ActivityUnits.goToModuleByActionType(67, this, LFUtils.getTitle(67, dbHelper), null);
					Settings.get(this).putBoolean("tutorial_shown", true);
				}
			} finally {
				if (c != null) {
					c.close();
				}
				if (dbHelper != null) {
					releaseHelperInternal();
				}
			}
		}
	}

	/**
	 * Runs GetLFTask and, when it finishes, rebuilds the screen through
	 * onPerformDiffUpdatedResult; called from onResume at most once per minute.
	 */
	private void updateHomeScreen() {
		decorTask = null;
		decorTask = new GetLFTask(this, false) {
			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				onPerformDiffUpdatedResult();
			}
		};
		decorTask.execute();
	}

	private void askLocationProvidersEnabling() {

		// When result[0] is true the user may be prompted to open the location settings, unless
		// they earlier chose No; when it is false and result[1] is true the tracking service is
		// started at once.
		mAskLocationProvidersTask = new AskLocationProvidersTask(this) {
			@Override
			protected void onPostExecute(boolean[] result) {
				mAskLocationProvidersTask = null;
				if (result[0]) {
					//if has some location provider but disabled, ask user to turn on it.
					if (Settings.get().getBoolean("user_not_denied_location", true)) {
						needStartLocationServiceAfterTornOnLocation = result[1];
						// The dialog is built and shown only while the field is null, so within
						// one activity instance later task results reuse it without calling show
						// again.
						if (askLocationProvidersDialog == null) {
							askLocationProvidersDialog = new AlertDialog.Builder(MainActivity.this).setTitle(R.string.dialog_use_location_title)
									.setMessage(R.string.dialog_use_location_message).setCancelable(true).setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Choosing No stores false, and since the check above
											// defaults to true, the prompt is skipped on every
											// later run.
											Settings.get().putBoolean("user_not_denied_location", false);
										}
									}).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The answer arrives in onActivityResult under
											// REQUEST_LOCATION_SYSTEM_SETTINGS.
											startActivityForResult(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"), REQUEST_LOCATION_SYSTEM_SETTINGS);
										}
									}).setNeutralButton(R.string.dialog_not_now, null).create();
									askLocationProvidersDialog.show();
						}
					}
				} else {
					if (result[1]) {
						//user has enabled some location provider. Start our location tracking service.
						LocationTrackingService.startIt(MainActivity.this, LocationTrackingService.START_SOURCE_START);
					}
				}
				// A prompt still on screen is closed once a later check returns result[0] as
				// false.
				if (!result[0] && askLocationProvidersDialog != null && askLocationProvidersDialog.isShowing()) {
					askLocationProvidersDialog.dismiss();
				}
			}
		};
		mAskLocationProvidersTask.safeExecute();
	}

	/**
	 * Rebuilds the whole home layout from the database; called from onCreate and again from
	 * onPerformDiffUpdatedResult, each time also restarting the location provider check.
	 */
	private void initUI() {
		askLocationProvidersEnabling();
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		Cursor cursor = null;
		try {
			buttonType = LFUtils.getHomeButtonType(dbHelper);
			int buttonsCountOnPage = LFUtils.getHomeButtonsCountOnPage(dbHelper);
			sponsorFeedDisplayedItems = LFUtils.getSponsorFeedDisplayedItems(dbHelper);
			// Only sponsors flagged onHome are loaded, ordered by sequence, then passed to
			// LocalizationUtils.filter and sorted again with FEED_SEQUENCE_COMPARATOR.
			sponsors = dbHelper.getSponsorsDAO().queryBuilder().orderBy("sequence", true).where().eq("onHome", true).query();
			LocalizationUtils.filter(sponsors);
			Collections.sort(sponsors, SponsorModel.FEED_SEQUENCE_COMPARATOR);

			//screen background
			String ownerHome = String.valueOf(101);
			Drawable bgImage = LFUtils.getDrawableForImage(this, dbHelper.getPreparedQueries().getLooknFeelImage(ownerHome, 21, LFUtils.getScreenDpi(this)));
			// The sponsor feed background is kept in a field because the delayed loaders apply it
			// later, not here.
			sponsorFeedBackground = LFUtils.getDrawableForColor(dbHelper, ownerHome);
			LFUtils.setBgDrawable(mainLayout, bgImage);

			//tags button
			String ownerByTag = String.valueOf(103);
			LFModel tagsModel = dbHelper.getLooknFeelDAO().queryForId(103);
			LFUtils.setBgDrawable(tags, LFUtils.getMaskedSelector(dbHelper.getPreparedQueries().getLooknFeelColor(ownerByTag, 1)));
			tags.setTextColor(LFUtils.getFontColor(dbHelper, ownerByTag));
			tags.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewUtils.getVectorDrawable(this, R.drawable.arrow_down), null);
			final int tagsPadding = LFUtils.getPixelsFromDp(this, 8);
			// Text sits 8 dp from the left and half that on the right, leaving room for the arrow
			// drawable; the halving is integer division.
			tags.setPadding(tagsPadding, 0, tagsPadding / 2, 0);
			// The tags button shows only if tags are enabled, every tag is visible for the current
			// language, and buttonType is not 1.
			tagsVisible = LFUtils.isTagsVisible(dbHelper) && dbHelper.getPreparedQueries().allTagsIsVisible(Global.currentLanguage) && buttonType != 1;
			if (tagsModel != null) {
				tagsTitle = tagsModel.getTitle();
				tags.setText(tagsTitle);
			}

			//buttons container
			cursor = dbHelper.getPreparedQueries().getHomeButtonsIds(Global.currentLanguage, "_id", "actionType");
			// One slot per returned row, filled by cursor position; an empty result skips the
			// whole pager block, so buttonContainer and indicator stay null on a first build.
			int[] modelIds = new int[cursor.getCount()];

			if (cursor.moveToFirst()) {
				do {
					modelIds[cursor.getPosition()] = cursor.getInt(cursor.getColumnIndex("_id"));
				} while (cursor.moveToNext());

				buttonContainer = (ViewPager) findViewById(R.id.buttons_container);

				// Pager height is rows times one button height; for example 3 rows at a 100 px
				// dimension give a 300 px pager.
				final int h = LFUtils.getHomeCountOfButtonsRow(dbHelper)
						* (int) getResources().getDimension(buttonType == 0 ? R.dimen.home_button_height_type_one : R.dimen.home_button_height_type_two);
				LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h);

				final int buttonsPadding = buttonType == 0 ? 0 : (int) getResources().getDimension(R.dimen.base_margin_quarter);
				buttonsParams.setMargins(buttonsPadding, 0, buttonsPadding, baseMargin);

				adapter = new MainButtonsAdapter(getSupportFragmentManager(), modelIds, buttonType, buttonsCountOnPage);
				buttonContainer.setAdapter(adapter);
				if (cyclicPagerHandler != null) {
					buttonContainer.removeOnPageChangeListener(cyclicPagerHandler);
				}
				cyclicPagerHandler = new CyclicViewPagerHandler(buttonContainer);
				buttonContainer.addOnPageChangeListener(cyclicPagerHandler);
				buttonContainer.setLayoutParams(buttonsParams);
				// Restores the page saved by onPerformDiffUpdatedResult after the new adapter is
				// attached, then clears the saved value.
				if (currentButtonsPosition != -1 && currentButtonsPosition <= buttonContainer.getAdapter().getCount()) {
					buttonContainer.setCurrentItem(currentButtonsPosition);
					currentButtonsPosition = -1;
				}

				indicator = (CirclePageIndicator) findViewById(R.id.pager_indicator);
				// The indicator appears only when the ids need more than one page; for example 10
				// ids with 9 per page make it visible, 9 ids do not.
				indicatorVisible = modelIds.length > buttonsCountOnPage;
				topSponsorFeedPadding = indicatorVisible ? (int) getResources().getDimension(R.dimen.base_margin_half) : baseMargin;
				if (indicatorVisible) {
					indicator.setViewPager(buttonContainer);
					indicator.setCyclicPager(true);

					// The cursor was moved to its end by the loop above, so it is rewound to read
					// the first row's actionType, whose LFModel.TABLE entry supplies the owner for
					// the fill colour.
					cursor.moveToFirst();
					indicator.setFillColor(dbHelper.getPreparedQueries().getLooknFeelColor(LFModel.TABLE.get(cursor.getInt(cursor.getColumnIndex("actionType")))[0],
							1));
					// pagerListener is attached only here, so pending badge retries happen only
					// when there is more than one page.
					indicator.setOnPageChangeListener(pagerListener);
				}

			}

			int countOfDisplayedLogos = LFUtils.getSponsorFeedDisplayedItems(dbHelper);
			LinearLayout.LayoutParams sponsorFeedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					(int) getResources().getDimension(R.dimen.home_sponsor_height));
			// Side and bottom margins are added only when buttonType is 1 and more than one logo
			// is shown; otherwise all three are zero.
			final int margin = buttonType != 1 || countOfDisplayedLogos == 1 ? 0 : baseMargin;
			sponsorFeedParams.setMargins(margin, topSponsorFeedPadding, margin, margin);
			animatedSponsorFeed.setLayoutParams(sponsorFeedParams);
			sponsorFeed.setLayoutParams(sponsorFeedParams);
			animatedSponsorFeed.setCountOfDisplayedLogos(countOfDisplayedLogos);
			sponsorFeed.setCountOfDisplayedLogos(countOfDisplayedLogos);

			if (LFUtils.isSponsorFeedTurnOnAnimation(dbHelper)) {
				animatedSponsorFeed.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
				animatedSponsorFeed.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
				animatedSponsorFeed.setFlipInterval(LFUtils.getSponsorFeedAnimationInterval(dbHelper));
				final int interval = sponsorFeedDisplayedItems == 1 ? 400 : 400;
				// The loaders are posted rather than run directly; they apply the feed background,
				// load the sponsors and reveal the hidden items.
				getHandler().postDelayed(animatedSponsorFeedLoader, interval);
			} else {
				getHandler().postDelayed(sponsorFeedLoader, 400);
			}

			//top banner
			Drawable bannerImage = LFUtils.getDrawableForImage(this,
					dbHelper.getPreparedQueries().getLooknFeelImage(ownerHome, 22, LFUtils.getScreenDpi(this)));
			// With buttonType 1 the banner keeps its layout parameters; otherwise it gets base
			// margins, with a bottom margin only when the tags button follows it.
			if (buttonType != 1) {
				FrameLayout.LayoutParams topBannerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				topBannerParams.setMargins(baseMargin, baseMargin, baseMargin, tagsVisible ? baseMargin : 0);
				topBannerView.setLayoutParams(topBannerParams);
			}
			topBannerView.setImageDrawable(bannerImage);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (dbHelper != null) {
				releaseHelperInternal();
			}
		}
	}

	/**
	 * Reapplies any badge update that failed on the previous page, using the same codes that set
	 * each flag in updateBadge.
	 */
	private ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			if (messagesBadgeUpdate) {
				updateBadge(63);
			}
			if (pendingUserMatchUpdate) {
				updateBadge(55);
			}
			if (notificationsBadgeUpdate) {
				updateBadge(53);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.main_tags:
				ActivityUnits.sendGoogleAnalytics(MainActivity.this, tagsTitle);
				// Opens tag search for a result; a result carrying updated or removed content
				// triggers a rebuild in onActivityResult.
				startActivityForResult(new Intent(MainActivity.this, SearchByTagsActivity.class), 0);
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Static feed loader: a setting of one displayed item goes through the single-logo path,
	 * otherwise items are revealed before the images load.
	 */
	private Runnable sponsorFeedLoader = new Runnable() {
		@Override
		public void run() {
			LFUtils.setBgDrawable(sponsorFeed, sponsorFeedBackground);
			if (sponsorFeedDisplayedItems == 1) {
				loadOneSponsorWithFeedBack(false);
			} else {
				setItemsVisibility();
				sponsorFeed.loadImages(sponsors);
			}
		}
	};

	/**
	 * Animated counterpart of sponsorFeedLoader; in the single-logo case the animated images are
	 * loaded later, once the logo view has a measured height.
	 */
	private Runnable animatedSponsorFeedLoader = new Runnable() {
		@Override
		public void run() {
			LFUtils.setBgDrawable(animatedSponsorFeed, sponsorFeedBackground);
			if (sponsorFeedDisplayedItems == 1) {
				loadOneSponsorWithFeedBack(true);
			} else {
				setItemsVisibility();
				animatedSponsorFeed.loadImages(sponsors, -1, true);
			}
		}
	};

	/**
	 * Each receiver only refreshes badge codes through updateBadge; notifications refresh both 63
	 * and 53.
	 */
	private void registerReceivers() {
		notificationsBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateBadge(63);
				updateBadge(53);
			}
		};
		invitationBroadcast = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateBadge(63);
			}
		};

		userMatchReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateBadge(55);
			}
		};

		registerReceiver(notificationsBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(MainActivity.this, "notifications_broadcast")));
		registerReceiver(invitationBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(MainActivity.this, "INVITATION_NOTIFICATION")));
		registerReceiver(userMatchReceiver, new IntentFilter(ActivityUnits.buildCustomIntentAction(MainActivity.this, "MATCHED_USERS_NOTIFICATION")));
	}

	@Override
	public int getContentViewId() {
		return R.layout.main_main;
	}

	@Override
	public boolean isSomeDetailsActivity() {
		return false;
	}

	@Override
	protected boolean shouldAddActionBar() {
		return false;
	}

	@Override
	public int getTopImageHeightForAbAnimation() {
		return 0;
	}

	@Override
	public boolean isHidingActionBar() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_LOCATION_SYSTEM_SETTINGS:
			// Uses the flag stored when the prompt was shown, whether or not the user actually
			// enabled a provider.
			if (needStartLocationServiceAfterTornOnLocation) {
				LocationTrackingService.startIt(this, LocationTrackingService.START_SOURCE_START);
			}
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Records that location was turned on if either the GPS or the network provider is
			// enabled on return.
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				Settings.get().putBoolean("user_turned_location_on", true);
			}
			break;
		case 10002:
			if (resultCode == Activity.RESULT_OK) {
				// A new main-thread Handler delays the call by 3000 ms when that request returns
				// RESULT_OK.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						checkBeaconStateAndStartLogic();
					}
				}, 3000);
			}
			break;
		}

		// if some content was added or removed
		if (isResultUpdated(data) || isResultRemoved(data)) {
			onPerformDiffUpdatedResult();
		}
	}

	@Override
	protected void onPerformDiffUpdatedResult() {
		super.onPerformDiffUpdatedResult();
		if(buttonContainer != null) {
			currentButtonsPosition = buttonContainer.getCurrentItem();
		}
		initUI();
		updateBadges();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (notificationsBroadcast != null) {
			unregisterReceiver(notificationsBroadcast);
		}
		if (invitationBroadcast != null) {
			unregisterReceiver(invitationBroadcast);
		}
		if (userMatchReceiver != null) {
			unregisterReceiver(userMatchReceiver);
		}
	}
	/**
	 * Static, so the one-minute refresh window is shared across MainActivity instances for the
	 * life of the process.
	 */
	public static long lastUpdateTime = 0;
	@Override
	protected void onResume() {
		super.onResume();
		updateBadges();
		if (lastUpdateTime == 0) {
			lastUpdateTime = System.currentTimeMillis();
		} else {
			// Refreshes only when more than 60000 ms have passed; resuming after 90 seconds
			// refreshes and restarts the window, after 30 seconds it does not.
			if (System.currentTimeMillis() - lastUpdateTime > (1000 * 60)) {
				updateHomeScreen();
				lastUpdateTime = System.currentTimeMillis();
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (mAskLocationProvidersTask != null) {
			mAskLocationProvidersTask.cancel(true);
		}
		// While an update is in progress, Back cancels that update and keeps the activity open;
		// only a later press leaves.
		if (UpdateNetworkingController.getInstance().isInProgress()) {
			UpdateNetworkingController.getInstance().cancel();
		} else {
			super.onBackPressed();
		}
	}

	public void checkBeaconStateAndStartLogic() {
	}

	@Override
	public void open() {
		openNavigationDrawer();
	}

	private void updateBadges() {
		updateBadge(63);
		updateBadge(55);
		updateBadge(53);
	}

	private void setItemsVisibility() {
		if (buttonContainer != null) {
			buttonContainer.setVisibility(View.VISIBLE);
		}
		if (topBannerView != null) {
			topBannerView.setVisibility(View.VISIBLE);
		}
		if (indicator != null) {
			indicator.setVisibility(indicatorVisible ? View.VISIBLE : View.GONE);
		}
		if (tags != null) {
			tags.setVisibility(tagsVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Does nothing until the pager exists; otherwise asks the adapter's fragment to apply the
	 * badge and always broadcasts action_update_badges so the navigation badges refresh too.
	 */
	private void updateBadge(int homeButtonActionType) {
		if (buttonContainer != null) {
			Fragment page = null;
			if (adapter != null) {
				page = adapter.getFragment();
			}
			// true means the badge still needs applying, either because no fragment was available
			// or because the fragment's updateBadge returned false.
			boolean result = page != null ? !((MainButtonsFragment) page).updateBadge(homeButtonActionType) : true;

			Intent resetNavigationBadge = new Intent(ActivityUnits.buildCustomIntentAction(this, "action_update_badges"));
			// Only 63, 55 and 53 add a contentTypes extra. Any other value broadcasts without one.
			switch (homeButtonActionType) {
			case 53:
				notificationsBadgeUpdate = result;
				resetNavigationBadge.putExtra("contentTypes", LFModel.NOTIFICATION_MODULES);
				break;
			case 63:
				messagesBadgeUpdate = result;
				resetNavigationBadge.putExtra("contentTypes", LFModel.INVITATION_MODULES);
				break;
			case 55:
				pendingUserMatchUpdate = result;
				resetNavigationBadge.putExtra("contentTypes", LFModel.SUGGEST_AND_SWIPE_MODULES);
				break;
			}
			sendBroadcast(resetNavigationBadge);
		}
	}

	/**
	 * Shows the first sponsor alone; with no sponsors it only reveals the other home items.
	 */
	private void loadOneSponsorWithFeedBack(final boolean isAnimatedSponsorFeed) {
		if (sponsors.isEmpty()) {
			setItemsVisibility();
		} else {
			// The website is stored as the view tag, and clicks go to ViewUtils.sponsorFeedClicked
			// with that same first sponsor.
			oneSponsor.setTag(sponsors.get(0).getWebsite());
			oneSponsor.setOnClickListener(oneSponsorFeedClicked);
			oneSponsor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					final int height = oneSponsor.getHeight();
					// Layout can run before the image gives the view a height, so the work waits
					// for a positive height and then removes the listener, so it runs once.
					if (height > 0) {
						setItemsVisibility();
						LinearLayout.LayoutParams sponsorFeedParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
						// Sizes the animated feed to the measured logo height, with side and
						// bottom margins only when buttonType is 1.
						final int margin = buttonType == 1 ? baseMargin : 0;
						sponsorFeedParams.setMargins(margin, topSponsorFeedPadding, margin, margin);
						animatedSponsorFeed.setLayoutParams(sponsorFeedParams);
						animatedSponsorFeed.requestLayout();

						if (isAnimatedSponsorFeed) {
							animatedSponsorFeed.loadImages(sponsors, height, false);
						}
						oneSponsor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			});

			final int padding = buttonType == 1 ? baseMargin : 0;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(padding, topSponsorFeedPadding, padding, padding);
			oneSponsor.setLayoutParams(params);
			// Shown, so that the layout pass above gives it a height.
			oneSponsor.setVisibility(View.VISIBLE);
			if (isAnimatedSponsorFeed) {
				AsyncImageLoader.displayImage(oneSponsor, sponsors.get(0).getImage());
			} else {
				// The non-animated path reveals items when the image finishes loading. A failed or
				// cancelled load also calls setItemsVisibility from this listener.
				AsyncImageLoader.displayImage(oneSponsor, sponsors.get(0).getImage(), oneLogoDefaultSponsorFeed);
			}
		}
	}

	private View.OnClickListener oneSponsorFeedClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ViewUtils.sponsorFeedClicked(MainActivity.this, sponsors.get(0));
		}
	};

	/**
	 * Reveals the home items when the single logo finishes loading, successfully or not; a load
	 * that has only started changes nothing.
	 */
	private ImageLoadingListener oneLogoDefaultSponsorFeed = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String imageUri, View view) {
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			setItemsVisibility();
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			setItemsVisibility();
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			setItemsVisibility();
		}
	};
}
