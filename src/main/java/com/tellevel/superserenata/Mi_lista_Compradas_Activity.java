/*
 * Shows the stored user's songs in a list and lets each one be played, shared or deleted through a
 * remote JSON service. On start the saved user id drives a background request whose parsed entries
 * fill the shared list before an adapter is attached. Tapping a row records that song's id and
 * URLs in fields and opens an options dialog. Playing asks the song's check URL for a status and
 * an audio URL, downloads that audio on a worker thread into a fixed file in app external storage,
 * then builds a MediaPlayer from it. Deleting posts the user and song ids and, on success, clears
 * and reloads the list. Playback flags are shared state that the lifecycle exits and each new
 * selection consult to stop the current song first.
 */
package com.tellevel.superserenata;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.tellevel.superserenata.util.Mi_canciones_adapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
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
 * Fields carry state between the UI thread, the async tasks and the download thread: each task
 * writes its results into fields that its own onPostExecute or a later step then reads.
 */
public class Mi_lista_Compradas_Activity extends Activity {


    LinearLayout llNoCanciones;
    /**
     * Filled by JSONAsyncTask on its background thread and then handed to the adapter; the click
     * handlers index into it by row position.
     */
    ArrayList<Canciones> list;
    Mi_canciones_adapter adapter;
    ListView listView;
    int idUsuario,idCancion;
    private SharedPreferences prefs;
    /**
     * Row last chosen; it starts at 0 and is used to clear that row's playing mark when another
     * row is tapped and to set it to "si" when play is chosen.
     */
    int pocicionlista;
    /**
     * Written by the request tasks and the click handler: ogg is the audio URL from the play
     * check, statusCompra and mensaje hold the last response of either the play or the delete
     * task, and urlCheca and urlCompartir come from the tapped row.
     */
    String ogg,statusCompra,mensaje,urlCheca,urlCompartir;

