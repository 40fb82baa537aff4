// Stand-in for the support library's PopupMenu (android.support.v7.widget.PopupMenu, obfuscated az), over the PopupMenu stand-in.
package android.support.v7.widget;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;

public class az extends PopupMenu {

    public az(Context context, View anchor, int gravity) {
        super(context, anchor, gravity);
    }

    public void a(int menuRes) {
        inflate(menuRes);
    }

    public void c() {
        show();
    }

    public void a(b listener) {
        setOnMenuItemClickListener(listener == null ? null : listener::a);
    }

    // OnMenuItemClickListener
    public interface b {
        boolean a(MenuItem item);
    }
}
