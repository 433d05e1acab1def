/*
 * Shows an event's push notifications in a list that a CursorLoader fills, and opens the matching
 * action when a row is tapped. Every load first marks the event's notifications as read and
 * broadcasts a badge refresh, then queries the rows. A receiver for the "notifications_broadcast"
 * action, and any call to update, restarts loader 0 so the list reloads. Tapping a row queries
 * that one row again by id. A type 0 row opens a content intent, and a data-notification type
 * opens a NotificationDialog. The loader reads eventId when it is created, so setData takes effect
 * on the next create or restart.
 */
package com.zalsano.betonvereniging.studiedag.service;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalsano.betonvereniging.studiedag.R;
import com.zalsano.betonvereniging.studiedag.adapters.NotificationsAdapter;
import com.zalsano.betonvereniging.studiedag.core.Global;
import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.fragments.BaseFragment;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ActionModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.ContentPageModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LFModel;
import com.zalsano.betonvereniging.studiedag.models.mainmodels.LabelsModel;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.zalsano.betonvereniging.studiedag.utils.LFUtils;
import com.zalsano.betonvereniging.studiedag.utils.NotificationsUnits;
import com.zalsano.betonvereniging.studiedag.widgets.dialogs.NotificationDialog;

import java.util.HashSet;
import java.util.Set;

public class NotificationsFragment extends BaseFragment
{
	/**
	 * Projection shared by the list query and the single-row query; the click handler looks
	 * columns up by name, so any column it reads must stay in this array.
	 */
	public static final String[] COLUMNS = {"_id", "title", "message", "data", "type", "content_data", "content_type", "localizedTitle", "localizedMessage"};
	private ListView notificationsListView;
	private NotificationsAdapter adapter;
	/**
	 * Defaults to 0 when setData is never called, and is passed unchanged to every notification
	 * query.
	 */
	private int eventId = 0;
	/**
	 * Kept in a field so the receiver is registered at most once and can be unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver notificationsBroadcast;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.notifications_fragment, container, false);
		notificationsListView = (ListView) view.findViewById(R.id.notifications_list_view);
		// The empty view also shows before the first load finishes, because the adapter starts
		// without a cursor.
		notificationsListView.setEmptyView(view.findViewById(R.id.empty_view));
		notificationsListView.setOnItemClickListener(onItemClickListener);

		return view;
	}


	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The helper is needed here only to read the interactive color; the finally block releases
		// it even if the adapter or loader setup throws.
		SQLiteDataHelper dbHelper = getHelperInternal();
		try
		{
			// Starts with a null cursor; rows arrive later through onLoadFinished.
			adapter = new NotificationsAdapter(getActivity(), null, LFUtils.getInteractiveColor(dbHelper));
			notificationsListView.setAdapter(adapter);

			// Loader id 0 must match the id that update passes to restartLoader.
			getLoaderManager().initLoader(0, null, mLoaderCallbacks);

			// Keeps a repeated onActivityCreated on the same instance from registering a second
			// receiver.
			if (notificationsBroadcast == null)
			{
				notificationsBroadcast = new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						update();
					}
				};
				getActivity().registerReceiver(notificationsBroadcast, new IntentFilter(ActivityUnits.buildCustomIntentAction(getActivity(), "notifications_broadcast")));
			}
		}
		finally
		{
			if (dbHelper != null) releaseHelperInternal();
		}
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters from the same activity the receiver was registered on; resetting the field
		// to null lets a later onActivityCreated register it again.
		if (notificationsBroadcast != null)
		{
			getActivity().unregisterReceiver(notificationsBroadcast);
			notificationsBroadcast = null;
		}
	}


	/**
	 * Returns this so the call can be chained onto the constructor when the fragment is built.
	 */
	public NotificationsFragment setData(int eventId)
	{
		this.eventId = eventId;
		return this;
	}


	public void update()
	{
		// Skips the restart while the fragment is detached, so a broadcast that arrives after
		// detach does not touch the LoaderManager.
		if (isAdded() && activity != null) getLoaderManager().restartLoader(0, null, mLoaderCallbacks);
	}


