package com.ralreno.appdev.osutils.sendsms;

import io.reactivex.functions.Consumer;

import android.Manifest;
import android.app.Fragment;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class SmsPermissionFragment extends Fragment {
    private FController controller;

    private ResultCallback<Integer> callback;

    // 接收器始终回调最后绑定的 callback
    private final ResultCallback<Integer> boundCallback = new ResultCallback<Integer>() {
        @Override
        public void onResult(Integer data) {
            if (callback != null) {
                callback.onResult(data);
            }
        }
    };

    public void bind(FController controller, ResultCallback<Integer> callback) {
        this.controller = controller;
        this.callback = callback;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private FController.MServiceReceiver sendReceiver;
    private FController.MServiceReceiver deliveredReceiver;

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter sendFilter = new IntentFilter(FController.SEND_ACTION);
        sendReceiver = new FController.MServiceReceiver(getActivity(), boundCallback);
        getActivity().registerReceiver(sendReceiver, sendFilter);
        IntentFilter deliveredFilter = new IntentFilter(FController.DELIVERED_ACTION);
        deliveredReceiver = new FController.MServiceReceiver(getActivity(), boundCallback);
        getActivity().registerReceiver(deliveredReceiver, deliveredFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getActivity().unregisterReceiver(sendReceiver);
        getActivity().unregisterReceiver(deliveredReceiver);
    }

    public void requestPhonePermission() {

        //获取电话权限
        if (Build.VERSION.SDK_INT >= 23) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RxPermissions rxPermissions = new RxPermissions((FragmentActivity) getActivity());
                    rxPermissions.requestEach(Manifest.permission.READ_PHONE_STATE).subscribe(new Consumer<Permission>() {
                                @Override
                                public void accept(Permission permission) {

                                    if (permission.granted) {
                                        //真正的调用发短信息的代码
                                        controller.sendMultipart(getActivity());
                                    } else {
                                        // 用户拒绝了该权限
                                    }
                                }
                            }
                    );
                }
            }, 100);

        } else {
            controller.sendMultipart(getActivity());
        }

    }

}
