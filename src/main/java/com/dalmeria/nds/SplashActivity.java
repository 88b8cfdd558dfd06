/*
 * After the DataUtils.init call in doUnzip, the app creates a game folder under external storage,
 * encodes it as an "/fp"-prefixed path, and merges that path into the set of game paths kept in
 * shared preferences. Starting the game opens another activity by class name, in a new task.
 */
package com.dalmeria.nds;

import android.content.Intent;
import android.content.SharedPreferences;

import com.dalmeria.core.BaseActivity;
import com.dalmeria.core.DataUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class SplashActivity extends BaseActivity {

    private void initDrasticFsPrefs() {
        // 在外置存储创建游戏目录：/storage/emulated/0/Android/data/<包名>/files/game
        String gamePathRel = "Android/data/" + getPackageName() + "/files/game";
        File gameDir = new File("/storage/emulated/0", gamePathRel);
        gameDir.mkdirs();

        // 生成 Drastic 虚拟路径：/fp<len><parentPath>/<path>
        String drasticPath = toDrasticFilePath("/storage/emulated/0", gamePathRel);

        SharedPreferences sp = getSharedPreferences("_Dra$t1c_FS$_", MODE_PRIVATE);
        Set<String> existing = sp.getStringSet("_GamesPaths", null);
        // The path is merged into a new set because the set returned by getStringSet must not be
        // changed in place.
        Set<String> merged = new HashSet<String>();
        if (existing != null) {
            merged.addAll(existing);
        }
        boolean added = merged.add(drasticPath);
        // The set is only written when the path is new or the key is absent, and commit writes it
        // synchronously.
        if (added || !sp.contains("_GamesPaths")) {
            sp.edit().putStringSet("_GamesPaths", merged).commit();
        }
    }

    private static String stripLeadingSlash(String path) {
        String p = path;
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static String stripTrailingSlash(String path) {
        String p = path;
        // The length check keeps a lone "/" unchanged.
        while (p.endsWith("/") && p.length() > 1) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private static String toDrasticFilePath(String parentPath, String path) {
        String parent = stripTrailingSlash(parentPath);
        String child = stripLeadingSlash(path);
        // For example, the parent "/storage/emulated/0" has length 19 and gives
        // "/fp19/storage/emulated/0/Android/data/<package>/files/game".
        return "/fp" + parent.length() + parent + "/" + child;
    }

    @Override
    public void doStartGame() {
        Intent intent = new Intent();
        intent.setClassName(SplashActivity.this, "com.aldetro.drastic.DraSticActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void doUnzip() {
        DataUtils.init(this, "gdata.zip", "files/game", 3);
        initDrasticFsPrefs();
    }

    @Override
    public boolean needCheckPermission() {
        return false;
    }
}
