// Stand-in for the support library's RecyclerView (android.support.v7.widget.RecyclerView), on the Android framework: a ViewGroup hosting a framework ListView or GridView whose rows are the adapter's view holders.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.HashMap;

public class RecyclerView extends ViewGroup {
    AbsListView list;
    Adapter adapter;
    final Rows rows = new Rows();

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager manager) {
        if (list != null) removeView(list);
        manager.view = this;
        list = manager.create(getContext());
        list.setSelector(android.R.color.transparent);
        addView(list, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (adapter != null) list.setAdapter(rows);
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        // A null adapter throws here, whereas the library accepts null to detach the current one.
        adapter.view = this;
        rows.types.clear();
        if (list != null) list.setAdapter(rows);
    }

    public void scrollToPosition(int position) {
        if (list != null) list.setSelectionFromTop(position, 0);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return list != null && list.canScrollVertically(direction);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = getPaddingLeft() + getPaddingRight(), h = getPaddingTop() + getPaddingBottom();
        if (list != null) {
            measureChild(list, widthSpec, heightSpec);
            w += list.getMeasuredWidth();
            h += list.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (list != null) list.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + list.getMeasuredWidth(), getPaddingTop() + list.getMeasuredHeight());
    }

    // Feeds the framework list: one Cell per row, holding a view holder made for the row's view type.
    class Rows extends BaseAdapter {
        /**
         * ListView fixes its view-type count when the adapter is set, so at most 16 distinct
         * adapter view types get recycled rows; the library has no such limit.
         */
        static final int MAX_TYPES = 16;
        final HashMap<Integer, Integer> types = new HashMap<>();

        public int getCount() {
            return adapter == null ? 0 : adapter.getItemCount();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getViewTypeCount() {
            return MAX_TYPES;
        }

        public int getItemViewType(int position) {
            int type = adapter.getItemViewType(position);
            Integer index = types.get(type);
            // Indices follow first sight: types 5, 9, 5 map to 0, 1, 0, and a seventeenth distinct
            // type gets IGNORE_ITEM_VIEW_TYPE, so its rows get a new Cell and holder each time
            // they are shown.
            if (index == null && types.size() < MAX_TYPES) types.put(type, index = types.size());
            return index == null ? IGNORE_ITEM_VIEW_TYPE : index;
        }

        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            Cell cell = (Cell) convertView;
            if (cell == null) {
                cell = new Cell(getContext());
                cell.holder = adapter.onCreateViewHolder(RecyclerView.this, adapter.getItemViewType(position));
                // The item view's parent is this Cell, not the RecyclerView as in the library.
                cell.addView(cell.holder.itemView);
            }
            adapter.onBindViewHolder(cell.holder, position);
            cell.requestLayout();
            return cell;
        }
    }

    // A list row: lays out its one item view with the item's own RecyclerView.LayoutParams margins.
    static class Cell extends ViewGroup {
        ViewHolder holder;

        Cell(Context context) {
            super(context);
        }

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
            return p instanceof RecyclerView.LayoutParams;
        }

        @Override
        protected RecyclerView.LayoutParams generateDefaultLayoutParams() {
            return new RecyclerView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        @Override
        protected RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            return new RecyclerView.LayoutParams(p);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            View v = getChildAt(0);
            measureChildWithMargins(v, widthSpec, 0, heightSpec, 0);
            MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
            setMeasuredDimension(resolveSize(v.getMeasuredWidth() + p.leftMargin + p.rightMargin, widthSpec),
                    resolveSize(v.getMeasuredHeight() + p.topMargin + p.bottomMargin, heightSpec));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            View v = getChildAt(0);
            MarginLayoutParams p = (MarginLayoutParams) v.getLayoutParams();
            v.layout(p.leftMargin, p.topMargin, p.leftMargin + v.getMeasuredWidth(), p.topMargin + v.getMeasuredHeight());
        }
    }

    public static class LayoutParams extends MarginLayoutParams {
        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    // Decides which framework list shows the rows.
    public abstract static class LayoutManager {
        RecyclerView view;

        abstract AbsListView create(Context context);
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView view;

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        // Item and range changes rebind the shown rows.
        public void notifyDataSetChanged() {
            if (view != null) view.rows.notifyDataSetChanged();
        }

        public void notifyItemChanged(int position) {
            notifyDataSetChanged();
        }

        public void notifyItemRangeInserted(int start, int count) {
            notifyDataSetChanged();
        }

        public void notifyItemRangeRemoved(int start, int count) {
            notifyDataSetChanged();
        }
    }
}
