/*
 * Tests the bridge commands that go over HTTP or through other screens. connectHttp falls back to
 * its offline cache, and downloadImage reads its cache file. openPhotos opens ImageViewerActivity,
 * and uploadImage goes from camera or gallery through CropImageActivity to the upload. openShare
 * ends in a chooser. Tests that need answers start the local server, and login(null) saves psw for
 * the byte shift.
 */
package jalrerex.com.idhome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.widget.ImageView;

import information.CropImageActivity;
import jalrerex.com.core.Public;
import jalrerex.com.idhome.imageView.ImageViewerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpJobsTest extends AppTestBase {
    /**
     * Served by the server from startServer, which answers with the token that was posted.
     */
    private static final String PASSWORD_URL = "http://server.example:8080/idhome/user/app/password";

    /** The device's media providers: an app that targets SDK < 30 has its file:// camera output scanned; a gallery answers a picked image's file. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            // Answers any call with a file Uri of the path argument under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(p);
            // One row holding the Uri's path, so the gallery test's content Uri answers
            // /sdcard/a.png. The projection must have exactly one column to match the one value.
            cursor.addRow(new Object[]{u.getPath()});
            return cursor;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private void serve(final byte[] body) {
        server.createContext("/photo", exchange -> {
            // The length header matches the body exactly, so the client reads the whole image.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    public void connectHttpRunsTheAnswerOrItsCacheOrCallsBackEmpty() throws Exception {
        startServer();
        WebViewActivity a = openPage("p.html");
        call(a, "connectHttp", "url", PASSWORD_URL, "params", "{\"token\":\"t9\"}", "callback", "cb");
        waitFor(() -> lastUrl(a).startsWith("javascript:"));
        String answer = "javascript:cb({\"success\":true,\"data\":{\"token\":\"t9\",\"appPassword\":null}});";
        assertEquals(answer, lastUrl(a));

        server.stop(0);
        server = null;
        // Blanking the page means the next assertion passes only if the cached answer is loaded
        // again.
        a.fragment.webView.loadUrl("about:blank");
        call(a, "connectHttp", "url", PASSWORD_URL, "params", "{\"token\":\"t9\"}", "callback", "cb");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("网络连接有问题，正在使用离线数据！", ShadowToast.getTextOfLatestToast());
        assertEquals(answer, lastUrl(a));
        // The same URL with other params gets no cached answer, so the callback gets an empty
        // string.
        call(a, "connectHttp", "url", PASSWORD_URL, "params", "{\"token\":\"t8\"}", "callback", "cb");
        waitFor(() -> lastUrl(a).equals("javascript:cb('');"));
    }

    @Test
    public void downloadImageUsesItsCacheFileAndResizes() throws Exception {
        login(null);
        WebViewActivity a = openPage("p.html");
        String url = "http://app.example:8080/photo";
        // The name downloadImage looks up is the URL's Base64 with DEFAULT flags plus .lock. The
        // file holds shifted bytes, which downloadImage shifts back.
        String cacheName = Base64.encodeToString(url.getBytes(), Base64.DEFAULT) + ".lock";
        Public.writeToFile(shift(png(4, 2)), new File(app.getCacheDir(), cacheName).getPath());
        call(a, "downloadImage", "url", url, "width", 2, "callback", "cb");
        // Cuts the Base64 image out of cb('url;base64'): it takes the text after the URL and
        // semicolon and before the closing three characters.
        String answer = lastUrl(a).substring(("javascript:cb('" + url + ";").length(), lastUrl(a).length() - 3);
        byte[] resized = Base64.decode(answer, Base64.DEFAULT);
        // A 4×2 image asked for at width 2 comes back 2×1, so the height keeps the ratio.
        assertEquals(1, BitmapFactory.decodeByteArray(resized, 0, resized.length).getHeight());

        call(a, "downloadImage", "url", url + "2", "callback", "cb");
        // There is no cache file and no server running, so the callback gets the string null.
        waitFor(() -> lastUrl(a).equals("javascript:cb('null');"));
    }

    @Test
    public void openPhotosShowsDecryptedImagesAtTheIndex() throws Exception {
        startServer();
        login(null);
        serve(shift(png(4, 2)));
        WebViewActivity a = openPage("p.html");
        String url = "http://app.example:8080/photo";
        call(a, "openPhotos", "title", "相册", "urls", url + "," + url + "," + url, "index", 2, "encryption", true);
        ImageViewerActivity viewer = start(ImageViewerActivity.class, shadowOf(a).getNextStartedActivity());
        assertEquals("相册", viewer.getTitle().toString());
        ViewPager pager = viewer.findViewById(R.id.viewPager);
        assertEquals(2, pager.getCurrentItem());
        // All three URLs are the same, so every page shows the same 4×2 image and any child can be
        // checked.
        ImageView image = (ImageView) pager.getChildAt(0);
        waitFor(() -> image.getDrawable() != null);
        // Width 4 shows the bytes were shifted back before decoding.
        assertEquals(4, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void uploadImageCropsShiftsAndUploads() throws Exception {
        startServer();
        login(null);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        WebViewActivity a = openPage("p.html");
        call(a, "uploadImage", "encryption", false, "callback", "cb");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 picks the camera, whose Intent names the output file in EXTRA_OUTPUT.
        shadowOf(choice).clickOnItem(1);
        Intent camera = shadowOf(a).getNextStartedActivity();
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a 6×4 image where the camera would and returns no data Intent, so the app reads
        // the photo from its output path.
        Public.writeToFile(png(6, 4), photo.getPath());
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);

        Intent crop = shadowOf(a).getNextStartedActivity();
        // The crop screen gets the photo path; for a 6×4 image it cuts a 4×4 square.
        CropImageActivity cropper = start(CropImageActivity.class, crop);
        cropper.findViewById(R.id.buttonOk).performClick();
        Intent cropped = shadowOf(cropper).getResultIntent();
        byte[] jpeg = Public.toByteArray(cropped.getStringExtra("path"));
        Bitmap square = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(square.getWidth(), square.getHeight());
        // Passing the crop result back starts the upload, whose callback carries the stored file's
        // url.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, cropped);
        waitFor(() -> lastUrl(a).startsWith("javascript:cb("));
        Matcher url = Pattern.compile("\"url\":\"([^\"]+)\"").matcher(lastUrl(a));
        assertTrue(url.find());

        // the server keeps the shifted bytes; downloadImage shifts them back
        call(a, "downloadImage", "url", url.group(1), "callback", "dl");
        waitFor(() -> lastUrl(a).startsWith("javascript:dl("));
        // Equal Base64 proves the round trip returns the cropped JPEG byte for byte.
        assertEquals("javascript:dl('" + url.group(1) + ";" + Base64.encodeToString(jpeg, Base64.DEFAULT) + "');", lastUrl(a));
    }

    @Test
    public void galleryContentUriGoesToCropping() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "gallery.example");
        WebViewActivity a = openPage("p.html");
        call(a, "uploadImage", "encryption", false, "callback", "cb");
        // Item 0 picks the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/sdcard/a.png")));
        // The crop screen gets the file path that MediaProvider gives for the content Uri.
        assertEquals("/sdcard/a.png", shadowOf(a).getNextStartedActivity().getStringExtra("path"));
    }

    @Test
    public void uploadFailureToasts() throws Exception {
        login(null);
        WebViewActivity a = openPage("p.html");
        File image = new File(app.getCacheDir(), "i.jpg");
        Public.writeToFile(png(2, 2), image.getPath());
        // Calling the fragment's onActivityResult with a path extra skips picking and cropping;
        // with no server started, the upload fails.
        a.fragment.onActivityResult(7, Activity.RESULT_OK, new Intent().putExtra("path", image.getPath()));
        waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void openShareOpensTheChooser() throws Exception {
        WebViewActivity a = openPage("p.html");
        call(a, "openShare", "image", "http://app.example/i.png", "content", "看看", "shareUrl", "http://app.example/s", "callback", "cb");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("idhome", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins content, shareUrl and image with newlines.
        assertEquals("看看\nhttp://app.example/s\nhttp://app.example/i.png", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
