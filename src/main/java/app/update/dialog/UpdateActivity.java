/*
 * Shows UpdateDialogView full screen for an UpdateInfo passed in the launching Intent, and closes
 * without showing anything if that extra is missing. Once the view reports a completed download,
 * the next onResume finishes the activity. Every finish goes through ActivityUtils.onFinish and
 * suppresses the exit animation.
 */
package app.update.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import app.update.bean.UpdateInfo;
import app.update.helper.ActivityUtils;

public class UpdateActivity extends Activity {

    /**
     * The same key is used by start to write the extra and by onCreate to read it.
     */
    private static final String EXTRA_NAME_UPDATE_INFO_BEAN = "EXTRA_NAME_UPDATE_INFO_BEAN";

    private UpdateDialogView dialog;

    public static void start(Context context, UpdateInfo update) {
        Intent intent = new Intent(context, UpdateActivity.class);
        intent.putExtra(EXTRA_NAME_UPDATE_INFO_BEAN, update);
        // NEW_TASK allows start to be called from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        // ActivityUtils is notified before the activity finishes.
        ActivityUtils.onFinish(this);
        super.finish();
        overridePendingTransition(0, 0);// 关闭退出动画
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UpdateInfo info = (UpdateInfo) getIntent().getSerializableExtra(EXTRA_NAME_UPDATE_INFO_BEAN);
        // Without info, bind would leave the view unbuilt, so the activity closes at once.
        if(info == null) {
            finish();
            return ;
        }
        dialog = new UpdateDialogView(this);
        dialog.bind(info);
        setContentView(dialog, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the download completes, returning to this activity closes it.
        if (dialog != null && dialog.isFinished()) {
            finish();
        }
    }

}
