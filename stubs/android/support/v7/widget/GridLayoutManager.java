// Stand-in for the support library's GridLayoutManager: spanCount columns of the RecyclerView's grid.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {
    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // Unchecked here; the library throws for a spanCount below 1.
        columns = spanCount;
    }
}
