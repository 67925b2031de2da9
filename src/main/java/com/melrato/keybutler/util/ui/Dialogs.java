package com.melrato.keybutler.util.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.melrato.ble.quaretor.R;

/**
 * Plain dialogs.
 */
public class Dialogs {
    private Dialogs() {
    }

    /**
     * Shows title and message with one confirm button. onConfirm may be null: the button then
     * only closes the dialog.
     */
    public static void showConfirmDialog(FragmentActivity activity, String title, String message,
                                         DialogInterface.OnClickListener onConfirm) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, onConfirm)
                .show();
    }
}
