/*
 * Opens a developer dialog for switching the API environment. promptUser asks for a code, and only
 * an exact match opens selectEnvironment. selectEnvironment lists four environments with the
 * current one preselected. Choosing one stores it through ApiConstants.Services and logs out.
 */
package com.veltedor.MyAppUI.Login;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.veltedor.MyAppAPI.ApiConstants;
import com.veltedor.MyAppAPI.Managers.LoginManager;

class SelectApiEnvironment {
    static void promptUser(final Activity activity) {
        final EditText textCode = new EditText(activity);
        new android.support.v7.app.AlertDialog.Builder(activity)
                .setTitle("Enter Code")
                .setMessage("Please enter the security code.")
                .setView(textCode)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The comparison is exact and case-sensitive; a mismatch closes the dialog
                        // without any message.
                        if(!textCode.getText().toString().equals("YOUR_SECURITY_CODE")) {
                            return;
                        }

                        selectEnvironment(activity);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void selectEnvironment(final Activity activity) {
        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle("Please select the API to use. Current API is - " + ApiConstants.Services.getApiEnvironment());
        final String[] items = {
                "Production",
                "Staging",
                "Test",
                "MacDebug"};
        // The indexes follow the order of items; Production, and any unrecognized name, both
        // preselect index 0.
        int selection = 0;
        if(ApiConstants.Services.getApiEnvironment().equals("MacDebug")) {
            selection = 3;
        } else if(ApiConstants.Services.getApiEnvironment().equals("Test")) {
            selection = 2;
        } else if(ApiConstants.Services.getApiEnvironment().equals("Staging")) {
            selection = 1;
        }

        alert.setNegativeButton("Cancel", null);
        alert.setSingleChoiceItems(items, selection, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The choice takes effect on tap, with no confirmation; the dialog then closes.
                // Cancel leaves the environment unchanged.
                ApiConstants.Services.setApiEnvironment(items[which]);
                LoginManager.logOut();
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
