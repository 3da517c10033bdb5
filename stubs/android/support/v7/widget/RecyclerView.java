// Stand-in for the support library's RecyclerView: hands layout, scrolling and recycling to a framework
// GridView inside, whose cells hold the adapter's item views.
package android.support.v7.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {
    static final int NO_POSITION = -1;
    final GridView grid;
    private Adapter adapter;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final State state = new State();
    private final Rect offsets = new Rect();

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        grid = new GridView(context);
        addView(grid, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    // The grid sizes itself the same way whether or not the content changes its size.
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layout.view = this;
        grid.setNumColumns(layout.columns);
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        grid.invalidateViews();
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        grid.setAdapter(adapter == null ? null : new Bridge(adapter));
    }

    public Adapter getAdapter() {
        return adapter;
    }

    // A grid cell: holds one item view, padded by the decorations' offsets.
    private static final class Cell extends FrameLayout {
        final ViewHolder holder;

        Cell(Context context, ViewHolder holder) {
            super(context);
            this.holder = holder;
            addView(holder.itemView);
        }
    }

    // Serves the adapter's items to the grid. The grid's data observer listens to the adapter itself.
    private final class Bridge extends BaseAdapter {
        private final Adapter<ViewHolder> items;

        @SuppressWarnings("unchecked")
        Bridge(Adapter items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.getItemCount();
        }

        // The adapter keeps its data to itself.
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = (Cell) convertView;
            if (cell == null) {
                // Every view holder is created with view type 0, as this stub's Adapter has no
                // getItemViewType; the library's RecyclerView passes the adapter's getItemViewType
                // for the position, which also gives 0 unless an adapter overrides it.
                cell = new Cell(getContext(), items.onCreateViewHolder(RecyclerView.this, 0));
            }
            cell.holder.position = position;
            items.onBindViewHolder(cell.holder, position);
            int left = 0, top = 0, right = 0, bottom = 0;
            for (ItemDecoration decoration : decorations) {
                offsets.setEmpty();
                decoration.getItemOffsets(offsets, cell.holder.itemView, RecyclerView.this, state);
                left += offsets.left;
                top += offsets.top;
                right += offsets.right;
                bottom += offsets.bottom;
            }
            cell.setPadding(left, top, right, bottom);
            return cell;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            items.observers.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            items.observers.unregisterObserver(observer);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final DataSetObservable observers = new DataSetObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            observers.notifyChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        // The position last bound, NO_POSITION before the first bind.
        public final int getAdapterPosition() {
            return position;
        }
    }

    // Says how many columns the grid shows.
    public abstract static class LayoutManager {
        int columns = 1;
        RecyclerView view;
    }

    /**
     * This State is empty, so decorations learn nothing from it; the library's State carries data
     * such as the item count.
     */
    public static class State {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.setEmpty();
        }
    }
}
