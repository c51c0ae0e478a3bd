// Stand-in for the support library's permission helper: hands on to androidx.core's ActivityCompat.
package n;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public final class a_2 {
    public static void k(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
