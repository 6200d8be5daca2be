// Stand-in for Google Play services' GoogleAuthException (not served): the token could not be had.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
   public GoogleAuthException(final String message)
   {
      super(message);
   }
}
