// Stand-in for Google Play services' sign-in (GoogleAuthUtil, not served): hands out a token for a Google account of
// this device. The token names the account, so the Drive stand-in (drive.DriveServer) knows whose files to serve.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil
{
   private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

   public static String getToken(final Context context, final String accountName, final String scope)
         throws IOException, GoogleAuthException
   {
      for (final Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE))
      {
         if (account.name.equals(accountName))
         {
            return account.name;
         }
      }
      throw new GoogleAuthException("BadUsername: no Google account " + accountName + " on this device");
   }

   public static void clearToken(final Context context, final String token)
   {
      AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
   }
}
