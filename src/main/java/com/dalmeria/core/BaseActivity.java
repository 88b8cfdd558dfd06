/*
 * Runs the subclass's unpack and launch steps, behind a request for storage permission when
 * needCheckPermission asks for one. start runs either straight from onCreate or from the
 * permission callback, never both in one pass.
 */
package com.dalmeria.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's start: asks for storage access when the subclass needs it, unpacks the bundled data,
 * starts the game front end and closes.
 */
public abstract class BaseActivity extends Activity {

    private static final int PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (needCheckPermission()
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, PERMISSION_REQUEST);
            return;
        }
        start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            // start runs whether the permission was granted or refused.
            start();
        }
    }

    private void start() {
        // The data is unpacked before the game starts; finish then closes this screen, so Back
        // does not return to it.
        doUnzip();
        doStartGame();
        finish();
    }

    public abstract void doStartGame();

    public abstract void doUnzip();

    public abstract boolean needCheckPermission();
}
