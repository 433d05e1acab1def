/*
 * Wraps a Snackbar so that showing a new one dismisses the one shown before it. Either make
 * variant builds the Snackbar through getSnackBar, which falls back to the content view of a
 * BaseActivity context when no view is passed. show() cancels whatever instance the static weak
 * reference still holds, then records itself there and shows. When no view can be found the
 * wrapped Snackbar stays null, and cancel and show do nothing.
 */
package com.zalsano.betonvereniging.studiedag.widgets.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.activities.BaseActivity;

import java.lang.ref.WeakReference;

public class CancelableSnackBar  {
	private Snackbar internalSnackBar;

	/**
	 * Holds the most recently shown instance; being weak, it does not keep that instance alive, so
	 * get() may return null once it has been collected.
	 */
	@Nullable
	private volatile static  WeakReference<CancelableSnackBar> weakCancelableToast = null;

	@Nullable
	private static CancelableSnackBar getGlobalCancelableToast() {
		return weakCancelableToast == null ? null : weakCancelableToast.get();
	}
	private static void setGlobalCancelableToast(@Nullable CancelableSnackBar globalCancelableSnackBar) {
		// A new reference is created on every call, even for a null argument, so later lookups
		// only have to check for the reference itself being null.
		weakCancelableToast = new WeakReference<CancelableSnackBar>(globalCancelableSnackBar);
	}

	/**
	 * A null Snackbar (no view was found) leaves the field null, and the null checks in cancel and
	 * show turn both into no-ops.
	 */
	private CancelableSnackBar(Snackbar snackBar) {
		if (snackBar != null) {
			this.internalSnackBar = snackBar;
		}
	}

	@SuppressLint("ShowToast")
	public static CancelableSnackBar make(View view, Context context,
	                                      CharSequence text, int duration) {
		Snackbar snackBar = getSnackBar(view, context, text, duration);
		return new CancelableSnackBar(snackBar);
	}
	
	@SuppressLint("ShowToast")
	public static CancelableSnackBar make(View view, Context context,
	                                      int resId, int duration)
			throws Resources.NotFoundException {

		// The string lookup runs before the Snackbar is built, so an unknown resId throws
		// Resources.NotFoundException without creating anything.
		return new CancelableSnackBar(getSnackBar(view, context, context.getString(resId), duration));
	}

	private static Snackbar getSnackBar(View view, Context context, CharSequence text, int duration) {
		Snackbar snackbar = null;
		// Without a view, only a BaseActivity context can supply one, through its root content
		// view; any other context yields a null Snackbar.
		if (view == null) {
			if (context instanceof BaseActivity) {
				view = ((BaseActivity) context).findViewById(android.R.id.content);
			}
		}

		if (view != null) {
			snackbar = Snackbar.make(view, text, duration);
			// The message view is looked up by the design library's snackbar_text id and
			// recoloured white, using the context passed in.
			TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			textView.setTextColor(context.getResources().getColor(R.color.white));
		}

		return snackbar;
	}

	public void cancel() {
		if(this.internalSnackBar != null) {
			this.internalSnackBar.dismiss();
		}
	}

	public void show() {
		show(true);
	}

	/**
	 * The public show() always passes true, so each shown bar replaces the previous one.
	 */
	private void show(boolean cancelCurrent) {
		if(this.internalSnackBar != null) {
			if (cancelCurrent) {
				CancelableSnackBar cachedGlobalCancelableSnackBar = CancelableSnackBar.getGlobalCancelableToast();
				if(cachedGlobalCancelableSnackBar != null) {
					cachedGlobalCancelableSnackBar.cancel();
				}
			}
			// The instance is recorded only after the old one is cancelled, so the cancel above
			// always targets the previous bar and never this one.
			CancelableSnackBar.setGlobalCancelableToast(this);
			this.internalSnackBar.show();
		}
	}
}