    public MediaPlayer mp1;
    /**
     * isLoaded1 becomes true only from the prepared callback and gates togglePlaying; isPlaying is
     * what the lifecycle methods and selectOption check before stopping.
     */
    public boolean isLoaded1;
    public boolean isPlaying;
    /**
     * Acts as a two-step switch for songDownload: 0 means the file still has to be fetched, any
     * larger value means it is on disk and playback can be set up.
     */
    public int nCurrentDownload;
    /**
     * Byte counters of the download; downloadedSize is set to zero only here, so it keeps adding
     * across plays, and totalSize takes the content length, which HttpURLConnection reports as -1
     * when unknown.
     */
    public int downloadedSize = 0;
    public int totalSize = 0;
    public File file_pista;
    public String tmpFilename_pista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mysongs);
        list=new ArrayList<Canciones>();
        prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        // 0 is the default when no user id was saved, and that value still goes into the list
        // request below.
        idUsuario = prefs.getInt("idUsuario", 0);

        llNoCanciones = (LinearLayout) findViewById(R.id.llNoCanciones);
        listView = (ListView) findViewById(R.id.list_mysongs);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            //OnClick: asignar servicio a un item de listview
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The bounds check matters because a reload after a delete can leave the list
                // shorter than the old position.
                if (pocicionlista < list.size())
                    list.get(pocicionlista).setReproduciendo("no");
                adapter.notifyDataSetChanged();
                pocicionlista = position;
                // The dialog actions read these three fields later, so they must be set before
                // selectOption opens the dialog.
                idCancion= list.get(position).getIdcancion();
                urlCheca= list.get(position).getUrlchecking();
                urlCompartir= list.get(position).getUrlcompartir();
                selectOption(list.get(position).getTitulo());

            }
        });

        // Initial load; the list stays empty and no adapter exists until this task's onPostExecute
        // runs.
        new JSONAsyncTask().execute("http://songservice.example/services2/?metodo=listarmiscancionesenviadas&idusuario=" + idUsuario);
    }
    @Override
    protected void onDestroy()
    {
        // Same stop sequence as onPause and onStop; once one of them has run, isPlaying is false
        // and the later ones skip it.
        super.onDestroy();
        if(isPlaying){
            if (mp1 != null)
                mp1.stop();
            onStopSong();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen halts audio here; onStopSong itself only clears the flag.
        if(isPlaying){
            if (mp1 != null)
                mp1.stop();
            onStopSong();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if(isPlaying){
            if (mp1 != null)
                mp1.stop();
            onStopSong();
        }
    }

    private void selectOption(String titulo) {
        // Any running song is stopped before the menu opens, so choosing play always begins from a
        // stopped state.
        if(isPlaying) {
            if (mp1 != null)
                mp1.stop();
            onStopSong();
        }
        byte[] arrByteForSpanish = new byte[0];
        try {
            // The title's bytes are taken as ISO-8859-1 and rebuilt with the platform default
            // charset, and that result becomes the dialog title.
            arrByteForSpanish = titulo.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String strSpanish=new String(arrByteForSpanish);
        // The click handler matches on these exact strings, so a label changed here must be
        // changed in its branch too.
        final CharSequence[] options = { "Reproducir", "Enviar canción", "Eliminar canción", "Cancelar" };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(strSpanish);
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (options[item].equals("Reproducir")) {
                    // Marks the row as playing before the check request goes out; the mark is
                    // reset only when another row is tapped or the list is reloaded.
                    list.get(pocicionlista).setReproduciendo("si");
                    adapter.notifyDataSetChanged();
                    new JSONAsyncTaskReproducir().execute(urlCheca);

                }else if (options[item].equals("Enviar canción")) {
                    shareIt();

                } else if (options[item].equals("Eliminar canción")) {
                    MostrarOpcionesEliminar();

                } else if (options[item].equals("Cancelar")) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();

    }
    public void MostrarOpcionesEliminar() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Mi_lista_Compradas_Activity.this);
        // set title
        alertDialogBuilder.setTitle("Eliminar canción");
        // set dialog message
        alertDialogBuilder.setMessage("Seguro que quieres eliminar esta canción").setCancelable(false).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The request carries the stored idUsuario and the tapped row's idCancion as form
                // fields, built in JSONAsyncTaskEliminar.
                new JSONAsyncTaskEliminar().execute("http://songservice.example/services2/?metodo=eliminarcancion");

            }
        }).setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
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
     * Hands the tapped song's share URL, as plain text, to whichever app the user picks in the
     * system chooser.
     */
    private void shareIt() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, urlCompartir);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent,"Compartir en"));
    }
    /**
     * Called twice per play: first from the play task with nCurrentDownload at 0, which starts the
     * download off the UI thread, then from downloadFile on the UI thread after it increments the
     * counter, which leads to setupPlayback.
     */
    private void songDownload() {

        if (nCurrentDownload == 0) {
            // Network and file I/O run on this thread; ogg and tmpFilename_pista are read when run
            // executes, not when the thread is created.
            new Thread(new Runnable() {
                public void run() {
                    downloadFile(ogg, tmpFilename_pista);
                }
            }).start();
        } else setupPlayback();
    }
    private void setupPlayback() {

        // Without mounted external storage the file cannot be opened, so only an error toast is
        // shown.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            Trace("Enviroment" + getResources().getString(R.string.errorStorage));
        } else {
            // Same location downloadFile wrote to: the app-specific external files directory plus
            // the fixed track name.
            file_pista = new File(getExternalFilesDir(null), tmpFilename_pista);
            // Frees any earlier player before the reference is replaced.
            if (mp1 != null) mp1.release();
            mp1 = MediaPlayer.create(this, Uri.fromFile(file_pista));
            // MediaPlayer.create returns null when the file is not playable audio.
            if (mp1 == null) {
                Trace("MediaPlayer " + getResources().getString(R.string.errorPlaying));
                return;
            }
            // When prepared, the loaded flag is set and togglePlaying starts playback from a
            // freshly created player.
            mp1.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer player) {
                    isLoaded1 = true;
                    togglePlaying();
                }
            });
            mp1.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    Trace("MediaPlayer " + getResources().getString(R.string.errorPlaying));
                    // Returning false tells MediaPlayer the error was not handled, so it then
                    // calls the completion listener, which clears isPlaying.
                    return false;
                }
            });
            mp1.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The natural end of the song clears the flag, so the next selection or
                    // lifecycle exit does not try to stop it.
                    onStopSong();
                }
            });

        }

    }
    /**
     * Does nothing until isLoaded1 is true. When playing it stops; otherwise it releases the
     * current player and creates a new one from file_pista before starting it.
     */
    private void togglePlaying() {

        if (isLoaded1) {
            if (isPlaying) {
                if (mp1 != null) mp1.stop();
                onStopSong();
            } else {
                if (mp1 != null) mp1.release();
                mp1 = MediaPlayer.create(this, Uri.fromFile(file_pista));
                if (mp1 != null) mp1.start();
                onPlaySong();
            }
        }
    }
    /**
     * These two only flip isPlaying; they touch neither the player nor the list marks.
     */
    private void onPlaySong() {
        isPlaying = true;
    }

    //Stop reproduction
    private void onStopSong() {
        isPlaying=false;
    }
    /**
     * Runs on the worker thread. It streams the response body into the named file in app external
     * storage, overwriting any earlier file, then returns to the UI thread to advance the download
     * step. Any failure is reported only as a toast, so nCurrentDownload stays at 0 and playback
     * does not start.
     */
    private void downloadFile(String dwnload_file_path, String temporalFilename) {
        try {
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                Trace("Storage" + getResources().getString(R.string.errorStorage));
                return;
            }
            URL url = new URL(dwnload_file_path);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.connect();
            File file = new File(getExternalFilesDir(null), temporalFilename);
            FileOutputStream fileOutput = new FileOutputStream(file);
            InputStream inputStream = urlConnection.getInputStream();
            // Stored for reference only; the copy loop below does not depend on it.
            totalSize = urlConnection.getContentLength();
            byte[] buffer = new byte[1024];
            int bufferLength = 0;
            // read returns -1 at end of stream; a 2500-byte body with this 1024-byte buffer is
            // written as 1024, 1024 and 452 bytes.
            while ((bufferLength = inputStream.read(buffer)) > 0) {
                fileOutput.write(buffer, 0, bufferLength);
                downloadedSize += bufferLength;
            }
            fileOutput.close();
            // Advancing on the UI thread keeps the nCurrentDownload change and player setup on the
            // same thread as the lifecycle methods that read the playback state.
            runOnUiThread(new Runnable() {
                public void run() {
                    nCurrentDownload++;
                    songDownload();
                }
            });
        } catch (MalformedURLException e1) {
            Trace("Lo sentimos hubo un error. Por favor intente mas tarde");

        } catch (IOException e1) {
            Trace("Lo sentimos hubo un error: Por favor intente mas tarde");

        } catch (Exception e) {
            Trace(getResources().getString(R.string.errorLoading));
        }
    }
    /**
     * Posts the toast through runOnUiThread, so worker threads and async tasks can all report
     * errors through it.
     */
    private void Trace(final String err) {

        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(Mi_lista_Compradas_Activity.this, err, Toast.LENGTH_LONG).show();
            }
        });
    }
    /**
     * Asks the song's check URL whether it can be played; on a success status it stores the audio
     * URL in ogg and starts the download.
     */
    public class JSONAsyncTaskReproducir extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {

            try {

                HttpPost httppost = new HttpPost(urls[0]);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    String data = EntityUtils.toString(entity);


                    // Parsing starts at the first '{': for a body "ab{...}" it starts at index 2.
                    // With no brace indexOf gives -1, Math.max turns that into 0, the whole body
                    // is tried and the JSONException makes the task return false.
                    JSONObject jsono = new JSONObject(data.substring(Math.max(data.indexOf("{"), 0), data.length()));

                        statusCompra = jsono.getString("status");
                        mensaje = jsono.getString("mensaje");
                        // A missing key throws JSONException, so all three keys must be present
                        // for the task to report success.
                        ogg = jsono.getString("ogg");

                    return true;
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Reached on a non-200 status or any of the caught exceptions.
            return false;
        }

        protected void onPostExecute(Boolean result) {
            try{
                if (result) {

                    // Only the literal status "success" starts playback; any other status shows an
                    // error toast.
                    if (statusCompra.equals("success")) {

                        // Resetting these sets up the two-step flow: download first, then
                        // setupPlayback, which marks the track loaded only after preparation.
                        isLoaded1 = false;
                            nCurrentDownload = 0;
                            // A fixed name means each play overwrites the previous track file.
                            tmpFilename_pista = "serenata_pista.ogg";

                            songDownload();


                    }else{
                        Trace("Error al obtener cancion");

                    }

                }
            }catch (Exception e){}

        }

    }
    /**
     * Posts the delete request; its success word is "correcto", unlike the play check's "success".
     */
    public class JSONAsyncTaskEliminar extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {

            try {
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("idusuario", String.valueOf(idUsuario)));
                params.add(new BasicNameValuePair("idcancion", String.valueOf(idCancion)));

                HttpPost httppost = new HttpPost(urls[0]);
                // The form body, encoded as UTF-8, carries both ids; the method name travels in
                // the URL.
                httppost.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    String data = EntityUtils.toString(entity);


                    JSONObject jsono = new JSONObject(data.substring(Math.max(data.indexOf("{"), 0), data.length()));


                            statusCompra = jsono.getString("status");
                            mensaje = jsono.getString("mensaje");



                    // true only means a 200 response containing both keys; whether the song was
                    // deleted is decided from statusCompra in onPostExecute.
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
            try{
                if (result) {


                    if(statusCompra.equals("correcto")) {

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Mi_lista_Compradas_Activity.this);
                        // set title
                        alertDialogBuilder.setTitle("Listo");
                        // set dialog message
                        alertDialogBuilder
                                .setMessage("Canción eliminada")
                                .setCancelable(false)
                                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The whole list is rebuilt from the server, so the
                                        // removed song disappears only if the reload no longer
                                        // returns it.
                                        list.clear();
                                        adapter.notifyDataSetChanged();
                                        // The reload fills the list in the background: no adapter shows it meanwhile.
                                        listView.setAdapter(null);
                                        // Appends into the now empty list; onPostExecute attaches
                                        // a new adapter if entries come back.
                                        new JSONAsyncTask().execute("http://songservice.example/services2/?metodo=listarmiscancionesenviadas&idusuario=" + idUsuario);
                                        dialog.cancel();

                                    }
                                });
                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        // show it
                        alertDialog.show();

                    }else{

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Mi_lista_Compradas_Activity.this);
                        // set title
                        alertDialogBuilder.setTitle("Error");
                        // set dialog message
                        alertDialogBuilder
                                .setMessage("Canción no eliminada")
                                .setCancelable(false)
                                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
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
            }catch (Exception e){}

        }

    }
    /**
     * Loads the user's song list. Parsing runs in the background and appends straight into the
     * activity's list, so the adapter is created only afterwards, on the UI thread.
     */
    public class JSONAsyncTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {

            try {

                HttpPost httppost = new HttpPost(urls[0]);
                HttpClient httpclient = new DefaultHttpClient();
                HttpResponse response = httpclient.execute(httppost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    String data = EntityUtils.toString(entity);


                    JSONObject jsono = new JSONObject(data.substring(Math.max(data.indexOf("{"), 0), data.length()));

                    // The response must hold a miscanciones array; if it is missing, the
                    // JSONException makes the task return false and the no-songs panel shows.
                    JSONArray jarray = jsono.getJSONArray("miscanciones");

                        Log.v("dev", "index=" + jsono);
                        // Extract data from json and store into ArrayList as class objects
                    for (int i = 0; i < jarray.length(); i++) {
                        JSONObject object = jarray.getJSONObject(i);
                        Canciones canciones = new Canciones();
                        Log.v("dev", "index=" + object);
                        canciones.setIdcancion(object.getInt("idcancion"));
                        canciones.setTitulo(object.getString("titulo"));
                        canciones.setUrlchecking(object.getString("urlchecking"));
                        canciones.setUrlcompartir(object.getString("urlcompartir"));
                        // Every loaded song starts with its playing mark set to "no".
                        canciones.setReproduciendo("no");

                        // Entries added before a malformed object stay in the list even when a
                        // later getJSONObject or getInt throws and the task returns false.
                        list.add(canciones);
                    }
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
            try{
                // A failed request and an empty array both end with the no-songs panel visible;
                // only the failure also shows a toast.
                if (!result) {
                    llNoCanciones.setVisibility(View.VISIBLE);
                    Toast.makeText(getBaseContext(),"No hay canciones", Toast.LENGTH_LONG).show();

                } else {

                    if (list.size() != 0) {
                        llNoCanciones.setVisibility(View.INVISIBLE);
                        // A fresh adapter on each load, bound to the same list object the click
                        // handlers index into.
                        adapter = new Mi_canciones_adapter(getApplicationContext(), R.layout.list_adapter_mis_canciones, list);
                        listView.setAdapter(adapter);

                    } else {
                        llNoCanciones.setVisibility(View.VISIBLE);

                    }
                }
            }catch (Exception e){}

        }

    }

}
