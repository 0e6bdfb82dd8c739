package com.velnevel.fishhunter.utils;

/**
 * Key names under which session, app settings and account values are stored. The string values are
 * the stored keys, so changing one loses access to data saved under the old name.
 */
public class JsonConstants {

    /**
     * Holds constants only, so no instances can be made.
     */
    private JsonConstants() {}

    /**
     * Used to store the internally stored session key.
     */
    public static final String SESSION_KEY = "session_key";

    /**
     * Used to store the access token.
     */
    public static final String TOKEN_KEY = "token_key";

    /**
     * Used to store the latest version for APK.
     */
    public static final String LATEST_VERSION = "latest_version";

    /**
     * Used to store the AboutFH title.
     */
    public static final String ABOUT_TITLE = "about_title";

    /**
     * Used to store the AboutFH url.
     */
    public static final String ABOUT_URL = "about_url";

    /**
     * Used to store the AboutFH owner.
     */
    public static final String ABOUT_OWNER = "about_owner";

    /**
     * Used to store the image server host url.
     */
    public static final String IMAGE_HOSTING_URL = "image_hosting_url";



    //保存账户信息

    //保存登陆状态
    public static final String LOGIN = "login";
    //用户ID
    public static final String USER_IDX="user_idx";
    //用户类型
    public static final String USER_TYPE="user_type";
    //用户昵称
    public static final String USER_SCREEN_NAME="user_screen_name";
    //用户生日
    public static final String USER_DOB_TIMESTAMP="user_dob_timestamp";
    //用户性别
    public static final String USER_GENDER="user_gender";

    //用头像图片的Name
    public static final String USER_PROFILE_IMAGE="user_profile_image";
    //用头像缩略图的地址
    public static final String USER_PROFILE_IMAGE_THUMB="user_profile_image_thumb";

    //个性签名信息
    public static final String USER_STATUS_MESSAGE="user_status_message";

    /**
     * A separate key from USER_STATUS_MESSAGE; the two must stay distinct.
     */
    public static final String USER_STATUS="user_status";
    //登陆的时间
    public static final String LOGIN_TIME="login_time";

}
