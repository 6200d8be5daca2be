/*
 * Maps a fixed set of enum constants to an email and a password, and resolves one either by
 * case-insensitive constant name or by matching a device account name.
 */
package ralrebex.com.common.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public enum Accounts {
	
	Nico("first.user@example.com", "<password-1>"), 
	Barbara("second.user@example.com", "<password-2>");
	
	private final String email;
	private final String password;
	
	private Accounts(String email, String password) {
		this.email = email;
		this.password = password;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getPassword() {
		return password;
	}
	
	public static Accounts getAccount(String userName) {
		if(userName != null) {
			for(Accounts a : Accounts.values()) {
				if(userName.equalsIgnoreCase(a.name())) {
					return a;
				}
			}
			
			return null;
		}
		
		return null;
	}
	
	/**
	 * Returns the first constant whose email exactly equals a device account name, scanning
	 * accounts in AccountManager order and logging each comparison; returns null when nothing
	 * matches.
	 */
	public static Accounts getAccount(Context context) {
		AccountManager am = AccountManager.get(context);
		for(Account account : am.getAccounts()) {
			Logger.info("Found account " + account.name);
			for(Accounts a : Accounts.values()) {
				Logger.info("Comparing with " + a.getEmail());
				if(a.getEmail().equals(account.name)) {
					return a;
				}
			}
		}
		
		return null;
	}
}
