/*
 * Static helpers for Android screens: hiding the soft keyboard, checking external storage,
 * building and closing a progress dialog that can cancel an AsyncTask, finding a running service
 * by class name, and making a color opaque. The static mProgressDialog holds the most recently
 * built dialog until closeProgressDialog clears it, so showing, closing and the delayed close all
 * act on that one shared dialog. getInstance caches the first Context it is given, and
 * hideSoftInput is the only member that uses it.
 */
package com.veldelor.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

public class Utils {

    private static Utils instance = null;

    private Context context;

    // Progress Dialog
    protected static ProgressDialog mProgressDialog;

    public static synchronized Utils getInstance(Context context) {
        // Later calls return the first instance, whatever Context they pass.
        if (instance == null)
            instance = new Utils(context);
        return instance;
    }

    public Utils(Context context) {
        super();
        this.context = context;
    }

    public void hideSoftInput() {
        InputMethodManager im = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The stored Context must be an Activity with a focused view, or the cast or the
        // getCurrentFocus() chain throws.
        im.hideSoftInputFromWindow(((Activity) context).getCurrentFocus()
                .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static boolean isSDCardExist() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }


    public static boolean isSDCardFull() {
        String strSDPath = Environment.getExternalStorageDirectory().toString();
        // An empty path counts as full.
        if ("".equals(strSDPath))
            return true;
        Log.d("", "path ******** " + strSDPath);
        StatFs statfs = new StatFs(strSDPath);
        long blockSize = statfs.getBlockSize();
        long availableBlocks = statfs.getAvailableBlocks();
        // Full means under 10 MiB free, which is 10,485,760 bytes; with 4096-byte blocks that is
        // fewer than 2560 available blocks.
        if ((blockSize * availableBlocks) < 10 * 1024 * 1024)
            return true;
        return false;
    }

    /**
     * 取SD卡路径
     */
    public static String getSDPath() {
        if (isSDCardExist())
            return Environment.getExternalStorageDirectory().toString();
        return null;
    }


    public static void showProgressDialog(int messageId,
                                          Context context, AsyncTask<?, ?, ?> task, boolean isDismiss) {
        Dialog dialog = getProgressDialog(messageId, context, task, isDismiss);
        dialog.show();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. After 15 s it closes whatever dialog mProgressDialog holds at that moment,
        // which may be a later one.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                closeProgressDialog();
            }
        }, 15000);
    }

    public static ProgressDialog getProgressDialog(int messageId, Context context,
                                                   AsyncTask<?, ?, ?> task, boolean isDismiss) {
        String message = context.getString(messageId);
        return getProgressDialog(message, context, task, isDismiss);
    }

    public static ProgressDialog getProgressDialog(String message, Context context,
                                                   AsyncTask<?, ?, ?> task, boolean isDismiss) {
        ProgressDialog mDialog = new ProgressDialog(context);
        mDialog.setMessage(message);
        mDialog.setIndeterminate(true);
        mDialog.setCancelable(isDismiss);
        // Back or outside taps cancel the dialog only when isDismiss is true, and the listener
        // checks isDismiss again before cancelling the task.
        mDialog.setOnCancelListener(new LoadingDialogCancelListener(task, isDismiss));
        mProgressDialog = mDialog;
        return mProgressDialog;
    }

    // 关闭progress
    public static void closeProgressDialog() {
        try {
            // Cleared only when the dialog was showing, so a dialog that was never shown stays
            // referenced; exceptions from dismiss are ignored.
            if (null != mProgressDialog && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    public static void closeSoftInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null == imm)
            return;
        if (imm.isActive()) {
            // Failures of the Activity cast or the focus lookup are caught here, unlike in
            // hideSoftInput.
            try {
                imm.hideSoftInputFromWindow(((Activity) context)
                                .getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断服务是否启动
     *
     * @param context
     * @param className
     */
    public static boolean isServiceRun(Context context, String className) {

        List<ActivityManager.RunningServiceInfo> serviceList = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningServices(30);

        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            ComponentName serviceName = serviceInfo.service;
            if (serviceName.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    public static int setColor(int color) {
        // Drops the alpha byte: 0x80FF8800 gives r = 0xFF, g = 0x88 and b = 0x00, and Color.rgb
        // returns 0xFFFF8800 with full alpha.
        int r = (color & 0X00FF0000) >> 16;
        int g = (color & 0X0000FF00) >> 8;
        int b = color & 0X000000FF;
        return Color.rgb(r, g, b);
    }

    static class LoadingDialogCancelListener implements DialogInterface.OnCancelListener {
        AsyncTask<?, ?, ?> task;
        boolean isDismiss = true;

        LoadingDialogCancelListener(AsyncTask<?, ?, ?> taskp, boolean isDismiss) {
            this.task = taskp;
            this.isDismiss = isDismiss;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (this.isDismiss) {
                dialog.dismiss();
                if (task != null
                        && task.getStatus() == AsyncTask.Status.RUNNING) {
                    try {
                        // Only a running task is cancelled; true also interrupts its worker
                        // thread.
                        task.cancel(true);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

}
