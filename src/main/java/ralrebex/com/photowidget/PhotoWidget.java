/*
 * Keeps a home-screen photo widget refreshing by scheduling broadcasts through AlarmManager and
 * handing each refresh to PhotoWidgetService. onEnabled schedules a one-shot alarm and a
 * one-minute repeating alarm, both built by createUpdate with the custom update action; onDeleted
 * and onDisabled cancel that same PendingIntent. onReceive reacts to the custom action by
 * collecting this provider's widget ids and calling onUpdate when there is at least one. onUpdate
 * then starts the service with every widget id of this provider as an extra, and the service does
 * the actual drawing.
 */
package ralrebex.com.photowidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;

import ralrebex.com.common.util.Logger;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PhotoWidget extends AppWidgetProvider
{
   /**
    * Custom action carried by the alarm broadcasts; onReceive matches on it, and
    * PhotoWidgetService schedules the same action after listing photos.
    */
   public static String ACTION_PHOTOWIDGET_UPDATE = "com.example.photowidget.PHOTOWIDGET_UPDATE";

   @Override
   public void onEnabled(final Context context)
   {
      super.onEnabled(context);
      Logger.init(context);
      final Calendar cal = GregorianCalendar.getInstance();

      // The first repeat is aligned to the next whole minute: at 10:15:42.300, adding a minute
      // gives 10:16:42.300, and zeroing seconds and milliseconds yields 10:16:00.000.
      cal.add(Calendar.MINUTE, 1);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);

      final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 100, createUpdate(context));
      // The interval is 1000 * 60 = 60000 ms; RTC alarms use wall-clock time and do not wake the
      // device.
      alarmManager.setRepeating(AlarmManager.RTC, cal.getTimeInMillis(), 1000 * 60, createUpdate(context));

      if (mCredential == null)
      {
         mCredential = GoogleAccountCredential.usingOAuth2(context, Arrays.asList(SCOPES))
               .setBackOff(new ExponentialBackOff());
      }
   }

   /**
    * Request code 0 plus the fixed action give the same PendingIntent identity on every call,
    * which is what lets cancel() in onDeleted and onDisabled match the alarms set in onEnabled.
    */
   private PendingIntent createUpdate(final Context context)
   {
      return PendingIntent.getBroadcast(context, 0, new Intent(ACTION_PHOTOWIDGET_UPDATE),
            PendingIntent.FLAG_UPDATE_CURRENT);
   }

   private static final String[] SCOPES = {DriveScopes.DRIVE_PHOTOS_READONLY};

   private GoogleAccountCredential mCredential;

   @Override
   public void onDeleted(final Context context, final int[] appWidgetIds)
   {
      final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(createUpdate(context));
      super.onDeleted(context, appWidgetIds);
   }

   @Override
   public void onDisabled(final Context context)
   {
      final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      alarmManager.cancel(createUpdate(context));
      super.onDisabled(context);
   }

   @Override
   public void onReceive(final Context context, final Intent intent)
   {
      // The base class routes the standard widget broadcasts to onEnabled, onUpdate, onDeleted and
      // onDisabled; the custom action is handled only by the check below.
      super.onReceive(context, intent);
      Logger.init(context);
      final String action = intent.getAction();
      Logger.info(action);
      if (ACTION_PHOTOWIDGET_UPDATE.equals(action))
      {
         final ComponentName appWidgets = new ComponentName(context.getPackageName(), getClass().getName());
         final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
         final int[] ids = appWidgetManager.getAppWidgetIds(appWidgets);
         // With no widget instances left, the service is not started at all.
         if (ids.length > 0)
         {
            onUpdate(context, appWidgetManager, ids);
         }
      }
   }

   @Override
   public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds)
   {
      // The ids passed in are ignored; all ids of this provider are queried again, so the service
      // redraws every instance.
      final ComponentName thisWidget = new ComponentName(context, PhotoWidget.class);
      final int[] allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
      final Intent intent = new Intent(context.getApplicationContext(), PhotoWidgetService.class);
      intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
      context.startService(intent);
   }
}
