/*
 * Builds a list row for each Song, showing its name and wiring its play and send buttons to the
 * hosting activity. The song's type picks the target: "pendiente" routes to Mysongs for play and
 * send, and any other type routes to Enviados for play and share, with "enviada" also relabelling
 * the send button. The two status flags can hide the icon area or both buttons.
 */
package com.tellevel.superserenata.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellevel.superserenata.Enviados;
import com.tellevel.superserenata.Mysongs;
import com.tellevel.superserenata.R;

import java.util.ArrayList;

public class SongAdapter extends BaseAdapter{

    ArrayList<Song> songs;
    Context context;

    public SongAdapter(Context mcontext, ArrayList<Song> songitems){
        context=mcontext;
        songs=songitems;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the Song object at it.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Song item = songs.get(position);
        // A new row is inflated on every call and convertView is ignored, so no row state carries
        // over between positions.
        View view = LayoutInflater.from(context).inflate(R.layout.itemsong, null);

        TextView txtSongTitle = (TextView) view.findViewById(R.id.itemsong_songname);
        txtSongTitle.setText(item.GetSongName());

        Button btnSend = (Button) view.findViewById(R.id.itemsong_btnsend);
        Button btnPlay = (Button) view.findViewById(R.id.itemsong_btnplay);



        // Only changes the label; click handling below is chosen by the "pendiente" check, so an
        // "enviada" song gets the Enviados handlers.
        if (item.GetTypeSong().equals("enviada")){
            btnSend.setText("COMPARTIR");
            btnSend.setTextSize(10);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.itemsong_icon);

        // INVISIBLE keeps the icon's space in the layout, so the text stays aligned with rows that
        // show the icon.
        if (!item.GetImgStatus()){
            RelativeLayout layouticon = (RelativeLayout) view.findViewById(R.id.item_layout_icon);
            layouticon.setVisibility(View.INVISIBLE);
            icon.setVisibility(View.INVISIBLE);
        }

        if (item.GetBtnStatus()){
            if (item.GetTypeSong().equals("pendiente")) {
                // The handlers capture the final position and call back only when the context is
                // the matching activity; in any other host a click does nothing.
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof Mysongs) {
                            ((Mysongs) context).PlaySong(position);
                        }
                    }
                });

                btnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof Mysongs) {
                            ((Mysongs) context).SendSong(position);
                        }
                    }
                });
            }else{
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof Enviados) {
                            ((Enviados) context).PlaySong(position);
                        }
                    }
                });

                btnSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (context instanceof Enviados) {
                            ((Enviados) context).ShareSong(position);
                        }
                    }
                });

            }
        }else{
            // With the flag off, no listeners are attached and both buttons stay hidden but still
            // take up space.
            btnPlay.setVisibility(View.INVISIBLE);
            btnSend.setVisibility(View.INVISIBLE);
        }

        return view;
    }

}
