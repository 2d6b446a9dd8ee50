/*
 * Dialogs come only from the nested Builder, because the constructor is private. The setters store
 * values and return the builder for chaining; build then inflates the layout and copies the values
 * into its views. A title, message or button text that was never set is passed as null to setText.
 */
package com.zalrovik.sdk.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrovik.sdk.R;

/**
 * A two-button dialog on R.layout.dialog_custom. Each button runs its listener, then dismisses.
 */
public class CustomDialog extends Dialog {

    private CustomDialog(Context context) {
        super(context, R.style.CustomDialogTheme);
    }

    /**
     * Holds values until build; calling build more than once makes a new dialog each time, all
     * with the same values.
     */
    public static class Builder {
        private final Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private View.OnClickListener positiveListener;
        private View.OnClickListener negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public CustomDialog build() {
            final CustomDialog dialog = new CustomDialog(context);
            // The content view must be set before any findViewById call, since those lookups
            // search this layout.
            dialog.setContentView(R.layout.dialog_custom);
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            bindButton(dialog, (Button) dialog.findViewById(R.id.positive_button), positiveText, positiveListener);
            bindButton(dialog, (Button) dialog.findViewById(open.pcnc.apk.R.id.negative_button), negativeText, negativeListener);
            return dialog;
        }

        /**
         * Both buttons are bound even when no text or listener was set, so a button with a null
         * listener still dismisses on click.
         */
        private void bindButton(final CustomDialog dialog, Button button, String text, final View.OnClickListener listener) {
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClick(v);
                    }
                    // Dismissal comes after the listener call, so the listener runs while the
                    // dialog is still showing.
                    dialog.dismiss();
                }
            });
        }
    }
}
