/*
 * Fetches the neko word JSON for the device language through the JsonGetterFromWeb base class,
 * which this class supplies with the URL, the cache file name and the parser. The language suffix
 * is chosen from the default Locale in both getHttpUrl and getFileName, so the download path and
 * the cache name always agree. getNekoJson wraps the caller's NekoJsonReceiver in a
 * NekoJsonDataReceiver. That wrapper forwards each callback and reports a parse result with no
 * data as onParseDataError.
 */
package com.privinex.selene.server;

import android.content.Context;
import android.net.Uri;

import com.cf.common.android.JsonData;
import com.cf.common.android.JsonGetterFromWeb;

import java.util.Locale;

public class NekoJsonGetter extends JsonGetterFromWeb {

    private final String fileName = "nekoData.json";
    private final String scheme = "https";
    private final String host = "content.example";
    private final String path = "/index.php/neko/word/";
    private static NekoJsonGetter instance = null;

    private NekoJsonGetter() {
    }

    /**
     * Creates the single shared getter on the first call and returns that same object afterwards.
     */
    public static NekoJsonGetter getInstance() {
        NekoJsonGetter instance;
        if (NekoJsonGetter.instance != null) {
            instance = NekoJsonGetter.instance;
        } else {
            NekoJsonGetter.instance = new NekoJsonGetter();
            instance = NekoJsonGetter.instance;
        }
        return instance;
    }

    @Override
    protected String getHttpUrl() {

        Locale current = Locale.getDefault();
        String append = "";
        // Locale.equals compares language, country and variant exactly. ja_JP therefore matches
        // JAPAN, but a plain "ja" locale does not and falls through to "en"; en_US is also not
        // ENGLISH but still ends up as "en".
        if (Locale.JAPAN.equals(current)) {
            append = "ja";
        } else if (Locale.KOREA.equals(current)) {
            append = "ko";
        } else if (Locale.CHINA.equals(current)) {
            append = "zh-rCN";
        } else if (Locale.TAIWAN.equals(current)) {
            append = "zh-rTW";
        } else if (Locale.ENGLISH.equals(current)) {
            append = "en";
        } else {
            append = "en";
        }

        // On a ja_JP device the path becomes /index.php/neko/word/ja and the built URL ends with
        // ?type=json.
        String http_path = this.path + append;
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        // encodedAuthority takes the host string as given, without encoding it again.
        builder.encodedAuthority(host);
        builder.path(http_path);
        builder.appendQueryParameter("type", "json");
        return builder.build().toString();
    }

    @Override
    protected String getFileName() {

        Locale current = Locale.getDefault();
        String append = "";
        if (Locale.JAPAN.equals(current)) {
            append = "ja";
        } else if (Locale.KOREA.equals(current)) {
            append = "ko";
        } else if (Locale.CHINA.equals(current)) {
            append = "zh-rCN";
        } else if (Locale.TAIWAN.equals(current)) {
            append = "zh-rTW";
        } else if (Locale.ENGLISH.equals(current)) {
            append = "en";
        } else {
            append = "en";
        }

        // The suffix goes after the .json extension, so the Korean cache file is named
        // nekoData.jsonko.
        return this.fileName + append;
    }

    @Override
    protected JsonData parseJsonData(String jsonobj) {
        return new NekoJsonData(jsonobj);
    }

    /**
     * A new wrapper is built for each request; hasCache is passed through unchanged to the base
     * class's async fetch.
     */
    public void getNekoJson(Context context, NekoJsonReceiver receiver,
                            boolean hasCache) {
        NekoJsonDataReceiver recv = new NekoJsonDataReceiver(context, receiver);
        getJsonDataAsync(context, recv, hasCache);
    }

    public interface NekoJsonReceiver {

        public void onGetDataError(int errCode);

        public void onParseData(NekoJsonData data);

        public void onParseDataError();

        public void onSaveDataError();
    }

    private class NekoJsonDataReceiver implements JsonDataReceiver {

        private NekoJsonReceiver receiver = null;
        private Context context = null;

        public NekoJsonDataReceiver(Context context, NekoJsonReceiver receiver) {
            this.context = context;
            this.receiver = receiver;
        }

        @Override
        public void onSaveDataError() {
            this.receiver.onSaveDataError();
        }

        @Override
        public void onGetDataError(int errCode) {
            this.receiver.onGetDataError(errCode);
        }

        @Override
        public void onParseData(JsonData data) {
            // parseJsonData here builds a NekoJsonData, which this cast relies on. A null result,
            // or one whose getData is null, goes to onParseDataError instead of being passed on.
            NekoJsonData nekoJson = (NekoJsonData) data;
            if (nekoJson == null || nekoJson.getData() == null) {
                this.receiver.onParseDataError();
            } else {
                this.receiver.onParseData(nekoJson);
            }
        }

        @Override
        public void onParseDataError() {
            this.receiver.onParseDataError();
        }

    }
}
