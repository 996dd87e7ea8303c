package android.support.v7.widget.helper;

import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class ItemTouchUIUtilImpl implements ItemTouchUIUtil {
    static final ItemTouchUIUtil INSTANCE = new ItemTouchUIUtilImpl();

    /**
     * Largest elevation among the children other than ignore. It starts from 0, so it is 0 when no
     * other child exists and never negative.
     */
    private static float findMaxElevation(RecyclerView recyclerView, View ignore) {
        int childCount = recyclerView.getChildCount();
        float max = 0.0F;

        for(int i = 0; i < childCount; ++i) {
            View child = recyclerView.getChildAt(i);
            if(child != ignore) {
                float elevation = ViewCompat.getElevation(child);
                if(elevation > max) {
                    max = elevation;
                }
            }
        }

        return max;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if(Build.VERSION.SDK_INT >= 21) {
            // The tag check runs this once per drag: it saves the view's own elevation and raises
            // it to one more than the largest elevation among the other children. Later frames
            // would otherwise overwrite the saved value. Example: others at 2 and 4 give 5.
            if(isCurrentlyActive && view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation) == null) {
                Float originalElevation = Float.valueOf(ViewCompat.getElevation(view));
                float newElevation = 1.0F + findMaxElevation(recyclerView, view);
                ViewCompat.setElevation(view, newElevation);
                view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, originalElevation);
            }
        }

        view.setTranslationX(dX);
        view.setTranslationY(dY);
    }

    @Override
    public void onSelected(View view) {
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
    }

    @Override
    public void clearView(View view) {
        // Passes a saved Float back to setElevation, then clears the tag even when it held
        // something else, so the next active drag saves afresh.
        if(Build.VERSION.SDK_INT >= 21) {
            Object tag = view.getTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation);
            if(tag != null && tag instanceof Float) {
                ViewCompat.setElevation(view, ((Float)tag).floatValue());
            }

            view.setTag(android.support.v7.recyclerview.R.id.item_touch_helper_previous_elevation, (Object)null);
        }

        view.setTranslationX(0.0F);
        view.setTranslationY(0.0F);
    }
}
