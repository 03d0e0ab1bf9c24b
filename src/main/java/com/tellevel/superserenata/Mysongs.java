/*
 * Lists the pending songs stored in the session as JSON and lets each be played or sent.
 * InitSongAdapter turns the stored text into Song rows, showing one placeholder row when there is
 * nothing to list. PlaySong opens MusicPlayer for a row, and SendSong posts the user and song ids
 * to the service; a "correcto" answer opens CompleteSongOperation with the song's share URL, while
 * anything else shows an alert. Back starts Home and finishes this screen.
 */
package com.tellevel.superserenata;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import com.tellevel.superserenata.util.AlertMessage;
import com.tellevel.superserenata.util.SessionAppManager;
import com.tellevel.superserenata.util.Song;
import com.tellevel.superserenata.util.SongAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session's pending songs: each can be played or sent with one of the user's free songs.
 */
public class Mysongs extends Activity {

    private ListView listSongs;

    /**
     * Parsed from the session in InitSongAdapter; null until then.
     */
    public JSONArray canciones;

    /**
     * Positions in this list are the indexes PlaySong and SendSong take, since the adapter is
     * built from this same list.
     */
    private ArrayList<Song> songs;
    public SessionAppManager session;

    /**
     * Set by the send task in the background and read in its onPostExecute.
     */
    private String statusEnvio;
    private String mensaje;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mysongs);

        this.session = new SessionAppManager(this);
        this.listSongs = (ListView) findViewById(R.id.list_mysongs);
        this.canciones = null;
        InitSongAdapter();
    }

    public void InitSongAdapter() {

        this.songs = new ArrayList<>();

        // With no stored list, or an empty one, a single placeholder row is shown.
        if (this.session.getCancionesPendientes() != null) {
            try {
                // Home's sync stores this as the JSON text of the service's "pendientes" array.
                this.canciones = new JSONArray(this.session.getCancionesPendientes());

                if (this.canciones.length() == 0) {

                    this.songs.add(new Song("0", "No se encontraron registros", "", "", "", "", false, false, "pendiente"));

                } else {

                    for (int i = 0; i < this.canciones.length(); i++) {
                        // Every key read here must exist: a missing one throws JSONException,
                        // caught below, so rows added before the bad entry stay and the rest are
                        // dropped.
                        JSONObject cancion = this.canciones.getJSONObject(i);

                        this.songs.add(new Song(cancion.getString("idcancion"),
                                cancion.getString("titulo"),
                                "",
                                cancion.getString("fecha"),
                                cancion.getString("urlchecking"),
                                cancion.getString("urlcompartir"),
                                true, true, "pendiente"));
                    }
                }

            } catch (JSONException e1) {

            }

        } else {
            this.songs.add(new Song("0", "No se encontraron registros", "", "", "", "", false, false, "pendiente"));
        }

        // songs is empty only when parsing failed before the first row was added, e.g. stored text
        // that is not a JSON array; then no adapter is set.
        if (songs.size() > 0) {
            SongAdapter adapter = new SongAdapter(Mysongs.this, this.songs);
            this.listSongs.setAdapter(adapter);
        }
    }

    public void PlaySong(int index) {
        Intent intent = new Intent(Mysongs.this, MusicPlayer.class);
        // The row's id and the "pendientes" origin are all MusicPlayer receives.
        intent.putExtra("idcancion", this.songs.get(index).GetSongIden());
        intent.putExtra("from", "pendientes");
        startActivity(intent);
    }

    /**
     * index must be a valid position in songs; sending the placeholder row would post its id "0".
     */
    public void SendSong(int index) {
        new JSONAsyncTaskEnviar(this.songs.get(index)).execute(getResources().getString(R.string.webservice)
                + "services2/?metodo=enviarcanciongratis");
    }

    @Override
    public void onBackPressed() {
        // A new Home is started and this screen finishes, so back never returns here.
        Intent intent = new Intent(Mysongs.this, Home.class);
        startActivity(intent);

        finish();
    }

    public class JSONAsyncTaskEnviar extends AsyncTask<String, Void, Boolean> {
        private Song song;

        public JSONAsyncTaskEnviar(Song song) {
            // Keeps the row so onPostExecute can read its share URL once the request ends.
            this.song = song;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("idusuario", session.getUserIden()));
                params.add(new BasicNameValuePair("idcancion", song.GetSongIden()));

                HttpPost httppost = new HttpPost(urls[0]);
                httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));

                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httppost);

                // Any status other than 200 falls through to false.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String data = EntityUtils.toString(response.getEntity(), "UTF-8");
                    JSONObject jsono = new JSONObject(data.substring(data.indexOf("{"), data.length()));

                    statusEnvio = jsono.getString("status");
                    // Both keys are required; a missing "mensaje" fails the whole call even when
                    // "status" is present.
                    mensaje = jsono.getString("mensaje");
                    return true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // result is checked first, so statusEnvio is not read after a failed request.
            if (result && statusEnvio.equals("correcto")) {
                Intent intent = new Intent(Mysongs.this, CompleteSongOperation.class);
                intent.putExtra("urlCompartir", song.GetUrlCompartir());
                startActivity(intent);
            } else {
                // A parsed answer with another status shows the service's own message; a failed
                // request shows the generic one.
                AlertMessage alert = new AlertMessage("Info", result ? mensaje : "Por favor intente mas tarde", Mysongs.this);
                alert.ShowAlert();
            }
        }
    }
}
