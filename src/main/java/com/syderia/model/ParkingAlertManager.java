/*
 * Polls the current user's last successful payment and permit once a second on a Handler, and
 * tells registered listeners to show an expiry alarm, refresh a countdown, or take a final tick.
 * start posts the runnable, which reposts itself while a payment or permit is still running and
 * then calls checkForPaymentAlert. stop clears every pending callback. Two flags record which
 * notices the user has already seen. The userHasBeenNotified methods set these flags, and they
 * decide between alarm and update.
 */
package com.syderia.model;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ParkingAlertManager
{
	
	private static ParkingAlertManager _currentInstance;
	private boolean _userHasBeenNotifiedParkHasExpired;
	private boolean _userHasBeenNotifiedParkIsAboutToExpire;

	/**
	 * new Handler() binds to the Looper of the thread that creates the manager, so every tick runs
	 * on that thread.
	 */
	private Handler _handler = new Handler();
	private Runnable _runnable = new Runnable() 
	{
		@Override
		public void run() 
		{
			if (User.getCurrentUser() == null)
			{
				return;
			}
			
			Payment payment = User.getCurrentUser().getLastSuccessfulPayment();
			Permit permit = User.getCurrentUser().getLastSuccessfulPermit();

			//Stop polling once there is no running payment or permit
			if ((payment == null || payment.getSecondsUntilExpiry() < 0 || payment.getIsStopped()) &&
					(permit == null || permit.getSecondsUntilExpiry() < 0))
			{
				return;
			}
			else
			{
				// Removing first keeps a single pending callback, even if start() posted one
				// meanwhile. It is posted before the check, so that a stop() in it holds.
				_handler.removeCallbacks(_runnable);
				_handler.postDelayed(_runnable, 1 * 1000);

				checkForPaymentAlert();
			}
		}
	};	

	private List<ParkingAlertManagerListener> _listeners; //initialized in the constructor

	public ParkingAlertManager()
	{
		_listeners = new ArrayList<ParkingAlertManagerListener>();

		start();
	}
	
	/**
	 * The instance is created lazily, and the constructor calls start, so the first call here also
	 * begins polling.
	 */
	public static ParkingAlertManager getCurrentInstance()
	{
		if (_currentInstance == null)
		{
			_currentInstance = new ParkingAlertManager();
		}

		return _currentInstance;
	}
	
	/**
	 * Listeners already present, compared by equals, are ignored, so each listener gets one event
	 * per raise.
	 */
	public void addAlertListener(ParkingAlertManagerListener listener)
	{
		if (!_listeners.contains(listener))
		{
			_listeners.add(listener);
		}
	}
	
	public void removeAlertListener(ParkingAlertManagerListener listener)
	{
		_listeners.remove(listener);
	}
	
	public void start()
	{
		Log.d("ParkingAlertManager.start", "tick");

		// Falls back to 5 minutes when reading the settings throws.
		int minutesBeforeWarningAlertIsShown = 5;
		try
		{
			ApplicationSettings applicationSettings = ApplicationSettings.getApplicationSettings();
			minutesBeforeWarningAlertIsShown = applicationSettings.getMinutesBeforeWarningAlertIsShown(); 
		}		
		catch(Exception e)
		{
			Log.d("Exception in expiry", e.toString());
		}

		_userHasBeenNotifiedParkHasExpired = false; 
		

		if (User.getCurrentUser() != null)
		{
			Payment payment = User.getCurrentUser().getLastSuccessfulPayment();
			Permit permit = User.getCurrentUser().getLastSuccessfulPermit();
			
			// Counts the warning as already given when a payment or permit starts inside the
			// window. start tests with < while checkForPaymentAlert tests with <=. With a
			// threshold of 5 and exactly 5 minutes left, the flag stays false and the first tick
			// raises the alarm.
			_userHasBeenNotifiedParkIsAboutToExpire =
					(payment != null && payment.getMinutesUntilExpiry() < minutesBeforeWarningAlertIsShown) || 
					(permit != null && permit.getMinutesUntilExpiry() < minutesBeforeWarningAlertIsShown);
		}
		
		// Removing first leaves a single pending callback when start is called more than once.
		_handler.removeCallbacks(_runnable);
		_handler.postDelayed(_runnable, 1 * 1000);
	}

	public void stop()
	{
		Log.d("ParkingAlertManager.stop", "tick");

		// A null token removes every pending callback and message, including the runnable's next
		// post.
		_handler.removeCallbacksAndMessages(null);
	}
	
	public void userHasBeenNotifiedParkHasExpired()
	{
		_userHasBeenNotifiedParkIsAboutToExpire = true;
		_userHasBeenNotifiedParkHasExpired = true;
	}
	
	public void userHasBeenNotifiedParkIsAboutToExpire()
	{
		_userHasBeenNotifiedParkIsAboutToExpire = true;
	}
		
	private void checkForPaymentAlert()
	{
		int minutesBeforeWarningAlertIsShown = 5;
		try
		{
			ApplicationSettings applicationSettings = ApplicationSettings.getApplicationSettings();
			minutesBeforeWarningAlertIsShown = applicationSettings.getMinutesBeforeWarningAlertIsShown(); 
		}		
		catch(Exception e)
		{
			Log.d("Exception in expiry", e.toString());
		}

		User currentUser = User.getCurrentUser();

		if (currentUser != null)
		{
			Payment payment = currentUser.getLastSuccessfulPayment();
			Permit permit = currentUser.getLastSuccessfulPermit();
			
			// Nothing is left to watch, so polling ends and listeners get a last tick.
			if (payment == null && permit == null)
			{
				stop();
				raiseTick();
			}
			else
			{
				int minutesUntilExpiry;

				// Payment takes precedence over permit when both exist, unless it has stopped or
				// expired.
				if (payment != null && (permit == null || (payment.getSecondsUntilExpiry() >= 0 && !payment.getIsStopped())))
				{
					minutesUntilExpiry = payment.getMinutesUntilExpiry();
				}
				else
				{
					// permit cannot be null here, because both cannot be null and the first branch
					// takes any payment that has no permit.
					minutesUntilExpiry = permit.getMinutesUntilExpiry();
				}
				
				if (minutesUntilExpiry <= minutesBeforeWarningAlertIsShown) //if within the warning threshold
				{
					// Once the expiry notice has been acknowledged, the next tick inside the
					// window ends polling.
					if (_userHasBeenNotifiedParkHasExpired)
					{
						stop();
						raiseTick();
				
						userHasBeenNotifiedParkHasExpired();
					}
					else if (minutesUntilExpiry >= 1 && _userHasBeenNotifiedParkIsAboutToExpire)
					{
						// With at least a minute left and the warning already given, listeners
						// only refresh.
						raiseUpdate();
					}
					else 
					{
						// Fires on the first tick inside the window, and on every tick once under
						// a minute remains, until userHasBeenNotifiedParkHasExpired is called.
						raiseAlarm();
						
						userHasBeenNotifiedParkIsAboutToExpire();
					}
				}
				else
				{
					// Outside the warning window, listeners just refresh their countdown.
					raiseUpdate();
				}
			}
		}
		else
		{
			stop();
			raiseTick();
		}
	}

	private void raiseAlarm()
	{
		for (ParkingAlertManagerListener listener : _listeners)
		{
			listener.onAlarm(this);
		}
	}

	private void raiseUpdate()
	{
		for (ParkingAlertManagerListener listener : _listeners)
		{
			listener.onUpdate(this);
		}
	}

	private void raiseTick()
	{
		for (ParkingAlertManagerListener listener : _listeners)
		{
			listener.onTick(this);
		}
	}
}
