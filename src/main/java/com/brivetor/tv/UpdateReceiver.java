/*
 * Handles the status broadcast of a package install session. When the system asks for user
 * confirmation, it launches the confirmation screen it was handed; any other status except success
 * shows a failure toast, and success does nothing.
 */
package com.brivetor.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.widget.Toast;

/** Statut de la session PackageInstaller ouverte par Updater. */
public final class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context c, Intent intent) {
        // A broadcast without a status defaults to failure, so it shows the toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // Le système demande la confirmation de l'utilisateur : on ouvre son écran.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // Needed because the activity is started from a receiver's context, not from an
                // activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(confirm);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(c, "La mise à jour a échoué. Réessayez plus tard.", Toast.LENGTH_LONG).show();
        }
    }
}
