/*
 * Reads a title, a URL list, a start index and an encryption flag from extras keyed with the EXTRA
 * prefix, and gives each URL one ViewPager page. Each page's ImageView starts empty and is filled
 * later by loadImage. loadImage downloads into a cache file per position, shifts the bytes back
 * when encryption is set, and decodes them.
 */
package jalrerex.com.idhome.imageView;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.litesuits.http.LiteHttp;
import com.litesuits.http.listener.HttpListener;
import com.litesuits.http.request.FileRequest;
import com.litesuits.http.response.Response;

import jalrerex.com.core.Public;
import jalrerex.com.idhome.R;

import java.io.File;
import java.util.ArrayList;

/** Pages through the images that openPhotos names, one a page. */
public class ImageViewerActivity extends AppCompatActivity {
    /**
     * Prefix of every extra key; senders must use it plus TITLE, IMAGES, IMAGE_POSITION or
     * ENCRYPTION.
     */
    private static final String EXTRA = "com.github.snowdream.android.apps.imageviewer.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra(EXTRA + "TITLE"));
        // The IMAGES extra must be present, since getCount reads its size.
        final ArrayList<String> urls = intent.getStringArrayListExtra(EXTRA + "IMAGES");
        final boolean encryption = intent.getBooleanExtra(EXTRA + "ENCRYPTION", false);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so identity is the
                // whole test.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ImageViewerActivity.this);
                container.addView(imageView);
                // One cache file per position, so pages loading at once don't write the same file.
                // The same URL at two positions is downloaded twice.
                loadImage(urls.get(position), new File(getCacheDir(), "photo" + position), encryption, imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // With no index the viewer opens at the first image.
        viewPager.setCurrentItem(intent.getIntExtra(EXTRA + "IMAGE_POSITION", 0));
    }

    private void loadImage(String url, File cacheFile, final boolean encryption, final ImageView imageView) {
        // Runs asynchronously; the ImageView stays empty until onSuccess.
        LiteHttp.newApacheHttpClient(null).executeAsync(new FileRequest(url, cacheFile.getAbsolutePath())
                .setHttpListener(new HttpListener<File>() {
                    @Override
                    public void onSuccess(File file, Response<File> response) {
                        byte[] bs = Public.toByteArray(file);
                        if (encryption) {
                            // shift the bytes back by psw, as the upload shifted them
                            byte[] bPsw = Public.getSp(ImageViewerActivity.this).getString("psw").getBytes();
                            for (int i = 0; i < bs.length; i++) {
                                // Needs psw saved in Sp. Byte arithmetic wraps: with psw bytes 97
                                // and 98, byte 3 pairs with 98, and a byte of -100 becomes 58.
                                bs[i] -= bPsw[i % bPsw.length];
                            }
                        }
                        // decodeByteArray gives null for bytes that are not an image, which leaves
                        // the page blank.
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(bs, 0, bs.length));
                    }
                }));
    }
}
