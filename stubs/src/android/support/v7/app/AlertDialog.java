// Stand-in for the support library's AlertDialog (android.support.v7.app.AlertDialog) and its Builder, over android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        final Context context;
        CharSequence title, message;
        View view;
        final CharSequence[] labels = new CharSequence[3];
        final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(context.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(context.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return button(1, text, listener);
        }

        /**
         * Only the resource-id form exists here for the neutral button.
         */
        public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
            return button(2, context.getText(textId), listener);
        }

        Builder button(int i, CharSequence text, DialogInterface.OnClickListener listener) {
            labels[i] = text;
            listeners[i] = listener;
            return this;
        }

        public AlertDialog create() {
            // The dialog is a framework AlertDialog with its default theme, not the real class's
            // AppCompat-styled one.
            return fill(new AlertDialog(context));
        }

        AlertDialog fill(AlertDialog dialog) {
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
