package com.tortelix.dicall.application;

public class AppConstants {
    public static final String KEY_USER_ID = "key_user_id";
    /**
     * The me page's sound switch; the dial pad reads the same setting for its key tones.
     */
    public static final String KEY_SOUND = "key_sound";
    public static final String KEY_DIAL_TONE = KEY_SOUND;
    public static final String KEY_FIRST_CALL = "key_first_call";
    public static final String KEY_SHOW_CALL_TIP = "key_show_call_tip";
    public static final String SHARE_CONTENT = "我在用 Dicall 打电话，不露自己的号码，快来试试吧！";
}
