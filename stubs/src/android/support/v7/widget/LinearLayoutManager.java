// Stand-in for the support library's LinearLayoutManager (android.support.v7.widget.LinearLayoutManager): rows in a framework ListView.
package android.support.v7.widget;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    AbsListView create(Context context) {
        ListView list = new ListView(context);
        list.setDivider(null);
        return list;
    }

    public void scrollToPositionWithOffset(int position, int offset) {
        // Dropped if unattached; the library applies it at the next layout.
        if (view != null) view.list.setSelectionFromTop(position, offset);
    }
}
