/*
 * Robolectric tests of the photo widget from placement through alarms, account choice, photo
 * listing and display. A local Drive server serves a temporary folder with one subfolder of photos
 * per account name. refresh broadcasts the widget's update action, runs every service that starts
 * as a result, and returns the text shown. The tests therefore read the widget's state only after
 * that whole chain has finished. The screen is fixed by qualifiers so that the expected scaling
 * holds.
 */
package ralrebex.com.photowidget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import drive.DriveServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp-mdpi")
public class PhotoWidgetTest
{
   /**
    * JUnit creates a fresh folder for each test and deletes it afterwards. Its root is what the
    * Drive server serves.
    */
   @Rule
   public TemporaryFolder photos = new TemporaryFolder();

   private DriveServer drive;

   private final Application context = RuntimeEnvironment.getApplication();

   private int widgetId;

   @Before
   public void placeWidget() throws IOException
   {
      drive = new DriveServer(photos.getRoot());
      System.setProperty("drive.rootUrl", drive.getRootUrl());
      // AsyncTasks run inline, so a refresh has finished when runStartedServices returns.
      ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
      widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(PhotoWidget.class,
            R.layout.photo_widget_layout);
      // This drains the services started by placing the widget, so later getNextStartedService
      // calls see only starts caused by the test.
      runStartedServices();
   }

   @After
   public void stopDrive()
   {
      // @After runs even when a test fails, so each test's server is stopped before the next one
      // starts its own.
      drive.stop();
   }

   @Test
   public void enablingSetsTheRefreshAlarmsAndDisablingOrDeletingCancelsThem()
   {
      final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
      final PhotoWidget widget = new PhotoWidget();

      widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
      final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
      // Enabling sets a repeating alarm every 60 s whose intent carries the widget's update
      // action.
      assertEquals(60 * 1000, alarm.getIntervalMs());
      assertEquals(PhotoWidget.ACTION_PHOTOWIDGET_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());

      widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
      assertTrue(alarms.getScheduledAlarms().isEmpty());

      // The widget is re-enabled first so that the delete case has an alarm to cancel.
      widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
      widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
      assertTrue(alarms.getScheduledAlarms().isEmpty());
   }

   @Test
   public void refreshBroadcastStartsTheServiceWithAllWidgetIds()
   {
      context.sendBroadcast(new Intent(PhotoWidget.ACTION_PHOTOWIDGET_UPDATE));
      // sendBroadcast only queues the intent. Idling delivers it to the widget, which starts the
      // service.
      shadowOf(Looper.getMainLooper()).idle();

      final Intent service = shadowOf(context).getNextStartedService();
      assertEquals(PhotoWidgetService.class.getName(), service.getComponent().getClassName());
      // The extra must list exactly the one widget placed in placeWidget.
      assertArrayEquals(new int[] {widgetId}, service.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
   }

   @Test
   public void withoutAccountTheWidgetAsksForOneAndTapOpensTheActivity()
   {
      refresh();

      assertEquals("Tap to select Google Account.", text());
      assertTappingOpensTheActivity();
   }

   @Test
   public void choosingTheAccountStoresItAndRefreshesTheWidget()
   {
      // The activity starts the account chooser for a result when it is created.
      final Activity activity = Robolectric.buildActivity(PhotoWidgetActivity.class).create().get();
      final Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
      shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
            new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "chooser@example.com"));
      // Idling runs the work queued by handling the result, including the service start checked
      // below.
      shadowOf(Looper.getMainLooper()).idle();

