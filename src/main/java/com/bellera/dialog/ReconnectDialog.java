/*
 * A non-cancelable dialog that shows the state of a connection and lets the user retry or exit.
 * The caller switches it between three states. connecting shows only a progress bar and message.
 * willBeReconnect shows a countdown message with a retry button. disconnected shows a title and
 * button text chosen by whether the device has internet. Each state sets the visibility of the
 * title, divider, message, button row and progress bar. The state methods use views found in
 * onCreate, so they work only after the dialog has been shown.
 */
package com.bellera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.bellera.seller.R;
import com.bellera.utils.Utils;

public class ReconnectDialog extends Dialog implements OnClickListener {

    private static final String TAG = ReconnectDialog.class.getSimpleName();

    private OnActionListener mOnActionListener;

    private Context mContext;

    private View prBar, divider, llBtns;
    private TextView title, message;
    private Button btnOk, btnNo;

    public ReconnectDialog(Context context, OnActionListener onActionListener) {
        super(context);
        mContext = context;
        mOnActionListener = onActionListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is added, so this call comes
        // before the view is attached.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_reconnect, null);

        title = ((TextView) view.findViewById(R.id.title));
        message = ((TextView) view.findViewById(R.id.message));
        divider = view.findViewById(R.id.divider);
        llBtns = view.findViewById(R.id.llBtns);
        prBar = view.findViewById(R.id.prBar);
        btnOk = ((Button) view.findViewById(R.id.btnOk));
        view.findViewById(R.id.btnOk).setOnClickListener(this);
        view.findViewById(R.id.btnNo).setOnClickListener(this);

        // The view is attached with wrap-content width and match-parent height.
        addContentView(view, new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void connecting() {
        title.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the divider's space, so the layout does not shift
        // between states.
        divider.setVisibility(View.INVISIBLE);
        message.setText(mContext.getString(R.string.reconnect_connecting));
        message.setVisibility(View.VISIBLE);
        llBtns.setVisibility(View.GONE);
        prBar.setVisibility(View.VISIBLE);
    }

    public void willBeReconnect(int duration) {
        title.setText(mContext.getString(R.string.reconnect_not_connection));
        title.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        // The duration sits between two string resources, joined by spaces; for example, 5 gives
        // "<first> 5 <second>".
        message.setText(mContext.getString(R.string.reconncet_next_sproba) + " " + duration + " " + mContext.getString(R.string.reconnect_sek));
        message.setVisibility(View.VISIBLE);
        llBtns.setVisibility(View.VISIBLE);
        prBar.setVisibility(View.GONE);
        btnOk.setText(mContext.getString(R.string.reconnect_repeat_again));
    }

    public void disconnected() {
        String titleText, buttonText;

        // If the network is reachable, the dialog offers a retry. If not, it says there is no
        // internet and labels the same OK button with the settings text.
        if (Utils.isInetConnected(mContext)) {
            titleText = mContext.getString(R.string.reconnect_not_connection);
            buttonText = mContext.getString(R.string.reconnect_repeat_again);
        } else {
            titleText = mContext.getString(R.string.reconnect_no_internet_connection);
            buttonText = mContext.getString(R.string.settings);
        }

        title.setText(titleText);
        title.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
        llBtns.setVisibility(View.VISIBLE);
        prBar.setVisibility(View.GONE);
        btnOk.setText(buttonText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNo: {
                if (mOnActionListener != null)
                    mOnActionListener.exit();

                dismiss();
                break;
            }
            case R.id.btnOk: {
                if (mOnActionListener != null)
                    mOnActionListener.reconnectNow(Utils.isInetConnected(mContext));

                break;
            }
        }

    }

    public interface OnActionListener {
        void reconnectNow(boolean isInetConnected);

        void exit();
    }
}
