/*
 * Work done for an activity of the update screen just before it finishes.
 */
package app.update.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class ActivityUtils {

    private ActivityUtils() {}

    /**
     * Hides the soft keyboard, if a view of the activity's window holds focus, so that it does not
     * stay on screen over whatever the activity returns to.
     */
    public static void onFinish(Activity activity) {
        View focused = activity.getCurrentFocus();
        if (focused == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
