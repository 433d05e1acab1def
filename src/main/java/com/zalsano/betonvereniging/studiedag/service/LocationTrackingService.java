package com.zalsano.betonvereniging.studiedag.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.zalsano.betonvereniging.studiedag.db.SQLiteDataHelper;
import com.zalsano.betonvereniging.studiedag.utils.ActivityUnits;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Takes a location fix now and then while the event has geo locations, and hands each fix to
 * LocationNotificationReceiver (broadcast ACTION_LOCATION_UPDATE with latitude, longitude and
 * accuracy). After a fix, or after FIX_TIMEOUT without one, the next start is set as an alarm
 * (LocationTrackingAlarmReceiver) TRACKING_INTERVAL later. Turning the screen off stops the
 * tracking; turning it on, starting the app or enabling location starts it again. Without
 * location permission, an enabled provider or any geo location, nothing is tracked.
 */
public class LocationTrackingService extends Service
{
	public static final String ARG_START_SOURCE = "start_source";
	/** The app started, or the user enabled location. */
	public static final int START_SOURCE_START = 1;
	public static final int START_SOURCE_ALARM = 2;
	public static final int START_SOURCE_SCREEN_ON = 3;
	public static final int START_SOURCE_SCREEN_OFF = 4;

	public static final String ACTION_LOCATION_UPDATE = "ACTION_LOCATION_UPDATE";
	public static final String EXTRA_LATITUDE = "latitude";
	public static final String EXTRA_LONGITUDE = "longitude";
	public static final String EXTRA_ACCURACY = "accuracy";

	private static final long TRACKING_INTERVAL = 5 * 60 * 1000;
	private static final long FIX_TIMEOUT = 60 * 1000;

	private LocationManager locationManager;
	private Handler handler;
	private boolean waitingForFix;
	private int lastStartId;

	/**
	 * Starts the service for this reason, one of the START_SOURCE_ values.
	 */
	public static void startIt(Context context, int startSource)
	{
		Intent intent = new Intent(context, LocationTrackingService.class);
		intent.putExtra(ARG_START_SOURCE, startSource);
		context.startService(intent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler(Looper.getMainLooper());
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		lastStartId = startId;
		int startSource = intent != null ? intent.getIntExtra(ARG_START_SOURCE, START_SOURCE_START) : START_SOURCE_START;
		if (startSource == START_SOURCE_SCREEN_OFF || !hasGeoLocations())
		{
			stopTracking();
			return START_NOT_STICKY;
		}
		String provider = getProvider();
		if (provider == null)
		{
			stopTracking();
			return START_NOT_STICKY;
		}
		if (!waitingForFix)
		{
			waitingForFix = true;
			try
			{
				locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
				handler.postDelayed(fixTimeout, FIX_TIMEOUT);
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
				waitingForFix = false;
				stopTracking();
			}
		}
		return START_NOT_STICKY;
	}

	private boolean hasGeoLocations()
	{
		SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(getApplicationContext(), SQLiteDataHelper.class);
		try
		{
			return dbHelper.getPreparedQueries().getGeoLocationsCount() > 0;
		}
		finally
		{
			if (dbHelper != null) OpenHelperManager.releaseHelper();
		}
	}

	/**
	 * The network provider when it is on (quick and light), else GPS, else null. Null too without
	 * location permission.
	 */
	private String getProvider()
	{
		boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
		if (locationManager == null || (!fine && !coarse)) return null;
		if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return LocationManager.NETWORK_PROVIDER;
		if (fine && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return LocationManager.GPS_PROVIDER;
		return null;
	}

	private final LocationListener locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			handler.removeCallbacks(fixTimeout);
			waitingForFix = false;
			Intent update = new Intent(ActivityUnits.buildCustomIntentAction(getApplicationContext(), ACTION_LOCATION_UPDATE));
			update.putExtra(EXTRA_LATITUDE, location.getLatitude());
			update.putExtra(EXTRA_LONGITUDE, location.getLongitude());
			update.putExtra(EXTRA_ACCURACY, location.getAccuracy());
			sendBroadcast(update);
			scheduleNext();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};

	/**
	 * No fix in time: the request is dropped and tried again at the next interval.
	 */
	private final Runnable fixTimeout = new Runnable()
	{
		@Override
		public void run()
		{
			waitingForFix = false;
			try
			{
				locationManager.removeUpdates(locationListener);
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			scheduleNext();
		}
	};

	private PendingIntent getAlarmIntent()
	{
		// Same action and request code 0 always give the same PendingIntent, so set replaces a
		// pending alarm and cancel removes it.
		return PendingIntent.getBroadcast(this, 0, new Intent(ActivityUnits.buildCustomIntentAction(getApplicationContext(),
				LocationTrackingAlarmReceiver.ACTION_NAME_FOR_INTENT)), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void scheduleNext()
	{
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = getAlarmIntent();
		am.cancel(pi);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			am.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TRACKING_INTERVAL, pi);
		}
		else
		{
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + TRACKING_INTERVAL, pi);
		}
		stopSelf(lastStartId);
	}

	private void stopTracking()
	{
		handler.removeCallbacks(fixTimeout);
		if (waitingForFix)
		{
			waitingForFix = false;
			try
			{
				locationManager.removeUpdates(locationListener);
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
		}
		((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmIntent());
		stopSelf(lastStartId);
	}

	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(fixTimeout);
		if (waitingForFix)
		{
			try
			{
				locationManager.removeUpdates(locationListener);
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
		}
		super.onDestroy();
	}
}
