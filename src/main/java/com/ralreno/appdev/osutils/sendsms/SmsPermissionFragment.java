/*
 * Headless fragment that owns the broadcast receivers for SMS results and runs the runtime
 * permission request before a send. FController binds itself and a callback, then calls
 * requestPhonePermission, which calls the controller's sendMultipart on grant or reports 0 on
 * denial. Receivers are registered in onStart and removed in onDetach.
 */
package com.ralreno.appdev.osutils.sendsms;

import io.reactivex.functions.Consumer;

import android.Manifest;
import android.app.Fragment;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.tbruyelle.rxpermissions2.RxPermissions;

public class SmsPermissionFragment extends Fragment {
    /**
     * Set by bind before requestPhonePermission; the permission result uses it to start the send.
     */
    private FController controller;

    private ResultCallback<Integer> callback;

    // 接收器始终回调最后绑定的 callback
    private final ResultCallback<Integer> boundCallback = new ResultCallback<Integer>() {
        @Override
        public void onResult(Integer data) {
            // Does nothing when no callback has been bound.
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
        // 每次 onStart 都重新注册，先注销上次注册的接收器
        if (sendReceiver != null) {
            getActivity().unregisterReceiver(sendReceiver);
            getActivity().unregisterReceiver(deliveredReceiver);
        }
        // Each receiver gets a filter for one action, so sendReceiver sees only SEND_ACTION and
        // deliveredReceiver only DELIVERED_ACTION.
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
        // Removes the receivers registered by the latest onStart.
        getActivity().unregisterReceiver(sendReceiver);
        getActivity().unregisterReceiver(deliveredReceiver);
    }

    public void requestPhonePermission() {

        //获取发短信和电话权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The request runs 100 ms later through a Handler on the calling thread's Looper, so
            // this must be called on a thread that has one, such as the main thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The host activity must be a support FragmentActivity for this cast;
                    // RxPermissions emits true only when both SEND_SMS and READ_PHONE_STATE are
                    // granted.
                    RxPermissions rxPermissions = new RxPermissions((FragmentActivity) getActivity());
                    rxPermissions.request(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE).subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) {

                                    if (granted) {
                                        //真正的调用发短信息的代码
                                        controller.sendMultipart(getActivity());
                                    } else {
                                        // 用户拒绝了该权限
                                        boundCallback.onResult(0);
                                    }
                                }
                            }
                    );
                }
            }, 100);

        } else {
            // Below Android 6.0 permissions are granted at install time, so the send starts right
            // away.
            controller.sendMultipart(getActivity());
        }

    }

}
