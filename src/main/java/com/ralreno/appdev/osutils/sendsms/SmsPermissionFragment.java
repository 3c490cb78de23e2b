package com.ralreno.appdev.osutils.sendsms;

import a.a.c.d;

import android.Manifest;
import android.app.Fragment;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.a_2;
import com.tbruyelle.rxpermissions2.b;

public class SmsPermissionFragment extends Fragment {
    private FController controller;

    private ResultCallback<Integer> callback;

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
        sendReceiver = new FController.MServiceReceiver(getActivity(), callback);
        getActivity().registerReceiver(sendReceiver, sendFilter);
        IntentFilter deliveredFilter = new IntentFilter(FController.DELIVERED_ACTION);
        deliveredReceiver = new FController.MServiceReceiver(getActivity(), callback);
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
                    b rxPermissions = new b((FragmentActivity) getActivity());
                    rxPermissions.d(Manifest.permission.READ_PHONE_STATE).a(new d<a_2>() {
                                @Override
                                public void a(a_2 permission) {

                                    if (permission.b) {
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
