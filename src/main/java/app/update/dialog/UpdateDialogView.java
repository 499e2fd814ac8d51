/*
 * Builds an update dialog in code on a full-screen translucent overlay, from an UpdateInfo passed
 * to bind. The dialog has a title, a message, a hidden progress bar, and cancel and update
 * buttons. bind must run before anything reads updateInfo, because buildUi and the progress
 * callback both dereference it. While the view is attached to a window, it is registered with
 * UpdateUtils as a download listener. onProgress then swaps the buttons for the progress bar and
 * download tips, and onComplete sets the flag that UpdateActivity checks when it resumes.
 */
package app.update.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.update.bean.UpdateInfo;
import app.update.util.ReflectUtils;
import app.update.util.UpdateUtils;

import java.util.IllegalFormatException;

/**
 * Receives download events through UpdateUtils.DownloadListener; those callbacks are only
 * delivered while the view is attached.
 */
public class UpdateDialogView extends RelativeLayout implements UpdateUtils.DownloadListener {
    private TextView titleView;
    private TextView messageView;
    private ProgressBar progressBar;
    /**
     * Stays null until bind is called; buildUi, the update button and onProgress all read it
     * without a null check.
     */
    private UpdateInfo updateInfo;
    private LinearLayout buttonLayout;

    public UpdateDialogView(Context context) {
        super(context);
        // The ARGB value has alpha 0x88, so it gives a half-transparent black scrim behind the
        // dialog.
        setBackgroundColor(Color.parseColor("#88000000"));
        setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel; for example, 30dp at density 2.75
     * gives 82.5 + 0.5 = 83.0, so 83px.
     */
    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Builds this view, which holds the dialog column; the dialog holds the grey container (title,
     * message, progress bar) followed by the button row.
     */
    private void buildUi() {
        LinearLayout dialog = new LinearLayout(getContext());
        // Gives the view a non-default id derived from its hash code.
        dialog.setId(dialog.hashCode());
        dialog.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        int deviceWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        int deviceHeight = getContext().getResources().getDisplayMetrics().heightPixels;
        // In landscape each side margin is a quarter of the width, so the dialog fills the middle
        // half: a 2400px-wide screen gives 600px per side and a 1200px dialog. In portrait each
        // margin is a fixed 30dp.
        if (deviceWidth > deviceHeight) {
            params.leftMargin = deviceWidth / 4;
            params.rightMargin = deviceWidth / 4;
        } else {
            params.leftMargin = dpToPx(getContext(), 30);
            params.rightMargin = dpToPx(getContext(), 30);
        }
        params.addRule(CENTER_IN_PARENT);
        addView(dialog, params);

        LinearLayout container = new LinearLayout(getContext());
        container.setId(container.hashCode());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.parseColor("#686a62"));
        container.setPadding(0, dpToPx(getContext(), 5), 0, dpToPx(getContext(), 20));
        dialog.addView(container, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(getContext());
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setText("更新游戏");
        titleView.setBackgroundColor(Color.parseColor("#4c4e48"));
        titleView.setPadding(dpToPx(getContext(), 13), dpToPx(getContext(), 8), dpToPx(getContext(), 13), dpToPx(getContext(), 8));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(titleView, tlp);

        messageView = new TextView(getContext());
        messageView.setTextColor(Color.WHITE);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // The extra line spacing is passed in pixels, converted from 6dp, with a multiplier of 1.
        messageView.setLineSpacing(dpToPx(getContext(), 6), 1f);
        messageView.setText(updateInfo.getMessage());
        messageView.setPadding(dpToPx(getContext(), 13), dpToPx(getContext(), 20), dpToPx(getContext(), 13), 0);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        container.addView(messageView, mlp);

        /** progress view **/
        progressBar = new ProgressBar(getContext());
        // Lets a code-created ProgressBar show determinate progress
        ReflectUtils.setFieldValue(progressBar, "mOnlyIndeterminate", false);
        // The max of 100 and progress of 50 are placeholders; onProgress replaces both before the
        // bar is first shown.
        progressBar.setIndeterminate(false);
        progressBar.setMinimumHeight(dpToPx(getContext(), 8));
        progressBar.setMax(100);
        progressBar.setProgress(50);

        GradientDrawable trackDrawable = new GradientDrawable();
        trackDrawable.setColor(Color.parseColor("#11534f"));

        GradientDrawable fillDrawable = new GradientDrawable();
        fillDrawable.setColor(Color.parseColor("#24d3d0"));

        Drawable progressLayers[] = new Drawable[2];
        progressLayers[0] = trackDrawable;
        // ProgressBar sets the ClipDrawable's level from progress, so the bright layer is revealed
        // from the left in proportion to progress over max.
        progressLayers[1] = new ClipDrawable(fillDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        LayerDrawable progressDrawable = new LayerDrawable(progressLayers);
        // These ids let ProgressBar find the background and progress layers inside the
        // LayerDrawable.
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.progress);

        progressBar.setProgressDrawable(progressDrawable);
        // GONE takes no layout space, so the dialog shows no gap until a download reports
        // progress.
        progressBar.setVisibility(View.GONE);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(getContext(), 12));
        plp.topMargin = dpToPx(getContext(), 20);
        plp.leftMargin = dpToPx(getContext(), 13);
        plp.rightMargin = dpToPx(getContext(), 13);
        container.addView(progressBar, plp);


        // Added to the dialog rather than the grey container, so the buttons sit 8dp below the
        // panel and are aligned to the right.
        buttonLayout = new LinearLayout(getContext());
        buttonLayout.setId(buttonLayout.hashCode());
        buttonLayout.setGravity(Gravity.RIGHT);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.topMargin = dpToPx(getContext(), 8);
        dialog.addView(buttonLayout, hlp);

        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.getPaint().setColor(Color.parseColor("#083f3e"));
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);

