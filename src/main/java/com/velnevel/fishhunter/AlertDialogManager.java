package com.velnevel.fishhunter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/*
 * Loads up the Alert Dialog Box. Can provide customization
 * according to need.
 * */
public class AlertDialogManager {

    /**
     * Shows a dialog whose only button, OK, closes it with no other action. Only whether status is
     * null matters, not its value.
     */
    public void showAlertDialog(Context context, String title, String message,
                                Boolean status) {
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .create();

        // Setting Dialog Title
        alertDialog.setTitle(title);

        // Setting Dialog Message
        alertDialog.setMessage(message);

        // Any non-null status, true or false, clears the icon.
        if (status != null)
            // Clearing alert dialog icon
            alertDialog
                    .setIcon(null);

        // Setting OK Button
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                    }
                });

        // Showing Alert Message
        alertDialog.show();
    }
}
