/*
 * Shows a WebView inside the layout's top container and passes it to FacebookModel, LinkedIn2Model
 * or TwitterModel, picked by the "selected_account" intent extra; that model runs the token flow.
 * The model reports back through setResponseCode, which puts a non-null token into the result
 * intent under "token" with RESULT_OK and then finishes the activity. onActivityResult sends an
 * auth token from REQUEST_GOOGLE_AUTHORIZE down the same path. The other overrides return fixed
 * flags to BaseActivity.
 */
package com.zalsano.betonvereniging.studiedag.activities;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.sharing.FacebookModel;
import com.zalsano.betonvereniging.studiedag.sharing.LinkedIn2Model;
import com.zalsano.betonvereniging.studiedag.sharing.ShareCallbackInterface;
import com.zalsano.betonvereniging.studiedag.sharing.TwitterModel;

public class WebViewOauthActivity extends BaseActivity implements ShareCallbackInterface {

	private static final int REQUEST_GOOGLE_AUTHORIZE = 446;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SQLiteDataHelper dbHelper = getHelperInternal(this);
		try {
			WebView wb = new WebView(this);
			((ViewGroup) findViewById(R.id.top_content_container)).addView(wb, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			WebSettings ts = wb.getSettings();
			// JavaScript is on for the login pages, while password saving, form-data saving and
			// caching are off, so no page is served from cache and typed values are not stored by
			// the WebView.
			ts.setJavaScriptEnabled(true);
			ts.setSavePassword(false);
			ts.setCacheMode(WebSettings.LOAD_NO_CACHE);
			ts.setAppCacheEnabled(false);
			ts.setSaveFormData(false);
			wb.requestFocus(View.FOCUS_DOWN);
			// Any press or release gives the WebView focus if it lacks it. Returning false leaves
			// the touch to the WebView's own handling.
			wb.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
						case MotionEvent.ACTION_UP:
							if (!v.hasFocus()) {
								v.requestFocus();
							}
							break;
					}
					return false;
				}
			});
			// 10111 = LinkedIn, 10222 = Twitter, 10333 = Facebook
			int socialType = getIntent().getIntExtra("selected_account", 10111);
			// A missing extra falls back to the LinkedIn2Model case. A value outside the three
			// cases starts no model, and the WebView stays blank.
			switch (socialType) {
				case 10333:
					FacebookModel vit =
							new FacebookModel(dbHelper, null, wb, getHandler(), this);
					vit.getToken();
					break;
				case 10111:
					LinkedIn2Model bas =
							new LinkedIn2Model(dbHelper, wb, getHandler(), this);
					bas.getToken();
					break;
				case 10222:
					TwitterModel mod = new TwitterModel(dbHelper, null, wb, getHandler(), this, -1);
					mod.getToken();
					break;
			}
		} finally {
			// The helper is released as soon as onCreate ends, after getToken has been called,
			// even if a model constructor threw.
			if (dbHelper != null) releaseHelperInternal();
		}
	}

	@Override
	public void setResponseCode(int responseCode, String text) {
		if (text != null){
			Intent data = getResultIntent();
			if (data == null) data = new Intent();
			data.putExtra("token", text);
			setResult(Activity.RESULT_OK, data);
		}
		finish();
	}

	@Override
	public void showWebView() {
		
	}

	@Override
	public void hideWebView() {
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
			case REQUEST_GOOGLE_AUTHORIZE:
				if (resultCode == Activity.RESULT_OK){
					// Only a RESULT_OK reply is handled. Any other result code leaves the activity
					// open and sets no result.
					setResponseCode(Activity.RESULT_OK, data.getStringExtra(AccountManager.KEY_AUTHTOKEN));
				}
				break;
		}
	}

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

	@Override
	public int getContentViewId() {
		return R.layout.frame_container_layout;
	}

	@Override
	public boolean isCrossNavigationProhibited() {
		return true;
	}

}
