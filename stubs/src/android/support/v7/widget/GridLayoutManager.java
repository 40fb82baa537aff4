// Stand-in for the support library's GridLayoutManager (android.support.v7.widget.GridLayoutManager): rows in a framework GridView.
package android.support.v7.widget;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.GridView;

public class GridLayoutManager extends LinearLayoutManager {
    int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // Unchecked here; the library throws for a span count below 1.
        this.spanCount = spanCount;
    }

    AbsListView create(Context context) {
        GridView grid = new GridView(context);
        grid.setNumColumns(spanCount);
        return grid;
    }

    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
        if (view != null) ((GridView) view.list).setNumColumns(spanCount);
    }
}
