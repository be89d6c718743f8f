/*
 * Static helpers shared by the screens. setTitle fills the title bar, and its about button opens a
 * settings popup that writes recording options straight into the given SharedPreferences. A second
 * popup plays or shares one video through system intents. Other helpers delete, measure and list
 * directories, format byte counts and durations for display, and build scaled video thumbnails.
 * The two static activity fields let other classes reach live screens; the rename dialog refreshes
 * videoActivity2 through them.
 */
package com.belrenex.screenshort.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrenex.screenshort.R;
import com.belrenex.screenshort.activity.VideoListActivity;
import com.belrenex.screenshort.activity.VideosIconActivity;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

public class CommonUtils {
    /**
     * Static links to the list screens, null until assigned; the rename dialog checks
     * videoActivity2 for null before asking it to reload.
     */
    public static VideoListActivity videoActivity;
    public static VideosIconActivity videoActivity2;

    /**
     * 填充界面顶部的标题栏（layout/title_layout）
     */
    public static void setTitle(final Activity activity, String title, int backVisibility, int aboutVisibility, final SharedPreferences sp) {
        ((TextView) activity.findViewById(R.id.title_text)).setText(title);
        Button back = (Button) activity.findViewById(R.id.title_back);
        back.setVisibility(backVisibility);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        // about is final because its click listener passes it to showPopUp as the anchor that the
        // popup drops below.
        final Button about = (Button) activity.findViewById(R.id.title_about);
        about.setVisibility(aboutVisibility);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopUp(activity, about, sp);
            }
        });
    }

    /**
     * 录屏设置弹窗：倒计时、声音、清晰度（码率 Mbit/s）、方向，写入 "record" 配置
     */
    public static void showPopUp(Activity activity, Button anchor, final SharedPreferences sp) {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_settings, null);

        // Each control is set from the stored value before its listener is attached, so restoring
        // the UI doesn't write the same values back.
        CheckBox enableTime = (CheckBox) view.findViewById(R.id.popupEnableTime);
        enableTime.setChecked(sp.getBoolean("enableTime", false));
        enableTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, and each toggle is saved on its own, with no OK
                // step.
                sp.edit().putBoolean("enableTime", isChecked).commit();
            }
        });

        CheckBox enableVoice = (CheckBox) view.findViewById(R.id.popupEnableVoice);
        enableVoice.setChecked(sp.getBoolean("enableVoice", false));
        enableVoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sp.edit().putBoolean("enableVoice", isChecked).commit();
            }
        });

        RadioGroup qualityGroup = (RadioGroup) view.findViewById(R.id.popupQualityGroup);
        // A stored 2 or 8 selects that button. Anything else, whether the default 4 or an
        // unexpected number, shows the 4 button and leaves the preference untouched until the user
        // picks one.
        switch (sp.getInt("imageQuality", 4)) {
            case 2:
                qualityGroup.check(R.id.popupQuality2);
                break;
            case 8:
                qualityGroup.check(R.id.popupQuality8);
                break;
            default:
                qualityGroup.check(R.id.popupQuality4);
                break;
        }
        qualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.popupQuality2:
                        sp.edit().putInt("imageQuality", 2).commit();
                        break;
                    case R.id.popupQuality4:
                        sp.edit().putInt("imageQuality", 4).commit();
                        break;
                    case R.id.popupQuality8:
                        sp.edit().putInt("imageQuality", 8).commit();
                        break;
                }
            }
        });

        RadioGroup orientationGroup = (RadioGroup) view.findViewById(R.id.popupOrientationGroup);
        // imageor maps 0 to portrait, 1 to landscape and 2 (the default) to auto; any other stored
        // number also shows auto.
        switch (sp.getInt("imageor", 2)) {
            case 0:
                orientationGroup.check(R.id.popupPortrait);
                break;
            case 1:
                orientationGroup.check(R.id.popupLandscape);
                break;
            default:
                orientationGroup.check(R.id.popupAuto);
                break;
        }
        orientationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.popupPortrait:
                        sp.edit().putInt("imageor", 0).commit();
                        break;
                    case R.id.popupLandscape:
                        sp.edit().putInt("imageor", 1).commit();
                        break;
                    case R.id.popupAuto:
                        sp.edit().putInt("imageor", 2).commit();
                        break;
                }
            }
        });

        showPopupWindow(view, anchor);
    }

    /**
     * 视频的更多操作：播放、分享
     */
    public static void showMoreOperWin(final Context context, View anchor, final String videoPath) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_more_oper, null);
        // The popup is shown first and kept in a final local, so each action can dismiss it before
        // launching its intent.
        final PopupWindow popupWindow = showPopupWindow(view, anchor);
        view.findViewById(R.id.popupMorePlay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                play((Activity) context, videoPath);
            }
        });
        view.findViewById(R.id.popupMoreShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                shareTargetFile((Activity) context, new File(videoPath));
            }
        });
    }

    private static PopupWindow showPopupWindow(View view, View anchor) {
        // The last argument makes the popup focusable while open; it is returned so callers can
        // dismiss it.
        PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // 有背景才能点外面关闭
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
        return popupWindow;
    }

    /**
     * 用手机上的播放器打开视频
     */
    public static void play(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file Uri with the wildcard video type lets any installed app that accepts video handle
        // it.
        intent.setDataAndType(Uri.fromFile(new File(path)), "video/*");
        activity.startActivity(intent);
    }

    public static void shareTargetFile(Activity activity, File file) {
        // The chooser shows the app picker every time, titled with popup_share_to, instead of
        // going to a default share target.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.popup_share_to)));
    }

    public static void shareTargetText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.popup_share_to)));
    }

    /**
     * 删除文件，或文件夹及其中的一切
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        // listFiles returns null for a plain file or for an unreadable or missing path, so those
        // go straight to delete. Directories are emptied depth first, because File.delete only
        // removes an empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getPath());
            }
        }
        file.delete();
    }

    /**
     * 文件夹中各项的名字，最新的在前
     */
    public static ArrayList<String> getDirFiles(File dir, Context context) {
        ArrayList<String> names = new ArrayList<String>();
        // A null listing, from a path that isn't a readable directory, gives an empty list rather
        // than an error.
        File[] files = dir.listFiles();
        if (files == null) {
            return names;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Comparing f2 to f1 puts newer files first: times 100 and 200 sort as [200, 100].
                // Ties keep the listFiles order, since object sorting is stable.
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    /**
     * 文件的字节数，文件夹则为其中一切的总和
     */
    public static long getFileSize(File file) {
        // Recursion stops at entries that listFiles can't list, and their length() is counted,
        // which is 0 for a missing path. A directory adds only its contents, so an empty folder
        // counts as 0 bytes.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFileSize(child);
        }
        return size;
    }

    /**
     * Picks the largest unit the size has reached, in steps of 1024, and always prints two
     * decimals: 1536 gives "1.50KB", 1023 gives "1023.00B" and 1048576 gives "1.00MB".
     * DecimalFormat uses the default locale's symbols, so the decimal mark may be a comma.
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return df.format((double) size) + "B";
        } else if (size < 1048576) {
            return df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            return df.format((double) size / 1048576) + "MB";
        }
        return df.format((double) size / 1073741824) + "GB";
    }

    /**
     * 毫秒转为 "mm:ss"，满一小时为 "HH:mm:ss"
     */
    public static String formatTime(long ms) {
        // Partial seconds are dropped. 3725000 ms is 3725 s, one full hour, so it prints
        // "01:02:05", while 65000 ms prints "01:05".
        long seconds = ms / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * 视频的缩略图，取不到时为 null
     */
    public static Bitmap getVideoThumbnail(String path, int width, int height, int kind) {
        // createVideoThumbnail gives null when no frame can be decoded. Otherwise extractThumbnail
        // scales and centre-crops the frame to width by height, and OPTIONS_RECYCLE_INPUT recycles
        // the full-size frame, so only the returned bitmap should be used.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, kind);
        if (bitmap != null) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        }
        return bitmap;
    }
}
