/*
 * Keeps the signed-in user's session in a private SharedPreferences file. Login records identity
 * and resets the song counters, getters read single values with fallback defaults, setters update
 * one value each, and ClearSessionData wipes everything. All writes go through one editor created
 * in the constructor, and each write commits synchronously, so values are on disk when the call
 * returns.
 */
package com.tellevel.superserenata.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionAppManager {

    private static final String IS_LOGIN = "IsLogin";

    public static final String KEY_ID = "Iden";
    public static final String KEY_NAME = "Name";
    public static final String KEY_EMAIL = "Email";
    public static final String KEY_TYPE_LOG = "TipoLogin";
    public static final String KEY_IMAGE = "Avatar";
    public static final String KEY_RESTANTES = "Restantes";
    public static final String KEY_PENDIENTES = "Pendientes";
    public static final String KEY_TOTALPENDIENTES = "TotalPendientes";
    public static final String KEY_ENVIADAS = "Enviadas";
    public static final String KEY_TOTALENVIADAS = "TotalEnviadas";
    public static final String KEY_IS_SYNCHRONIZED = "Sincronizado";

    Context context;
    SharedPreferences pref;
    /**
     * Created once and reused by every write; changes staged on it are persisted by the commit at
     * the end of each method.
     */
    SharedPreferences.Editor editor;
    int PRIVATE_MODE = Context.MODE_PRIVATE;
    /**
     * Every instance opens the same preference file, so sessions created in different activities
     * see the same values.
     */
    private static final String PREF_NAME = "AndroidHivePref";



    public SessionAppManager(Context contextActivity){
        this.context = contextActivity;
        pref = this.context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }


    /**
     * Marks the user as logged in, resets the remaining count, both song lists and both totals,
     * and clears the synchronized flag, so a new login never carries the previous user's counters.
     */
    public void Login(String id, String name, String email, String tipologin, String avatar){
        // Storing login value as TRUE
        editor.putBoolean(IS_LOGIN, true);

        // Storing user data in pref
        editor.putString(KEY_ID, id);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_TYPE_LOG, tipologin);
        editor.putString(KEY_IMAGE, avatar);
        editor.putInt(KEY_RESTANTES, 0);
        editor.putString(KEY_ENVIADAS, "");
        editor.putInt(KEY_TOTALENVIADAS, 0);
        editor.putString(KEY_PENDIENTES, "");
        editor.putInt(KEY_TOTALPENDIENTES, 0);
        editor.putBoolean(KEY_IS_SYNCHRONIZED, false);


        // commit changes
        editor.commit();
    }

    public String getUserIden(){
        // Null when nobody has logged in or after ClearSessionData; the other string getters
        // behave the same way.
        return pref.getString(KEY_ID, null);
    }

    public String getTypeLogin(){
        return pref.getString(KEY_TYPE_LOG, null);
    }

    public String getUserName(){
        return pref.getString(KEY_NAME, null);
    }

    public String getUserEmail(){
        return pref.getString(KEY_EMAIL, null);
    }

    public String getUserAvatar(){
        return pref.getString(KEY_IMAGE, null);
    }

    public boolean isLogin(){
        // False until Login runs, and false again after ClearSessionData removes the flag.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public boolean isSynchronized(){
        return pref.getBoolean(KEY_IS_SYNCHRONIZED, false);
    }

    public int getRestantes(){
        // Counters default to 0 when absent.
        return pref.getInt(KEY_RESTANTES, 0);
    }

    public String getCancionesPendientes(){
        return pref.getString(KEY_PENDIENTES, null);
    }

    public int getTotalPendientes(){
        return pref.getInt(KEY_TOTALPENDIENTES, 0);
    }

    public String getCancionesEnviadas(){
       return pref.getString(KEY_ENVIADAS, null);
    }

    public int getTotalEnviadas(){
        return pref.getInt(KEY_TOTALENVIADAS, 0);
    }

    public void SetRestantes(int num){
        editor.putInt(KEY_RESTANTES,num);
        editor.commit();
    }

    public void SetCancionesPendientes(String data){
        editor.putString(KEY_PENDIENTES, data);
        editor.commit();
    }

    public void SetTotalPendientes(int num){
        editor.putInt(KEY_TOTALPENDIENTES, num);
        editor.commit();
    }

    public void SetCancionesEnviadas(String data){
        editor.putString(KEY_ENVIADAS, data);
        editor.commit();
    }

    public void SetTotalEnviadas(int num){
        editor.putInt(KEY_TOTALENVIADAS, num);
        editor.commit();
    }

    public void SetSincronizado(boolean status){
        editor.putBoolean(KEY_IS_SYNCHRONIZED, status);
        editor.commit();
    }

    public void ClearSessionData(){
        // Removes every key in the file, including the login flag, so isLogin then returns false.
        editor.clear();
        editor.commit();
    }

}
