/*
 * Shows the user's sent songs, read as a JSON array string from the session, in a list backed by
 * SongAdapter, and lets one be played or shared. onCreate wires the views, builds the list through
 * InitSongAdapter and keeps the share modal hidden; the Facebook share button is shown and wired
 * only when the session login type is Facebook. ShareSong stores the chosen song's share URL in
 * urlacompartir and reveals the modal, whose buttons pass that URL to the system chooser or to a
 * Facebook app invite.
 */
package com.tellevel.superserenata;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.tellevel.superserenata.util.AlertMessage;
import com.tellevel.superserenata.util.SessionAppManager;
import com.tellevel.superserenata.util.Song;
import com.tellevel.superserenata.util.SongAdapter;
import com.facebook.FacebookSdk;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Enviados extends Activity {

    /**
     * Share URL of the song last picked through ShareSong; it starts empty, and both share actions
     * do nothing while it is empty.
     */
    private String urlacompartir;
    private ListView listSongs;

    /**
     * Parsed copy of the session's sent-songs JSON; it stays null when the session holds none.
     */
    public  JSONArray canciones;

    public int indexSong;

    /**
     * Rows shown in the list; ShareSong and PlaySong index into it, so their index must be within
     * its size.
     */
    private ArrayList<Song> songs;
    public SessionAppManager session;

    private ProgressDialog progress;
    private RelativeLayout sharemodal;
    private ImageButton sharefb,btnclosesharemodal,sharenormal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enviados);


        this.urlacompartir = "";
        this.session = new SessionAppManager(this);
        // The Facebook SDK is initialized and sharefb looked up only on this path, so sharefb
        // stays null for other login types.
        if(this.session.getTypeLogin().equals("Facebook")){
            FacebookSdk.sdkInitialize(this);
            this.sharefb = (ImageButton) findViewById(R.id.enviado_sharefacebook);
            this.sharefb.setVisibility(View.VISIBLE);

            this.sharefb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShareSongFB();
                }
            });
        }


        this.indexSong = -1;
        this.listSongs =  (ListView)findViewById(R.id.list_mysongssended);
        this.canciones = null;
        InitSongAdapter();

        this.sharemodal = (RelativeLayout) findViewById(R.id.enviado_sharemodal);
        // Stays hidden until ShareSong has picked a URL to share.
        this.sharemodal.setVisibility(View.INVISIBLE);
        this.sharenormal = (ImageButton)findViewById(R.id.enviado_normalshare);
        this.sharenormal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareIt();
            }
        });

        this.btnclosesharemodal = (ImageButton)findViewById(R.id.enviado_shareclose);
        this.btnclosesharemodal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing only hides the modal; urlacompartir keeps the last URL.
                sharemodal.setVisibility(View.INVISIBLE);
            }
        });


    }


    /**
     * Rebuilds songs from the session's JSON string and attaches a fresh SongAdapter; each entry
     * needs idcancion, titulo, fecha, urlchecking and urlcompartir as strings. A null string or an
     * empty array such as "[]" yields one placeholder row with id "0", while a JSONException ends
     * parsing and keeps only the rows added before it.
     */
    public  void InitSongAdapter() {

        this.songs = new ArrayList<>();


        if (this.session.getCancionesEnviadas() != null) {
            try {
                this.canciones = new JSONArray(this.session.getCancionesEnviadas());

                if (this.canciones.length() == 0) {

                    this.songs.add(new Song("0", "No se encontraron registros", "", "", "", "",false,false,"enviada"));

                } else {

                    for (int i = 0; i < this.canciones.length(); i++) {
                        JSONObject cancion = this.canciones.getJSONObject(i);

                        this.songs.add(new Song(cancion.getString("idcancion"),
                                cancion.getString("titulo"),
                                "",
                                cancion.getString("fecha"),
                                cancion.getString("urlchecking"),
                                cancion.getString("urlcompartir"),
                                true,true,"enviada"));
                    }
                }

            } catch (JSONException e1) {

            }

        } else {
            this.songs.add(new Song("0", "No se encontraron registros", "", "", "", "",false,false,"enviada"));
        }

        // The list is empty only when parsing failed before the first row was added, and then no
        // adapter is set.
        if (songs.size() > 0) {
            SongAdapter adapter = new SongAdapter(Enviados.this, this.songs);
            this.listSongs.setAdapter(adapter);

            this.listSongs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                }
            });
        }
    }



    /**
     * Sends urlacompartir as plain text through the system chooser so the user picks the target
     * app.
     */
    private  void shareIt() {

        if(!this.urlacompartir.isEmpty()){
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, this.urlacompartir);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, "Compartir en"));

        }
    }

    /**
     * Builds a Facebook app invite whose app link is urlacompartir with a fixed preview image;
     * when canShow reports the dialog unavailable, nothing happens.
     */
    public  void ShareSongFB(){


        if(!this.urlacompartir.isEmpty()){
            String appLinkUrl,previewImageUrl ;


            appLinkUrl = this.urlacompartir;
            previewImageUrl = "http://app.example/img/share/preview-home%20-%20copia.png";

            if (AppInviteDialog.canShow()) {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(appLinkUrl)
                        .setPreviewImageUrl(previewImageUrl)
                        .build();


                AppInviteDialog.show(this, content);
            }
        }
    }

    /**
     * Any non-null id passes, including the placeholder row's "0"; a null id shows an info alert
     * instead of the modal.
     */
    public void ShareSong(int index){
        if(this.songs.get(index).GetSongIden() != null ){
            this.urlacompartir = this.songs.get(index).GetUrlCompartir();
            this.sharemodal.setVisibility(View.VISIBLE);

        }else{
            AlertMessage alert = new AlertMessage("Info","No se Encontro Datos de la Canción",this);
            alert.ShowAlert();
        }

    }

    /**
     * MusicPlayer receives the song id under idcancion and the source tag enviadas under from.
     */
    public void PlaySong(int index){
        if(this.songs.get(index).GetSongIden() != null ){
            String key  = this.songs.get(index).GetSongIden();

            Intent intent = new Intent(Enviados.this,MusicPlayer.class);

            intent.putExtra("idcancion",key);
            intent.putExtra("from","enviadas");
            startActivity(intent);
        }else{
            AlertMessage alert = new AlertMessage("Info","No se Encontro Datos de la Canción",this);
            alert.ShowAlert();
        }
    }



    @Override
    public void onBackPressed(){
        // Back always goes to Home rather than the previous screen, and finish removes this
        // activity from the stack.
        Intent intent = new Intent(Enviados.this, Home.class);
        startActivity(intent);

        finish();
    }


}
