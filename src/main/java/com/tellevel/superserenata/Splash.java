/*
 * Shows the splash layout for two seconds on a background thread, then opens Intro if the
 * "tutorial" key is stored or Tutorial if it is not, finishing itself either way.
 */
package com.tellevel.superserenata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tellevel.superserenata.util.PersistentInfo;

public class Splash extends Activity{
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
 
		
		Thread timerThread = new Thread(){
			public void run(){
				try{
					sleep(2000);
				}catch (InterruptedException e) {
					e.printStackTrace();
				}finally{
					PersistentInfo p=new PersistentInfo();
                    if (p.isKeyExists("tutorial", getApplicationContext())) {
						Intent intent = new Intent(Splash.this, Intro.class);
						startActivity(intent);
						finish();
					}else{
						Log.i("Info","load tuto");
						Intent intento = new Intent(Splash.this, Tutorial.class);
						startActivity(intento);
						finish();
					}
				}
			}
		};
		timerThread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause keeps the splash out of the back stack once the next screen covers
		// it.
		finish();
	}
}
