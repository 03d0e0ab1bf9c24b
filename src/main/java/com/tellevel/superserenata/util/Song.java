/*
 * Plain record for one song entry, holding its id, name, person, date, preview and share URLs,
 * type and two display flags that SongAdapter reads.
 */
package com.tellevel.superserenata.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Song {

    public String idsong;
    public String songname;
    public String person;
    public String typeSong;
    public String date;
    public String urlpreview;
    public String urlcompartir;
    public boolean btnstatus;
    public boolean imgstatus;


    /**
     * The type argument comes last, after the two flags, although its field is declared earlier;
     * callers must pass it in that position.
     */
    public Song(String keysong, String namesong, String nameperson, String songdate, String url, String urlshare, boolean statusbtn, boolean statusimg, String tipocancion){
        idsong = keysong;
        songname  = namesong;
        person  = nameperson;
        date  = songdate;
        urlpreview = url;
        btnstatus = statusbtn;
        imgstatus = statusimg;
        urlcompartir = urlshare;
        typeSong = tipocancion;
    }

    public String GetSongIden(){
        return idsong;
    }

    public String GetSongName(){
        return songname;
    }

    public String GetPersonName(){
        return person;
    }

    public String GetSongDate(){
        return date;
    }

    public String GetUrlPreview(){
        return urlpreview;
    }

    public String GetUrlCompartir(){
        return urlcompartir;
    }

    public String GetTypeSong(){
        return typeSong;
    }

    public boolean GetBtnStatus(){
        return btnstatus;
    }

    public boolean GetImgStatus(){
        return imgstatus;
    }

    /**
     * Percent-decodes a parameter as UTF-8, turning "Mi%20canci%C3%B3n" into "Mi canción"; if the
     * charset were refused, the raw input is returned.
     */
    private String DecodeParam(String param){
        String decodedparam;
        try {
            decodedparam = URLDecoder.decode(param, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            decodedparam = param;
        }
        return decodedparam;
    }
}
