// Stand-in for androidx.core.content.ContextCompat (androidx is not served by the registries
// here). Only checkSelfPermission, which the platform itself answers.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // androidx throws on null permission; not here.
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
