/*
 * Shows the membership card explanation text. onCreate inflates the layout, finds the text view
 * and asks McNetController.getManual for the text, using the card set id from the launching intent
 * and tagging the request with this activity. mGetManualCallback fills the view on success, and
 * onDestroy cancels anything still pending under the same tag.
 */
package com.evdazo.f3.android.corea.personalcentre.mc;

import android.os.Bundle;
import android.widget.TextView;

import com.squareup.okhttp.Request;
import com.evdazo.f3.android.corea.entity.Response4Java;
import com.evdazo.f3.android.corea.manager.HttpManager;
import com.evdazo.f3.android.corea.ui.UI;
import com.evdazo.f3.android.util.EasyToast;
import com.evdazo.f3.android.util.LogManager;
import com.evdazo.f3.android.util.NetUtils;
import com.evdazo.f3.android.util.PreferencesManager;
import com.evdazo.f3.ec690089.android.R;

public class MemberShipCartManualInfoUI extends UI {

    private PreferencesManager mPreferencesManager;
    private TextView mInfoTv;

    /**
     * Every response shows the server message as a toast, success or not, and only a successful
     * one replaces the text. On error the network toast comes first; the request-failed toast is
     * skipped once the activity is destroyed.
     */
    private HttpManager.ResultCallback<Response4Java<String>> mGetManualCallback = new HttpManager.ResultCallback<Response4Java<String>>(){
        @Override
        public void onError(Request request, Exception e) {
            if(!NetUtils.isNetworkAvailable(MemberShipCartManualInfoUI.this)){
                EasyToast.showShort(R.string.global_failed_network);
            }else if(!MemberShipCartManualInfoUI.this.isDestroyed()){
                EasyToast.showShort(R.string.global_failed_request);
            }
        }

        @Override
        public void onResponse(Response4Java<String> response) {
            EasyToast.showShort(MemberShipCartManualInfoUI.this, response.getMessage());
            if (response.success()){
                mInfoTv.setText(response.getData());
                LogManager.d("UI--->getManual success.");
            }else{
                LogManager.d("UI--->getManual fail");
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when the base UI
        // class's onCreate runs.
        setContentView(R.layout.framework_usercentre_membership_manual);
        super.onCreate(savedInstanceState);
        mPreferencesManager = new PreferencesManager(this);
        mInfoTv = findViewById(R.id.info_tv);
        getManual();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //结束本页面的网络请求
        McNetController.destroyAllTask(this);
    }

    private String getCardSetId(){
        // Null when the intent carries no card_set_id extra; the value is passed on unchanged.
        return getIntent().getStringExtra("card_set_id");
    }

    private void getManual(){
        McNetController.getManual(getCardSetId(), mGetManualCallback, this);
    }
}