        // Drawn above the filled layer, this stroke-only paint gives each button an outlined look.
        ShapeDrawable strokeShapeDrawable = new ShapeDrawable();
        strokeShapeDrawable.getPaint().setColor(Color.parseColor("#24d3d0"));
        strokeShapeDrawable.getPaint().setStyle(Paint.Style.STROKE);

        Drawable drawableArray[] = new Drawable[2];
        drawableArray[0] = shapeDrawable;
        drawableArray[1] = strokeShapeDrawable;

        LayerDrawable bgDrawable = new LayerDrawable(drawableArray);
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.progress);

        // 120dp by 40dp; this one params object is passed to both buttons.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dpToPx(getContext(), 120), dpToPx(getContext(), 40));
        TextView cancelButton = new TextView(getContext());
        cancelButton.setTextColor(Color.parseColor("#24d3d0"));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        cancelButton.setText("取消");
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setBackgroundDrawable(bgDrawable);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the hosting Activity through dismiss, and does nothing if the
                // context is not an Activity.
                dismiss();
            }
        });

        buttonLayout.addView(cancelButton, buttonParams);
        TextView updateButton = new TextView(getContext());
        updateButton.setTextColor(Color.parseColor("#24d3d0"));
        updateButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        updateButton.setText("更新");
        updateButton.setGravity(Gravity.CENTER);
        updateButton.setBackgroundDrawable(bgDrawable);

        buttonParams.leftMargin = dpToPx(getContext(), 5);
        buttonLayout.addView(updateButton, buttonParams);
        updateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The browser is used only when the APK URL is empty and the web URL is not. Every
                // other case, including both being empty, goes to installApk with the download
                // target.
                if (TextUtils.isEmpty(updateInfo.getApkUrl()) && !TextUtils.isEmpty(updateInfo.getWebUrl())) {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // This flag lets startActivity work even when the view's context is not an
                        // Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(updateInfo.getWebUrl().trim()));
                        getContext().startActivity(intent);
                    } catch (Exception e) {
                        // A failure here, such as no app handling the URL, is only logged, and the
                        // dialog stays open.
                        e.printStackTrace();
                    }

                } else {
                    UpdateUtils.installApk(getContext(), updateInfo.getDownloadTarget());
                }
            }
        });
    }

    private void dismiss() {
        Context context = getContext();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * post moves the work onto the UI thread, since views may only be changed there. Byte counts
     * go straight into max and progress; for example, 5,000,000 of 20,000,000 shows a quarter-full
     * bar.
     */
    @Override
    public void onProgress(final long total, final long done) {
        post(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setMax((int) total);
                    progressBar.setProgress((int) done);
                }
                if (buttonLayout != null) {
                    // Hiding the button row removes cancel and update while a download is running.
                    buttonLayout.setVisibility(View.GONE);
                }
                if (titleView != null) {
                    titleView.setText("下载中...请勿退出当前页面");
                }
                if (messageView != null) {
                    // Custom tips replace this default. Either one is used as a format string with
                    // the app name as its argument, so the tips may contain %s to show the name;
                    // tips that are no valid format, such as "100%", are shown as written.
                    String downloadingInfo = "Tips：安装APP后，搜索需要更新的游戏名，点击详情页中的【更新】按钮，即可更新到最新版本。";
                    if(!TextUtils.isEmpty(updateInfo.getDownloadTips())) {
                        downloadingInfo = updateInfo.getDownloadTips();
                    }
                    try {
                        messageView.setText(String.format(downloadingInfo,updateInfo.getAppName()));
                    } catch (IllegalFormatException e) {
                        messageView.setText(downloadingInfo);
                    }
                }
            }
        });
    }

    /**
     * Nothing is done on start; the UI changes only with the first progress report.
     */
    @Override
    public void onStart(String from) {

    }

    /**
     * Each call drops all existing child views and rebuilds them from the new info.
     */
    public void bind(UpdateInfo updateInfo) {
        this.updateInfo = updateInfo;
        removeAllViews();
        buildUi();
    }
    /**
     * Set by onComplete and never reset, so once true it stays true for this view.
     */
    private boolean finished;
    public boolean isFinished() {
        return finished;
    }
    @Override
    public void onComplete(String filePath) {
        // Only records completion; the host activity closes on its next onResume.
        finished = true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is tied to window attachment, so the listener is removed when the view
        // leaves the window.
        UpdateUtils.registerListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        UpdateUtils.unregisterListener(this);
    }
}
