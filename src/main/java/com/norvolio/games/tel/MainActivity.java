/*
 * Opens the phone dialer with the given URI string, started as a new task from the supplied
 * activity.
 */
package com.norvolio.games.tel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class MainActivity {
	public static void  AeTel(Activity activity,String tel) {
		
		 Intent intent = new Intent(Intent.ACTION_DIAL,  
			        Uri.parse(tel)); 
		 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		 activity.startActivity(intent);
	}

}
