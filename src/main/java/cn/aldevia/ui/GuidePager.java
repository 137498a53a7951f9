/*
 * Shows a start screen whose background drawable is named by a build setting, then opens
 * MainActivity after a one-second delay and finishes itself. The delay is a message posted to a
 * Handler in onCreate and removed in onDestroy.
 */
package cn.aldevia.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;

import cn.aldevia.WebKitApp;
import cn.aldevia.xwebkit.BuildConfig;
import cn.aldevia.xwebkit.R;

public class GuidePager extends Activity {
    /**
     * Delay in milliseconds before MainActivity is opened.
     */
    private static final int TIME = 1000;
    private static final int GOTO_MAINACTIVITY = 0;

    Intent intent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.xlink_startup_fragment);
        LinearLayout linearLayout = this.findViewById(R.id.ll_start);
        // The drawable is looked up by its name in this package, and getIdentifier returns 0 when
        // no drawable has that name.
        int id=this.getResources().getIdentifier(BuildConfig.startimg_bg,"drawable",this.getPackageName());
        Drawable startbg = WebKitApp.getApp().getResources().getDrawable(id);

        linearLayout.setBackground(startbg);

        // Built before the message is posted, so handleMessage always finds the intent set.
        intent =getXIntent();
        // Removed in onDestroy, so leaving sooner (or a recreation) does not start MainActivity.
        mHandler.sendEmptyMessageDelayed(GOTO_MAINACTIVITY, TIME);
    }

    @Override
    protected void onDestroy() {
        mHandler.removeMessages(GOTO_MAINACTIVITY);
        super.onDestroy();
    }

    private Intent getXIntent() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        return intent;
    }

    /**
     * Created while the activity is constructed, so it uses that thread's looper and handleMessage
     * runs there.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GOTO_MAINACTIVITY:
                    // finish follows startActivity, so pressing back from MainActivity does not
                    // return to this screen.
                    startActivity(intent);
                    finish();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
