package cn.aldevia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Hosts MainActivityFragment and hands the back key to it; the page closes the window itself.
 */
public class MainActivity extends Activity {
    private MainActivityFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragment = new MainActivityFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            fragment.back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
