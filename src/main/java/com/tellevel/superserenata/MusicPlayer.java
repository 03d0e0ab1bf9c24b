/*
 * Plays one song chosen by id. It looks up the song's check URL in the session's sent or pending
 * song list, fetches a JSON reply from that URL on an AsyncTask, then downloads the Ogg file named
 * in the reply to the app's external files directory on a plain thread. Progress and completion
 * are posted back to the UI thread, where songDownload runs a second time and, with
 * nCurrentDownload now nonzero, hands over to setupPlayback. The play button then toggles a
 * MediaPlayer built from the saved file, and back, up and Home close the screen and stop or
 * release the player. Failures are reported either as an alert through ShowError or as a toast
 * through Trace.
 */
package com.tellevel.superserenata;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.tellevel.superserenata.util.AlertMessage;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlayer extends ActionBarActivity {

    String consulta;
    /**
     * Remote URL of the Ogg track, read from the "ogg" field of the JSON reply.
     */
    public String pista;
    public MediaPlayer mp1;
    /**
     * Tells whether the button currently means stop; onPlaySong sets it and onStopSong clears it,
     * including when a song finishes.
     */
    public boolean isPlaying;
    /**
     * Gate for togglePlaying: taps do nothing until the prepared listener set up in setupPlayback
     * has set this to true.
     */
    public boolean isLoaded1;
    int tiempo;
    String status;
    public Button btnplay;
    private String backactivity;

    /**
     * Number of finished downloads. responseCallback sets it to 0 and downloadFile increments it
     * on the UI thread, which is what makes songDownload switch from downloading to setupPlayback.
     */
    public int nCurrentDownload;
    public String tmpFilename_pista;
    public File file_pista;
    /**
     * Bytes written so far; the download thread adds to it and runnables posted to the UI thread
     * read it to compute the percentage.
     */
    public int downloadedSize = 0;
	/**
	 * Content length reported by the server; HttpURLConnection gives -1 when the length is
	 * unknown.
	 */
	public int totalSize = 0;
    /**
     * Check URL found for the song; it stays empty when no entry matches, which makes onCreate
     * show the error instead of starting the fetch.
     */
    public String url;

    public ProgressBar progress;

    public SessionAppManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Reproductor");

        session = new SessionAppManager(this);
        this.url = "";

        Intent intent = getIntent();
        // An extra "from" equal to "enviadas" selects the sent-song list; any other value selects
        // the pending list.
        final String idcancion = intent.getStringExtra("idcancion");
        this.backactivity = intent.getStringExtra("from");

        if (idcancion.length() > 0) {
            if (this.backactivity.equals("enviadas")) {
                //VEnviadas
                if (session.getCancionesEnviadas() != null) {
                    try {
                        JSONArray canciones = new JSONArray(session.getCancionesEnviadas());
                        // Every entry is scanned without stopping, so if two entries share the id,
                        // the later entry's URL wins.
                        for (int i = 0; i < canciones.length(); i++) {
                            JSONObject cancion = canciones.getJSONObject(i);

                            if (cancion.getString("idcancion").equals(idcancion)) {
                                this.url = cancion.getString("urlchecking");
                            }
                        }

                    } catch (JSONException jsonEx) {
                        ShowError();
                    }
                } else {
                    ShowError();
                }
            } else {
                //VPendientes
                if (session.getCancionesPendientes() != null) {
                    try {
                        JSONArray canciones = new JSONArray(session.getCancionesPendientes());
                        for (int i = 0; i < canciones.length(); i++) {
                            JSONObject cancion = canciones.getJSONObject(i);

                            if (cancion.getString("idcancion").equals(idcancion)) {
                                this.url = cancion.getString("urlchecking");
                            }
                        }

                    } catch (JSONException jsonEx) {
                        ShowError();
                    }
                } else {
                    ShowError();
                }
            }
        } else {
            ShowError();
        }

        // Catches every way the lookup can fail: an empty id, a missing list, unparseable JSON or
        // no matching id all leave the URL empty.
        if (this.url.isEmpty()) {
            ShowError();
        }else{
            // The reply is fetched off the UI thread; onPostExecute passes it to responseCallback
            // or ShowError.
            DownloadTask obtenercancion = new DownloadTask();
            obtenercancion.execute(this.url);
        }

        // The listener is attached even after an error, but togglePlaying ignores taps until
        // isLoaded1 is set.
        btnplay = (Button) findViewById(R.id.player_btnplay);
        btnplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlaying();
            }
        });

    }

    /**
     * Looks the views up itself because onCreate can call it before btnplay has been assigned.
     */
    public void ShowError(){
        btnplay = (Button) findViewById(R.id.player_btnplay);
        btnplay.setVisibility(View.INVISIBLE);
        progress = (ProgressBar) findViewById(R.id.player_progress_bar);
        progress.setVisibility(View.INVISIBLE);

        AlertMessage alertMessage=new AlertMessage("Info","La cancion no puede ser reproducida",MusicPlayer.this);
        alertMessage.ShowAlert();
    }

    /**
     * Expects a JSON object with an "ogg" field; a reply without it ends in a toast rather than
     * the alert.
     */
    private void responseCallback(String response) {
        if (response != null) {
            try {
                try {
                    JSONObject json = new JSONObject(response);

                    this.pista = json.getString("ogg");

                    // Resetting the counter to 0 makes songDownload start the download thread
                    // rather than playback.
                    isLoaded1 = false;
                    nCurrentDownload = 0;
                    initProgressBar();

                    // Every song uses this same file name, and the download opens it with
                    // FileOutputStream, which truncates it, so each download replaces the previous
                    // file.
                    tmpFilename_pista = "serenata_pista.ogg";
                    songDownload();

                    progress = (ProgressBar) findViewById(R.id.player_progress_bar);
                    progress.setVisibility(View.VISIBLE);

                } catch (JSONException jsonEx) {
                    Trace("JSON" + jsonEx.getMessage());
                }

            } catch (RuntimeException ex) {
                Trace("Runtime Execption" + ex.getMessage());
            }
        }else{
            ShowError();
        }

    }

    private void initProgressBar() {
        progress = (ProgressBar) findViewById(R.id.player_progress_bar);
        progress.setProgress(0);
        progress.setProgressDrawable(getResources().getDrawable(R.drawable.style_progressbar));
    }

    /**
     * Called twice per song: first with nCurrentDownload at 0 to run downloadFile on a new thread,
     * then from downloadFile's last UI-thread runnable with the counter at 1 to set up playback.
     */
    private void songDownload() {
        if (nCurrentDownload == 0) {
            new Thread(new Runnable() {
                public void run() {
                    downloadFile(pista, tmpFilename_pista);
                }
            }).start();
        } else {
            setupPlayback();

        }
    }

    private void setupPlayback() {
        // The file was saved under getExternalFilesDir, so when external storage is not mounted,
        // playback setup is skipped with a toast.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file_pista = new File(getExternalFilesDir(null), tmpFilename_pista);
            mp1 = MediaPlayer.create(this, Uri.fromFile(file_pista));
            // MediaPlayer.create returns null when the file is not playable audio.
            if (mp1 == null) {
                ShowError();
                return;
            }

            // When this listener runs, it sets isLoaded1, the only place that flag becomes true,
            // and then calls togglePlaying to start the song.
            mp1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    isLoaded1 = true;
                    togglePlaying();
                }
            });

            mp1.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int arg1, int arg2) {
                    Trace("MediaPlayer " + getResources().getString(R.string.errorPlaying));
                    // Returning false makes MediaPlayer go on to call the completion listener,
                    // which resets the button label.
                    return false;
                }

            });

            mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer arg0) {

                    onStopSong();

                }
            });

            // Swaps the progress bar for the play button and starts the frame animation set as the
            // image background; the cast requires animation_sing to be an animation-list drawable.
            progress.setVisibility(View.GONE);
            btnplay.setVisibility(View.VISIBLE);

            ImageView animacion1=(ImageView) findViewById(R.id.player_animation);

            animacion1.setBackgroundResource(R.drawable.animation_sing);

            AnimationDrawable frameAnimation = (AnimationDrawable) animacion1.getBackground();

            frameAnimation.start();

        } else {
            Trace("Enviroment" + getResources().getString(R.string.errorStorage));
        }
    }

    /**
     * Stopping ends the current player. Playing always builds a new player from the downloaded
     * file, because a stopped MediaPlayer cannot start again without being prepared, and releases
     * the one before it.
     */
    private void togglePlaying() {
        if (isLoaded1) {
            if (isPlaying) {
                if (mp1 != null) {
                    mp1.stop();

                }
                onStopSong();
            } else {
                if (mp1 != null) {
                    mp1.release();
                }
                // Built from file_pista, which setupPlayback assigned. Each new player needs its
                // own completion listener so the label resets when the song ends.
                mp1 = MediaPlayer.create(this, Uri.fromFile(file_pista));

                if (mp1 != null) {
                    mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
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

    private void onPlaySong() {
        btnplay = (Button) findViewById(R.id.player_btnplay);

        isPlaying = true;
        btnplay.setText(getResources().getString(R.string.titleStop));
    }

    private void onStopSong() {
        btnplay = (Button) findViewById(R.id.player_btnplay);

        isPlaying = false;
        btnplay.setText(getResources().getString(R.string.titlePlay));
    }

    /**
     * Runs on the worker thread that songDownload starts, so every view change goes through
     * runOnUiThread. When an exception is caught, the final runnable is never posted, so
     * setupPlayback is not reached.
     */
    private void downloadFile(String dwnload_file_path, String temporalFilename) {

        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            URL url = new URL(dwnload_file_path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();

            File file = new File(getExternalFilesDir(null), temporalFilename);
            FileOutputStream fileOutput = new FileOutputStream(file);

            InputStream inputStream = urlConnection.getInputStream();

            totalSize = urlConnection.getContentLength();

            runOnUiThread(new Runnable() {
                public void run() {
                    progress.setMax(100);
                }
            });

            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // Reads in 1 KB chunks until read returns -1 at the end of the stream, and posts one
            // progress runnable per chunk.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Example: 512000 of 1024000 bytes gives 0.5 × 100 = 50. The halving
                        // branch needs a nonzero nCurrentDownload, which is still 0 while this
                        // download runs.
                        final float percentage = ((float) downloadedSize
                                / totalSize) * 100;

                        if (nCurrentDownload == 0) {
                            progress.setProgress((int) percentage);
                        } else {
                            progress.setProgress((int) (percentage / 2));

                        }

                    }
                });
            }
            fileOutput.close();

            // Incrementing the counter on the UI thread and then calling songDownload again moves
            // on to setupPlayback.
            runOnUiThread(new Runnable() {
                public void run() {
                    nCurrentDownload++;
                    songDownload();
                }
            });

        } else {
            Trace("Storage" + getResources().getString(R.string.errorStorage));
        }

        } catch (final MalformedURLException e) {
            Trace("Lo sentimos hubo un error. Por favor intente mas tarde");
        } catch (final IOException e) {
            Trace("Lo sentimos hubo un error: Por favor intente mas tarde");
        } catch (final Exception e) {
            Trace(getResources().getString(R.string.errorLoading));
        }
    }

    /**
     * Returns the whole body as text, with a newline after each line. A reading error is toasted
     * and returns the initial content, while connection errors are thrown to the caller.
     */
    private String downloadContent(String myurl) throws IOException {
        InputStream is = null;
        String contentAsString = "";

        try {
            URL url = new URL(myurl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(15000); /* milliseconds */
            conn.setConnectTimeout(15000); /* milliseconds */
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            // For error statuses getInputStream throws an IOException, which propagates to the
            // caller.
            conn.getResponseCode();

            is = conn.getInputStream();

            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                is.close();
                contentAsString = sb.toString();


            } catch (Exception e) {
                Trace("Error converting result " + e.toString());
            }


        } finally {
            // Closes the stream when reading failed before the inner close was reached.
            if (is != null) {
                is.close();
            }
        }

        return contentAsString;
    }

    /**
     * Posts the toast to the UI thread, so the download thread can call this too.
     */
    private void Trace(final String err) {
        runOnUiThread(new Runnable() {
            public void run() {

                Toast toast = Toast.makeText(MusicPlayer.this, err, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Closes the screen and stops, rather than releases, the player.
        if (keyCode == KeyEvent.KEYCODE_HOME) {
            finish();

            if (mp1 != null) {
                mp1.stop();
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling and releases the player after requesting finish.
        finish();
        if (mp1 != null) {
            mp1.release();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up navigation as handled after the player is released.
        finish();
        if (mp1 != null) {
            mp1.release();
        }
        return true;
    }

    /**
     * If downloadContent throws, the fallback message is kept; it contains no brace, so
     * onPostExecute shows the error alert.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            String data = "Por favor intente mas tarde";
            try {
                data = downloadContent(urls[0]);
            } catch (Exception ex) {

            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            // A reply counts as JSON only if it contains a brace; anything else, such as the
            // fallback message, goes to ShowError.
            if (result.contains("{")) {
            responseCallback(result);
            }
            else
                ShowError();
        }
    }
}
