/*
 * Dialog with one text box and a send button. setup must be called before the dialog is shown,
 * since onCreateView fills the box from the stored text and sends through the stored listener.
 */
package com.tortelix.dicall.view.popupwindow;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tortelix.dicall.R;

/**
 * A text box, holding the text given to setup, with a send button; send hands the text to the listener and closes the dialog.
 */
public class ReplyDialogFragment extends DialogFragment {
    private String text;
    private OnReplyListener listener;

    public void setup(Context context, String text, OnReplyListener listener) {
        this.text = text;
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reply, container, false);
        final EditText replyEdit = (EditText) view.findViewById(R.id.et_reply);
        replyEdit.setText(text);
        view.findViewById(R.id.tv_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The text is trimmed and passed on even when empty; checking the content is
                    // left to the listener.
                    listener.onReply(replyEdit.getText().toString().trim());
                }
                // The dialog closes on send whether or not a listener was set.
                dismiss();
            }
        });
        return view;
    }

    public interface OnReplyListener {
        void onReply(String content);
    }
}
