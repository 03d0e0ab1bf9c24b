/*
 * Lists the songs of one category fetched from a web service and lets the user pick one to
 * configure. onCreate reads the category name and id from the intent, shows a blocking spinner
 * dialog and starts DownloadTask, which does an HTTP GET off the UI thread. Back on the UI thread,
 * the JSON reply fills two parallel arrays of song names and ids; then the category image is
 * chosen and the dropdown filled. The selected id starts as the text "null", and the button opens
 * ConfigSongActivity only once a real id has been set.
 */
package com.tellevel.superserenata;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseSongActivity extends ActionBarActivity
{
	/**
	 * Its value matches BuySongActivity.EXTRA_MESSAGE; here it carries the category name in and
	 * the song id out.
	 */
	public final static String EXTRA_IDSONG = "com.tellevel.superserenata.MESSAGE";
	
	private ProgressDialog modal;
	
	private String category;
	private String idcategory;
	/**
	 * Parallel arrays: entry i of the names and entry i of the ids describe the same song. Both
	 * are replaced when the reply is parsed.
	 */
	public String[] dropdownoptions;
	public String[] dropdownoptions_ids;
	private Spinner spinnerCategory;
    private ImageView image;
    private String selected_song_id;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_song);
		
		Intent intent = getIntent();
		category = intent.getStringExtra(EXTRA_IDSONG);
		idcategory = intent.getStringExtra("IDCATEGORY");
		
		getSupportActionBar().setTitle(category);
		
		// Placeholder arrays of ten nulls until the download finishes.
		dropdownoptions_ids = new String[10];
        dropdownoptions = new String[10];
        
        // The text "null" marks no selection, and invokeConfigSongActivity ignores it.
        selected_song_id = "null";
        
        Button button1 = (Button)findViewById(R.id.button1);
        button1.setOnClickListener( new View.OnClickListener()
        {
			@Override
			public void onClick( View v )
			{
				invokeConfigSongActivity(selected_song_id);
			}
		});
        
        initModalAndDownloadData();
	}
	
	private void initModalAndDownloadData()
	{
		modal = new ProgressDialog(ChooseSongActivity.this);
        modal.setMessage("Cargando datos...");
        modal.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        modal.setCancelable(false);
        modal.show();
        // The category id is appended as the last path segment.
        String strUrl = "http://music-app.example/services/index.php/get/canciones/" + idcategory;
        new DownloadTask().execute(strUrl);
	}
	
	public void showCategorySongs( String category )
	{
		 // Category names are matched exactly, except the birthday check, which accepts any name
		 // containing that substring. An unknown name gets the birthday image and a toast, and the
		 // method returns before filling the dropdown, so the button stays inactive.
		 image =(ImageView) findViewById(R.id.imagecategory);
	       
	        if(category.equals("Romantica")){
	            image.setImageResource(R.drawable.corazon_cut_960_png);
	        }else{
	            if(category.equals("Comica")){
	                    image.setImageResource(R.drawable.haha_cut_960_png);
	            }else{
	                    if(category.equals("Playera")){
	                        image.setImageResource(R.drawable.playa_cut_960_png);
	                    }else{
	                        
	                            if(category.indexOf("Cumplea")!=-1){
	                              image.setImageResource(R.drawable.cumple_cut_960_png);
	                            }else{
	                                
	                                image.setImageResource(R.drawable.cumple_cut_960_png);
	                                Toast.makeText(this, getResources().getString(R.string.invalidcategory)+" " + category, Toast.LENGTH_SHORT).show();
	                                return;
	                            }
	                    }

	            }
	        }
	        
			// With zero songs the dropdown is left unset and the selection stays "null". Otherwise
			// the first song's id is preselected, so the button works without touching the
			// spinner.
			if(dropdownoptions.length>0){
				ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.item_dropdown, dropdownoptions);
				dataAdapter.setDropDownViewResource(R.layout.item_dropdown);
	        	spinnerCategory = (Spinner)findViewById(R.id.category_spinner);
	        	spinnerCategory.setAdapter(dataAdapter);

	        	selected_song_id = dropdownoptions_ids[0];
	        	
	            spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            	@Override
	                public void onItemSelected(AdapterView<?> parent, View view, int position,
	                        long id) {
	                    if(position >= 0 && position < dropdownoptions_ids.length) {
	                    	selected_song_id = dropdownoptions_ids[position];                	
	                    }
	                }

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
	            });
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
	    // Only the action bar home button is handled, by closing the screen; returning false
	    // leaves other items to default handling.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            handled = true;
	            break;
	        
	        default:
	            break;
	    }

	    return handled;
	}
	
	public void invokeConfigSongActivity(String song_id)
	{
		if( !song_id.equals("null") )
		{
			Intent intent = new Intent(this, ConfigSongActivity.class);
			intent.putExtra(EXTRA_IDSONG, song_id);
			startActivity(intent);
		}	
	}
	
	/**
	 * Any reply containing a brace is parsed. Missing keys or malformed JSON throw JSONException,
	 * which closes the dialog and shows the message; every other path also dismisses the dialog.
	 */
	public void showSongOptions(String data)
	{
		if(data.contains("{")){
			try
			{
				try
				{
					JSONObject json = new JSONObject( data );
					JSONArray songs = json.getJSONArray("canciones");
					
					dropdownoptions = new String[songs.length()];
					dropdownoptions_ids = new String[songs.length()];
					
					for( int i = 0 ; i < songs.length() ; i++ )
					{
						JSONObject j = songs.getJSONObject(i);
						dropdownoptions[i] = j.getString("nombre");
						dropdownoptions_ids[i] = j.getString("idcancion");
					}
					
					showCategorySongs(category);
								
					modal.dismiss();
				}
				catch (JSONException e)
				{
					modal.dismiss();
					Trace(e.getMessage());
				}
			}
			catch ( RuntimeException e )
			{
				modal.dismiss();
				Trace(e.getMessage());
			}
		}else{
			modal.dismiss();
			Trace("Sin resultados");
		}
	}
	
	/**
	 * Uses runOnUiThread because downloadContent calls it from the background thread.
	 */
	private void Trace( final String err )
    {
		runOnUiThread( new Runnable()
		{
			public void run()
			{
				Toast.makeText(ChooseSongActivity.this, err, Toast.LENGTH_LONG).show();
			}
		});
    }
	
	private class DownloadTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params) {
			
			// This fallback text has no brace, so an IOException during the download ends in the
			// no-results branch of onPostExecute.
			String response = "Unable to retrieve data. URL may be invalid.";
			
			try {
				response = downloadContent( params[0] );
			} catch (IOException e) {
				
			}
			
			return response;
		}
		
		@Override
		protected void onPostExecute(String result) {
						
			// Runs on the UI thread, so it can touch the dialog and views directly.
			if( result.contains("{") )
				showSongOptions(result);
			else
			{
				modal.dismiss();
				Trace("Sin Resultados");
			}
		}
		
	}
	
	/**
	 * Reads the whole body line by line, appending a newline after each line. HttpURLConnection
	 * throws IOException from getInputStream for error status codes such as 404, and
	 * doInBackground treats that as a failed download.
	 */
	private String downloadContent( String myurl ) throws IOException
	{
		InputStream is = null;
		String contentAsString = "";
		
		try
		{
			URL url = new URL(myurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Read timeout is 10 s and connect timeout 15 s; a timeout surfaces as an IOException.
			conn.setReadTimeout(10000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();
			
			conn.getResponseCode();
			is = conn.getInputStream();
						
			try
			{
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = rd.readLine()) != null) 
				{
				  sb.append(line + "\n");
				}
				is.close(); 
				contentAsString = sb.toString();
			}
			catch (Exception e)
			{
				// A failure while reading returns the empty string, which has no brace and so also
				// yields the no-results toast.
				Trace("Error converting result " + e.toString());
			}
		}
		finally
		{
			if (is != null)
			{
				is.close();
			}
		} 

		return contentAsString;
	}
}
