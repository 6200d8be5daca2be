/*
 * Robolectric tests for the widget service base class and for the alarm scheduler. The first test
 * runs a small subclass's work directly on the test thread and checks which layout the views it
 * receives are built from. The second test schedules a service with a delay in seconds and reads
 * the alarm back from Robolectric's alarm manager. It then empties the scheduler's private static
 * map of intents and checks that cancelling still removes the alarm.
 */
package ralrebex.com.common.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import ralrebex.com.photowidget.R;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	/** A library caller's widget service */
	public static class ClockWidgetService extends BaseWidgetService {
		/**
		 * Holds the views passed to updateWidget. It stays null until the base class calls that
		 * method, so the first test fails if handling an intent never hands views over.
		 */
		RemoteViews updated;

		public ClockWidgetService() {
			// The layout id given here is the one the first test expects the received RemoteViews
			// to report.
			super("ClockWidgetService", R.layout.photo_widget_layout);
		}

		@Override
		protected Class<? extends AppWidgetProvider> getWidgetClass() {
			return AppWidgetProvider.class;
		}

		@Override
		protected void updateWidget(Context context, RemoteViews views) {
			updated = views;
		}
	}

	@Test
	public void widgetServiceHandsTheSubclassViewsOfItsLayout() {
		ClockWidgetService service = Robolectric.buildService(ClockWidgetService.class).create().get();
		// Calling onHandleIntent directly runs the work synchronously, so updated is already set
		// when the assertion reads it.
		service.onHandleIntent(new Intent());

		assertEquals(R.layout.photo_widget_layout, service.updated.getLayoutId());
	}

	@Test
	public void scheduleSetsTheAlarmAtTheDelayAndCancelRemovesItAfterARestart() throws Exception {
		Application context = RuntimeEnvironment.getApplication();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

		long before = System.currentTimeMillis();
		// The delay is in seconds. The trigger time must lie between before + 30000 and a second
		// clock reading + 30000 ms, which brackets the moment the scheduler read the clock.
		ServiceScheduler.scheduleService(context, ClockWidgetService.class, 30);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() >= before + 30000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 30000);
		// The alarm's PendingIntent must start the subclass itself, checked by its component class
		// name.
		assertEquals(ClockWidgetService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		// A restarted process cancels with an empty map of scheduled intents
		Field intents = ServiceScheduler.class.getDeclaredField("intents");
		// setAccessible lets the test reach the field, which is not public, and get(null) works
		// because the field is static.
		intents.setAccessible(true);
		((Map<?, ?>) intents.get(null)).clear();
		ServiceScheduler.cancelService(context, ClockWidgetService.class);
		// null here means the alarm was removed even though the map had no entry for it.
		assertNull(alarms.peekNextScheduledAlarm());
	}
}
