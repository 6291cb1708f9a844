/*
 * Builds a user identifier from the device's accounts: the first account of type com.google yields
 * the prefix xda2 followed by the account name, and with no such account uID is the empty string.
 */
package mds.DragonLords.nowe;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public class Uid {
	public final String uID;

	public Uid(Context ctx){
		AccountManager manager = (AccountManager)ctx.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] list = manager.getAccounts();
		String foundUid="";
		for(Account account : list){
			Log.d("@@@", "Konto: "+account.name+"To string :"+account.hashCode());
			if(account.type.equalsIgnoreCase("com.google")){
					foundUid="xda2"+account.name;
					Log.d("@@@", "Konto: "+foundUid);
					break;
			}
		}
		uID=foundUid;
	}
}
