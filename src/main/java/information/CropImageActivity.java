/*
 * Decodes the picked image once in onCreate and keeps it in bitmap for the button's crop. The
 * caller gets the new file only through setResult, so it has to start this screen for a result.
 */
package information;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import jalrerex.com.idhome.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Shows the image at the "path" extra; 确定 gives back its largest centred square as a new JPEG's "path". */
public class CropImageActivity extends AppCompatActivity {
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);
        bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("path"));
        ((ImageView) findViewById(R.id.imageView)).setImageBitmap(bitmap);
        findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crop();
            }
        });
    }

    private void crop() {
        // Side of the largest square that fits, and the offsets centre it. For example, a 6×4
        // image gives size 4 at x (6-4)/2 = 1, y 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        // The time-stamped name gives each crop its own file in the app's cache folder.
        File file = new File(getCacheDir(), "crop" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            // On a write failure no result is set and the screen stays open.
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("path", file.getAbsolutePath()));
        finish();
    }
}
