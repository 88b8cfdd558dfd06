/*
 * Shows the customizer's start menu as a list dialog whose picks go to a StartMenuClickListener;
 * CustomizerTV.onCreate runs it on the UI thread.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;

import com.aldetro.drastic.R;

class StartMenuRunnable implements Runnable {
  final CustomizerTV customizer;
  final Activity activity;
  final String[] options;
  /**
   * Tells the listener whether the entry at index 1 is the saved file rather than the backup.
   */
  final boolean saved;

  StartMenuRunnable(CustomizerTV customizer, Activity activity, String[] options, boolean saved) {
    this.customizer = customizer;
    this.activity = activity;
    this.options = options;
    this.saved = saved;
  }

  public void run() {
    AlertDialog.Builder confirm = new AlertDialog.Builder(activity);
    confirm
        .setTitle(activity.getResources().getString(R.string.str_editor_tv_start_msg))
        .setItems(options, new StartMenuClickListener(this));
    AlertDialog ad = confirm.create();
    ad.show();
  }
}
