/*
 * Activity with no layout of its own. It asks the user to confirm a kill run, then starts
 * TaskManager.killTasks in the mode chosen by the saved clean type. Each mode's callback shows its
 * own toast once killing finishes. Both buttons finish the activity, so nothing of it stays on
 * screen after the dialog is answered.
 */
package com.pelvorix.android.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvorix.android.IgnoreListEditor;
import com.pelvorix.android.R;
import com.pelvorix.android.TaskManager;
import com.pelvorix.android.util.ToastUtil;

public class TmWidgetSetting extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept in a final local so the anonymous click listeners and kill callbacks can use the
        // activity as their Context.
        final Activity activity = this;
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.note_title)
                .setMessage(R.string.kill_all_confirm)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Maps the clean type to a killTasks mode as TmUpdateService does: 0 to 2,
                        // 3 to 3, 4 to 1. Any other type closes the dialog with nothing killed.
                        int autocleanType = IgnoreListEditor.getAutoCleanType(activity);
                        if (autocleanType == 0) {
                            TaskManager.killTasks(activity, 2,
                                    new TaskManager.KillCallback() {
                                        @Override
                                        public void onProgress(int released) {
                                        }

                                        @Override
                                        public void onFinished(int released) {
                                            // Each mode uses a different string resource, so the
                                            // toast shows which mode ran.
                                            ToastUtil.showRes(activity, R.string.task_kill_all_app, Toast.LENGTH_SHORT);
                                        }
                                    });
                        } else if (autocleanType == 3) {
                            TaskManager.killTasks(activity, 3,
                                    new TaskManager.KillCallback() {
                                        @Override
                                        public void onProgress(int released) {
                                        }

                                        @Override
                                        public void onFinished(int released) {
                                            ToastUtil.showRes(activity, R.string.task_kill_all_empty_app, Toast.LENGTH_SHORT);
                                        }
                                    });
                        } else if (autocleanType == 4) {
                            TaskManager.killTasks(activity, 1,
                                    new TaskManager.KillCallback() {
                                        @Override
                                        public void onProgress(int released) {
                                        }

                                        @Override
                                        public void onFinished(int released) {
                                            ToastUtil.showRes(activity, R.string.task_kill_killonly, Toast.LENGTH_SHORT);
                                        }
                                    });
                        }
                        // Called right after killTasks returns, without waiting for onFinished;
                        // the callbacks keep their own reference to the activity for the toast.
                        TmWidgetSetting.this.finish();

                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the activity with nothing killed and no toast.
                        TmWidgetSetting.this.finish();
                    }

                })
                .show();
    }
}
