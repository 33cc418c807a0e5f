// Stand-in for the ZBar scanner library, which is not served here. The camera is a device: this
// activity only shows the layout it is given, and the host hands back what was scanned in the
// "SCAN_RESULT" extra, as the camera would.
package com.dm.zbar.android.scanner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ZBarScannerActivity extends Activity {
    private static final String EXTRA_CONTENT_VIEW = "CONTENT_VIEW";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getIntent().getIntExtra(EXTRA_CONTENT_VIEW, 0));
    }

    public static class IntentBuilder {
        private final Activity mActivity;
        private final Intent mIntent;

        public IntentBuilder(Activity activity) {
            mActivity = activity;
            mIntent = new Intent(activity, ZBarScannerActivity.class);
        }

        public IntentBuilder contentViewResId(int resId) {
            mIntent.putExtra(EXTRA_CONTENT_VIEW, resId);
            return this;
        }

        /** Without a camera there is no preview to place or frame. */
        public IntentBuilder containerId(int id) {
            return this;
        }

        public IntentBuilder showViewfinder(boolean show) {
            return this;
        }

        public void startForResult(int requestCode) {
            mActivity.startActivityForResult(mIntent, requestCode);
        }
    }
}
