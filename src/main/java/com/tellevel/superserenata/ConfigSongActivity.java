/*
 * Loads the options for one song from a web service, lets the user pick a name and one answer for
 * each of up to seven questions, and passes the choices on to PreviewSongActivity. onCreate hides
 * every option section, starts DownloadTask with the song id, and shows a blocking progress
 * dialog. DownloadTask fetches the body through downloadContent off the UI thread, then hands it
 * to showSongOptions on the UI thread, which rebuilds the name and answer arrays and reveals the
 * sections the JSON contains. The gender radio listener and the continue button both read those
 * shared arrays and selected_gender. The button builds two strings from the spinner positions and
 * starts the preview.
 */
package com.tellevel.superserenata;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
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

/**
 * Spinner positions and array indexes are kept aligned throughout: index 0 of every list is a
 * prompt, so a position of 0 or less means nothing was chosen.
 */
public class ConfigSongActivity extends ActionBarActivity {
	/**
	 * Serves as the extra key both for the song id this activity receives and for the config
	 * string it sends to PreviewSongActivity.
	 */
	public final static String EXTRA_MESSAGE = "com.tellevel.superserenata.MESSAGE";
	/**
	 * Query-style selection built on click, e.g. "nombremujer=Ana&estrofa1=12&estrofa2=7".
	 */
	private String strEstrofasConfig;
	/**
	 * Dash-joined selection built on click; the side of the dash the name sits on follows the
	 * gender, e.g. "-Ana-12-7" for mujer and "Juan--12-7" for hombre.
	 */
	private String strEstrofasCompra;

	/**
	 * Lower-cased text of the checked radio button; only the exact values "mujer" and "hombre" are
	 * compared against.
	 */
	private String selected_gender;
	private ProgressDialog progressDialog;

	private Spinner spinner_nombres, spinner_estrofa1, spinner_estrofa2,
			spinner_estrofa3, spinner_estrofa4, spinner_estrofa5, spinner_estrofa6,
			spinner_estrofa7;

