/*
 * List-item layout for a WearableListView that takes center-proximity callbacks. Every constructor
 * chains to the three-argument one, which resolves the grey and orange colors once. After
 * inflation, onFinishInflate finds the name TextView among the inflated children.
 */
package com.x3.angolotesti.views;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.x3.angolotesti.R;

public class WearableListItemLayout extends LinearLayout implements WearableListView.OnCenterProximityListener {

    private TextView mName;
    private ImageView mCircle;
    /**
     * Final colors set in the constructor, so any later use of them needs no resource lookup.
     */
    private final int mFadedCircleColor;
    private final int mChosenCircleColor;

    public WearableListItemLayout(Context context) {
        this(context, null);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WearableListItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFadedCircleColor = getResources().getColor(R.color.grey);
        mChosenCircleColor = getResources().getColor(R.color.orange_angolo);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Children exist only after inflation finishes, so this lookup cannot happen in the
        // constructor.
        mName = (TextView) findViewById(R.id.name);
    }

    @Override
    public void onCenterPosition(boolean animate) {
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
    }
}
