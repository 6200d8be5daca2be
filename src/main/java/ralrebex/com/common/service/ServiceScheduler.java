package ralrebex.com.common.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import ralrebex.com.common.util.Logger;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Schedules IntentServices through AlarmManager, with at most one pending alarm per service class.
 */
public class ServiceScheduler {

	private static final Map<Class<? extends IntentService>, PendingIntent> intents = new HashMap<Class<? extends IntentService>, PendingIntent>();

	/**
	 * Schedules a service to start after a given delay
	 * 
	 * @param context
	 *            The context to start the service in
	 * @param service
	 *            The service to start
	 * @param delayInSeconds
	 *            The delay before starting the service, in seconds
	 */
	public static void scheduleService(final Context context, final Class<? extends IntentService> service, final int delayInSeconds) {
		// Example: a delay of 90 means 90 seconds from now. A negative delay gives a time in the
		// past, and AlarmManager fires such alarms at once.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, delayInSeconds);
		scheduleService(context, service, cal);
	}

	/**
	 * Schedules a service to start at a specific time
	 * 
	 * @param context
	 *            The context to start the service in
	 * @param service
	 *            The service to start
	 * @param year
	 *            The year we want to start the service
	 * @param month
	 *            The month we want to start the service
	 * @param day
	 *            The day we want to start the service
	 * @param hour
	 *            The hour we want to start the service
	 * @param minute
	 *            The minute we want to start the service
	 * @param seconds
	 *            The seconds we want to start the service
	 */
	public static void scheduleService(final Context context, final Class<? extends IntentService> service, final int year, final int month, final int day,
									   final int hour, final int minute, final int seconds) {
		// Month is zero-based, as in Calendar (0 = January). Milliseconds are not reset, so they
		// keep the current value.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DATE, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, seconds);
		scheduleService(context, service, cal);
	}

	/**
	 * Schedules a service to start at a specific time
	 * 
	 * @param context
	 *            The context to start the service in
	 * @param service
	 *            The service to start
	 * @param cal
	 *            The time we want to start the service
	 */
	public static void scheduleService(final Context context, final Class<? extends IntentService> service, final Calendar cal) {
		try {
			Intent intent = new Intent(context, service);
			// The service class and request code 0 identify the PendingIntent. FLAG_CANCEL_CURRENT
			// drops an earlier one for the same service, so rescheduling replaces the previous
			// alarm.
			PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// RTC_WAKEUP uses wall clock time and wakes the device when it fires.
			alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
			intents.put(service, pi);
		} catch (Exception e) {
			// Scheduling failures are only logged. Callers cannot tell that no alarm was set.
			Logger.warn("Unable to schedule service " + service.getName(), e);
		}
	}

	/**
	 * Cancels a scheduled service
	 * 
	 * @param context
	 *            The context to cancel the intent in
	 * @param service
	 *            The service that will be canceled
	 */
	public static void cancelService(final Context context, final Class<? extends IntentService> service) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// FLAG_NO_CREATE returns null when nothing matching is pending, so cancelling an
		// unscheduled service does nothing.
		PendingIntent pi = PendingIntent.getService(context, 0, new Intent(context, service), PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			alarmManager.cancel(pi);
		}
	}
}
