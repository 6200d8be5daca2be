// Stand-in for Google Play services' UserRecoverableAuthException (not served): the user can mend it through the intent.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
   private final Intent intent;

   public UserRecoverableAuthException(final String message, final Intent intent)
   {
      super(message);
      this.intent = intent;
   }

   public Intent getIntent()
   {
      return intent;
   }
}
