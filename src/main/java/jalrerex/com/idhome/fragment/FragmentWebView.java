/*
 * Hosts a web page inside a WebView and bridges it to native code. Callers set path, extras and
 * requestCode before the view is created. onCreateView inflates the layout, wires the WebView and
 * pull-to-refresh, then loads the page under a fixed base address with those values added as query
 * parameters. Page scripts reach native code in two ways: navigations containing
 * JSHandler.URL_HEADER, or the qlweb interface, whose calls are relayed through a Handler to
 * JSHandler. Image upload runs as a chain of activity results: pick or shoot, crop, rewrite the
 * bytes, then POST the file and call a page-named JavaScript function with the server reply.
 */
package jalrerex.com.idhome.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.litesuits.http.LiteHttp;
import com.litesuits.http.exception.HttpException;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.AbstractRequest;
import com.litesuits.http.request.StringRequest;
import com.litesuits.http.request.content.multi.FilePart;
import com.litesuits.http.request.content.multi.MultipartBody;
import com.litesuits.http.request.content.multi.StringPart;
import com.litesuits.http.request.param.HttpMethods;
import com.litesuits.http.response.Response;

import information.CropImageActivity;

import jalrerex.com.core.Public;
import jalrerex.com.core.utils.QLStringUtils;
import jalrerex.com.idhome.R;
import jalrerex.com.idhome.manager.UserManager;
import jalrerex.com.idhome.web.JSHandler;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

public class FragmentWebView extends BaseFragment {
    public WebView webView;
    private WebViewClient webViewClient;
    public String path;
    public String extras;
    public String requestCode;
    public SwipeRefreshLayout swipeRefreshLayout;
    private JSHandler jsHandler;
    /**
     * Bound to the looper of the thread that builds the fragment. JSObject calls arrive on a
     * WebView background thread and are relayed through here, so jsHandler runs on that looper
     * instead.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            jsHandler.execute(msg.getData().getString("msg"));
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must be stored first, because initView looks views up through contentView.
        // initView must then run before loadUrl, which uses swipeRefreshLayout and webView.
        setContentView(inflater.inflate(R.layout.fragment_webview, container, false));
        initView();
        loadUrl(this.path);
        showMashLoading();
        return contentView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void initWebView() {
        webView = (WebView) contentView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // jsHandler is created before the client below, whose URL routing calls it.
        jsHandler = new JSHandler(this, webView);
        webViewClient = new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs take one of three routes. A URL containing the bridge header passes its
                // text after the first URL_HEADER.length() characters to jsHandler. Links to the
                // app's own host stay in this WebView, and any other URL goes to an external app
                // through ACTION_VIEW. Returning true blocks the WebView's default navigation in
                // every case.
                if (url != null && url.indexOf(JSHandler.URL_HEADER) != -1) {
                    jsHandler.execute(url.substring(JSHandler.URL_HEADER.length()));
                } else if ("app.example".equals(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideMashLoading();
                // Ends both indicators started by loadUrl, including after a pull-to-refresh
                // reload.
                swipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only the mask is hidden here; the refresh spinner is left untouched.
                hideMashLoading();
            }
        };
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient());
        // Page scripts reach JSObject under the name qlweb.
        webView.addJavascriptInterface(new JSObject(), "qlweb");
        String ua = webView.getSettings().getUserAgentString();
        // The marker is appended only when absent, so it never stacks. For example, an agent "X"
        // becomes "X-ql_android_ql".
        if (ua.indexOf("ql_android_ql") == -1) {
            ua = ua + "-ql_android_ql";
            webView.getSettings().setUserAgentString(ua);
        }
    }

    private void initView() {
        swipeRefreshLayout = (SwipeRefreshLayout) viewById(R.id.swipeRefreshLayout);
        initWebView();
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
            }
        });
    }

    /**
     * The parameter shadows the path field, so the argument is what gets loaded. extras is
     * Base64-encoded with the DEFAULT flag, which adds line breaks, before being added as the
     * extras parameter.
     */
    public void loadUrl(String path) {
        if (!QLStringUtils.isEmpty(extras)) {
            path = QLStringUtils.addParamToUrl(path, "extras", Base64.encodeToString(extras.getBytes(), Base64.DEFAULT));
        }
        if (!QLStringUtils.isEmpty(requestCode)) {
            path = QLStringUtils.addParamToUrl(path, "requestCode", requestCode);
        }
        swipeRefreshLayout.setRefreshing(true);
        // path is relative to the fixed pages base. For example, "home.html" loads
        // .../pages/home.html with any extras and requestCode parameters that addParamToUrl added.
        String fullUrl = "http://app.example/pages/" + path;
        webView.loadUrl(fullUrl);
        showMashLoading();
    }

