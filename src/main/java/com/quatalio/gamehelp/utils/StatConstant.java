/*
 * Integer codes sent with splash advert statistics: the boot kind (cold 0, warm 1), what happened
 * to the advert, and the outcome of the download or install it led to. Each group is preceded by a
 * source-retained annotation type with no members, which marks the group and is absent from
 * compiled classes.
 */
package com.quatalio.gamehelp.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Description:统计上传参数
 */

public class StatConstant {

    //启动开屏广告类别
    @Retention(RetentionPolicy.SOURCE)
    @interface StatSplashAdvertBoot{

    }

    public static final int SPLASH_ADVERT_COLD_BOOT = 0;
    public static final int SPLASH_ADVERT_WARM_BOOT = 1;

    //开屏广告类别
    @Retention(RetentionPolicy.SOURCE)
    public @interface StatSplashAdvertType{

    }

    /**
     * The type codes run 1 to 7 but are not declared in numeric order; the failure code 7 comes
     * first.
     */
    public static final int SPLASH_ADVERT_TYPE_ADVERT_FAILED = 7;
    public static final int SPLASH_ADVERT_TYPE_VIEW = 1;
    public static final int SPLASH_ADVERT_TYPE_CLICK = 2;
    public static final int SPLASH_ADVERT_TYPE_AUTO_CLOSE = 3;
    public static final int SPLASH_ADVERT_TYPE_JUMP_CLOSE = 4;
    public static final int SPLASH_ADVERT_TYPE_RES_FAILED = 5;
    public static final int SPLASH_ADVERT_TYPE_INVALID_INFO = 6;

    //开屏广告结果
    @Retention(RetentionPolicy.SOURCE)
    @interface StatSplashAdvertResult{

    }

    /**
     * Result codes are not declared in numeric order either: installed is 1 and download failed is
     * 2.
     */
    public static final int SPLASH_ADVERT_RESULT_UNKNOWN = 0;
    public static final int SPLASH_ADVERT_RESULT_DOWNLOAD_FAILED = 2;
    public static final int SPLASH_ADVERT_RESULT_INSTALLED = 1;
    public static final int SPLASH_ADVERT_RESULT_DOWNLOAD_SUCCESS = 3;
    public static final int SPLASH_ADVERT_RESULT_INSTALL_FAILED = 4;
    public static final int SPLASH_ADVERT_RESULT_INSTALL_CANCELED = 5;
    public static final int SPLASH_ADVERT_RESULT_INSTALL_SUCCESS = 6;

}
