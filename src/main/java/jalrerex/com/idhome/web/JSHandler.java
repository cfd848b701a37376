/*
 * Bridges a web page to native Android features. The page sends a Base64-encoded, URL-encoded JSON
 * command naming a method and its arguments, and execute decodes it and dispatches to a matching
 * handler. Handlers show toasts and dialogs, read and write preferences, open and close
 * WebViewActivity pages, clear caches, share, fetch data and view images. Results go back to the
 * page by loading a "javascript:callback(...)" URL into the shared WebView, often from
 * asynchronous LiteHttp listeners, so the named callback must be a global function on the page.
 */
package jalrerex.com.idhome.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.litesuits.http.HttpConfig;
import com.litesuits.http.LiteHttp;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.FileRequest;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.param.CacheMode;
import com.litesuits.http.response.Response;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import jalrerex.com.core.Public;
import jalrerex.com.core.utils.DataCleanManager;
import jalrerex.com.core.utils.QLSystemParams;
import jalrerex.com.idhome.BaseAppCompatActivity;
import jalrerex.com.idhome.MainActivity;
import jalrerex.com.idhome.R;
import jalrerex.com.idhome.WebViewActivity;
import jalrerex.com.idhome.fragment.FragmentWebView;
import jalrerex.com.idhome.imageView.ImageViewerActivity;
import jalrerex.com.idhome.manager.ActivityManager;
import jalrerex.com.idhome.manager.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

public class JSHandler {
    private Activity activity;

    private ShareAction shareAction;

    private FragmentWebView fragment;

    private WebView webView;

    public static final String URL_HEADER = "qlweb://core?data=";

    /**
     * The activity is read from the fragment once, here, so the fragment should already be
     * attached; getActivity returns null otherwise and every handler that uses the activity would
     * then fail.
     */
    public JSHandler(FragmentWebView fragment, WebView webView) {
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.webView = webView;
    }

