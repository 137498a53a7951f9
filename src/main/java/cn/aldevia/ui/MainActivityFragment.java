/*
 * Hosts an XWebKit that loads the configured URL and serves requests sent over the event bus while
 * the fragment is resumed. A picker request shows a MultiStringWheel, and a photo request shows
 * CropSelectPopWin and then a camera or gallery activity. A close request finishes the activity.
 * Results go back as JSON on the matching result event, with ConstantCode.CODE_SUCCESS for success
 * and 202 for cancel or failure. Camera and gallery results come through onActivityResult into
 * CropHelper, which calls cropHandler. cropHandler reads the mCropParams that initView creates and
 * the photo request fills in.
 */
package cn.aldevia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.aldevia.Constant.ConstantCode;
import cn.aldevia.eventbus.Event;
import cn.aldevia.eventbus.EventBusUtils;
import cn.aldevia.eventbus.EventListener;
import cn.aldevia.eventbus.StringEvent;
import cn.aldevia.ui.crop.CropHandler;
import cn.aldevia.ui.crop.CropHelper;
import cn.aldevia.ui.crop.CropParams;
import cn.aldevia.ui.wheel.MultiStringWheel;
import cn.aldevia.xwebkit.BuildConfig;
import cn.aldevia.xwebkit.R;
import cn.aldevia.xwebkit.XWebKit;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivityFragment extends BaseFragment {
    private XWebKit xWebKit;
    private View view;
    private CropParams mCropParams;
    /**
     * Added in onResume for three event types and removed in onPause, so requests that arrive
     * while the fragment is paused are not handled here.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void performed(final Event event) {
            switch (event.getType()) {
                case StringEvent.ON_SHOWPICKER: {
                    String parm = ((StringEvent) event).getArgs();
                    // Gson reads untyped JSON numbers as Double, which is why selectRow is cast to
                    // List<Double>. For example, "selectRow":[1,0] becomes [1.0, 0.0].
                    Map<String, Object> parmMap = new Gson().fromJson(
                            parm, new TypeToken<Map<String, Object>>() {
                            }.getType());
                    String title = (String) parmMap.get("title");

                    List<List<String>> datasource = (List<List<String>>) parmMap.get("datasource");
                    List<Double> selectRow = (List<Double>) parmMap.get("selectRow");

                    MultiStringWheel multiStringWheel = new MultiStringWheel(getActivity(), title, datasource, selectRow);
                    multiStringWheel.setOnSelectListener(new MultiStringWheel.OnSelectListener() {
                        @Override
                        public void onDone(List<String> itemValues, List<Integer> itemSelects) {
                            // A completed pick is sent as JSON with status, selectedRow and
                            // selectedData, for example selectedRow [2,0] with the matching
                            // strings.
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("status", ConstantCode.CODE_SUCCESS);
                            map.put("selectedRow", itemSelects);
                            map.put("selectedData", itemValues);
                            // this is the anonymous listener, which becomes the event source.
                            EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_SHOWPICKER_RESULT, new Gson().toJson(map)));
                        }

                        @Override
                        public void onCancel() {
                            Map<String, Object> map = new HashMap<String, Object>();
                            // A cancelled pick sends only status 202, with no selection fields.
                            map.put("status", 202);
                            EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_SHOWPICKER_RESULT, new Gson().toJson(map)));
                        }
                    });
                    // Anchored to the root view that onCreateView stored.
                    multiStringWheel.show(view);
                }
                break;
                case StringEvent.ON_SHOWPHOTOPICKER: {
                    String parm = ((StringEvent) event).getArgs();
                    Map<String, Object> parmMap = new Gson().fromJson(
                            parm, new TypeToken<Map<String, Object>>() {
                            }.getType());
                    // final so the popup listener below can use the name when it fills in the crop
                    // parameters.
                    final String saveImgName = (String) parmMap.get("saveImgName");
                    CropSelectPopWin cropSelectPopWin = new CropSelectPopWin(getActivity());
                    cropSelectPopWin.show(view);
                    cropSelectPopWin.setOnSelectListener(new CropSelectPopWin.OnSelectListener() {
                        @Override
                        public void OnSelect(int index) {
                            switch (index) {
                                case 0:
                                    // Camera and gallery set the same fields on the shared
                                    // mCropParams: enable off, compress on, and the requested file
                                    // name. A later request therefore replaces the settings of an
                                    // earlier one.
                                    mCropParams.enable = false;
                                    mCropParams.compress = true;
                                    mCropParams.setFileName(saveImgName);
                                    Intent intent = CropHelper.buildCameraIntent(mCropParams);
                                    // The result comes back through onActivityResult to
                                    // CropHelper.handleResult.
                                    startActivityForResult(intent, CropHelper.REQUEST_CAMERA);
                                    break;
                                case 1:
                                    mCropParams.enable =  false;
                                    mCropParams.compress = true;
                                    mCropParams.setFileName(saveImgName);
                                    Intent intent2 = CropHelper.buildGalleryIntent(mCropParams);
                                    startActivityForResult(intent2, CropHelper.REQUEST_GALLERY);
                                    break;
                                case 2:
                                    // Cancelling the popup reports status 202 on the photo result
                                    // event, the same way cropHandler reports a cancel.
                                    Map<String, Object> map = new HashMap<String, Object>();
                                    map.put("status", 202);
                                    EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_SHOWPHOTOPICKER_RESULT, new Gson().toJson(map)));
                                    break;
                            }
                        }
                    });
                }
                break;
                case StringEvent.ON_CLOSEWINDOWS:
                    // Closes the activity that hosts this fragment.
                    getActivity().finish();
                    break;
                default: {

                }
            }
        }
    };

    @Override
    protected void initView(View view) {
        xWebKit = view.findViewById(R.id.webkit);
        xWebKit.loadUrl(BuildConfig.weburl);
        // mCropParams is created here, and the photo branches and cropHandler depend on it.
        mCropParams = new CropParams(getActivity());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The compress size is the screen size in pixels, so a 1080 by 1920 display gives
        // compressWidth 1080 and compressHeight 1920.
        mCropParams.compressHeight=dm.heightPixels;
        mCropParams.compressWidth=dm.widthPixels;
    }

    @Override
    protected void initData() {
    }


    @Override
    public void onResume() {
        super.onResume();
        // The same listener is added for all three types, and onPause removes it with a single
        // call.
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_SHOWPICKER, eventListener);
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_SHOWPHOTOPICKER, eventListener);
        EventBusUtils.getInstance().addEventListener(StringEvent.ON_CLOSEWINDOWS, eventListener);

    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusUtils.getInstance().removeEventListener(eventListener);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Kept as the anchor for both popups in eventListener.
        view = inflater.inflate(R.layout.fragment_main, container, false);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result goes to CropHelper, which reports through cropHandler.
        CropHelper.handleResult(cropHandler, requestCode, resultCode, data);
    }
    /**
     * Both a cropped and a compressed photo report success with the file path. Cancel and failure
     * both report 202 and do not pass on the failure message.
     */
    private CropHandler cropHandler = new CropHandler() {
        @Override
        public void onPhotoCropped(Uri uri) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("status", ConstantCode.CODE_SUCCESS);
            map.put("path", uri.getPath());
            EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_SHOWPHOTOPICKER_RESULT, new Gson().toJson(map)));
        }

        @Override
        public void onCompressed(Uri uri) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("status", ConstantCode.CODE_SUCCESS);
            map.put("path", uri.getPath());
            EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_SHOWPHOTOPICKER_RESULT, new Gson().toJson(map)));
        }

        @Override
        public void onCancel() {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("status", 202);
            EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_SHOWPHOTOPICKER_RESULT, new Gson().toJson(map)));
        }

        @Override
        public void onFailed(String message) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("status", 202);
            EventBusUtils.getInstance().dispatchEvent(StringEvent.newInstance(this, StringEvent.ON_SHOWPHOTOPICKER_RESULT, new Gson().toJson(map)));
        }

        @Override
        public void handleIntent(Intent intent, int requestCode) {
            // Lets CropHelper start follow-up activities from this fragment, so their results also
            // reach onActivityResult.
            startActivityForResult(intent, requestCode);
        }

        @Override
        public CropParams getCropParams() {
            // Returns the shared params as the last photo request left them.
            return mCropParams;
        }
    };

    @Override
    public boolean back() {
        // Asks the web view to go back and always returns false.
        xWebKit.goBack();
        return false;
    }

    @Override
    public void onDestroy() {
        // Clears the crop cache folder when the fragment is destroyed.
        CropHelper.clearCacheDir();
        super.onDestroy();
    }


}
