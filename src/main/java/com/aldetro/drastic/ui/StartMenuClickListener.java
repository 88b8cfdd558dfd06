package com.aldetro.drastic.ui;

import android.content.DialogInterface;

/**
 * Handles the start menu; any index other than 1 or 2 loads the defaults.
 */
class StartMenuClickListener implements DialogInterface.OnClickListener {
  final StartMenuRunnable startMenu;

  StartMenuClickListener(StartMenuRunnable sm) {
    startMenu = sm;
  }

  public void onClick(DialogInterface dialog, int item) {
    switch (item) {
      case 1:
        // Index 1 is the saved config when one exists, so !saved chooses the matching flag.
        startMenu.tv.reloadState(!startMenu.saved);
        break;
      case 2:
        startMenu.tv.reloadState(true);
        break;
      default:
        startMenu.tv.resetLayout();
        break;
    }
    dialog.dismiss();
  }
}
