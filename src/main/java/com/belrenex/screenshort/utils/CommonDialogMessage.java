/*
 * Builds two AlertDialogs for video files: a confirm dialog whose OK button runs the caller's
 * DialogCallBack, and a rename dialog that edits a file's base name while keeping its extension.
 * On a successful rename the dialog asks the media scanner to look at the old and new paths,
 * dismisses itself, calls the callback, and then refreshes CommonUtils.videoActivity2 when that
 * field is set.
 */
package com.belrenex.screenshort.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.belrenex.screenshort.R;

import java.io.File;

public class CommonDialogMessage {

    /**
     * Runs only after the user confirms; neither dialog calls it on cancel, and the rename dialog
     * doesn't call it on failure.
     */
    public interface DialogCallBack {
        void sureOk();
    }

    /**
     * 确认对话框，确定时回调 sureOk
     */
    public static void showDeleteDialog(Context context, String message, final DialogCallBack callBack) {
        // Cancel has no listener, so cancelling or tapping outside never reaches callBack.
        new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_common_tips)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.sureOk();
                    }
                })
                .setNegativeButton(R.string.dialog_common_cancel, null)
                .show();
    }

    /**
     * 重命名对话框：改视频名（不含扩展名），确定后在原文件夹内改名并保留扩展名
     */
    public static void showModifyNameWin(final Context context, final DialogCallBack callBack, String videoPath) {
        final File file = new File(videoPath);
        String name = file.getName();
        int dot = name.lastIndexOf(".");
        // The split uses the last dot. "clip.v2.mp4" gives extension ".mp4" and edit text
        // "clip.v2". A name with no dot gets an empty extension and is shown whole.
        final String extension = dot < 0 ? "" : name.substring(dot);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_modify_name, null);
        final EditText nameEdit = (EditText) view.findViewById(R.id.dialogModifyNameEdit);
        nameEdit.setText(dot < 0 ? name : name.substring(0, dot));

        // OK is built with a null listener and rewired after show(), because getButton only
        // returns the button once the dialog is shown. A listener set directly on the button
        // replaces the builder's auto-dismiss, so the success path must dismiss by itself.
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.dialog_modify_name_title)
                .setView(view)
                .setPositiveButton(R.string.dialog_common_ok, null)
                .setNegativeButton(R.string.dialog_common_cancel, null)
                .show();
        // 名字为空时不关闭对话框
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = nameEdit.getText().toString().trim();
                if (newName.length() == 0) {
                    Toast.makeText(context, R.string.dialog_modify_name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                // The trimmed name gets the old extension back, so typing " holiday " for
                // "clip.mp4" targets "holiday.mp4" in the same folder.
                File newFile = new File(file.getParentFile(), newName + extension);
                // 同名文件已存在时不覆盖
                if (newFile.exists() || !file.renameTo(newFile)) {
                    Toast.makeText(context, R.string.dialog_modify_name_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Both paths go to the media scanner so its index can drop the old name and pick
                // up the new one; the dialog closes only once the rename has succeeded.
                MediaScannerConnection.scanFile(context,
                        new String[]{file.getAbsolutePath(), newFile.getAbsolutePath()}, null, null);
                dialog.dismiss();
                callBack.sureOk();
                if (CommonUtils.videoActivity2 != null) {
                    CommonUtils.videoActivity2.refreshVideoDatas();
                }
            }
        });
    }
}
