/*
 * Wraps an AlertDialog with the given title and message and one neutral "Ok" button that closes
 * it; each ShowAlert call builds and shows a new dialog.
 */
package com.tellevel.superserenata.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a title and a message in an AlertDialog with a single OK button.
 */
public class AlertMessage {
    String title;
    String message;
    Context context;

    public AlertMessage(String title, String message, Context context){
        this.title = title;
        this.message = message;
        this.context = context;
    }

    public void ShowAlert(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // Not cancelable, so back or an outside tap leaves it open and only the button closes it.
        alertDialogBuilder
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
