/*
 * Shared string constants: status folder paths, each starting with "/" so it can be appended to
 * the external storage root path; status-type tags; SharedPreferences keys for per-source notice
 * flags; and a few internal keys.
 */
package com.brarelix.saveit.utils;

public class Constants {

    /** ----- STATUS FOLDERS ----- **/
    public static final String Path = "/WhatsApp/Media/.Statuses/";
    /**
     * Like Path, this ends with "/", so a file name can be appended directly.
     */
    public static final String GB_Path = "/GBWhatsApp/Media/.Statuses/";
    public static final String Business_Path = "/WhatsApp Business/Media/.Statuses/";

    /** ----- MODS FOLDERS ----- **/
    public static final String Ps_Path = "/parallel_intl/0/WhatsApp/Media/.Statuses";
    /**
     * Unlike the status paths above, the two Ps paths have no trailing "/". Callers check the
     * folder itself, so appending a file name would need a separator.
     */
    public static final String Ps_Lite_Path = "/parallel_lite/0/WhatsApp/Media/.Statuses";

    /** ----- STATUS TYPES ----- **/
    public static final String NORMAL_STATUS = "normal";
    /**
     * Each tag except NORMAL_STATUS matches the prefix of its notice keys below, for example
     * "psLite" and "psLite_show_notice_image".
     */
    public static final String GB_STATUS = "gb";
    public static final String BUSINESS_STATUS = "business";
    public static final String PS_STATUS = "ps";
    public static final String PS_LITE_STATUS = "psLite";

    /** ----- NOTICE STUFF [NORMAL] ----- **/
    public static final String Image_SharedPrefs_Key = "show_notice_image";
    /**
     * The normal keys carry no prefix. Every other source adds its tag and "_" in front of the
     * same two names.
     */
    public static final String Video_SharedPrefs_Key = "show_notice_video";

    /** ----- NOTICE STUFF [STATUSES] ----- **/
    public static final String GB_Image_SharedPrefs_Key = "gb_show_notice_image";
    public static final String GB_Video_SharedPrefs_Key = "gb_show_notice_video";
    public static final String Business_Image_SharedPrefs_Key = "business_show_notice_image";
    public static final String Business_Video_SharedPrefs_Key = "business_show_notice_video";
    public static final String Ps_Image_SharedPrefs_Key = "ps_show_notice_image";
    public static final String Ps_Video_SharedPrefs_Key = "ps_show_notice_video";
    public static final String Ps_Lite_Image_SharedPrefs_Key = "psLite_show_notice_image";
    public static final String Ps_Lite_Video_SharedPrefs_Key = "psLite_show_notice_video";

    public static final String STATUS_TYPE = "type";

    /** Other Internal Keys **/
    public static final String seedKey = "dab";

}
