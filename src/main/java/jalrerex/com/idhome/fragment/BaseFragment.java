/*
 * Gives fragments shorthand helpers that find child views in one stored root view, change their
 * visibility, cast them to widget types and attach click listeners. Subclasses must call
 * setContentView with the inflated layout before any id-based helper runs, because each of those
 * reads contentView. The loading-mask helpers also need that layout to contain R.id.maskLoading.
 */
package jalrerex.com.idhome.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jalrerex.com.idhome.R;

public class BaseFragment extends Fragment {
    /**
     * Root view searched by every id-based helper. It is null until setContentView runs, so a
     * lookup before then throws NullPointerException.
     */
    public View contentView;

    public void setContentView(View v) {
        contentView = v;
    }

    /**
     * GONE removes the view from layout, while viewInVisiblebyId keeps its space. All three
     * visibility helpers silently skip an id that is not found.
     */
    public void viewHideById(int id) {
        View v = viewById(id);
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    public void viewShowById(int id) {
        View v = viewById(id);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }

    public void viewInVisiblebyId(int id) {
        View v = viewById(id);
        if (v != null) {
            v.setVisibility(View.INVISIBLE);
        }
    }

    public View viewById(int id) {
        return contentView.findViewById(id);
    }

    /**
     * Typed lookups cast without checking. A view of another class under that id raises
     * ClassCastException, and a missing id returns null.
     */
    public TextView textViewById(int id) {
        return (TextView) contentView.findViewById(id);
    }

    /**
     * Searches the given view instead of contentView, so it works before setContentView or outside
     * the stored layout.
     */
    public TextView textViewById(View viewContent, int id) {
        return (TextView) viewContent.findViewById(id);
    }

    public ImageView imageViewById(int id) {
        return (ImageView) contentView.findViewById(id);
    }

    public Button buttonById(int id) {
        return (Button) contentView.findViewById(id);
    }

    public EditText editTextById(int id) {
        return (EditText) contentView.findViewById(id);
    }

    public ViewPager viewPagerById(int id) {
        return (ViewPager) contentView.findViewById(id);
    }
    public BaseFragment self() {
        return this;
    }
    protected void bindListener(View view, View.OnClickListener onClickListener) {
        if (view != null) {
            view.setOnClickListener(onClickListener);
        }
    }

    protected void bindListener(int resId, View.OnClickListener onClickListener) {
        View v = contentView.findViewById(resId);
        if (v != null) {
            v.setOnClickListener(onClickListener);
        }
    }

    /**
     * Does nothing if the current layout has no maskLoading view.
     */
    public void showMashLoading() {
        viewShowById(R.id.maskLoading);
    }

    public void hideMashLoading() {
        viewHideById(R.id.maskLoading);
    }
}
