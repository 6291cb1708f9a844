package mds.DragonLords.nowe;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * FakeTabView implements behavior similar to TabHost+TabWidget tab indicators, with tabs added dynamically.
 */
public class FakeTabView extends LinearLayout implements View.OnClickListener {

    public interface TabClickedListener {
        public void tabClicked(FakeTabView source, Object token);
    }

    // we depend on the framework's internal tab_indicator layout, which is not public API
    private static final int tabIndicatorId = Resources.getSystem().getIdentifier("tab_indicator", "layout", "android");
    /**
     * getIdentifier returns 0 when a name is missing from the framework resources.
     */
    private static final int textViewId = Resources.getSystem().getIdentifier("title", "id", "android");
    private static final int imageViewId = Resources.getSystem().getIdentifier("icon", "id", "android");

    private TabClickedListener tabClickedListener;

    public FakeTabView(Context context) {
        super(context);
        init();
    }

    public FakeTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
    }

    public TabClickedListener getTabClickedListener() {
        return tabClickedListener;
    }

    public void setTabClickedListener(TabClickedListener tabClickedListener) {
        this.tabClickedListener = tabClickedListener;
    }

    /**
     * Relies on the framework tab_indicator layout holding a TextView "title" and an ImageView
     * "icon". Otherwise the lookups or setters below throw.
     */
    public void addTab(CharSequence title, int imgResId, Object token) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // It is inflated without a parent, so the LayoutParams passed to addView set its size.
        View widok = inflater.inflate(tabIndicatorId, null);
        TextView tv = widok.findViewById(textViewId);
        ImageView iv = widok.findViewById(imageViewId);
        tv.setText(title);
        iv.setImageResource(imgResId);

        widok.setFocusable(true);
        widok.setClickable(true);
        // New tabs start unselected, and none is selected until one is clicked.
        widok.setSelected(false);

        widok.setOnClickListener(this);
        // The token is returned unchanged to the listener when this tab is clicked.
        widok.setTag(token);
        // WRAP_CONTENT with weight 1 makes the tabs share any leftover width equally.
        addView(widok, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));
    }

    @Override
    public void onClick(View view) {
        // simulates behaviour of clicking TabActivity tab indicator:
        for(int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(false);
        }
        view.setSelected(true);

        // The listener is optional, but the selection still changes without it.
        if(tabClickedListener != null) {
            tabClickedListener.tabClicked(this, view.getTag());
        }
    }

}
