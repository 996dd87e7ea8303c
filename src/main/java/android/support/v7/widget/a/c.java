package android.support.v7.widget.a;

import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.n;
import android.support.v7.widget.RecyclerView;
import android.view.View;

class c implements b {
    static final b a_4 = new c();

    /**
     * Largest n.j value among the children other than ignore. It starts from 0, so it is 0 when no
     * other child exists and never negative.
     */
    private static float a(RecyclerView recyclerView, View ignore) {
        int childCount = recyclerView.getChildCount();
        float max = 0.0F;

        for(int i = 0; i < childCount; ++i) {
            View child = recyclerView.getChildAt(i);
            if(child != ignore) {
                float elevation = n.j(child);
                if(elevation > max) {
                    max = elevation;
                }
            }
        }

        return max;
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if(Build.VERSION.SDK_INT >= 21) {
            // The tag check runs this once per drag: it saves the view's own n.j value and passes
            // n.a one more than the largest n.j among the other children. Later frames would
            // otherwise overwrite the saved value. Example: others at 2 and 4 give 5.
            if(isCurrentlyActive && view.getTag(android.support.v7.a.a.b.item_touch_helper_previous_elevation) == null) {
                Float originalElevation = Float.valueOf(n.j(view));
                float newElevation = 1.0F + a(recyclerView, view);
                n.a(view, newElevation);
                view.setTag(android.support.v7.a.a.b.item_touch_helper_previous_elevation, originalElevation);
            }
        }

        view.setTranslationX(dX);
        view.setTranslationY(dY);
    }

    @Override
    public void b(View view) {
    }

    @Override
    public void b(Canvas c, RecyclerView recyclerView, View view, float dX, float dY, int actionState, boolean isCurrentlyActive) {
    }

    @Override
    public void a(View view) {
        // Passes a saved Float back to n.a, then clears the tag even when it held something else,
        // so the next active drag saves afresh.
        if(Build.VERSION.SDK_INT >= 21) {
            Object tag = view.getTag(android.support.v7.a.a.b.item_touch_helper_previous_elevation);
            if(tag != null && tag instanceof Float) {
                n.a(view, ((Float)tag).floatValue());
            }

            view.setTag(android.support.v7.a.a.b.item_touch_helper_previous_elevation, (Object)null);
        }

        view.setTranslationX(0.0F);
        view.setTranslationY(0.0F);
    }
}