    /**
     * Request codes that tell apart gallery, camera and crop results in onActivityResult.
     */
    private static final int FLAG_CHOOSE_IMG = 5;
    private static final int FLAG_TAKE_PHOTO = 6;
    private static final int FLAG_MODIFY_FINISH = 7;
    private String localTempImageFileName;
    public static final String IMAGE_PATH = "idhome";

    /**
     * Resolved once at class load. The camera output and its folder both sit under
     * FILE_PIC_SCREENSHOT.
     */
    public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
    public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
    public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL, "images/screenshots");

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FLAG_CHOOSE_IMG && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                handleGalleryResult(data);
            }
        } else if (requestCode == FLAG_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Depends on localTempImageFileName, which uploadImage set before launching the
            // camera. The camera wrote there because EXTRA_OUTPUT pointed at the same file.
            File f = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);

            Intent intent = new Intent(getActivity(), CropImageActivity.class);
            intent.putExtra("path", f.getAbsolutePath());
            startActivityForResult(intent, FLAG_MODIFY_FINISH);
        } else if (requestCode == FLAG_MODIFY_FINISH && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                String path = data.getStringExtra("path");
                System.out.println("截取到的图片路径是 = " + path);

                // Obfuscate the cropped image bytes with the stored password before upload
                byte[] bs = Public.toByteArray(path);
                // Each byte is increased by the password byte at the same index modulo the
                // password length, wrapping as byte arithmetic. For example, password bytes {1,2}
                // turn {10,20,30} into {11,22,31}. Each byte is read before its slot is
                // overwritten.
                String psw = Public.getSp(getActivity()).getString("psw");
                if (bs != null) {
                    byte[] bPsw = psw.getBytes();
                    int i = 0;
                    for (byte b : bs) {
                        bs[i] = (byte) (b + (bPsw[i % bPsw.length]));
                        i++;
                    }
                    // The cropped file is deleted and rewritten with the shifted bytes, so the
                    // upload sends the rewritten file. The rewrite happens whatever
                    // encryptionImage holds.
                    File file = new File(path);
                    file.delete();
                    Public.writeToFile(bs, path);
                }
                showMashLoading();
                uploadToService(path);
            }
        }
    }

    private String callbackUpload;
    private boolean encryptionImage;

    /**
     * Stores the page's callback name and the flag in fields that uploadToService reads later. A
     * second call before an upload finishes overwrites them.
     */
    public void uploadImage(boolean encryption, String callback) {
        callbackUpload = callback;
        encryptionImage = encryption;

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setItems(new String[]{"本地相册", "相机拍照"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 opens a content picker for any image type. Index 1 captures to a
                // millisecond-timestamped .png under FILE_PIC_SCREENSHOT. If Public.isSdCardExist
                // reports no storage, index 1 does nothing.
                switch (which) {
                    case 0:
                        startActivityForResult(Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), "Choose an image"), FLAG_CHOOSE_IMG);
                        break;
                    case 1:
                        if (Public.isSdCardExist(getActivity(), true)) {
                            localTempImageFileName = "";
                            String timeStamp = String.valueOf(new Date().getTime());
                            localTempImageFileName = timeStamp + ".png";
                            File filePath = FILE_PIC_SCREENSHOT;
                            if (!filePath.exists()) {
                                filePath.mkdirs();
                            }
                            Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            File f = new File(filePath, localTempImageFileName);
                            Uri u = Uri.fromFile(f);
                            intentCamera.putExtra("orientation", 0);
                            intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, u);
                            startActivityForResult(intentCamera, FLAG_TAKE_PHOTO);
                        }
                        break;
                }
            }
        });
        alert.show();
    }

    private void handleGalleryResult(Intent data) {
        Uri selectedImage = data.getData();
        // When the media store gives no file path, the Uri is checked by opening and closing a
        // stream, and its own path part is used instead. If opening fails, path stays null and a
        // toast is shown.
        String path = getPath( selectedImage);
        if (path == null) {
            try {
                getActivity().getContentResolver().openInputStream(selectedImage).close();
                path = selectedImage.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (path != null) {
            Intent intent = new Intent(getActivity(), CropImageActivity.class);
            intent.putExtra("path", path);
            startActivityForResult(intent, FLAG_MODIFY_FINISH);
        } else {
            Toast.makeText(getActivity(), "未获取到图片", Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("NewApi")
    private String getPath(Uri uri) {
        if( uri == null ) {
            return null;
        }
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor;
        // Documents from the media provider carry ids such as "image:42". The part after the
        // colon, "42", is looked up by _ID in external images. Other Uris are queried directly.
        if(Build.VERSION.SDK_INT > 19 && "com.android.providers.media.documents".equals(uri.getAuthority()))
        {
            String wholeID = DocumentsContract.getDocumentId(uri);
            // Use ':' to split
            String id = wholeID.split(":")[1];
            String sel = MediaStore.Images.Media._ID+"=?";
            cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, sel, new String[]{ id }, null);
        }
        else
        {
            cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
        }
        String path = null;
        try
        {
            // A null cursor throws NullPointerException here. It is swallowed, so the method
            // returns null.
            int column_index = cursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            path = cursor.getString(column_index);
            cursor.close();
        }
        catch(NullPointerException e)
        {

        }
        return path;
    }

    private void uploadToService(String path) {
        String subUrl = "";
        // Only the endpoint changes with encryptionImage: it appends /sample to the upload URL.
        if (encryptionImage) {
            subUrl = "/sample";
        }
        String url = "http://app.example:8080/idhome/user/upload" + subUrl;
        String token = UserManager.getInstance(getActivity()).getUser().getToken();
        LiteHttp liteHttp = LiteHttp.newApacheHttpClient(null);

        HttpListener uploadListener = new HttpListener<String>(true,false, true) {
            @Override
            public void onSuccess(String s, Response<String> response) {
                hideMashLoading();
                response.printInfo();
                Map<String, Object> map = Public.jsonToMap(response.getResult());
                // The reply must parse to a map whose success entry is true. A missing key or a
                // false value shows the failure toast.
                if (map.containsKey("success") && (boolean) map.get("success")) {
                    // Escape the result so it stays inside the single-quoted JS string literal
                    String result = response.getResult().replace("\\", "\\\\").replace("'", "\\'");
                    // Calls the page function named by callbackUpload with the reply as one string
                    // argument. For example, callback "done" produces javascript:done('{...}');
                    webView.loadUrl("javascript:" + callbackUpload + "('" + result + "');");
                } else {
                    Toast.makeText(getActivity(), "上传失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(HttpException e, Response<String> response) {
                hideMashLoading();
                response.printInfo();
                Toast.makeText(getActivity(), "上传失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onUploading(AbstractRequest<String> request, long total, long len) {
            }
        };

        MultipartBody body = new MultipartBody();
        // The file is sent under the form field images with the type image/jpeg, even when it was
        // captured as .png.
        body.addPart(new StringPart("token", token)).addPart(new FilePart("images", new File(path), "image/jpeg"));

        StringRequest upload = (StringRequest) new StringRequest(url).
                setMethod(HttpMethods.Post).setHttpListener(uploadListener).setHttpBody(body);
        // Runs asynchronously. The mask shown before this call is hidden in onSuccess or
        // onFailure.
        liteHttp.executeAsync(upload);
    }

    class JSObject {
        @JavascriptInterface
        public void openNativeAction(String base64) {
            // The argument travels under the key msg, which the handler reads back and passes to
            // jsHandler.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("msg", base64);
            msg.setData(data);
            handler.sendMessage(msg);
        }
    }
}
