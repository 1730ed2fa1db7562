package com.pelvorix.android.widget;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.pelvorix.android.R;
import com.pelvorix.android.util.ExplorerLauncher;
import com.pelvorix.android.util.ToastUtil;

public class ToolsDialog extends Dialog {


    /**
     * themeID is handed to Dialog unchanged, so the caller picks the dialog's theme.
     */
    public ToolsDialog(final Context context,int themeID) {
        super(context,themeID);

        // Must come before setContentView; Android throws if a window feature is requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.widget_tools);
        // Runs after setContentView so findViewById can reach the buttons of the inflated layout.
        bindButtons();


    }

    private void bindButtons() {
        findViewById(R.id.p_process).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler dismisses first, so the dialog is closed even if the launch that
                // follows fails.
                dismiss();
                Intent intent = new Intent();
                // Needed because the dialog's Context may not be an Activity, and starting an
                // activity from a non-activity Context without NEW_TASK throws.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // An explicit component by package and class name, so no intent filter decides the
                // target.
                intent.setClassName("com.pelvorix.android", "com.pelvorix.android.TaskManager");
                // default_page picks the opening page of TaskManager. The buttons here use 1, 2, 3
                // and 4.
                intent.putExtra("default_page", 1);
                getContext().startActivity(intent);
            }

        });

        // The cache, startup and about-phone buttons build the same explicit intent and differ
        // only in default_page, set to 2, 3 and 4.
        findViewById(R.id.p_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName("com.pelvorix.android", "com.pelvorix.android.TaskManager");
                intent.putExtra("default_page", 2);
                getContext().startActivity(intent);
            }

        });

        findViewById(R.id.p_startup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName("com.pelvorix.android", "com.pelvorix.android.TaskManager");
                intent.putExtra("default_page", 3);
                getContext().startActivity(intent);
            }

        });

        findViewById(R.id.p_about_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setClassName("com.pelvorix.android", "com.pelvorix.android.TaskManager");
                intent.putExtra("default_page", 4);
                getContext().startActivity(intent);
            }

        });

        // The pic, music, video, book, download, remote and pcs buttons pass a fixed string to
        // openPath as is, and ExplorerLauncher handles it from there.
        findViewById(R.id.p_pic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ExplorerLauncher.openPath(getContext(), "pic://");
            }

        });

        findViewById(R.id.p_music).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ExplorerLauncher.openPath(getContext(), "music://");
            }

        });

        findViewById(R.id.p_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ExplorerLauncher.openPath(getContext(), "video://");
            }

        });

        findViewById(R.id.p_book).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                ExplorerLauncher.openPath(getContext(), "book://");
            }

        });

        findViewById(R.id.p_file_explorer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Passes null instead of a scheme string; ExplorerLauncher alone decides what that
                // opens.
                ExplorerLauncher.openPath(getContext(), null);
            }

        });


        // The only handler here that catches exceptions itself; the others leave errors to
        // ExplorerLauncher or let startActivity's exceptions propagate.
        findViewById(R.id.p_disk).setOnClickListener(new
                                                              View.OnClickListener() {
                                                                  @Override
                                                                  public void onClick(View v) {
                                                                      dismiss();
                                                                      try {
                                                                          // Implicit intent: any installed activity that
                                                                          // handles this action may answer it, and this one
                                                                          // sets no NEW_TASK flag.
                                                                          Intent intent = new Intent("com.pelvorix.android.SHOW_DISK_USAGE");
                                                                          // If no activity handles the action, startActivity
                                                                          // throws ActivityNotFoundException, and the catch
                                                                          // passes the explorer package name and the
                                                                          // fex_not_find message to
                                                                          // ExplorerLauncher.promptInstall.
                                                                          getContext().startActivity(intent);
                                                                      } catch (ActivityNotFoundException e) {
// FEX not installed
                                                                          ExplorerLauncher.promptInstall(getContext(), "com.pelvorix.android.pop", getContext().getString(R.string.fex_not_find));
                                                                      } catch (Exception e) {
                                                                          // Any other startup failure only shows a short toast
                                                                          // with the activity_start_fail string.
                                                                          ToastUtil.show(getContext(), getContext().getString(R.string.activity_start_fail), Toast.LENGTH_SHORT);
                                                                      }
                                                                  }
                                                              }

        );
        findViewById(R.id.p_download).setOnClickListener(new

                                                                 View.OnClickListener() {
                                                                     @Override
                                                                     public void onClick(View v) {
                                                                         dismiss();
                                                                         ExplorerLauncher.openPath(getContext(), "download://");
                                                                     }

                                                                 }

        );

        findViewById(R.id.p_appmanager).setOnClickListener(new

                                                                   View.OnClickListener() {
                                                                       @Override
                                                                       public void onClick(View v) {
                                                                           dismiss();
                                                                           Intent intent = new Intent();
                                                                           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                           // Targets FileExplorerActivity directly; the action
                                                                           // extra selects what it shows, here show_app.
                                                                           intent.setClassName("com.pelvorix.android.pop", "com.pelvorix.android.pop.view.FileExplorerActivity");
                                                                           intent.putExtra("action", "show_app");
                                                                           // Goes through ExplorerLauncher.launch rather than
                                                                           // startActivity. This button passes true as the last
                                                                           // argument, while the root and wifi buttons pass
                                                                           // false.
                                                                           ExplorerLauncher.launch(getContext(), intent, true);
                                                                       }

                                                                   }

        );
        findViewById(R.id.p_remote).setOnClickListener(new

                                                               View.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(View v) {
                                                                       dismiss();
                                                                       ExplorerLauncher.openPath(getContext(), "remote://");
                                                                   }

                                                               }

        );

        findViewById(R.id.p_root).setOnClickListener(new
                                                             View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View v) {
                                                                     dismiss();
                                                                     // Same target as the app manager button, but the
                                                                     // action is show_root_toolbox and launch gets false.
                                                                     Intent intent = new Intent();
                                                                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                     intent.setClassName("com.pelvorix.android.pop", "com.pelvorix.android.pop.view.FileExplorerActivity");
                                                                     intent.putExtra("action", "show_root_toolbox");
                                                                     ExplorerLauncher.launch(getContext(), intent, false);
                                                                 }

                                                             }

        );

        findViewById(R.id.p_wifi).setOnClickListener(new

                                                             View.OnClickListener() {
                                                                 @Override
                                                                 public void onClick(View v) {
                                                                     dismiss();
                                                                     // Same target again, with action show_wifi_manager
                                                                     // and false passed to launch.
                                                                     Intent intent = new Intent();
                                                                     intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                     intent.setClassName("com.pelvorix.android.pop", "com.pelvorix.android.pop.view.FileExplorerActivity");
                                                                     intent.putExtra("action", "show_wifi_manager");
                                                                     ExplorerLauncher.launch(getContext(), intent, false);
                                                                 }

                                                             }

        );
        findViewById(R.id.p_pcs).setOnClickListener(new

                                                               View.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(View v) {
                                                                       dismiss();
                                                                       ExplorerLauncher.openPath(getContext(), "pcs://");
                                                                   }

                                                               }

        );
    }


}