      assertEquals("chooser@example.com",
            context.getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE).getString("accountName", null));
      assertTrue(activity.isFinishing());
      assertEquals(PhotoWidgetService.class.getName(),
            shadowOf(context).getNextStartedService().getComponent().getClassName());
   }

   @Test
   public void accountWithoutPhotosSaysSoAndTapOpensTheActivity()
   {
      // An empty folder gives an account that exists on the server but has no photos.
      photos("empty@example.com");
      chooseAccount("empty@example.com");

      // The first refresh only builds the photo list. The second one finds it empty and explains
      // why.
      assertEquals("Creating list of photos.", refresh());
      assertEquals("No photos available for Google Account empty@example.com."
            + " Make sure that Google Photos is enabled in Google Drive.", refresh());
      assertTappingOpensTheActivity();
   }

   @Test
   public void listedPhotosAreShownUnscaledWhenTheyFitAndTapRefreshes() throws IOException
   {
      photo(photos("small@example.com"), "a.png", 100, 50);
      chooseAccount("small@example.com");

      assertEquals("Creating list of photos.", refresh());
      // After the list is built, the next scheduled alarm carries the update action.
      final ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(
            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
      assertEquals(PhotoWidget.ACTION_PHOTOWIDGET_UPDATE, shadowOf(alarm.operation).getSavedIntent().getAction());

      // Empty text means a photo is shown instead of a message.
      assertEquals("", refresh());
      // At 100 x 50, the photo fits within 320 x 470, so it keeps its size.
      assertEquals(100, photo().getWidth());
      assertEquals(50, photo().getHeight());

      // Tapping the photo starts the refresh service, while tapping the text opens the activity.
      view(R.id.photoView).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(PhotoWidgetService.class.getName(),
            shadowOf(context).getNextStartedService().getComponent().getClassName());
   }

   @Test
   public void photoLargerThanTheDisplayIsScaledDownKeepingItsRatio() throws IOException
   {
      photo(photos("large@example.com"), "b.png", 640, 480);
      chooseAccount("large@example.com");

      refresh();
      // Two refreshes are needed: the first builds the list and the second shows a photo.
      refresh();
      // The ratios are 320/640 = 0.5 and 470/480 ≈ 0.98. Applying the smaller one to both sides
      // turns 640 x 480 into 320 x 240.
      assertEquals(320, photo().getWidth());
      assertEquals(240, photo().getHeight());
   }

   private File photos(final String account)
   {
      // The folder name equals the account name, which the stubbed GoogleAuthUtil also hands out
      // as the token.
      final File folder = new File(photos.getRoot(), account);
      folder.mkdirs();
      return folder;
   }

   private static void photo(final File folder, final String name, final int width, final int height)
         throws IOException
   {
      // The photo is an all-black RGB PNG, since the tests check only its dimensions.
      ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", new File(folder, name));
   }

   private void chooseAccount(final String name)
   {
      shadowOf(AccountManager.get(context)).addAccount(new Account(name, "com.google"));
      // commit writes synchronously, so the account is stored before the next refresh reads it.
      // These are the same preference file and key that the activity test reads back.
      context.getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE).edit().putString("accountName", name).commit();
   }

   private String refresh()
   {
      context.sendBroadcast(new Intent(PhotoWidget.ACTION_PHOTOWIDGET_UPDATE));
      runStartedServices();
      return text();
   }

   private void runStartedServices()
   {
      shadowOf(Looper.getMainLooper()).idle();
      for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null;)
      {
         // Each started intent gets a freshly created service instance. The flags are 0 and the
         // start id is 1.
         Robolectric.buildService(PhotoWidgetService.class, intent).create().startCommand(0, 1);
         shadowOf(Looper.getMainLooper()).idle();
      }
   }

   private View view(final int id)
   {
      return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widgetId).findViewById(id);
   }

   private String text()
   {
      return ((TextView) view(R.id.text)).getText().toString();
   }

   private Bitmap photo()
   {
      // This assumes the view holds a BitmapDrawable, so it is called only after a refresh that
      // shows a photo.
      return ((BitmapDrawable) ((ImageView) view(R.id.photoView)).getDrawable()).getBitmap();
   }

   private void assertTappingOpensTheActivity()
   {
      // The started activity is only recorded, so its component is checked instead of running it.
      view(R.id.text).performClick();
      assertEquals(PhotoWidgetActivity.class.getName(),
            shadowOf(context).getNextStartedActivity().getComponent().getClassName());
   }
}
