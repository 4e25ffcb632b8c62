/*
 * Receives the app's OkHttpClient and returns it unchanged.
 */
package com.quatalio.gamehelp.utils;

import com.squareup.okhttp.OkHttpClient;

public class FlavorUtils {

    static OkHttpClient ProcessOkHttpClient(OkHttpClient client){
        //设置应用的Client
        return client;
    }
}
