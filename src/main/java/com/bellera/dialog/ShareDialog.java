/*
 * A non-cancelable dialog that shows a count inside a string resource and asks the user to share
 * or go back. OK calls share and No calls back, and each then dismisses the dialog. The Back key
 * calls back too, but it leaves the dialog open, so the listener decides whether to close it.
 */
package com.bellera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.bellera.seller.R;

public class ShareDialog extends Dialog implements OnClickListener {

    private static final String TAG = ShareDialog.class.getSimpleName();

    private OnActionListener mOnActionListener;

    private Context mContext;
    /**
     * Fixed at construction and formatted into the title once in onCreate.
     */
    private int mCount;

    public ShareDialog(Context context, OnActionListener onActionListener, int count) {
        super(context);
        mContext = context;
        mOnActionListener = onActionListener;
        mCount = count;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before setContentView, which a window feature request requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(mContext).inflate(R.layout.share_dialog, null);

        view.findViewById(R.id.btnOk).setOnClickListener(this);
        view.findViewById(R.id.btnNo).setOnClickListener(this);
        final TextView tvTitleCount = ((TextView) view.findViewById(R.id.txtTitleCount));
        // The count fills a format argument in the resource string; for example, a count of 3 is
        // placed into the should_shared text.
        tvTitleCount.setText(mContext.getString(R.string.should_shared, mCount));

        setContentView(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNo: {
                if (mOnActionListener != null) mOnActionListener.back();

                dismiss();
                break;
            }
            case R.id.btnOk: {
                if (mOnActionListener != null)
                    mOnActionListener.share();

                dismiss();
                break;
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {

                // Unlike the No button, this does not dismiss. The key is still consumed, so the
                // dialog stays until the listener acts.
                if (mOnActionListener != null)
                    mOnActionListener.back();
                result = true;
                break;
            }
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public interface OnActionListener {
        void share();

        void back();
    }
}
