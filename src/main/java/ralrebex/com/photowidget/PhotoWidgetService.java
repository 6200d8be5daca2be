/*
 * Draws the widget's content: onCreate loads the saved account name and, when the account changed
 * or no ids are cached, starts ListPhotosTask to collect file ids from the Drive photos space.
 * onStartCommand then, for each widget id in the intent, shows either a status text or starts a
 * background task that downloads a random photo, shrinks it to the display size and pushes it
 * through RemoteViews. Shared state lives in static fields, so it outlives each service instance
 * within the process; onCreate sets status and the account fields, while the list task fills
 * photoIds, sets photosAvailable and clears loadingPhotos. The service stops itself after every
 * command, so each start runs onCreate again and re-evaluates this state.
 */
package ralrebex.com.photowidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import ralrebex.com.common.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class PhotoWidgetService extends Service
{
   /**
    * Rebuilt on every onCreate and shared by ListPhotosTask and the per-widget download tasks.
    */
   private static GoogleAccountCredential mCredential;

   /**
    * Read from the "SHARED_PREF" preferences under "accountName"; null means no account has been
    * chosen yet.
    */
   private static String accountName;

   /**
    * When non-null, onStartCommand shows this text and no photo; onCreate sets it to null only
    * when the same account is still selected and photoIds is non-empty.
    */
   private static String status = null;

   /**
    * Drive file ids for the current account; cleared in onCreate, filled in onPostExecute, and
    * read by the download tasks to pick a photo.
    */
   private static final List<String> photoIds = new ArrayList<>();

   /**
    * Prevents a second ListPhotosTask while one is running; set before execute and cleared in
    * onPostExecute or onCancelled.
    */
   private static boolean loadingPhotos = false;

   /**
    * Display size in pixels, filled in onCreate and used by scale() as the bounding box.
    */
   private static final Rect rect = new Rect();

   /**
    * The account whose ids are in photoIds; when the saved account differs, the list is rebuilt
    * and photosAvailable is reset.
    */
   private static String previousAccountName;

   /**
    * Set to false when a listing returns null or no ids, which makes onStartCommand send taps to
    * PhotoWidgetActivity; starts true and is reset to true on an account change.
    */
   private static boolean photosAvailable = true;

   @Nullable
   @Override
   public IBinder onBind(final Intent intent)
   {
      Logger.info("PhotoWidgetService bind");
      return null;
   }

   @Override
   public void onCreate()
   {
      Logger.init(getApplicationContext());
      Logger.info("PhotoWidgetService create");

      // Get the dimensions of the display so we are able to scale photos to fit into the layout.
      final WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
      final Display display = window.getDefaultDisplay();
      display.getRectSize(rect);
      Logger.info("Rect: " + rect.width() + " x " + rect.height());

      // Initialize credentials from the Google Account Credential utility class
      mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(PhotoWidgetActivity.SCOPES))
         .setBackOff(new ExponentialBackOff());

      // Try to get the name of the account the user selected previously.
      // If no account name could be found, display a status message asking the user to select their account via the PhotoWidgetActivity.
      // Else if we found a different account, or have no photo ids yet, list the photos of that account.
      accountName = getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE).getString("accountName", null);
      Logger.info(accountName + " - " + previousAccountName);
      Logger.info(photosAvailable + "");
      if (accountName == null)
      {
         Logger.info("No account selected");
         status = "Tap to select Google Account.";
      }
      else
      {
         mCredential.setSelectedAccountName(accountName);
         // Example: on the first run previousAccountName is null, so account "a" triggers a
         // listing with status "Creating list of photos."; a later run with "a" and a filled list
         // takes the else branch, and status becomes null so a photo is loaded.
         if (!accountName.equals(previousAccountName) || photoIds.isEmpty())
         {
            if (!accountName.equals(previousAccountName))
            {
               previousAccountName = accountName;
               photosAvailable = true;
            }
            Logger.info(photosAvailable + "");
            // Clearing here keeps onPostExecute's addAll from appending to ids left over from
            // another account.
            photoIds.clear();
            if (!photosAvailable)
            {
               status = "No photos available for Google Account " + accountName
                     + ". Make sure that Google Photos is enabled in Google Drive.";
            }
            else
            {
               status = "Creating list of photos.";
            }
            // Asynchronously download a list of photos. Then when we are done, refresh the widget with a random photo.
            // Download only if we're not already downloading.
            if (loadingPhotos)
            {
               Logger.info("Already loading photos");
            }
            else
            {
               // The flag is set before execute so that any onCreate running before the task
               // finishes logs and skips instead of starting a parallel listing.
               loadingPhotos = true;
               Logger.info("Creating list of photos");
               new ListPhotosTask(mCredential).execute();
            }
         }
         else
         {
            status = null;
         }
      }
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      Logger.info("PhotoWidgetService destroy");
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      Logger.info("PhotoWidgetService startCommand");
      final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
      // Ids come from the extra put in PhotoWidget.onUpdate.
      final int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

      for (final int widgetId : allWidgetIds)
      {
         final RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),
               R.layout.photo_widget_layout);

         // If no photos were available, or if no account was selected, then make sure status is updated correctly such
         // that, when the user taps the widget, they are redirected to the activity which looks at the account information.
         if (!photosAvailable || accountName == null)
         {
            Logger.info("No photos available or account is null");
            remoteViews.setImageViewBitmap(R.id.photoView, null);
            final Intent clickIntent = new Intent(getApplicationContext(), PhotoWidgetActivity.class);
            final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, clickIntent, 0);
            remoteViews.setOnClickPendingIntent(R.id.text, pendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.photoView, pendingIntent);

            appWidgetManager.updateAppWidget(widgetId, remoteViews);
         }

         // If status is not null, it means we only have a status to show (e.g. no account selected, listing photos...)
         if (status != null)
         {
            Logger.info("Status: " + status);
            remoteViews.setTextViewText(R.id.text, status);
            remoteViews.setImageViewBitmap(R.id.photoView, null);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
         }
         // Otherwise, load a random photo and update the widget.
         else
         {
            // Tapping the photo broadcasts the standard widget update to PhotoWidget for all ids,
            // which reaches onUpdate, restarts this service and loads another random photo.
            final Intent clickIntent = new Intent(getApplicationContext(), PhotoWidget.class);
            clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntent,
                  PendingIntent.FLAG_UPDATE_CURRENT);

            // Launch an asynchronous task to download a random photo and update the widget
            new AsyncTask<Void, Void, Void>()
            {
               @Override
               protected Void doInBackground(final Void... params)
               {
                  InputStream is = null;

                  try
                  {
                     // Choose a random photo to load
                     final Random random = new Random();
                     // nextInt(size) gives 0 to size - 1; if photoIds is empty it throws
                     // IllegalArgumentException, which the catch below logs, leaving the widget as
                     // it was.
                     final int nextPhoto = random.nextInt(photoIds.size());
                     Logger.info("Next photo is " + nextPhoto);
                     remoteViews.setTextViewText(R.id.text, "");

                     // Load the photo
                     final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
                     final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
                     // A separate Drive client is built for each download; the root URL can be
                     // overridden with the "drive.rootUrl" system property.
                     final Drive mService = new Drive.Builder(httpTransport, jsonFactory, mCredential)
                        .setApplicationName("GooglePhotoWidget")
                        .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                        .build();

                     final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                     Logger.info("Loading photo");
                     // The whole file content is downloaded into memory before decoding.
                     mService.files().get(photoIds.get(nextPhoto))
                        .executeMediaAndDownloadTo(outputStream);

                     // Parse the Input stream and scale the photo so it fits into the rect available.
                     final byte[] byteArray = outputStream.toByteArray();
                     is = new ByteArrayInputStream(byteArray);
                     final BitmapFactory.Options options = new BitmapFactory.Options();
                     // decodeStream returns null for bytes it cannot decode; scale() then throws,
                     // and the catch below handles it.
                     final Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                     final Rect scaled = scale(bitmap);
                     // The false flag turns off bilinear filtering when resizing.
                     final Bitmap drawable = Bitmap.createScaledBitmap(bitmap, scaled.width(), scaled.height(), false);

                     // And finally update the widget with the new surrounding box size and bitmap image.
                     remoteViews.setImageViewBitmap(R.id.photoView, null);
                     remoteViews.setImageViewBitmap(R.id.photoView, drawable);

                     remoteViews.setOnClickPendingIntent(R.id.photoView, pendingIntent);
                     // This single update applies the cleared text, the new image and the click
                     // action together.
                     appWidgetManager.updateAppWidget(widgetId, remoteViews);
                  }
                  catch (Exception e)
                  {
                     // Any failure in auth, network or decoding is only logged, and the widget
                     // keeps its previous contents.
                     Logger.warn("Unable to load photo", e);
                  }
                  finally
                  {
                     if (is != null)
                     {
                        try
                        {
                           is.close();
                        }
                        catch (Exception e)
                        {
                           // Ignore
                        }
                     }
                  }
                  return null;
               }
            }.execute();
         }
      }
      // Stopping right after starting the tasks means the next broadcast creates a fresh instance,
      // so onCreate re-checks the account and the list.
      stopSelf();
      return super.onStartCommand(intent, flags, startId);
   }

   // Based on the bitmap size, calculate the dimensions of the rect that fits the entire photo
   // into the display rect. Photos are only scaled down, never up.
   private Rect scale(final Bitmap bitmap)
   {
      int newWidth = bitmap.getWidth();
      int newHeight = bitmap.getHeight();
      // Example: a 4000 x 3000 photo on a 1080 x 1920 display gives widthRatio 3.7037 and
      // heightRatio 1.5625.
      final float widthRatio = (float) bitmap.getWidth() / rect.width();
      final float heightRatio = (float) bitmap.getHeight() / rect.height();

      if (widthRatio > 1 || heightRatio > 1)
      {
         // Dividing by the larger ratio keeps the aspect ratio and fits both sides; in the example
         // 4000 / 3.7037 = 1080 and 3000 / 3.7037 = 810, giving 1080 x 810.
         if (widthRatio > heightRatio)
         {
            newWidth = Math.round(newWidth / widthRatio);
            newHeight = Math.round(newHeight / widthRatio);
         }
         else
         {
            newWidth = Math.round(newWidth / heightRatio);
            newHeight = Math.round(newHeight / heightRatio);
         }
      }
      return new Rect(0, 0, newWidth, newHeight);
   }

   @Override
   public boolean onUnbind(final Intent intent)
   {
      Logger.info("PhotoWidgetService unbind");
      return super.onUnbind(intent);
   }

   @Override
   public void onRebind(final Intent intent)
   {
      Logger.info("PhotoWidgetService rebind");
      super.onRebind(intent);
   }

   /**
    * Lists the Drive photo ids in the background for the account set on the credential passed in
    * from onCreate.
    */
   public class ListPhotosTask extends AsyncTask<Void, Void, List<String>>
   {
      private Drive mService = null;

      public ListPhotosTask(GoogleAccountCredential credential)
      {
         HttpTransport transport = AndroidHttp.newCompatibleTransport();
         JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
         // Same client settings as the download task in onStartCommand.
         mService = new Drive.Builder(transport, jsonFactory, credential)
            .setApplicationName("GooglePhotoWidget")
            .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
            .build();
      }

      @Override
      protected void onPreExecute()
      {
         // Do nothing.
      }

      @Override
      protected List<String> doInBackground(final Void... params)
      {
         try
         {
            return getDataFromApi();
         }
         catch (Exception e)
         {
            Logger.info("Unable to get list of photos", e);
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so
            // loadingPhotos is cleared while photosAvailable and photoIds stay unchanged.
            this.cancel(true);
         }
         return null;
      }

      private List<String> getDataFromApi() throws IOException
      {
         final List<String> fileInfo = new ArrayList<>();
         // A page size of 1000 and the "photos" space restrict the listing to the Drive photos
         // space.
         final Drive.Files.List request = mService.files().list().setPageSize(1000)
            .setSpaces("photos");
         do
         {
            try
            {
               final FileList files = request.execute();

               for (File file : files.getFiles())
               {
                  fileInfo.add(file.getId());
               }
               // On the last page the next-page token is null, which ends the loop.
               request.setPageToken(files.getNextPageToken());
            }
            catch (IOException e)
            {
               Logger.warn("An error occurred", e);
               // An IOException on any page ends the loop, and the ids gathered so far are still
               // returned.
               request.setPageToken(null);
            }
         }
         while (!(request.getPageToken() == null || request.getPageToken().length() <= 0));

         Logger.info("Found total of " + fileInfo.size() + " files. Updating photo...");

         final AlarmManager alarmManager = (AlarmManager) getApplicationContext()
            .getSystemService(ALARM_SERVICE);
         // The one-shot broadcast one second after listing redraws the widget; it restarts the
         // service, and onCreate only shows a photo if onPostExecute has filled photoIds by then.
         alarmManager.setExact(AlarmManager.RTC, System.currentTimeMillis() + 1000,
               createUpdate(getApplicationContext()));

         return fileInfo;
      }

      private PendingIntent createUpdate(final Context context)
      {
         // Request code 1 makes this a different PendingIntent from PhotoWidget's request-code-0
         // one, so it neither replaces nor gets cancelled with the repeating alarm.
         return PendingIntent.getBroadcast(context, 1, new Intent(PhotoWidget.ACTION_PHOTOWIDGET_UPDATE),
               PendingIntent.FLAG_UPDATE_CURRENT);
      }

      @Override
      protected void onPostExecute(final List<String> output)
      {
         // An empty or null result leaves photoIds empty and marks the account as having no
         // photos.
         if (output == null || output.size() == 0)
         {
            Logger.info("Finished with null or no photos");
            photosAvailable = false;
         }
         else
         {
            // Appends to the list that onCreate cleared before starting this task.
            photoIds.addAll(output);
            Logger.info("Loaded " + photoIds.size() + " photo ids");
         }
         loadingPhotos = false;
      }

      @Override
      protected void onCancelled()
      {
         Logger.info("Cancelled");
         loadingPhotos = false;
      }
   }
}
