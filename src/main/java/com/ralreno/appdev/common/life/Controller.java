/*
 * Gives a BaseView access to activity-level requests by attaching a new headless LifeFragment to
 * the activity and forwarding that fragment's callbacks to the view. operate switches to the UI
 * thread, adds the fragment, forces the transaction through, and only then calls view.operate with
 * the fragment. Requests started from that fragment deliver their permission and activity results
 * to it, and from there to the view.
 */
package com.ralreno.appdev.common.life;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;

/**
 * 为 BaseView 在 Activity 上添加一个无界面 Fragment，并把该 Fragment 的生命周期、
 * 权限申请结果和页面返回结果转交给 BaseView
 */
public final class Controller {

    private static final Controller INSTANCE = new Controller();

    public static Controller getInstance() {
        return INSTANCE;
    }

    public void operate(final Activity activity, final BaseView view) {
        // JS 桥接方法运行在桥接线程，Fragment 操作需在主线程
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new fragment is added on every call, each under the same class-name tag.
                LifeFragment fragment = new LifeFragment();
                fragment.view = view;
                FragmentManager manager = activity.getFragmentManager();
                // commitAllowingStateLoss avoids an IllegalStateException when the activity has
                // already saved its state. executePendingTransactions attaches the fragment at
                // once, because startActivityForResult on a fragment not yet attached throws.
                manager.beginTransaction().add(fragment, LifeFragment.class.getName()).commitAllowingStateLoss();
                manager.executePendingTransactions();
                view.operate(activity, fragment);
            }
        });
    }

    public static class LifeFragment extends Fragment {
        /**
         * Set only by operate. A fragment recreated by the system gets no view, so each callback
         * checks for null.
         */
        BaseView view;

        @Override
        public void onStart() {
            super.onStart();
            if (view != null) {
                view.onStart();
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (view != null) {
                view.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (view != null) {
                view.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (view != null) {
                view.onDestroyView();
            }
        }
    }
}
