// Stand-in for Google Play services' GooglePlayServicesAvailabilityException (not served): Play services are missing or old.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
   private final int connectionStatusCode;

   public GooglePlayServicesAvailabilityException(final int connectionStatusCode, final String message,
         final Intent intent)
   {
      super(message, intent);
      this.connectionStatusCode = connectionStatusCode;
   }

   public int getConnectionStatusCode()
   {
      return connectionStatusCode;
   }
}
