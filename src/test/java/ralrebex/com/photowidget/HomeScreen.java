/*
 * A manual run with no assertions. It uses a local Drive server that serves a folder of photos for
 * the account named by a system property. The test places the widget, enables it, and fires the
 * resulting alarm. It then taps the widget and answers the account chooser, and finally fires the
 * one-shot alarms. After each step, show drains queued main-thread work and started services, then
 * prints the widget's text and photo size.
 */
package ralrebex.com.photowidget;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import drive.DriveServer;

/**
 * The home screen's part, and no more: places the widget and hands it what Android's launcher would, printing what the
 * widget shows after each step. Run: mvn -B test -Dtest=HomeScreen -Dphotos=DIR -Daccount=NAME
 * (DIR holds one folder of photos per Google account).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen
{
   private final Application context = RuntimeEnvironment.getApplication();

   private int widgetId;

   @Test
   public void run() throws Exception
   {
      final String account = System.getProperty("account");
      final DriveServer drive = new DriveServer(new File(System.getProperty("photos")).getAbsoluteFile());
      // Stores the local server's address under drive.rootUrl before any widget code runs.
      System.setProperty("drive.rootUrl", drive.getRootUrl());
      // AsyncTasks run inline on the calling thread, so their results are in place before each
      // show prints.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      // The stubbed GoogleAuthUtil hands out tokens only for com.google accounts on the device, so
      // the chosen account must be added here.
      shadowOf(AccountManager.get(context)).addAccount(new Account(account, "com.google"));
      final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(PhotoWidget.class,
            R.layout.photo_widget_layout);
      show("Widget placed");

      new PhotoWidget().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
      // Robolectric's alarm manager only records alarms, so the earliest one is sent by hand.
      shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
      show("Widget enabled, alarm delivered");

      view(R.id.text).performClick();
      // The tap's activity intent is only recorded, so the activity is built from it here.
      final Intent tap = shadowOf(context).getNextStartedActivity();
      final Activity activity = Robolectric.buildActivity(PhotoWidgetActivity.class, tap).create().get();
      final Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
      // This answers the chooser as Android's picker would, with the account name under
      // KEY_ACCOUNT_NAME.
      shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
      show("Tapped, account " + account + " chosen");

      for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
      {
         // Only alarms with a zero interval, the one-shot ones, are sent. Repeating alarms are
         // skipped.
         if (alarm.getIntervalMs() == 0)
         {
            alarm.operation.send();
         }
      }
      show("Photos listed, alarm delivered");
      drive.stop();
   }

   private void show(final String step)
   {
      // Idling the main looper delivers queued broadcasts, which may start services that the loop
      // then runs.
      shadowOf(Looper.getMainLooper()).idle();
      // Services started while another one runs are picked up too, until none are left.
      for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null;)
      {
         Robolectric.buildService(PhotoWidgetService.class, intent).create().startCommand(0, 1);
         shadowOf(Looper.getMainLooper()).idle();
      }
      final String text = ((TextView) view(R.id.text)).getText().toString();
      final BitmapDrawable photo = (BitmapDrawable) ((ImageView) view(R.id.photoView)).getDrawable();
      // The output is "none" when the view has no drawable or no bitmap, otherwise width x height
      // in pixels.
      System.out.println(step + ": text \"" + text + "\", photo "
            + (photo == null || photo.getBitmap() == null ? "none" : photo.getBitmap().getWidth() + " x " + photo.getBitmap().getHeight()));
   }

   private View view(final int id)
   {
      // Robolectric inflates the widget's current RemoteViews, so each call reflects the latest
      // update.
      return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(id);
   }
}
