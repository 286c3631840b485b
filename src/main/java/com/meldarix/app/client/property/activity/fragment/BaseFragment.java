/*
 * Base for the app's fragments hosted by MainActivity. It reports page statistics on resume and
 * pause, applies a fade transition to activities it starts, and routes view lookup, toasts and
 * progress dialogs through the subclass's layout and the host activity. Subclasses must assign
 * layout before they use findViewById or setTitleBar, and must call super.onCreateView so the
 * activity field is set.
 */
package com.meldarix.app.client.property.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.meldarix.app.client.property.R;
import com.meldarix.app.client.property.activity.BaseActivity;
import com.meldarix.app.client.property.activity.MainActivity;
import com.meldarix.app.client.property.ui.util.DialogUtils;
import com.meldarix.app.client.property.utils.LogUtil;

public abstract class BaseFragment extends Fragment {
    /**
     * Host cached by onCreateView from getActivity; the cast requires the host to be a
     * MainActivity.
     */
    protected MainActivity activity;

    /**
     * Root view that subclasses inflate; findViewById searches only within it.
     */
    protected View layout;

    protected DialogUtils.Dialog progressDialog;

    @Override
    public void onResume() {
        super.onResume();
        // Baidu Mobile Stats page tracking: the onResume and onPause calls are paired so the time
        // spent on the page is recorded.
        StatService.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        StatService.onPause(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The transition call is wrapped so that a null activity or any other failure does not
        // disturb the launch that has already happened.
        try {
            activity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set only on the first call; later calls keep the stored host.
        if (activity == null) {
            activity = (MainActivity)getActivity();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        // Depends on activity having been set by onCreateView.
        activity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Turns the shared title bar into a tab-style header. Back is disabled and hidden, and the
     * title is padded into its place. The right action is shown as an icon (actionRes as a
     * drawable), as text (actionRes as a string resource), or hidden for NONE, with listener
     * attached to whichever action is visible.
     */
    protected void setTitleBar(String title, BaseActivity.RightAction rightAction, int actionRes, View.OnClickListener listener) {
        findViewById(R.id.btn_title_back).setClickable(false);
        findViewById(R.id.image_back).setVisibility(View.GONE);
        int padding = getResources().getDimensionPixelOffset(R.dimen.ui_margin_d);
        findViewById(R.id.text_title).setPadding(padding, 0, 0, 0);
        ((TextView)findViewById(R.id.text_title)).setText(title);
        View iconAction = findViewById(R.id.title_bar_icon_action);
        View textAction = findViewById(R.id.title_bar_text_action);
        if(rightAction == BaseActivity.RightAction.NONE) {
            iconAction.setVisibility(View.GONE);
            textAction.setVisibility(View.GONE);
        } else {
            iconAction.setVisibility(BaseActivity.RightAction.ICON == rightAction ? View.VISIBLE : View.GONE);
            textAction.setVisibility(BaseActivity.RightAction.TEXT == rightAction ? View.VISIBLE : View.GONE);
            if (BaseActivity.RightAction.ICON == rightAction) {
                ((ImageView) findViewById(R.id.title_bar_action_image)).setImageResource(actionRes);
                iconAction.setOnClickListener(listener);
            } else if (BaseActivity.RightAction.TEXT == rightAction) {
                ((TextView) findViewById(R.id.title_bar_action_text)).setText(actionRes);
                textAction.setOnClickListener(listener);
            }
        }
    }

    protected View findViewById(int id) {
        return layout.findViewById(id);
    }

    protected abstract void refresh();

    public void testDebug(String message) {
        Log.d("test", message);
    }

    /**
     * Returns the pixel offset of a dimension resource id; it does not convert a raw dp number.
     */
    public int dpToPx(int dimenRid) {
        return getResources().getDimensionPixelOffset(dimenRid);
    }

    public void toast(String s) {
        LogUtil.toast(activity, s);
    }

    public void toast(int s) {
        LogUtil.toast(activity, s);
    }

    protected void showProgressDialog() {
        activity.showProgressDialog();
    }

    protected void dismissProgressDialog() {
        activity.dismissProgressDialog();
    }
}
