/*
 * Creates a custom song on a web service from the verse settings this screen receives in its
 * intent, then waits for the song, downloads its audio track and lets the user play it.
 * DownloadTask sends the creation request off the UI thread and reads back a checking URL and a
 * remaining time. A CountDownTimer then polls that URL every five seconds until the status reads
 * success or time runs out. responseCallback then takes the ogg address, songDownload and
 * downloadFile save it to the app's external files directory, and setupPlayback shows the
 * controls. Fields such as idcancion, urlCompartir and statusCompra are filled by these network
 * steps and later read by the obtain, buy and delete actions.
 */
package com.tellevel.superserenata;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tellevel.superserenata.util.SessionAppManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewSongActivity extends ActionBarActivity {
    /**
     * Key used both to read the verse configuration from the launching intent and to hand the
     * purchase configuration to BuySongActivity.
     */
    public final static String EXTRA_MESSAGE = "com.tellevel.superserenata.MESSAGE";

    private ProgressBar progressbar1;
    /**
     * Counts finished track downloads: songDownload fetches the file while this is 0 and builds
     * the player once downloadFile has raised it on the UI thread.
     */
    private int nCurrentDownload;
    /**
     * Kept in step with the Play button's label by onPlaySong and onStopSong, and read to decide
     * whether stopping is needed before leaving or sharing.
     */
    private boolean isPlaying;
    /**
     * Gate for togglePlaying: reset in responseCallback and set to true only by the player's
     * prepared callback in setupPlayback.
     */
    private boolean isLoaded1;

    /**
     * Query-string fragment of verse settings that downloadContent percent-encodes and appends to
     * the creation request.
     */
    private String strEstrofasConfig;
    /**
     * Passed through unchanged to BuySongActivity when the user chooses to buy.
     */
    private String strEstrofasCompra;

    /**
     * Song id from the polling reply, sent by both POST tasks; it keeps its default 0 if no poll
     * reply was ever parsed.
     */
    int idcancion;
    /**
     * Status from the latest poll; the value "success" ends the countdown early.
     */
    String status;
    String mensaje;
    /**
     * Written by whichever POST task last finished; "correcto" selects the success dialog in both
     * tasks.
     */
    String statusCompra;
    /**
     * Share address from the polling reply, forwarded to CompleteSongOperation after a successful
     * obtain.
     */
    String urlCompartir;
    File file_pista;

    Button btnCompartir;
    Button btnContinue;

    /**
     * Checking URL returned by the creation request; each timer tick posts to it.
     */
    String consulta;
    /**
     * Body of the second request on each tick; the last one becomes responseCallback's input when
     * the timer finishes.
     */
    String links;
    /**
     * Milliseconds the server reports as remaining, later extended by ten seconds to size the
     * countdown.
     */
    int tiempo;
    /**
     * Shown in onCreate and dismissed either when the creation reply cannot be parsed or when the
     * countdown finishes.
     */
    ProgressDialog progressDialog;
    private MediaPlayer mp1;
    private String pista;
    private String[] lista_uris;
    /**
     * Shared file name: downloadFile writes it and setupPlayback and togglePlaying read the same
     * file back.
     */
    private String tmpFilename_pista;
    /**
     * Written on the download thread and read inside UI-thread runnables to compute the
     * percentage; it accumulates across downloads.
     */
    private int downloadedSize = 0;
    /**
     * Content length from the server; when the server sends none, HttpURLConnection reports -1 and
     * the computed percentage turns negative.
     */
    private int totalSize = 0;
    /**
     * Replaced in onCreate by the session's user id and sent in the creation URL and in both POST
     * bodies.
     */
    private String idusuario = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_song);

        // set Actionbar title
        getSupportActionBar().setTitle("Preview");
        getSupportActionBar().setHomeButtonEnabled(false);

        SessionAppManager session = new SessionAppManager(this);
        // Must run before DownloadTask starts, because downloadContent puts idusuario into the
        // request it builds.
        idusuario = session.getUserIden();

        // The song's status is polled from the countdown's ticks, on the UI thread: lift the
        // checks that would refuse network access there, as ConfigSongActivity does.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

        // The trailing true and false make the dialog indeterminate and not cancellable, so the
        // user waits until polling ends or fails.
        progressDialog  = ProgressDialog.show(PreviewSongActivity.this, "Cargando..", "Espere un momento", true, false);

        Intent intent = getIntent();
        // Get the message from the intent
        strEstrofasConfig = intent.getStringExtra(EXTRA_MESSAGE);
        // Read only when the user picks the buy option in MostrarOpciones.
        strEstrofasCompra = intent.getStringExtra("configCompra");

        // Load animation
        ImageView animacion1 = (ImageView) findViewById(R.id.animacion1);
        animacion1.setBackgroundResource(R.drawable.animation_sing);
        // The background set just above is an animation-list drawable, so the cast succeeds and
        // start runs its frames in a loop.
        AnimationDrawable frameAnimation = (AnimationDrawable) animacion1.getBackground();
        frameAnimation.start();

        final Button btnPlay = (Button) findViewById(R.id.btnPlay);
        // The playback controls stay hidden until setupPlayback finds the downloaded track on
        // storage.
        btnPlay.setVisibility(View.GONE);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnContinue.setVisibility(View.INVISIBLE);

        // The progress bar stays hidden until responseCallback starts the track download.
        ProgressBar progress_bar = (ProgressBar)findViewById(R.id.progress_bar);
        progress_bar.setVisibility(View.GONE);
        btnCompartir = (Button) findViewById(R.id.btnCompartir);
        btnCompartir.setVisibility(View.GONE);



        btnCompartir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Playback is halted and the label reset before the delete request is sent.
                if (isPlaying) {
                    if (mp1 != null) mp1.stop();
                    onStopSong();
                }

                // Posts the current user and song id to the delete endpoint; the result decides
                // which screen follows.
                shareIt();

            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                togglePlaying();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Audio is stopped before the options dialog opens, so the choice is not made over
                // a playing track.
                if (mp1 != null) mp1.stop();
                MostrarOpciones();
            }
        });

        // This address reaches downloadContent as myurl, but the request actually sent there is
        // assembled from strEstrofasConfig and idusuario.
        String urlAddress = getResources().getString(R.string.webservice)
                + "services2/?metodo=crearcancion";
        (new DownloadTask()).execute(urlAddress);
    }

    /**
     * Takes the final poll body, pulls the ogg address from it and starts the single track
     * download. A null body skips everything, so the progress bar and controls stay hidden. A body
     * with no ogg key leaves pista unchanged; if it is still null, new URL fails in downloadFile
     * and only a toast appears. A body with no "{" makes substring throw, which the outer catch
     * turns into a toast before the download still starts.
     */
    private void responseCallback(String response) {

                if (response != null) {
                    try {
                        try {
                            // Trims any text around the JSON object: for "ok{\"ogg\":\"a.ogg\"}\n"
                            // it keeps the characters from the first "{" to the last "}"
                            // inclusive.
                            String clean_response = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                            JSONObject jsonObject = new JSONObject(clean_response);
                            if (jsonObject != null) {
                                pista = jsonObject.getString("ogg");
                            }
                        } catch (JSONException e) {
                            Trace(e.getMessage());
                        }
                    } catch (RuntimeException e) {
                        Trace(e.getMessage());
                    }

        // Create a playback instance
            isLoaded1 = false;

            // Resetting the counter makes songDownload take the download branch, not the playback
            // branch.
            nCurrentDownload = 0;
            // Binds progressbar1, which downloadFile's UI-thread runnables and setupPlayback use,
            // so it has to run before the download thread starts.
            initProgressBar();

            tmpFilename_pista = "serenata_pista.ogg";
            lista_uris = new String[1];
            // A one-entry list; songDownload always reads index 0.
            lista_uris[0] = pista;


            songDownload();

            ProgressBar progress_bar = (ProgressBar) findViewById(R.id.progress_bar);
            progress_bar.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Only updates the flag and the button label; callers start the audio themselves.
     */
    private void onPlaySong()
    {
        Button btnPlay = (Button) findViewById(R.id.btnPlay);

        isPlaying = true;

        btnPlay.setText(getResources().getString(R.string.titleStop));
    }

    /**
     * Mirrors onPlaySong and is also used as the completion callback, so the label returns to Play
     * when the track ends.
     */
    private void onStopSong()
    {
        Button btnPlay = (Button) findViewById(R.id.btnPlay);

        isPlaying = false;

        btnPlay.setText(getResources().getString(R.string.titlePlay));
    }

    /**
     * Runs on the UI thread once downloadFile has finished and raised nCurrentDownload. It opens
     * the saved track, wires the callbacks, hides the progress bar and reveals Play, Continue and
     * Share. If external storage is not mounted, only a toast is shown and the controls stay
     * hidden.
     */
    private void setupPlayback() {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Same directory downloadFile wrote into, so the file is found under the same name.
            File sdcard = getExternalFilesDir(null);

            file_pista = new File(sdcard, tmpFilename_pista);

            mp1 = MediaPlayer.create(this, Uri.fromFile(file_pista));
            // MediaPlayer.create returns null when the file is not playable audio.
            if (mp1 == null) {
                Trace("MediaPlayer " + getResources().getString(R.string.errorPlaying));
                return;
            }

            mp1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // Only here does playback become possible, and the toggle then starts the
                        // song at once.
                        isLoaded1 = true;
                        togglePlaying();
                    }
            });

            mp1.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {

                        Trace("MediaPlayer " + getResources().getString(R.string.errorPlaying));

                        // Returning false tells MediaPlayer the error was not handled, so it goes
                        // on to call the completion listener, which resets the label.
                        return false;
                    }
            });

            mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer arg0) {
                    onStopSong();
                }
            });

            //Ocultar ProgressBar
            progressbar1.setVisibility(View.GONE);

            //Mostrar Play Button
            Button btnPlay = (Button) findViewById(R.id.btnPlay);
            // The controls show only after the player was created; if create returned null, the
            // method left earlier and they stay hidden.
            btnPlay.setVisibility(View.VISIBLE);
            btnContinue.setVisibility(View.VISIBLE);
            btnCompartir.setVisibility(View.VISIBLE);

        }
        else
        {
            Trace(getResources().getString(R.string.errorStorage));
        }
    }

    /**
     * Two-state dispatcher driven by nCurrentDownload. With 0, the download starts on a new
     * thread, since network access is involved. downloadFile then posts an increment and calls
     * this method again on the UI thread, where the count of 1 selects setupPlayback.
     */
    private void songDownload()
    {
        if (nCurrentDownload == 0)
        {
            new Thread(new Runnable(){ public void run(){ downloadFile(lista_uris[0], tmpFilename_pista); }})
                    .start();
        }
        else
        {
            setupPlayback();
        }
    }

    /**
     * Does nothing until isLoaded1 is set. When stopping, it leaves the player stopped. When
     * starting, it releases the old instance and builds a fresh one from the file, because a
     * stopped MediaPlayer cannot be started again without being prepared. MediaPlayer.create
     * returns an already prepared player, and the completion listener is attached again because it
     * belongs to the new instance.
     */
    private void togglePlaying() {
        if(isLoaded1)
        {
            if (isPlaying)
            {
                if(mp1 != null) mp1.stop();
                onStopSong();
            }
            else
            {
                if(mp1 != null) mp1.release();
                mp1 = MediaPlayer.create(this, Uri.fromFile(file_pista));
                if(mp1 != null) {
                    mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer arg0) {
                            onStopSong();
                        }
                    });
                    mp1.start();
                }
                onPlaySong();
            }
        }
    }

    /**
     * Every item finishes the screen; only the home item stops the audio and reports the event as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                if (mp1 != null) mp1.stop();
                handled =  true;
                break;
            default:
                finish();
                break;
        }


        return handled;
    }

    /**
     * Launches the purchase screen with the purchase configuration under the same key this screen
     * reads its own configuration from.
     */
    public void invokeBuySongActivity(String strConfig) {
        Intent intent = new Intent(this, BuySongActivity.class);
        intent.putExtra(EXTRA_MESSAGE, strConfig);
        startActivity(intent);
    }
	
	/**
	 * Runs on the worker thread started by songDownload. It streams the track to external storage
	 * in 1 KB chunks and posts each step's progress to the UI thread. When the stream ends, it
	 * posts the counter increment that leads to setupPlayback. Each failure only shows a toast,
	 * the counter stays at 0, and the controls remain hidden.
	 */
	private void downloadFile(String dwnload_file_path, String temporalFilename)
    {
        try
        {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

                // A null address, left when the final poll held no ogg key, fails here and is
                // handled by the MalformedURLException branch.
                URL url = new URL(dwnload_file_path);

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);

                // connect
                urlConnection.connect();

                // Create the target file in the app's external files directory
                File file = new File(getExternalFilesDir(null), temporalFilename);

                // this will be used to write the downloaded data into the file we created
                FileOutputStream fileOutput = new FileOutputStream(file);

                // this will be used in reading the data from the internet
                InputStream inputStream = urlConnection.getInputStream();

                // this is the total size of the file
                totalSize = urlConnection.getContentLength();

                // create a buffer...
                byte[] buffer = new byte[1024];
                // Holds the number of bytes of each read; read returns -1 at end of stream, which
                // ends the loop.
                int bufferLength = 0; // used to store a temporary size of the buffer
                // now, read through the input buffer and write the contents to the file

                // Initialize progress bar
                runOnUiThread(new Runnable()
                {
                    public void run() {
                        // A maximum of 100 lets the percentage computed below be set directly as
                        // the progress value.
                        progressbar1.setMax(100);
                    }
                });

                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    // add the data in the buffer to the file in the file output stream
                    fileOutput.write(buffer, 0, bufferLength);
                    // add up the size so we know how much is downloaded
                    downloadedSize += bufferLength;
                    // report the progress
                    runOnUiThread(new Runnable()
                    {
                        public void run() {
                            // Example: 50000 of 200000 bytes gives 25. The runnable reads the
                            // shared fields when it runs, not when it was posted, so it can show a
                            // later value.
                            float per = ((float) downloadedSize / totalSize) * 100;
                            if (nCurrentDownload == 0) {
                                progressbar1.setProgress((int) per);
                            } else {
                                // Reached only when nCurrentDownload is not 0, and it maps the
                                // percentage onto the first half of the bar.
                                progressbar1.setProgress((int) (per / 2));
                            }
                        }
                    });

                }

                // close the output stream
                fileOutput.close();
                // Incrementing on the UI thread keeps the counter and the follow-up songDownload
                // call on the same thread that builds the player and touches views.
                runOnUiThread(new Runnable() {
                    public void run() {
                        nCurrentDownload++;
                        songDownload();
                    }
                });

            }
            else
            {
                Trace(getResources().getString(R.string.errorStorage));
            }
        }
        catch (final MalformedURLException e) {

            // Raised for a null or malformed track address.
            Trace("Lo sentimos hubo un error. Por favor intente mas tarde");
        }
        catch (final IOException e) {
            // Covers connection, read and write failures; a partially written file can remain on
            // storage.
            Trace("Lo sentimos hubo un error: Por favor intente mas tarde");
        }
        catch (final Exception e) {
            Trace(getResources().getString(R.string.errorLoading));
        }
    }

    /**
     * Callable from worker threads and from error callbacks because the toast is always posted to
     * the UI thread.
     */
    private void Trace(final String err)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(PreviewSongActivity.this, err, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Also sets the styled drawable and zeroes the bar, so each download starts from an empty bar.
     */
    private void initProgressBar() {
        progressbar1 = (ProgressBar) findViewById(R.id.progress_bar);
        progressbar1.setProgress(0);
        progressbar1.setProgressDrawable(getResources().getDrawable(R.drawable.style_progressbar));
    }

    /**
     * Finishes the screen and stops audio for the home key, then still passes every key on to the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_HOME)
        {
            finish();
            if (mp1 != null) mp1.stop();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The default back handling already finishes the activity; the explicit finish and stop
        // follow so audio does not keep playing.
        super.onBackPressed();
        finish();
        if (mp1 != null) mp1.stop();
    }

    // Builds the song request URL from the verse configuration, establishes an
    // HttpUrlConnection and returns the response content as a string.
    private String downloadContent(String myurl) throws IOException {
        InputStream is = null;

        try {
            String urlfinal = strEstrofasConfig;
            // Replaces the first space here and any others in the loop below, so every space
            // becomes %20. Each accented lowercase vowel and ñ is replaced with its UTF-8
            // percent-encoding: "Ana María" becomes "Ana%20Mar%C3%ADa". Other non-ASCII characters
            // pass through unchanged. A null configuration throws here, and DownloadTask returns
            // its default text instead.
            if (strEstrofasConfig.indexOf(" ") != -1) {
                urlfinal = urlfinal.substring(0, strEstrofasConfig.indexOf(" ")) + "%20" + urlfinal.substring(urlfinal.indexOf(" ") + 1, urlfinal.length());
            }
            while (urlfinal.indexOf(" ") != -1) {
                urlfinal = urlfinal.substring(0, urlfinal.indexOf(" ")) + "%20" + urlfinal.substring(urlfinal.indexOf(" ") + 1, urlfinal.length());
            }
            while (urlfinal.indexOf("\u00f1") != -1) {
                urlfinal = urlfinal.substring(0, urlfinal.indexOf("\u00f1")) + "%C3%B1" + urlfinal.substring(urlfinal.indexOf("\u00f1") + 1, urlfinal.length());
            }
            while (urlfinal.indexOf("\u00e1") != -1) {
                urlfinal = urlfinal.substring(0, urlfinal.indexOf("\u00e1")) + "%C3%A1" + urlfinal.substring(urlfinal.indexOf("\u00e1") + 1, urlfinal.length());
            }
            while (urlfinal.indexOf("\u00e9") != -1) {
                urlfinal = urlfinal.substring(0, urlfinal.indexOf("\u00e9")) + "%C3%A9" + urlfinal.substring(urlfinal.indexOf("\u00e9") + 1, urlfinal.length());
            }
            while (urlfinal.indexOf("\u00ed") != -1) {
                urlfinal = urlfinal.substring(0, urlfinal.indexOf("\u00ed")) + "%C3%AD" + urlfinal.substring(urlfinal.indexOf("\u00ed") + 1, urlfinal.length());
            }
            while (urlfinal.indexOf("\u00f3") != -1) {
                urlfinal = urlfinal.substring(0, urlfinal.indexOf("\u00f3")) + "%C3%B3" + urlfinal.substring(urlfinal.indexOf("\u00f3") + 1, urlfinal.length());
            }
            while (urlfinal.indexOf("\u00fa") != -1) {
                urlfinal = urlfinal.substring(0, urlfinal.indexOf("\u00fa")) + "%C3%BA" + urlfinal.substring(urlfinal.indexOf("\u00fa") + 1, urlfinal.length());
            }
            // Si se mandó nombre de mujer, el nombre de hombre va vacío (y al revés)
            if (urlfinal.indexOf("nombremujer") != -1) {
                // Example: "nombremujer=Ana" becomes "&nombrehombre=&nombremujer=Ana", so both
                // name parameters always reach the service.
                urlfinal = "&nombrehombre=&" + urlfinal;
            } else {
                urlfinal = "&nombremujer=&" + urlfinal;
            }

            // The encoded fragment is appended after idusuario, so it has to begin with its own
            // "&" separator, which the prefix above supplies.
            String urlAddress = "http://songs.example/services2/?metodo=crearcancion&idusuario=" + idusuario + urlfinal;

            URL url = new URL(urlAddress);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // A stalled read or connect throws an IOException, which DownloadTask swallows, and
            // its default text then leads to the error toast.
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            // Forces the request to complete; for an error status getInputStream throws an
            // IOException, which is passed up to the caller.
            conn.getResponseCode();

            is = conn.getInputStream();
            String contentAsString = "";
            try {
                // readLine strips line endings, so each line gets "\n" appended again; the body
                // keeps its line structure for the JSON parser.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                contentAsString = sb.toString();
            } catch (Exception e) {
                // A decoding failure shows a toast and returns an empty string, which then fails
                // JSON parsing in onPostExecute.
                Trace("Error converting result " + e.toString());
            }

            return contentAsString;
        } finally {

            // Also runs on the success path after the earlier close, so the stream is closed twice
            // there; this also covers early exceptions.
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Sends a bodiless POST synchronously and returns the body decoded as UTF-8, or null after any
     * exception. It is called from the timer ticks on the UI thread, which depends on the
     * StrictMode setting in onCreate.
     */
    private String getJSON(String url_address){

        String str_response = null;
        HttpClient myClient = new DefaultHttpClient();
        HttpPost myConnection = new HttpPost(url_address);


        try {
            HttpResponse http_response = myClient.execute(myConnection);
            str_response = EntityUtils.toString(http_response.getEntity(),"UTF-8");

        }
        catch(Exception e){
            Trace(e.getMessage());

        }

        return str_response;
    }

    /**
     * Runs downloadContent in the background and turns its JSON reply into a polling countdown on
     * the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            // Returned when downloadContent throws; it is not JSON, so onPostExecute reaches its
            // error branch.
            String content = "Por favor intente mas tarde";

            try {
                content = downloadContent(params[0]);
            } catch (Exception e) { }
            return content;
        }
        // onPostExecute reads the checking URL and remaining time, then polls until the song is ready.
        @Override
        protected void onPostExecute(String result) {

            //Primero
            if (result != null) {
                try {
                    try {
                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject != null) {
                            consulta = jsonObject.getString("urlchecking");
                            // The reply has to carry both keys; if either one is missing, the
                            // JSONException branch ends the screen's waiting with a toast.
                            tiempo = jsonObject.getInt("restante");
                        }
                    } catch (JSONException e) {
                        // No song to poll: a failed request, a missing configuration or an error reply.
                        progressDialog.dismiss();
                        Trace("Lo sentimos hubo un error. Por favor intente mas tarde");
                        return;
                    }
                } catch (RuntimeException e) {

                    Trace(e.getMessage());
                }
            }


            // Example: a restante of 30000 gives a 40000 ms timer that ticks about every 5000 ms,
            // so roughly eight polls happen before it expires.
            tiempo = tiempo+10000;
            new CountDownTimer(tiempo, 5000) {
                public void onTick(long millisUntilFinished) {

                    // Two separate requests go out per tick: this body is parsed for status, and
                    // the second one, stored in links, is what responseCallback later receives.
                    String jsonResponse = getJSON(consulta);

                    links = getJSON(consulta);

                    if (jsonResponse != null) {
                        try {
                            try {
                                String clean_response = jsonResponse.substring(jsonResponse.indexOf("{"), jsonResponse.lastIndexOf("}") + 1);
                                JSONObject jsonObject = new JSONObject(clean_response);

                                if (jsonObject != null) {
                                    status = jsonObject.getString("status");
                                    // Status is assigned first, so a reply that has status but
                                    // lacks idcancion or compartir can still end the countdown,
                                    // with those fields keeping older values.
                                    idcancion = jsonObject.getInt("idcancion");
                                    urlCompartir = jsonObject.getString("compartir");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (RuntimeException e) {
                            Trace(e.getMessage());
                        }
                    }

                    // Calling equals on the literal handles a null status, left when no reply has
                    // been parsed yet.
                    if ("success".equals(status)) {
                        // Cancelling stops further ticks and keeps the timer from calling onFinish
                        // again later, so the manual call below is the only one.
                        cancel();
                        onFinish();
                    }

                }

                // Also runs when the time runs out without success; responseCallback then gets
                // whatever the last tick stored in links.
                public void onFinish() {
                    progressDialog.dismiss();
                    responseCallback(links);
                }
            }.start();

        }


    }

    /**
     * Starts the POST task that sends idusuario and idcancion to the delete endpoint.
     */
    private void shareIt() {
        JSONAsyncTaskEliminar task = new JSONAsyncTaskEliminar();
        task.execute("http://songs.example/services2/?metodo=eliminarcancion");

    }

    /**
     * Shows a dialog that back or outside taps cannot dismiss, with three choices. Ok sends the
     * free-send request, Comprar opens the purchase screen, and Cancelar just closes the dialog.
     */
    public void MostrarOpciones(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreviewSongActivity.this);

        // set title
        alertDialogBuilder.setTitle("Obtener canci\u00f3n");

        // set dialog message
        alertDialogBuilder
                .setMessage("Si obtienes esta canci\u00f3n se descontara de tus canciones disponibles")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        JSONAsyncTaskObtener task = new JSONAsyncTaskObtener();
                        task.execute("http://songs.example/services2/?metodo=enviarcanciongratis");
                    }
                })
                .setNeutralButton("Comprar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        invokeBuySongActivity(strEstrofasCompra);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        dialog.cancel();
                    }
                });
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    /**
     * Sends idusuario and idcancion as a UTF-8 form POST. Only an HTTP 200 reply is parsed. It
     * returns true only when both status and mensaje were read, and false on any handled failure.
     */
    public class JSONAsyncTaskObtener extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                // Enviar idusuario y idcancion como POST
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("idusuario", idusuario));
                params.add(new BasicNameValuePair("idcancion", String.valueOf(idcancion)));

                // Hacemos la petición POST y recibimos la respuesta
                HttpPost httppost = new HttpPost(urls[0]);
                httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httppost);

                // Never Forget check your http status before doing anything..
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == 200) {
                    // Let's read the response
                    HttpEntity entity = response.getEntity();
                    String data =  EntityUtils.toString(entity);

                    // Drops any text before the first "{"; with no brace, indexOf gives -1, max
                    // turns that into 0, and the whole body is parsed.
                    JSONObject jsono = new JSONObject(data.substring(Math.max(data.indexOf("{"), 0), data.length()));

                    statusCompra = jsono.getString("status");
                    mensaje = jsono.getString("mensaje");

                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            return false;
        }
        /**
         * A false result shows nothing. "correcto" leads to the send screen with the share
         * address, and any other status shows the no-songs-left dialog. Any exception while
         * building the dialogs is swallowed.
         */
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    if (statusCompra.equals("correcto")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreviewSongActivity.this);

                        // set title
                        alertDialogBuilder.setTitle("Listo");

                        // set dialog message
                        alertDialogBuilder
                                .setMessage("Ya puedes enviar tu canci\u00f3n a tus amigos")
                                .setCancelable(false)
                                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        // urlCompartir comes from the last parsed poll reply, so
                                        // it is null if none was parsed.
                                        Intent intent = new Intent(PreviewSongActivity.this, CompleteSongOperation.class);
                                        intent.putExtra("urlCompartir", urlCompartir);
                                        startActivity(intent);
                                    }
                                });
                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();

                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreviewSongActivity.this);

                        // set title
                        alertDialogBuilder.setTitle("Error");

                        // set dialog message
                        alertDialogBuilder
                                .setMessage("No te quedan canciones, tu canci\u00f3n se guardo en la lista de no enviadas para que puedas obtener cuando tengas canciones disponibles ")
                                .setCancelable(false)
                                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }


    /**
     * Same request shape and parsing as the obtain task, but aimed at the delete endpoint.
     * "correcto" shows a confirmation before returning home. Any other status returns home at
     * once, and a false result stays on this screen.
     */
    public class JSONAsyncTaskEliminar extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                // Enviar idusuario y idcancion como POST
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("idusuario", idusuario));
                params.add(new BasicNameValuePair("idcancion", String.valueOf(idcancion)));

                // Hacemos la petición POST y recibimos la respuesta
                HttpPost httppost = new HttpPost(urls[0]);
                httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httppost);

                // Never Forget check your http status before doing anything..
                StatusLine statusLine = response.getStatusLine();
                int statusCode = statusLine.getStatusCode();

                if (statusCode == 200) {
                    // Let's read the response
                    HttpEntity entity = response.getEntity();
                    String data =  EntityUtils.toString(entity);

                    JSONObject jsono = new JSONObject(data.substring(Math.max(data.indexOf("{"), 0), data.length()));

                    statusCompra = jsono.getString("status");
                    mensaje = jsono.getString("mensaje");

                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            return false;
        }
        protected void onPostExecute(Boolean result) {
            try {
                if (result) {
                    if (statusCompra.equals("correcto")) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PreviewSongActivity.this);

                        // set title
                        alertDialogBuilder.setTitle("Listo");

                        // set dialog message
                        alertDialogBuilder
                                .setMessage("Canci\u00f3n eliminada")
                                .setCancelable(false)
                                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        Intent intent = new Intent(getBaseContext(), Home.class);
                                        // With CLEAR_TOP, an existing Home instance in the task is
                                        // brought forward and the activities above it are removed.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        PreviewSongActivity.this.finish();
                                    }
                                });
                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();

                    } else {
                        Intent intent = new Intent(PreviewSongActivity.this, Home.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        PreviewSongActivity.this.finish();
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops audio when the screen leaves the foreground; the player is stopped but not
        // released, and togglePlaying recreates it on the next play.
        if (isPlaying) {
            if(mp1 != null) mp1.stop();
            onStopSong();
        }

    }

}
