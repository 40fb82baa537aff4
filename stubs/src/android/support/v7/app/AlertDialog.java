// Stand-in for the support library's AlertDialog (android.support.v7.app.AlertDialog) and its Builder, over android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;

public class AlertDialog extends b {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends b.a_2 {

        public Builder(Context context) {
            super(context);
        }

        @Override
        public AlertDialog b() {
            return fill(new AlertDialog(context));
        }
    }
}
