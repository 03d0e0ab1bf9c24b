/*
 * Shown after a song operation completes. It marks the session as not synchronized and immediately
 * opens a share chooser with the URL passed in the urlCompartir extra. Both the OK button and the
 * back key return the user to Home.
 */
package com.tellevel.superserenata;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tellevel.superserenata.util.SessionAppManager;

public class CompleteSongOperation extends Activity {

	private Button btnOk;
	String urlCompartir;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_complete_song_operation);
		
		SessionAppManager interno = new SessionAppManager(this);
		interno.SetSincronizado(false);
		
		btnOk = (Button)findViewById(R.id.complete_song_btn_ok);
		btnOk.setOnClickListener(new Button.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				Intent selectandoCanciones = new Intent(getBaseContext(), Home.class);
				// CLEAR_TOP reuses an existing Home in the task and closes the activities above
				// it; finish also removes this screen.
				selectandoCanciones.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(selectandoCanciones);
				finish();
				
			}
		});
		
		urlCompartir = getIntent().getStringExtra("urlCompartir");
		shareIt();
		
	}
	
	@Override                                                         
    public void onBackPressed()
	{
        // Back behaves like the OK button rather than returning to the previous screen.
        Intent selectandoCanciones = new Intent(getBaseContext(), Home.class);
		selectandoCanciones.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(selectandoCanciones);
		finish();
    }
	
	/**
	 * Plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app.
	 */
	private void shareIt() {  
        Intent sendIntent = new Intent();  
        sendIntent.setAction(Intent.ACTION_SEND);  
        sendIntent.putExtra(Intent.EXTRA_TEXT, urlCompartir );  
        sendIntent.setType("text/plain");  
        startActivity(Intent.createChooser(sendIntent, "Compartir en"));  
    }
}
