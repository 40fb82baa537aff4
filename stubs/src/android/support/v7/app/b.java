// Stand-in for the support library's AlertDialog (android.support.v7.app.AlertDialog, obfuscated b) and its Builder (a), over android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class b extends android.app.AlertDialog {

    protected b(Context context) {
        super(context);
    }

    public static class a_2 {
        final Context context;
        CharSequence title, message;
        View view;
        final CharSequence[] labels = new CharSequence[3];
        final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        public a_2(Context context) {
            this.context = context;
        }

        public a_2 a(int titleId) {
            return a(context.getText(titleId));
        }

        public a_2 a(CharSequence title) {
            this.title = title;
            return this;
        }

        public a_2 b(int messageId) {
            return b(context.getText(messageId));
        }

        public a_2 b(CharSequence message) {
            this.message = message;
            return this;
        }

        public a_2 b(View view) {
            this.view = view;
            return this;
        }

        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            return a(context.getText(textId), listener);
        }

        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            return b(context.getText(textId), listener);
        }

        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        public a_2 c(int textId, DialogInterface.OnClickListener listener) {
            return button(2, context.getText(textId), listener);
        }

        a_2 button(int i, CharSequence text, DialogInterface.OnClickListener listener) {
            labels[i] = text;
            listeners[i] = listener;
            return this;
        }

        public b b() {
            return fill(new b(context));
        }

        <T extends b> T fill(T dialog) {
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            int[] which = {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL};
            for (int i = 0; i < 3; i++) {
                if (labels[i] != null) dialog.setButton(which[i], labels[i], listeners[i]);
            }
            return dialog;
        }
    }
}
