/*
 * Handles a pick in the start menu shown by StartMenuRunnable by reloading or resetting the layout
 * of the CustomizerTV it holds.
 */
package com.aldetro.drastic.ui;

import android.content.DialogInterface;

class StartMenuClickListener implements DialogInterface.OnClickListener {
  final StartMenuRunnable startMenu;

  StartMenuClickListener(StartMenuRunnable startMenu) {
    this.startMenu = startMenu;
  }

  public void onClick(DialogInterface dialog, int which) {
    switch (which) {
      case 1:
        // Index 1 is the saved file when saved is true and the backup otherwise, so the load flag
        // is the inverse of saved.
        startMenu.customizer.reloadState(!startMenu.saved);
        break;
      case 2:
        startMenu.customizer.reloadState(true);
        break;
      default:
        startMenu.customizer.resetLayout();
        break;
    }
    dialog.dismiss();
  }
}
