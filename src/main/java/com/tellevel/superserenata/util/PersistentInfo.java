/*
 * Stores string values as small files in the app's private files directory, one file per key named
 * key plus ".txt". SetKey writes a value, GetKeyValue reads it back and isKeyExists checks whether
 * the file is present, so callers can test for a key before reading it.
 */
package com.tellevel.superserenata.util;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PersistentInfo {
    String key;
    String value;
    public void PersistentInfo(){
        key="";
        value="";

    }

    public boolean SetKey(String key, String value, Context context){
        File file;
        boolean result;
        try {
            // Opening the stream truncates any existing file, so writing the same key again
            // overwrites its old value.
            file = new File(context.getFilesDir(), key+".txt");
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(value.getBytes());
            stream.flush();
            stream.close();
            result=true;
        } catch (IOException e) {
            e.printStackTrace();
            result=false;
        }
        return result;
    }

    public String GetKeyValue(String key, Context context){
        File file;
        // Returned unchanged when the file is missing or unreadable, so an absent key reads the
        // same as an empty stored value.
        String ret = "";
        try {
            file = new File(context.getFilesDir(), key+".txt");
            InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            // Lines are appended with no separator, so a stored "a\nb" comes back as "ab".
            while ( (receiveString = bufferedReader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }

            bufferedReader.close();
            inputStream.close();
            ret = stringBuilder.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public boolean isKeyExists(String key, Context context){
        boolean result;
        result=false;
        File file;
        file = new File(context.getFilesDir(), key+".txt");
        if(file.exists() == true){
            result=true;
        }
        return result;

    }
}
