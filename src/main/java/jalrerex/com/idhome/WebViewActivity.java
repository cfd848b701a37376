/*
 * Reads title, path, extras and requestCode from the starting Intent into a page. That page can
 * put one action button in the action bar through setRightButton.
 */
package jalrerex.com.idhome;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

/** A page screen: the page at the "path" extra, under the "title" extra. */
public class WebViewActivity extends BaseAppCompatActivity {
    private String rightTitle;
    private String rightAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("title"));
        showPage(intent.getStringExtra("path"), intent.getStringExtra("extras"), intent.getStringExtra("requestCode"));
    }

    public void setRightButton(String title, String action) {
        rightTitle = title;
        rightAction = action;
        // Rebuilds the menu so the new button shows; a null title removes it.
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (rightTitle != null) {
            menu.add(rightTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item runs rightAction as a page function with no arguments. For example,
        // action save loads javascript:save().
        fragment.webView.loadUrl("javascript:" + rightAction + "()");
        return true;
    }
}
