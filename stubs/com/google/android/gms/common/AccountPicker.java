// Stand-in for Google Play services' AccountPicker (not served): Android's own account chooser does the picking.
package com.google.android.gms.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker
{
   public static Intent newChooseAccountIntent(final Account selectedAccount, final ArrayList<Account> allowableAccounts,
         final String[] allowableAccountTypes, final boolean alwaysPromptForAccount,
         final String descriptionOverrideText, final String addAccountAuthTokenType,
         final String[] addAccountRequiredFeatures, final Bundle addAccountOptions)
   {
      // The Play services class returns an intent for Google's own picker. Here every argument is
      // passed unchanged to AccountManager's chooser instead.
      return AccountManager.newChooseAccountIntent(selectedAccount, allowableAccounts, allowableAccountTypes,
            alwaysPromptForAccount, descriptionOverrideText, addAccountAuthTokenType, addAccountRequiredFeatures,
            addAccountOptions);
   }
}
