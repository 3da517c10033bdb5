// Stand-in for the support library's LinearLayoutManager: one column of the RecyclerView's grid.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    public void scrollToPosition(int position) {
        // Dropped before attaching; the library keeps it for the next layout.
        if (view != null) view.grid.setSelection(position);
    }

    // The first item whose whole height is inside the grid, NO_POSITION when none is.
    public int findFirstCompletelyVisibleItemPosition() {
        if (view == null) return RecyclerView.NO_POSITION;
        for (int i = 0; i < view.grid.getChildCount(); i++) {
            View child = view.grid.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= view.grid.getHeight()) {
                return view.grid.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