    /**
     * Entry point for one page command: decode, parse into a map, then run the handler whose name
     * equals the "method" value. An unrecognised method name does nothing. A required key that is
     * absent makes map.get return null, so its toString call throws.
     */
    public void execute(String json) {

        // Decoding runs in the reverse order of the page's encoding: Base64 first, then URL
        // decoding as UTF-8 below.
        String data = new String(Base64.decode(json.getBytes(), Base64.DEFAULT));

        try {
            data = URLDecoder.decode(data, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Map<String, Object> map = Public.jsonToMap(data);
        String method = map.get("method").toString();
        if ("toastTip".equals(method)) {
            toastTip(map.get("msg").toString());
        } else if ("toastError".equals(method)) {
            toastError(map.get("msg").toString());
        } else if ("toastSuccess".equals(method)) {
            toastSuccess(map.get("msg").toString());
        } else if ("alert".equals(method)) {
            // The "buttons" value is cast straight to ArrayList, so the page must send a JSON
            // array of strings.
            alert(map.get("title").toString(), map.get("msg").toString(), (ArrayList<String>) map.get("buttons"), map.get("callback").toString());
        } else if ("showMashLoading".equals(method)) {
            showMashLoading();
        } else if ("hideMashLoading".equals(method)) {
            hideMashLoading();
        } else if ("saveValueByKey".equals(method)) {
            saveValueByKey(map.get("key").toString(), map.get("value").toString());
        } else if ("getValueByKey".equals(method)) {
            getValueByKey(map.get("key").toString(), map.get("callback").toString());
        } else if ("openPage".equals(method)) {
            openPage(map.get("url").toString(), map.get("title").toString(), map.get("requestCode").toString(), map.containsKey("extras")?map.get("extras").toString():"");
        } else if ("setPageResult".equals(method)) {
            // A numeric request code may arrive as text such as "5.0", so it is parsed as a double
            // and truncated to 5, then turned back into the string "5" for the result intent.
            int requestCode = (int)Double.parseDouble(map.get("requestCode").toString());
            setPageResult(requestCode + "", map.get("data").toString());
        } else if ("closePage".equals(method)) {
            closePage();
        } else if ("setRightButton".equals(method)) {
            setRightButton(map.get("title").toString(), map.get("action").toString());
        } else if ("toRootPage".equals(method)) {
            toRootPage();
        } else if ("logout".equals(method)) {
            logout();
        } else if ("clearCache".equals(method)) {
            clearCache();
        } else if ("uploadImage".equals(method)) {
            uploadImage(Boolean.parseBoolean(map.get("encryption").toString()), map.get("callback").toString());
        } else if ("resetAppPassword".equals(method)) {
            resetAppPassword();
        } else if ("showAppPassword".equals(method)) {
            showAppPassword(map.get("callback").toString());
        } else if ("getDevVersion".equals(method)) {
            getDevVersion(map.get("callback").toString());
        } else if ("getDevStrVersion".equals(method)) {
            getDevStrVersion(map.get("callback").toString());
        }else if("connectHttp".equals(method)){
            connectHttp(map.get("url").toString(), map.get("params").toString(), map.get("callback").toString());
        }else if("openShare".equals(method)){
            openShare(map.get("image").toString(), map.get("content").toString(), map.get("shareUrl").toString(), map.get("callback").toString());
        }else if("downloadImage".equals(method)) {
            // Width stays 0 when the page sends none, which tells downloadImage to skip resizing.
            int width = 0;
            if(map.containsKey("width"))
                width = (int)(Double.parseDouble(map.get("width").toString()));
            downloadImage(map.get("url").toString(), width, map.get("callback").toString());
        }else if("openPhotos".equals(method)){
            // The index may arrive as text such as "2.0" and is truncated to 2 before being used
            // as the starting image position.
            openPhotos(map.get("title").toString(), map.get("urls").toString(), (int)Double.parseDouble(map.get("index").toString()), Boolean.parseBoolean(map.get("encryption").toString()), map.get("encryption").toString());
        }
    }

    private void toastTip(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    private void toastError(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    private void toastSuccess(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Maps up to three button labels by position: the first becomes the negative button, the
     * second the neutral one and the third the positive one, and any beyond three are ignored.
     * Pressing a button calls the page callback with that position, e.g. the second label calls
     * callback(1).
     */
    private void alert(String title, String msg, ArrayList<String> buttons, final String callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(msg);
        int i = 0;
        for (String tmp : buttons) {
            if (i == 0) {
                builder.setNegativeButton(tmp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webView.loadUrl("javascript:" + callback +"(0)");
                    }
                });
            } else if (i == 1) {
                builder.setNeutralButton(tmp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webView.loadUrl("javascript:" + callback +"(1)");
                    }
                });
            } else if (i == 2) {
                builder.setPositiveButton(tmp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        webView.loadUrl("javascript:" + callback +"(2)");
                    }
                });
            }
            i++;
        }
        builder.show();
    }

    /**
     * Stores the value in the same preference store that getValueByKey reads, so pages can keep
     * data across page loads.
     */
    public void saveValueByKey(String key, String value) {
        Public.getSp(activity).put(key, value);
    }

    public void getValueByKey(String key, String callback) {
        // A key that was never saved yields the default "", so the callback receives an empty
        // string.
        String value= Public.getSp(activity).get(key, "");
        // escape the value so it stays inside the single-quoted JS string
        if (value != null)
            value = value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        webView.loadUrl("javascript:" + callback + "('" + value + "');");
    }

    /**
     * Starts a new WebViewActivity for the given page path, carrying title, extras and the request
     * code as extras. The request code is passed both as a string extra and, parsed to an int, as
     * the startActivityForResult code, e.g. "3.0" becomes 3.
     */
    public void openPage(String url, String title, String requestCode, String extras) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("path", url);
        intent.putExtra("extras", extras);
        intent.putExtra("title", title);
        intent.putExtra("requestCode", requestCode);
        int reqCode = (int)Double.parseDouble(requestCode);
        activity.startActivityForResult(intent, reqCode);
    }

    /**
     * Only records the result on the current activity; it is delivered when the activity finishes,
     * so the page must call closePage afterwards.
     */
    public void setPageResult(String requestCode, String data) {
        Intent intent = new Intent();
        intent.putExtra("data", data);
        intent.putExtra("requestCode", requestCode);
        activity.setResult(Activity.RESULT_OK, intent);
    }

    public void closePage() {
        activity.finish();
    }

    public void setRightButton(String title, String action) {
        // Hosts other than WebViewActivity have no title-bar button, so the command is ignored
        // there.
        if (activity instanceof WebViewActivity) {
            WebViewActivity wa = (WebViewActivity) activity;
            wa.setRightButton(title, action);
        }
    }

    /**
     * Closes the tracked activities first, then starts a fresh MainActivity from the current
     * activity.
     */
    public void toRootPage(){
        ActivityManager.getInstance().closeApp();
        Intent intent = new Intent(activity, MainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Clears the stored user, closes the tracked activities, then opens the login page in a
     * WebViewActivity with request code 0.
     */
    public void logout(){
        UserManager.getInstance(activity).logout();
        ActivityManager.getInstance().closeApp();
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("path", "user/login.html");
        intent.putExtra("title", "登录");
        activity.startActivityForResult(intent, 0);
    }

    public void showMashLoading(){
        fragment.showMashLoading();
    }

    public void hideMashLoading(){
        fragment.hideMashLoading();
    }

    /**
     * The fragment owns image picking and upload; encryption and callback are handed to it
     * unchanged.
     */
    public void uploadImage(boolean encryption, String callback){
        fragment.uploadImage(encryption, callback);
    }


    /**
     * Clears the external cache, then the internal cache directory, which also holds the encrypted
     * image files written by downloadImage, and then confirms with a toast.
     */
    public void clearCache(){
        DataCleanManager.cleanExternalCache(activity);
        String path = activity.getCacheDir().getAbsolutePath();
        DataCleanManager.cleanCustomCache(path);
        toastTip("清理完成");
    }

    public void resetAppPassword(){
        // Assumes the host activity extends BaseAppCompatActivity; any other host throws
        // ClassCastException here and in showAppPassword.
        BaseAppCompatActivity wa = (BaseAppCompatActivity)activity;
        wa.lockMash.resetAppPassword();
    }

    public void showAppPassword(String callback){
        BaseAppCompatActivity wa = (BaseAppCompatActivity)activity;
        // The lock screen gets the WebView and callback so it can report back to the page itself.
        wa.lockMash.show(webView, callback);
    }

    public void getDevVersion(String callback){
        // Returns the numeric version code as a quoted string; getDevStrVersion returns the
        // readable version name instead.
        webView.loadUrl("javascript:" + callback + "('"+ QLSystemParams.getInstance(activity).getAppVersionCode()+"');");
    }

    public void getDevStrVersion(String callback){
        webView.loadUrl("javascript:" + callback + "('"+ QLSystemParams.getInstance(activity).getAppVersion()+"');");
    }

    /**
     * Requests the URL with the page's params and callback name added as URL parameters, and
     * treats the response body as JavaScript to run, i.e. a script such as name({...}) that calls
     * the page back.
     */
    public void connectHttp(String url, final String params, final String callback){
        System.out.println(url);
        StringRequest request=new StringRequest(url);
        request.addUrlParam("params", params);
        request.addUrlParam("callback", callback);

        HttpConfig config = new HttpConfig(activity)
                .setDefaultCacheMode(CacheMode.NetFirst);
        LiteHttp liteHttp = LiteHttp.newApacheHttpClient(config);
        request.setHttpListener(new HttpListener<String>() {

            @Override
            public void onSuccess(String s, Response<String> response) {
                super.onSuccess(s, response);
                // if this result is from cache, warn and re-target it to the callback
                if (response.isCacheHit()){
                    Toast.makeText(activity, "网络连接有问题，正在使用离线数据！",Toast.LENGTH_SHORT).show();
                    String cache = response.getResult();
                    if(cache.indexOf("(") != -1){
                        cache = cache.substring(cache.indexOf("("));
                        cache = callback + cache;
                        webView.loadUrl("javascript:"+cache+";");
                    }
                }else{
                    webView.loadUrl("javascript:"+response.getResult()+";");
                }
            }

            @Override
            public void onFailure(HttpException e, Response<String> response) {
                super.onFailure(e, response);
                // On failure the callback still fires with an empty string, so the page can stop
                // waiting.
                webView.loadUrl("javascript:" + callback + "('');");
            }
        });

        // execute task in async
        liteHttp.executeAsync(request);
    }

    /**
     * Opens the share panel with five targets, using the app name as the title and the image URL
     * as media. The ShareAction is kept in a field so it stays referenced after this method
     * returns.
     */
    public void openShare(String imageUrl, String content, String shareUrl, String callback){
        UMImage image = new UMImage(activity, imageUrl);
        SHARE_MEDIA[] displaylist = new SHARE_MEDIA[5];
        displaylist[0] = SHARE_MEDIA.WEIXIN;
        displaylist[1] = SHARE_MEDIA.WEIXIN_CIRCLE;
        displaylist[2] = SHARE_MEDIA.SINA;
        displaylist[3] = SHARE_MEDIA.QQ;
        displaylist[4] = SHARE_MEDIA.QZONE;
        shareAction = new ShareAction(activity).setDisplayList(displaylist)
                .withText(content)
                .withTitle(activity.getString(R.string.app_name))
                .withTargetUrl(shareUrl)
                .withMedia(image);
        shareAction.open();
    }

    public void downloadImage(final String url, final int width, final String callback){
        // The cache file name is the Base64 of the URL plus ".lock", so each URL maps to one file
        // in the internal cache directory and a second request for the same URL is served from
        // disk.
        final String filename = activity.getCacheDir().getAbsolutePath()+"/"+Base64.encodeToString(url.getBytes(), Base64.DEFAULT) + ".lock";

        byte[] bs = Public.toByteArray(filename);

        // A non-empty cached file is decoded and returned at once without any network request.
        if(bs != null && bs.length > 0) {
            String psw = Public.getSp(activity).getString("psw");
            // 解密
            if (bs != null) {
                // Reverses a byte-wise shift: each byte has the password byte at the same
                // position, cycling through the password, subtracted from it. With a 4-byte
                // password, byte 5 uses password byte 1. The stored "psw" preference must be set
                // before this runs.
                byte[] bPsw = psw.getBytes();
                int i = 0;
                for (byte b : bs) {
                    b -= bPsw[i % bPsw.length];
                    bs[i] = b;
                    i++;
                }
            }
            if(width > 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                if(bitmap != null){
                    // Scales to the requested width and keeps the aspect ratio: a 400x300 image
                    // with width 200 becomes 200x150. If the bytes do not decode as an image they
                    // are sent unchanged.
                    bitmap = Public.getResizedBitmap(bitmap, width, (int)(width * (bitmap.getHeight() * 1.0 / bitmap.getWidth())));
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    bs = stream.toByteArray();
                }
            }
            String str = Base64.encodeToString(bs, Base64.DEFAULT);
            // The page receives one string of the form "url;base64", so it can match the image to
            // its request by the part before the first semicolon.
            webView.loadUrl("javascript:" + callback + "('" + url + ";" + str + "');");
        }else{
            // Not cached yet: the file is downloaded to the cache path first. The bytes are
            // written as received and only decoded in memory, so the file on disk stays encoded
            // for the cached branch above.
            LiteHttp liteHttp = LiteHttp.newApacheHttpClient(null);
            // 最简单的文件下载
            liteHttp.executeAsync(
                    new FileRequest(url, filename).setHttpListener(new HttpListener<File>(true, true, true) {

                        @Override
                        public void onLoading(AbstractRequest<File> request, long total,
                                              long len) {
                        }

                        // 处理下载成功事件
                        @Override
                        public void onSuccess(File file, Response<File> response) {
                            if (file != null) {
                                // The same decode, resize and encode steps as the cached branch
                                // run on the freshly downloaded file.
                                byte[] bs = Public.toByteArray(file);

                                String psw = Public.getSp(activity).getString("psw");

                                // 解密
                                if (bs != null) {
                                    byte[] bPsw = psw.getBytes();
                                    int i = 0;
                                    for (byte b : bs) {
                                        b -= bPsw[i % bPsw.length];
                                        bs[i] = b;
                                        i++;
                                    }
                                }

                                if(width > 0){
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
                                    if(bitmap != null){
                                        bitmap = Public.getResizedBitmap(bitmap, width, (int)(width * (bitmap.getHeight() * 1.0 / bitmap.getWidth())));
                                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                        bs = stream.toByteArray();
                                    }
                                }

                                String str = Base64.encodeToString(bs, Base64.DEFAULT);
                                webView.loadUrl("javascript:" + callback + "('" + url + ";" + str + "');");

                            } else {
                                // A missing file and a failed download both send the literal text
                                // 'null', not a JavaScript null, to the callback.
                                webView.loadUrl("javascript:" + callback + "('null');");
                            }
                        }

                        // 处理下载失败事件
                        @Override
                        public void onFailure(HttpException e, Response<File> response) {
                            webView.loadUrl("javascript:" + callback + "('null');");
                        }
                    })
            );
        }
    }

    /**
     * Splits the comma-separated URL list into the viewer's image list, e.g. "a.jpg,b.jpg" gives
     * two images. The index picks the image shown first.
     */
    public void openPhotos(String title, String urls, int index, boolean encryption, String callback){
        String[] arr = urls.split(",");
        ArrayList<String> list = new ArrayList<>();
        for (String tmp : arr) {
            list.add(tmp);
        }
        Intent intent = new Intent(activity, ImageViewerActivity.class);
        intent.putStringArrayListExtra("com.github.snowdream.android.apps.imageviewer.IMAGES", list);
        intent.putExtra("com.github.snowdream.android.apps.imageviewer.IMAGE_POSITION", index);
        intent.putExtra("com.github.snowdream.android.apps.imageviewer.TITLE", title);
        intent.putExtra("com.github.snowdream.android.apps.imageviewer.ENCRYPTION", encryption);
        activity.startActivity(intent);
    }
}
