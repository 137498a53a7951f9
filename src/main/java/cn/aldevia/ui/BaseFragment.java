package cn.aldevia.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

/**
 * Fragment base: once the view exists it calls initView and then initData; back() receives the
 * back key from the hosting activity.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initData();
    }

    protected abstract void initView(View view);

    protected abstract void initData();

    public abstract boolean back();
}
