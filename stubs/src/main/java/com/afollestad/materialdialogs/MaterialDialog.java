// Stand-in for Material Dialogs' MaterialDialog: a title, a message and up to two buttons on an
// android.app.AlertDialog, coloured as the builder says; each button calls its callback, and
// closes the dialog afterwards unless autoDismiss(false) was set.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Button;

import androidx.core.content.ContextCompat;

/**
 * Wraps a platform AlertDialog instead of being a Dialog subclass as in Material Dialogs, so it
 * cannot be passed where a Dialog is expected. It offers only a title, a message, positive and
 * negative buttons and their colours; the library's neutral button, lists, input fields and custom
 * views have no counterpart here.
 */
public class MaterialDialog {
    private final Builder builder;
    private final AlertDialog dialog;

    private MaterialDialog(Builder b) {
        builder = b;
        dialog = new AlertDialog.Builder(b.context)
                .setTitle(colored(b.title, b.titleColor))
                .setMessage(colored(b.content, b.contentColor))
                .setCancelable(b.cancelable)
                .setPositiveButton(b.positiveText, null)
                .setNegativeButton(b.negativeText, null)
                .create();
    }

    private static CharSequence colored(CharSequence text, Integer color) {
        if (text == null || color == null)
            return text;
        SpannableString s = new SpannableString(text);
        s.setSpan(new ForegroundColorSpan(color), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    public void show() {
        dialog.show();
        if (builder.backgroundColor != null)
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        wire(DialogInterface.BUTTON_POSITIVE, DialogAction.POSITIVE, builder.onPositive, builder.positiveColor);
        wire(DialogInterface.BUTTON_NEGATIVE, DialogAction.NEGATIVE, builder.onNegative, builder.negativeColor);
    }

    // Replaces AlertDialog's own click handling, which would always dismiss.
    private void wire(int which, DialogAction action, SingleButtonCallback callback, Integer color) {
        Button button = dialog.getButton(which);
        if (button == null)
            return;
        if (color != null)
            button.setTextColor(color);
        button.setOnClickListener(v -> {
            if (callback != null)
                callback.onClick(this, action);
            if (builder.autoDismiss)
                dismiss();
        });
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        private final Context context;
        private CharSequence title, content, positiveText, negativeText;
        private Integer titleColor, contentColor, backgroundColor, positiveColor, negativeColor;
        private SingleButtonCallback onPositive, onNegative;
        private boolean autoDismiss = true, cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence text) {
            content = text;
            return this;
        }

        public Builder titleColor(int color) {
            titleColor = color;
            return this;
        }

        public Builder contentColor(int color) {
            contentColor = color;
            return this;
        }

        public Builder backgroundColor(int color) {
            backgroundColor = color;
            return this;
        }

        public Builder positiveText(int textRes) {
            positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            negativeText = context.getText(textRes);
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColor = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public Builder autoDismiss(boolean dismiss) {
            autoDismiss = dismiss;
            return this;
        }

        public Builder cancelable(boolean cancel) {
            cancelable = cancel;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
