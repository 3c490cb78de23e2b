package com.ralreno.appdev.common.life;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

/**
 * 借助 Controller 添加的无界面 Fragment 完成权限申请、startActivityForResult 等操作，
 * 并接收该 Fragment 的回调
 */
public abstract class BaseView {

    /**
     * Fragment 添加到 Activity 后调用，请求通过 fragment 发起，结果回到本对象
     */
    public abstract void operate(Activity activity, Fragment fragment);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onStart() {
    }

    public void onDestroyView() {
    }
}
