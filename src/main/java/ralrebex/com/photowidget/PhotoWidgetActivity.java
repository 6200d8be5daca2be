/*
 * Lets the user pick the Google account whose Drive photos the widget shows. On creation it builds
 * a credential for read-only Drive photo access with exponential back-off and opens the account
 * chooser. When the chooser returns OK with an account name, the name is saved in private shared
 * preferences, and the PhotoWidget update action is broadcast so the widget reloads. The activity
 * finishes after any result.
 */
package ralrebex.com.photowidget;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.DriveScopes;

import java.util.Arrays;

public class PhotoWidgetActivity extends Activity
{
   public static final String[] SCOPES = {DriveScopes.DRIVE_PHOTOS_READONLY};

   private static final int REQUEST_ACCOUNT_PICKER = 1000;

   @Override
   protected void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      final GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(),
            Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
      startActivityForResult(credential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
   }

   @Override
   protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == REQUEST_ACCOUNT_PICKER && resultCode == RESULT_OK && data != null)
      {
         final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
         if (accountName != null)
         {
            getSharedPreferences("SHARED_PREF", Context.MODE_PRIVATE).edit().putString("accountName", accountName)
                  .apply();
            // The broadcast can follow apply() directly, because apply() updates the in-memory
            // preferences at once, so receivers reading them already see the new name.
            sendBroadcast(new Intent(PhotoWidget.ACTION_PHOTOWIDGET_UPDATE));
         }
      }
      // This also runs on cancel or an empty result, so the activity closes and any previously
      // stored name is kept.
      finish();
   }
}
