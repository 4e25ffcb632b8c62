/*
 * Collects the server endpoints the app calls and builds the query strings for its statistics
 * reports. Content endpoints are plain constants, several ending in a parameter name such as "p=",
 * "q=" or "id=" so the caller appends the value. Each stat builder reads the shared
 * MyApplication.stat_head, filling it through AppUtils.initStatHead first when it is empty, and
 * then appends its own fields after it in a fixed order.
 */
package com.quatalio.gamehelp.contents;

import android.annotation.SuppressLint;
import android.net.Uri;

import com.quatalio.gamehelp.MyApplication;
import com.quatalio.gamehelp.utils.AppUtils;
import com.quatalio.gamehelp.utils.StringUtils;

public class RequestUrl {
    public static final String UEL_RECOMMENT_TOP_PIC =  "http://api.appstore.example/recommend/slider";
    public static final String UEL_RECOMMENT_GAME =  "http://api.appstore.example/recommend/index";
    public static final String UEL_RECOMMENT_NEW_GIFT =  "http://api.appstore.example/recommend/gift";
    public static final String UEL_RECOMMENT_HOT_ALBUM =  "http://api.appstore.example/recommend/subject";
    public static final String UEL_CRACK_GAME =  "http://api.appstore.example/recommend/crack";
    public static final String UEL_SORT =  "http://api.appstore.example/category";
    public static final String URL_ONEKEY_INSTANLL =  "http://api.appstore.example/recommend/first";
    public static final String URL_SPEEDUP_GAME =  "http://api.appstore.example/recommend/destop";
    /**
     * The rank lists differ only in the type value (2, 3 and 1 here) and all end at "p=", so a
     * page number is appended, e.g. page 2 of this list is "...rank?type=2&p=2".
     */
    public static final String URL_RANK_HOT_GAME =  "http://api.appstore.example/rank?type=2&p=";
    public static final String URL_RANK_CLASSICS_GAME =  "http://api.appstore.example/rank?type=3&p=";
    public static final String URL_RANK_NEW_GAME =  "http://api.appstore.example/rank?type=1&p=";
    public static final String URL_ADVERT_SHOW =  "http://api.appstore.example/advert/splashScreen";
    public static final String URL_ALBUM_DETAIL =  "http://api.appstore.example/subject";

    //url-count

    public static final String URL_STAT_DOWN =  "http://stat.appstore.example/game_download.php?";
    public static final String URL_STAT_INSTALL =  "http://stat.appstore.example/game_install.php?";
    public static final String URL_STAT_ERROR =  "http://stat.appstore.example/game_error.php?";
    public static final String URL_SD_FIND =  "http://stat.appstore.example/scan_install.php?";
    public static final String URL_GAME_SEARCH =  "http://stat.appstore.example/game_search.php?";
    public static final String URL_GIFT_GET =  "http://stat.appstore.example/gift_receive.php?";
    public static final String URL_DETAIL_PAGE =  "http://stat.appstore.example/detail_view.php?";
    public static final String URL_SPITFLOW_DOWNLOAD_PAGE =  "http://stat.appstore.example/cmd_download.php?";
    //广告启动统计
    public static final String URL_ADVERT = "http://stat.appstore.example/splash_screen_ad.php?";


    /**
     * Ends at "q=" and the keyword is appended by the caller; nothing in this class encodes it for
     * this URL.
     */
    public static final String URL_SEARCH_KEYWORD =  "http://api.appstore.example/search?q=";
    public static final String URL_SEARCH_HOT_WORD =  "http://api.appstore.example/search/recommend?p=";
    public static final String URL_MORE_SEARCH =  "http://api.appstore.example/search/default";
    private static final String URL_HEAD =  "http://api.appstore.example/";
    public static final String URL_GAME_DETAIL =  "http://api.appstore.example/game/info";
    public static  String getSortUrl(int sortId){
        return UEL_SORT+"/game?id="+sortId;
    }
    public static final String URL_CAN_GET_GIFT =  "http://api.appstore.example/gift/list?p=";
    public static final String URL_MY_GIFT =  "http://api.appstore.example/game/giftcode?id=";
    public static final String URL_GAME_GIFT =  "http://api.appstore.example/game/gift";
    public static final String URL_GIFT_DETAIL =  "http://api.appstore.example/gift/info?id=";
    public static final String URL_FEED_BACK =  "http://api.appstore.example/user/feedback";
    public static final String URL_COMPANY_OTHER_GAME =  "http://api.appstore.example/game/extra";
    public static final String URL_MY_UPDATE =  "http://api.appstore.example/soft/update";
    /**
     * Every stat builder first fills MyApplication.stat_head if it is empty. The URL is a stat
     * base ending in "?", then stat_head directly, then "&"-joined pairs, so an empty head would
     * leave "?&type=...". Values are concatenated as given (only the search keyword is URL-encoded,
     * keeping "%" as the search does), so a null argument appears as the text "null".
     */
    public static String getDOWN(int type, String appId,int source,String pagtype,String speed,String avgspeed) {  //下载上传
        if(StringUtils.isEmpty(MyApplication.stat_head)){
            AppUtils.initStatHead(MyApplication.getInstance());
        }
        String url = "";
        // The package field is sent only when pagtype is non-empty, and then between source and
        // speed; e.g. type 1, appId "88", source 2, empty pagtype, speed "50", avgspeed "40"
        // yields base + head + "&type=1&gameid=88&source=2&speed=50&avgspeed=40".
        if(StringUtils.isEmpty(pagtype)){
            url = RequestUrl.URL_STAT_DOWN+MyApplication.stat_head+"&type="+type+"&gameid="+appId+"&source="+source+"&speed="+speed+"&avgspeed="+avgspeed;

        }else{
            url = RequestUrl.URL_STAT_DOWN+MyApplication.stat_head+"&type="+type+"&gameid="+appId+"&source="+source+"&package="+pagtype+"&speed="+speed+"&avgspeed="+avgspeed;
        }
        return url;}

