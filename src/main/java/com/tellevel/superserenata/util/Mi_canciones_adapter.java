/*
 * Binds a list of Canciones to rows of the given layout, showing each title and a play or pause
 * icon. Rows are recycled: on first inflation a ViewHolder caching the two views is stored as the
 * row's tag, and later calls read it back instead of searching the view tree again.
 */
package com.tellevel.superserenata.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellevel.superserenata.Canciones;
import com.tellevel.superserenata.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class Mi_canciones_adapter extends ArrayAdapter<Canciones> {
    int Resource;
    LayoutInflater vi;
    /**
     * Reassigned on every getView call, so it only points at the holder of the row currently being
     * bound.
     */
    ViewHolder holder;
    ArrayList<Canciones> cancionesList;
    public Mi_canciones_adapter(Context context, int resource, ArrayList<Canciones> objects) {
        super(context, resource, objects);
        vi=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resource=resource;
        cancionesList = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if(v==null){
            holder = new ViewHolder();
            v=vi.inflate(Resource,null);
            holder.txtTitulo = (TextView)v.findViewById(R.id.txtTitulo);
            holder.imgLista = (ImageView)v.findViewById(R.id.imgLista);
            v.setTag(holder);
        }else{
            holder = (ViewHolder)v.getTag();
        }
        // A song whose getReproduciendo value is exactly "si" shows the pause icon; any other
        // value shows play.
        if(cancionesList.get(position).getReproduciendo().equals("si")){
            holder.imgLista.setImageResource(R.drawable.pausa);

        }else{
            holder.imgLista.setImageResource(R.drawable.play);

        }
        // Stays empty if the encoding is refused, and the row then shows an empty title.
        byte[] arrByteForSpanish = new byte[0];
        try {
            arrByteForSpanish = cancionesList.get(position).getTitulo().getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Decodes the ISO-8859-1 bytes again with the platform default charset.
        String strSpanish = new String(arrByteForSpanish);

        holder.txtTitulo.setText(strSpanish);

        return v;
    }

    static class ViewHolder{
        public TextView txtTitulo;
        public ImageView imgLista;
    }
}
