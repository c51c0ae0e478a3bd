// Stand-in for the launcher badge helper: hands on to ShortcutBadger.
package m4;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public final class c_2 {
    public static void d(Context context) {
        ShortcutBadger.removeCount(context);
    }
}