	private LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>()
	{
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args)
		{
			SQLiteDataHelper dbHelper = getHelperInternal();
			try
			{
				// Each create, including one caused by restartLoader, captures the current
				// eventId.
				return new MyCursorLoader(getActivity(), dbHelper, eventId);
			}
			finally
			{
				if (dbHelper != null) releaseHelperInternal();
			}
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data)
		{
			if (adapter != null) adapter.changeCursor(data);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			// Detaches the cursor so the adapter stops reading from a loader that has been reset.
			if (adapter != null) adapter.changeCursor(null);
		}
	};


	private static class MyCursorLoader extends CursorLoader
	{
		protected SQLiteDataHelper dbHelper;
		private int eventId;

		public MyCursorLoader(Context context, SQLiteDataHelper dbHelper, int eventId)
		{
			super(context);
			this.dbHelper = dbHelper;
			this.eventId = eventId;
		}

		@Override
		public Cursor loadInBackground()
		{
			// Every load, including each restart, first marks the notifications it shows as read
			// and asks for the notification badges to be refreshed, then runs the query.
			dbHelper.readAllNotifications(Global.currentLanguage, eventId);
			// The badge refresh lists LFModel.NOTIFICATION_MODULES as the content types to update.
			Intent intent = new Intent(ActivityUnits.buildCustomIntentAction(getContext(), "action_update_badges"));
			intent.putExtra("contentTypes", LFModel.NOTIFICATION_MODULES);
			getContext().sendBroadcast(intent);

			// A null id set asks for all of the event's notifications in the current language.
			return dbHelper.getPreparedQueries().getPushNotifications(Global.currentLanguage, null, eventId, COLUMNS);
		}
	}


	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(final AdapterView<?> adapterView, View view, int position, long id)
		{
			Cursor cursor = null;
			SQLiteDataHelper dbHelper = getHelperInternal();
			try
			{
				// A one-element set limits the query to the tapped row; the list id is the row id
				// the adapter reports for that row.
				Set<Integer> ids = new HashSet<>();
				ids.add((int) id);
				cursor = dbHelper.getPreparedQueries().getPushNotifications(Global.currentLanguage, ids, eventId, COLUMNS);
				// If the row is gone by the time of the tap, nothing happens.
				if (cursor.moveToFirst())
				{
					int type = cursor.getInt(cursor.getColumnIndex("type"));
					String title = cursor.getString(cursor.getColumnIndex("title"));
					// Falls back to the localized title when the plain title is null or empty.
					if (TextUtils.isEmpty(title)) title = cursor.getString(cursor.getColumnIndex("localizedTitle"));

					int contentActionModuleType = cursor.getInt(cursor.getColumnIndex("content_type"));
					// Type 0 rows open content only when content_type is neither -1 nor 0;
					// otherwise the tap does nothing.
					if (type == 0)
					{
						if (contentActionModuleType != -1 && contentActionModuleType != 0)
						{
							Intent intent = NotificationsUnits.buildContentIntent(getActivity(), title, contentActionModuleType, cursor.getString(cursor.getColumnIndex("content_data")));
							// A null intent means no content could be built, so a warning is shown
							// instead: the label text if one exists, else the built-in string.
							if (intent != null)
							{
								startActivity(intent);
							}
							else
							{
								String warningText = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");
								new AlertDialog.Builder(getActivity()).setMessage(TextUtils.isEmpty(warningText) ? getString(R.string.nothing_to_show) : warningText).setCancelable(true).setPositiveButton(R.string.button_yes, null).create().show();
							}
						}
					}
					else if (NotificationsUnits.isDataNotification(type))
					{
						// Stays -1 for a data type that matches none of the four actions, and -1
						// is then passed to showInfo as the mode.
						int notificationType = -1;
						if (type == ActionModel.ActionType.ACTION_LOAD_URL.get()) notificationType = NotificationDialog.MODE_WEB;
						else if (type == ActionModel.ActionType.ACTION_PLAY_VIDEO.get()) notificationType = NotificationDialog.MODE_VIDEO;
						else if (type == ActionModel.ActionType.ACTION_SHOW_IMAGE.get()) notificationType = NotificationDialog.MODE_IMAGE;
						else if (type == ActionModel.ActionType.ACTION_SHOW_CONTENT_PAGE.get()) notificationType = NotificationDialog.MODE_CONTENT_PAGE;

						String data = cursor.getString(cursor.getColumnIndex("data"));
						if (notificationType == NotificationDialog.MODE_CONTENT_PAGE)
						{
							// data must hold a decimal page id here, because Integer.valueOf
							// throws on any other text.
							ContentPageModel contentPageModel = dbHelper.getContentPagesDAO().queryForId(Integer.valueOf(data));
							if (contentPageModel == null || !contentPageModel.isVisible())
							{
								String warningText = LabelsModel.getLabel(dbHelper, "deep_linking_notification_no_data");
								new AlertDialog.Builder(getActivity())
										.setTitle(title)
										.setMessage(TextUtils.isEmpty(warningText) ? getString(R.string.nothing_to_show) : warningText)
										.setCancelable(true)
										.setPositiveButton(getString(R.string.ok), null)
										.create().show();
								// Returning inside the try still runs the finally block, which
								// closes the cursor and releases the helper.
								return;
							}
						}
						// The page id is passed only in content-page mode; every other mode gets
						// -1.
						NotificationDialog.showInfo(getActivity(), notificationType, title, data, notificationType == NotificationDialog.MODE_CONTENT_PAGE ? Integer.valueOf(data) : -1, null);
					}
				}
			}
			finally
			{
				if (cursor != null && !cursor.isClosed()) cursor.close();
				if (dbHelper != null) releaseHelperInternal();
			}
		}
	};
}