    public static String getINSTALL(int type, String appId,String pagtype){//安装
        if(StringUtils.isEmpty(MyApplication.stat_head)){
            AppUtils.initStatHead(MyApplication.getInstance());
        }
        String url="";
        // Same rule as the download report: "&package=" is appended last and only for a non-empty
        // pagtype.
        if (StringUtils.isEmpty(pagtype)){
             url = URL_STAT_INSTALL+MyApplication.stat_head+"&type=" +type+"&gameid="+appId;
        }else{
            url= URL_STAT_INSTALL+MyApplication.stat_head+"&type=" +type+"&gameid="+appId+"&package="+pagtype;

        }
        return url;
    }



    /**
     * Uses String.format instead of concatenation; %d renders the two int fields with the default
     * locale, and the lint warning about that implicit locale is suppressed on this method.
     */
    @SuppressLint("DefaultLocale")
    public static String getERROR(int type,String appId,String errorCode,int taskSource) { //错误统计

        if(StringUtils.isEmpty(MyApplication.stat_head)){
            AppUtils.initStatHead(MyApplication.getInstance());
        }
        return String.format("%s%s&type=%d&gameid=%s&errorcode=%s&source=%d",RequestUrl.URL_STAT_ERROR,MyApplication.stat_head,type,appId,errorCode,taskSource);
    }

    public static String getSdFind(int type,String gameid ,String siteid,String filename){//本地sd安装包找寻统计
        if(StringUtils.isEmpty(MyApplication.stat_head)){
            AppUtils.initStatHead(MyApplication.getInstance());
        }
        String url = "";
        // With an empty gameid only type is reported, and siteid and filename are dropped even if
        // given; otherwise all three are sent, e.g. "&type=1&gameid=5&siteid=3&filename=a.apk".
        if(StringUtils.isEmpty(gameid)){
            url = URL_SD_FIND+MyApplication.stat_head+"&type="+type;
        }else {
            url = URL_SD_FIND+MyApplication.stat_head+"&type="+type+ "&gameid=" + gameid + "&siteid=" + siteid + "&filename=" + filename;
        }
        return url;
    }

    public static String getGameSearch(String keyword,int result){//游戏搜索
        if(StringUtils.isEmpty(MyApplication.stat_head)){
            AppUtils.initStatHead(MyApplication.getInstance());
        }
        // Uri.encode escapes spaces and non-ASCII characters but passes "%" through, so "a b"
        // becomes "a%20b" while an already escaped "%20" is not escaped again.
        return URL_GAME_SEARCH+MyApplication.stat_head+"&keyword="+Uri.encode(keyword, "%")+"&result="+result;
    }

    public static String getGiftGet(int gameid,int giftid,int result){//礼包领取
        if(StringUtils.isEmpty(MyApplication.stat_head)){
            AppUtils.initStatHead(MyApplication.getInstance());
        }
        // All three fields are ints, and no type field is sent: the head is followed directly by
        // "&gameid=".
        return URL_GIFT_GET+MyApplication.stat_head+"&gameid="+gameid+"&giftid="+giftid+"&result="+result;
    }

    public static String  detailPage( String type,String gameid,String source ){
        //详情页浏览
        if(StringUtils.isEmpty(MyApplication.stat_head)){
            AppUtils.initStatHead(MyApplication.getInstance());
        }
        // Every field here, type included, is a String, so callers pass numbers already converted
        // to text.
        return URL_DETAIL_PAGE+MyApplication.stat_head+"&type="+type+"&gameid="+gameid+"&source="+source;
    }

    public static String spitFlowDownLoad(String page,String gameid, String download,String install,String button){
        if(StringUtils.isEmpty(MyApplication.stat_head)){
            AppUtils.initStatHead(MyApplication.getInstance());
        }
        return URL_SPITFLOW_DOWNLOAD_PAGE+MyApplication.stat_head+"&page="+page+"&gameid="+gameid+"&download="+download+"&install="+install+"&button="+button;
    }

    public static String advert(String advertid,String gameid,int type,int result,String errorMessage,int scene){
        if(StringUtils.isEmpty(MyApplication.stat_head)){
            AppUtils.initStatHead(MyApplication.getInstance());
        }
        // The error field is added only for a non-null, non-empty message and sits before scene,
        // e.g. advertid "9", gameid "4", type 1, result 0, errorMessage "timeout", scene 2 gives
        // "&advertid=9&gameid=4&type=1&result=0&error=timeout&scene=2" after the head.
        return URL_ADVERT+MyApplication.stat_head+"&advertid="+advertid
                +"&gameid="+gameid+"&type="+type+"&result="+result+
                (errorMessage!=null&&!errorMessage.isEmpty()?String.format("&error=%s",errorMessage):"")
                +"&scene="+scene;
    }



}
