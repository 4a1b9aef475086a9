/*
 * Gathers small static UI helpers. They cover showing and hiding the soft keyboard, alert and
 * progress dialogs themed by API level, a login prompt, screen and status-bar sizes, number and
 * color formatting, and saving the logged-in user. The methods share no state and can be called in
 * any order. Those that cast their Context to Activity need an Activity passed in.
 */
package com.tortelix.dicall.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tortelix.dicall.R;
import com.tortelix.dicall.activity.LoginActivity;
import com.tortelix.dicall.application.AppConstants;
import com.tortelix.dicall.bean.UserInfo;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public final class UiUtils {

    /**
     * 隐藏软键盘
     *
     * @param ctx      上下文
     * @param editText 绑定输入框
     */
    public static void hideKeyboard(final Context ctx, final View editText) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // The view's window token picks the window whose keyboard is hidden; flags 0 add no
        // condition on how it was shown.
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 格式化数字
     *
     * @param price 数字金额
     */
    public static String formatNumber(double price) {
        // Rounds to two decimals first: 3.14159 becomes 3.14 and 2.999 becomes 3.0.
        price = (double) (Math.round(price * 100)) / 100;

        // Whole values print without a fraction, so 3.0 gives "3"; for 2.5, Math.round gives 3,
        // which differs, so "2.5" is printed.
        if (Math.round(price) - price == 0) {
            return String.valueOf((long) price);
        } else {
            return String.valueOf(price);
        }
    }


    /**
     * API21及以上使用Material样式创建对话框
     *
     * @param context 上下文
     */
    public static AlertDialog.Builder createAlertDialogBuilder(Context context) {
        // API 21 and above get the Material light alert theme and older versions get Holo light;
        // both progress dialog methods repeat this choice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        }
        return new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
    }


    /**
     * 转换颜色
     */
    public static int parseColor(String value) {
        // Null or empty input yields 0xFFFFFF.
        if (TextUtils.isEmpty(value)) {
            return 0xFFFFFF;
        }
        // 1 skips a leading '#'.
        int offset = value.charAt(0) == '#' ? 1 : 0;
        String result = value.substring(offset);
        int color;
        try {
            int temp = Integer.parseInt(result, 16);
            // Color.rgb forces full alpha, so "#7FFF0000" and "FF0000" give the same color; eight
            // digits starting above 7 exceed int range, fail parseInt and fall back to 0xFFFFFF.
            color = Color.rgb(Color.red(temp), Color.green(temp), Color.blue(temp));
        } catch (Exception e) {
            e.printStackTrace();
            color = 0xFFFFFF;
        }
        return color;
    }

    public static String getAppVersionName(Context context) { // 获取版本号
        String versionName = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
            // If the package is not found, the name stays "".
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取手机屏幕宽度
     */
    public static int getScreenWidth(Context context) {
        final DisplayMetrics dm = new DisplayMetrics();

        // On an Activity at API 17 or above, getRealMetrics reports the full display width;
        // otherwise the width comes from the window service's default display.
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(dm);
            return dm.widthPixels;
        }
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }

    /**
     * 获取手机状态栏高度
     */
    public static int getStatusBarHeight(Activity activity) {
        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int resourceId = 0, statusBarHeight = 0;
        try {
            // Looks up the platform's internal status_bar_height dimension id by reflection; if
            // the class or field is absent, or any other step fails, the height stays 0.
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            resourceId = Integer.parseInt(field.get(obj).toString());
            statusBarHeight = activity.getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return statusBarHeight;
    }

    /**
     * 隐藏当前获取焦点的键盘
     */
    public static void hideKeyboardForFocus(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // context must be an Activity or the cast throws; nothing happens when no view has
            // focus.
            if (((Activity) context).getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(((Activity) context).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    /**
     * 操作前提示用户登录
     */
    public static void promptLogin(final Context context) {
        AlertDialog.Builder builder = createAlertDialogBuilder(context);
        // Login dismisses and opens LoginActivity from the given context; cancel only dismisses.
        builder.setMessage(R.string.mine_check_if_login).setPositiveButton(R.string.common_login, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                Intent mainIntent = new Intent(context,
                        LoginActivity.class);
                context.startActivity(mainIntent);
            }
        }).setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 保存用户信息
     */
    public static void saveUserInfo(Context context, UserInfo user) {
        // Stores the id and phone in the private "xml_userinfo" preferences; commit writes
        // synchronously and blocks until the write finishes.
        SharedPreferences.Editor editor = context.getSharedPreferences(
                "xml_userinfo", Context.MODE_PRIVATE).edit();
        editor.putInt(AppConstants.KEY_USER_ID, user.getUserID());
        editor.putString("key_phone", user.getPhone());
        editor.commit();
    }

    /**
     * 显示加载框
     */
    public static ProgressDialog showProgressDialog(Context context, int resId,
                                                    boolean cancelable) {
        ProgressDialog progressDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(
                    context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            progressDialog = new ProgressDialog(context,
                    AlertDialog.THEME_HOLO_LIGHT);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getResources().getString(resId));
        // Here cancelable sets setCancelable, while in showProgressDialogWithMessage it sets only
        // setCanceledOnTouchOutside.
        progressDialog.setCancelable(cancelable);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * 显示加载框
     */
    public static ProgressDialog showProgressDialogWithMessage(Context context, String message,
                                                               boolean cancelable) {
        ProgressDialog progressDialog;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDialog = new ProgressDialog(
                    context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            progressDialog = new ProgressDialog(context,
                    AlertDialog.THEME_HOLO_LIGHT);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setIndeterminate(false);
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(cancelable);
        progressDialog.show();
        return progressDialog;
    }

    /**
     * 200ms之后弹出软键盘
     */
    public static void showKeyboardDelayed(final EditText editText) {
        // The delay gives the view time to be laid out and focused; the task runs on the Timer's
        // own thread, not the UI thread, and ends that thread when done.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, 0);
                timer.cancel();
            }
        }, 200);
    }

    /**
     * 按字体缩放密度（scaledDensity）转换成px
     */
    public static int dpToPx(float dp, Context context) {
        // A null context falls back to the system resources.
        Resources resources = context == null ? Resources.getSystem() : context.getResources();
        final float scale = resources.getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font scale, so the result grows with text size; adding
        // 0.5 rounds, e.g. 3 at scale 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * scale + 0.5f);
    }

    public static void dismissDialogSafely(Dialog dialog, Activity activity) {
        // Nothing is done when the activity is null or finishing, or when the dialog is null.
        if (activity != null && !activity.isFinishing()
                && dialog != null) {
            dialog.dismiss();
        }
    }

}