	/**
	 * One row per question from the JSON; row j feeds spinner_estrofa(j+1), and entry 0 of each
	 * row is "" so the spinner position indexes the row directly.
	 */
	private String[][] preguntas_respuestas_ids;
	/**
	 * Element 0 of each name array is the choose-a-name prompt, so real names start at index 1.
	 */
	private String[] nombres_hombre;
	private String[] nombres_mujer;
	private String[] nombres_hombre_ids;
	private String[] nombres_mujer_ids;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_song);
        getSupportActionBar().setTitle("Personaliza");
        
        // Get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        // Concatenated straight into the request URL below; a missing extra becomes the text
        // "null" through Java string concatenation.
        String song_id = intent.getStringExtra(ConfigSongActivity.EXTRA_MESSAGE);

        //Default value
        selected_gender = "mujer";

 		// One-entry placeholders that hold just the prompt, so the arrays are non-null and
 		// position 0 means "no name" before any data arrives.
 		nombres_hombre = new String[1];
 		nombres_mujer = new String[1];
 		nombres_hombre_ids = new String[1];
 		nombres_mujer_ids = new String[1];
 		nombres_hombre[0] = getResources().getString(R.string.titleChooseName);
 		nombres_mujer[0] = getResources().getString(R.string.titleChooseName);
 		nombres_hombre_ids[0] = "";
 		nombres_mujer_ids[0] = "";
 		// No question rows until a question list is parsed, so a response without one asks none.
 		preguntas_respuestas_ids = new String[0][];
 		
 		// Switching gender rebuilds the name spinner's adapter from the matching array, which also
 		// resets its selection to the prompt.
 		RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
 		rg.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
            // This will get the radiobutton that has changed in its check state
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This will get the radiobutton in the group that is selected
                RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
                // This will check if checkedRadioButton is null,
                // otherwise will do the necessary operation.
                if(checkedRadioButton != null && checkedId > -1)
                {
                	// Any label other than "mujer" falls into the men's branch below.
                	selected_gender = checkedRadioButton.getText().toString().toLowerCase();
                		
                	if ( selected_gender.equals("mujer") ) {
                		if ( nombres_mujer != null ) {
                			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ConfigSongActivity.this, R.layout.item_dropdown, nombres_mujer);
                			dataAdapter.setDropDownViewResource(R.layout.item_dropdown);

                			spinner_nombres = (Spinner) findViewById(R.id.spinner_nombres);
			    			spinner_nombres.setAdapter(dataAdapter);
                		}
                	}
                	else {
                		if ( nombres_hombre != null ) {
                			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ConfigSongActivity.this, R.layout.item_dropdown, nombres_hombre);
                			dataAdapter.setDropDownViewResource(R.layout.item_dropdown);

                			spinner_nombres = (Spinner) findViewById(R.id.spinner_nombres);
			    			spinner_nombres.setAdapter(dataAdapter);
                		}
                	}
                }
            }
		});
        // Hidden until showSongOptions finds a name list in the response.
        rg.setVisibility(View.GONE);
	    
        //hardcode change to gone
        RelativeLayout relname = (RelativeLayout) findViewById(R.id.RelativeLayout0);
 		relname.setVisibility(View.GONE);
	   
	    // The seven question rows start hidden; showSongOptions reveals only as many as the
	    // response has questions.
	    RelativeLayout rellayout1 = (RelativeLayout) findViewById(R.id.RelativeLayout1);
	 	rellayout1.setVisibility(View.GONE);

	 	RelativeLayout rellayout2 = (RelativeLayout) findViewById(R.id.RelativeLayout2);
	 	rellayout2.setVisibility(View.GONE);	
	 	
	 	RelativeLayout rellayout3 = (RelativeLayout) findViewById(R.id.RelativeLayout3);
	 	rellayout3.setVisibility(View.GONE);	

	 	RelativeLayout rellayout4 = (RelativeLayout) findViewById(R.id.RelativeLayout4);
	 	rellayout4.setVisibility(View.GONE);
	 	
	 	RelativeLayout rellayout5 = (RelativeLayout) findViewById(R.id.RelativeLayout5);
	 	rellayout5.setVisibility(View.GONE);
	 	
	 	RelativeLayout rellayout6 = (RelativeLayout) findViewById(R.id.RelativeLayout6);
	 	rellayout6.setVisibility(View.GONE);
	 	
	 	RelativeLayout rellayout7 = (RelativeLayout) findViewById(R.id.RelativeLayout7);
	 	rellayout7.setVisibility(View.GONE);
	 	
	 	Button button1 = (Button)findViewById(R.id.button1);
        // The continue button stays hidden until a response arrives. showSongOptions shows it
        // whether or not parsing succeeds, and says so when it fails.
        button1.setVisibility(View.INVISIBLE);
        
        button1.setOnClickListener( new View.OnClickListener() {
   	         public void onClick(View v) {
   	        	strEstrofasConfig = "";
   	        	spinner_nombres = (Spinner) findViewById(R.id.spinner_nombres);
   	        	// Covers both the prompt at position 0 and -1, which a spinner returns when it has
   	        	// no selection.
   	        	if(spinner_nombres.getSelectedItemPosition() <= 0){
   	        		Trace("Por favor, elige el nombre");
   	        	}
   	        	else{
	   	        	if ( selected_gender.equals("mujer") )
	   	        	{
	   	        		strEstrofasConfig = "nombremujer=" + nombres_mujer[spinner_nombres.getSelectedItemPosition()];
	   	        		strEstrofasCompra = "-" + nombres_mujer[spinner_nombres.getSelectedItemPosition()];
	   	        	}
	   	        	else
	   	        	{
	   	        		strEstrofasConfig = "nombrehombre=" + nombres_hombre[spinner_nombres.getSelectedItemPosition()];
	   	        		strEstrofasCompra = "-" + nombres_hombre[spinner_nombres.getSelectedItemPosition()];
	   	        	}
	   	        	
	   	        	// Overrides the value just set at 154 so the men's purchase string puts the
	   	        	// dash after the name; the women's string keeps the dash before it.
	   	        	if ( selected_gender.equals("hombre") ) {
	   	        		strEstrofasCompra = nombres_hombre[spinner_nombres.getSelectedItemPosition()] + "-" ;
					}
					if ( selected_gender.equals("mujer") ) {
						strEstrofasCompra = "-"  + nombres_mujer[spinner_nombres.getSelectedItemPosition()];
					}
					
	   	        	// Counts answered questions; hidden spinners without an adapter report -1 and
	   	        	// are skipped.
	   	        	int intConteo = 0;
	   	        	spinner_estrofa1 = (Spinner) findViewById(R.id.spinner_estrofa1);
	   	        	if ( spinner_estrofa1.getSelectedItemPosition() > 0 ) {
	   	        		strEstrofasConfig += "&estrofa1=";
	   	        		strEstrofasCompra += "-";
					    // Looks up the answer id, not the shown text, using the same position in
					    // the row filled at 362.
					    String val = preguntas_respuestas_ids[0][spinner_estrofa1.getSelectedItemPosition()];
					    strEstrofasConfig += val;
					    strEstrofasCompra += val;
					    intConteo++;
					}
					spinner_estrofa2 = (Spinner) findViewById(R.id.spinner_estrofa2);
					if ( spinner_estrofa2.getSelectedItemPosition() > 0 ) {
						strEstrofasConfig += "&estrofa2=";
						strEstrofasCompra += "-";
						String val = preguntas_respuestas_ids[1][spinner_estrofa2.getSelectedItemPosition()];
						strEstrofasConfig += val;
						strEstrofasCompra += val;
						intConteo++;
					}
					spinner_estrofa3 = (Spinner) findViewById(R.id.spinner_estrofa3);
					if ( spinner_estrofa3.getSelectedItemPosition() > 0 ) {
						strEstrofasConfig += "&estrofa3=";
						strEstrofasCompra += "-";
						String val = preguntas_respuestas_ids[2][spinner_estrofa3.getSelectedItemPosition()];
						strEstrofasConfig += val;
						strEstrofasCompra += val;
						intConteo++;
					}
					spinner_estrofa4 = (Spinner) findViewById(R.id.spinner_estrofa4);
					if ( spinner_estrofa4.getSelectedItemPosition() > 0 ) {
						strEstrofasConfig += "&estrofa4=";
						strEstrofasCompra += "-";
						String val = preguntas_respuestas_ids[3][spinner_estrofa4.getSelectedItemPosition()];
						strEstrofasConfig += val;
						strEstrofasCompra += val;
						intConteo++;
					}
					spinner_estrofa5 = (Spinner) findViewById(R.id.spinner_estrofa5);
					if ( spinner_estrofa5.getSelectedItemPosition() > 0 ) {
						strEstrofasConfig += "&estrofa5=";
						strEstrofasCompra += "-";
						String val = preguntas_respuestas_ids[4][spinner_estrofa5.getSelectedItemPosition()];
						strEstrofasConfig += val;
						strEstrofasCompra += val;
						intConteo++;
					}
					spinner_estrofa6 = (Spinner) findViewById(R.id.spinner_estrofa6);
					if ( spinner_estrofa6.getSelectedItemPosition() > 0 ) {
						strEstrofasConfig += "&estrofa6=";
						strEstrofasCompra += "-";
						String val = preguntas_respuestas_ids[5][spinner_estrofa6.getSelectedItemPosition()];
						strEstrofasConfig += val;
						strEstrofasCompra += val;
						intConteo++;
					}
					spinner_estrofa7 = (Spinner) findViewById(R.id.spinner_estrofa7);
					if ( spinner_estrofa7.getSelectedItemPosition() > 0 )  {
						strEstrofasConfig += "&estrofa7=";
						strEstrofasCompra += "-";
						String val = preguntas_respuestas_ids[6][spinner_estrofa7.getSelectedItemPosition()];
						strEstrofasConfig += val;
						strEstrofasCompra += val;
						intConteo++;
					}
					// Every question row must be answered. Example: with three questions and two
					// answered, 2 < 3 shows the toast and the preview is not started.
					if ( intConteo < preguntas_respuestas_ids.length ) {
						Trace("Por favor, selecciona en todas las opciones");
					}
					else {
						invokePreviewSongActivity(strEstrofasConfig, strEstrofasCompra);
					}
   	        	}
   	         }
   	        });

        // Lifts StrictMode checks on this thread; the download itself still runs in DownloadTask.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
  		StrictMode.setThreadPolicy(policy);
  		
  		// Construct the data
      	String url = getResources().getString(R.string.webservice) +
      			"php/obteneropciones.php?cancion=" + song_id + 
      			"&format=json";

      	// Indeterminate and not cancelable, so the screen stays blocked until onPostExecute
      	// dismisses it after parsing.
      	progressDialog = ProgressDialog.show(this, "Cargando..", "Espere un momento", true, false);

      	// Create the task and start downloading
      	DownloadTask task = new DownloadTask();
      	task.execute(new String[] { url });

 		
    }

	/* Define the action bar behavior */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home closes this activity; other items return false so the framework may handle them.
	    boolean retValue = true;
		switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;

	        default:
	            retValue = false;
	            break;
	    }
	    return retValue;

	}
	
	/**
	 * Parses the first element of a JSON array and fills the name lists and up to seven question
	 * spinners. The org.json getJSONArray call throws on a missing key rather than returning null,
	 * so one absent key skips everything after it. A parse failure shows an error toast, and the
	 * screen keeps what was parsed before it.
	 */
	private void showSongOptions( String result )
	{
		Button button1 = (Button) findViewById(R.id.button1);
		// Shown before parsing so that it also appears when the body is empty or invalid.
		button1.setVisibility(View.VISIBLE);

   		// An empty body, which downloadContent returns after a read failure, skips parsing
   		// entirely and shows no error toast.
   		int length = result.length();

   		try {
	   		if(length > 0){
	   			// A non-JSON body, such as the error text returned by DownloadTask, throws
	   			// JSONException here and is shown as an error below.
	   			JSONArray albumData = new JSONArray(result);
	   			// Only the first element is read; an empty array throws and ends in the error
	   			// toast.
	   			JSONObject album = albumData.getJSONObject(0);
	   			
	   			//  Add the names
				JSONArray arr = album.getJSONArray("nombres_mujer");
				if ( arr != null ) {
					RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
					rg.setVisibility(View.VISIBLE);
					RelativeLayout relname = (RelativeLayout) findViewById(R.id.RelativeLayout0);
			    	relname.setVisibility(View.VISIBLE);
				    
					// One extra slot for the prompt. Example: two names give ["choose…", "Ana",
					// "Eva"], with matching ids ["", v1, v2].
					nombres_mujer = new String[arr.length()+1];
					nombres_mujer_ids = new String[arr.length()+1];
					nombres_mujer[0] = getResources().getString(R.string.titleChooseName);
					nombres_mujer_ids[0] = "";
					
		            for (int j = 0; j < arr.length(); j++) {
					      JSONObject obj = arr.getJSONObject(j);
					      // An entry missing "name" or "value" throws and stops parsing, leaving
					      // the arrays partly filled.
					      nombres_mujer[j+1] = obj.getString("name");
					      nombres_mujer_ids[j+1] = obj.getString("value");
					}
				}
				arr = album.getJSONArray("nombres_hombre");
				if ( arr != null ) {
					RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup);
					rg.setVisibility(View.VISIBLE);
					RelativeLayout relname = (RelativeLayout) findViewById(R.id.RelativeLayout0);
			    	relname.setVisibility(View.VISIBLE);
				    
					// Built the same way as the women's list, at one extra slot for the prompt.
					nombres_hombre = new String[arr.length()+1];
					nombres_hombre_ids = new String[arr.length()+1];
					nombres_hombre[0] = getResources().getString(R.string.titleChooseName);
					nombres_hombre_ids[0] = "";
					
		            for (int j = 0; j < arr.length(); j++) {
					      JSONObject obj = arr.getJSONObject(j);
					      nombres_hombre[j+1] = obj.getString("name");
					      nombres_hombre_ids[j+1] = obj.getString("value");
					}
				}
				//A default selection
				if ( selected_gender.equals("mujer") ) {
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ConfigSongActivity.this, R.layout.item_dropdown, nombres_mujer);
					dataAdapter.setDropDownViewResource(R.layout.item_dropdown);

					spinner_nombres = (Spinner) findViewById(R.id.spinner_nombres);
					spinner_nombres.setAdapter(dataAdapter);
				}
				else {
					ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ConfigSongActivity.this, R.layout.item_dropdown, nombres_hombre);
					dataAdapter.setDropDownViewResource(R.layout.item_dropdown);

					spinner_nombres = (Spinner) findViewById(R.id.spinner_nombres);
					spinner_nombres.setAdapter(dataAdapter);
				}
				
	            //  Add the questions and answers
	            arr = album.getJSONArray("preguntas");
	            if ( arr != null ) {
	            	// Its length becomes the number of answers the continue button insists on.
	            	preguntas_respuestas_ids = new String[arr.length()][];
	            	for (int j = 0; j < arr.length(); j++) {
	      		      	JSONObject obj = arr.getJSONObject(j);
	      		      	JSONArray arr2 = obj.getJSONArray("respuesta");
	      		      	// Sized one larger than the answer count for the prompt entry. Example:
	      		      	// three answers give four entries, with the question text at 0.
	      		      	String rta[] = new String[arr2.length()+1];
	      		      	String rta_ids[] = new String[arr2.length()+1];
	      		      	// The prompt row shows the question itself followed by the localized
	      		      	// "choose" hint.
	      		      	rta[0] = obj.getString("pregunta") + " ("+getResources().getString(R.string.titleChoose)+")";
	      		      	rta_ids[0] = "";
	      		      	for (int k=0; k<arr2.length(); k++) {
	      		      		JSONObject obj2 = arr2.getJSONObject(k);
	      		      		rta[k+1] = obj2.getString("name");
	      		      		rta_ids[k+1] = obj2.getString("value");
	      	            }
	      		      	
	      		      	// Stored at row j so the click handler reads spinner_estrofa(j+1) against
	      		      	// this same row.
	      		      	preguntas_respuestas_ids[j] = rta_ids;
	      		      	
	      		      	ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(ConfigSongActivity.this, R.layout.item_dropdown, rta);
	      		      	dataAdapter.setDropDownViewResource(R.layout.item_dropdown);
	      		      	
	      		      	// Only the first seven questions get a visible spinner; rows beyond index
	      		      	// 6 are stored but have no control.
	      		      	switch ( j ) {
	      		      		case 0:
	      		      			spinner_estrofa1 = (Spinner) findViewById(R.id.spinner_estrofa1);
	      		      			spinner_estrofa1.setAdapter(dataAdapter);
	      		      			RelativeLayout rellayout1 = (RelativeLayout) findViewById(R.id.RelativeLayout1);
	      		      			rellayout1.setVisibility(View.VISIBLE);
	      		      			break;
	      		      		case 1:
	      		      			spinner_estrofa2 = (Spinner) findViewById(R.id.spinner_estrofa2);
	      		      			spinner_estrofa2.setAdapter(dataAdapter);
	      		      			RelativeLayout rellayout2 = (RelativeLayout) findViewById(R.id.RelativeLayout2);
	      		      			rellayout2.setVisibility(View.VISIBLE);
	      		      			break;
	      					case 2:
	      		      			spinner_estrofa3 = (Spinner) findViewById(R.id.spinner_estrofa3);
	      		      			spinner_estrofa3.setAdapter(dataAdapter);
	      		      			RelativeLayout rellayout3 = (RelativeLayout) findViewById(R.id.RelativeLayout3);
	      		      			rellayout3.setVisibility(View.VISIBLE);
	      		      			break;
	      					case 3:
	      		      			spinner_estrofa4 = (Spinner) findViewById(R.id.spinner_estrofa4);
	      		      			spinner_estrofa4.setAdapter(dataAdapter);
	      		      			RelativeLayout rellayout4 = (RelativeLayout) findViewById(R.id.RelativeLayout4);
	      				 		rellayout4.setVisibility(View.VISIBLE);
	      		      			break;
	      					case 4:
	      		      			spinner_estrofa5 = (Spinner) findViewById(R.id.spinner_estrofa5);
	      		      			spinner_estrofa5.setAdapter(dataAdapter);
	      		      			RelativeLayout rellayout5 = (RelativeLayout) findViewById(R.id.RelativeLayout5);
	      		      			rellayout5.setVisibility(View.VISIBLE);
	      		      			break;
	      					case 5:
	      		      			spinner_estrofa6 = (Spinner) findViewById(R.id.spinner_estrofa6);
	      		      			spinner_estrofa6.setAdapter(dataAdapter);
	      		      			RelativeLayout rellayout6 = (RelativeLayout) findViewById(R.id.RelativeLayout6);
	      		      			rellayout6.setVisibility(View.VISIBLE);
	      		      			break;
	      					case 6:
	      		      			spinner_estrofa7 = (Spinner) findViewById(R.id.spinner_estrofa7);
	      		      			spinner_estrofa7.setAdapter(dataAdapter);
	      		      			RelativeLayout rellayout7 = (RelativeLayout) findViewById(R.id.RelativeLayout7);
	      		      			rellayout7.setVisibility(View.VISIBLE);
	      		      			break;
	      		      	}
	            	}
	            }

		   	}
   		} 
   		catch(JSONException e) {
   			Trace("Lo sentimos hubo un error. Por favor intente mas tarde");
   		}
   		catch (RuntimeException e) {
   			Trace("Lo sentimos hubo un error. Por favor intente mas tarde");
		}
	}
	
	/**
	 * Posts the toast to the UI thread, so it is usable from downloadContent while it runs inside
	 * doInBackground.
	 */
	private void Trace( final String err ) {
		runOnUiThread(new Runnable() {
        	@Override
        	public void run() {
        		Toast.makeText(ConfigSongActivity.this, err, Toast.LENGTH_LONG).show();
        	}
        });
	}
	
	// Whenever button is clicked to go to preview song
	public void invokePreviewSongActivity(String strEstrofasConfig, String strEstrofasCompra) {
		
		// Sends the query-style string under EXTRA_MESSAGE and the dash-joined string under
		// "configCompra".
		Intent intent = new Intent(this, PreviewSongActivity.class);
		intent.putExtra(EXTRA_MESSAGE, strEstrofasConfig);
		intent.putExtra("configCompra", strEstrofasCompra);
		
		startActivity(intent);
	}

	/**
	 * Performs a blocking GET and returns the whole body as text; DownloadTask calls it off the UI
	 * thread.
	 */
	private String downloadContent(String myurl) throws IOException {
		InputStream is = null;
		String contentAsString = "";

		try {
			URL url = new URL(myurl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Both connect and read give up after 15 seconds with an IOException, which
			// DownloadTask turns into its error text.
			conn.setReadTimeout(15000 /* milliseconds */);
			conn.setConnectTimeout(15000 /* milliseconds */);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			// Starts the query
		    conn.connect();
		    // Forces the request to complete; for an error status, getInputStream then throws
		    // IOException instead of returning the error body.
		    conn.getResponseCode();
		    is = conn.getInputStream();
		    
		    // Convert the InputStream into a string
		    try {
		        // Decodes the body as UTF-8 and reads it line by line, re-appending "\n" to each
		        // line, so the result always ends with a newline.
		        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
		        StringBuilder sb = new StringBuilder();
		        String line = null;
		        while ((line = reader.readLine()) != null)
		        {
		            sb.append(line + "\n");
		        }
		        is.close();
		        contentAsString = sb.toString();
		       
		    }
		    catch (Exception e)
		    {
		    	// A read or decode failure is reported through a toast, and the empty string is
		    	// returned, which showSongOptions treats as no data.
		    	Trace("Error converting result " + e.toString());
		    }
		    // return JSON String
		    return contentAsString;
		} finally {
			// Also closes the stream when an exception escapes before the inner close runs.
			if (is != null) {
				is.close();
			}
		}
	}
	
	// Uses AsyncTask to create a task away from the main UI thread. This task takes a
    // URL string and uses it to create an HttpUrlConnection. Once the connection
    // has been established, the AsyncTask downloads the contents of the webpage as
    // an InputStream. Finally, the InputStream is converted into a string, which is
    // parsed into the song options by the AsyncTask's onPostExecute method.
    private class DownloadTask extends AsyncTask<String, Void, String> {
          @Override
          protected String doInBackground(String... urls) {

                // urls comes from the execute() call: urls[0] is the url.
                try {
                      // Runs on a background thread; the returned text goes to onPostExecute.
                      return downloadContent(urls[0]);
                } catch (IOException e) {
                      // This plain text is not JSON, so showSongOptions reports it through its
                      // error toast.
                      return "Unable to retrieve data. URL may be invalid.";
                }
          }    
          // onPostExecute displays the results of the AsyncTask.
          @Override
          protected void onPostExecute(String result) {

        	      // Parsing runs before the dialog is dismissed, so the user sees the filled
        	      // spinners as soon as the dialog closes.
        	      showSongOptions(result);
        	      progressDialog.dismiss();
          }
    }
}
