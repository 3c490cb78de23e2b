// Stand-in for the RxPermissions library (not served here), written from its callers
// (SystemCamera, OSUtils, SmsPermissionFragment): it really asks Android for the permissions
// through a headless support Fragment and emits the answers on RxJava 2 Observables.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Predicate;

public class RxPermissions {
    private static final String TAG = "RxPermissionsFragment";

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /** true only if every permission is granted */
    public Observable<Boolean> request(String... permissions) {
        return requestEach(permissions).all(new Predicate<Permission>() {
            @Override
            public boolean test(Permission permission) {
                return permission.granted;
            }
        }).toObservable();
    }

    /** one Permission per asked permission, in the order asked */
    public Observable<Permission> requestEach(final String... permissions) {
        boolean allGranted = true;
        List<Permission> granted = new ArrayList<>();
        for (String permission : permissions) {
            allGranted &= ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            granted.add(new Permission(permission, true));
        }
        if (allGranted) {
            return Observable.fromIterable(granted);
        }
        // the emitter is registered before Android is asked, so no answer can be lost
        return Observable.create(new ObservableOnSubscribe<Permission>() {
            @Override
            public void subscribe(ObservableEmitter<Permission> emitter) {
                fragment().ask(permissions, emitter);
            }
        });
    }

    private PermissionsFragment fragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        PermissionsFragment fragment = (PermissionsFragment) manager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionsFragment();
            manager.beginTransaction().add(fragment, TAG).commitNow();
        }
        return fragment;
    }

    /** headless fragment that receives the permission answers */
    public static class PermissionsFragment extends Fragment {
        private final SparseArray<String[]> asked = new SparseArray<>();
        private final SparseArray<ObservableEmitter<Permission>> emitters = new SparseArray<>();
        private int nextCode = 1;

        void ask(String[] permissions, ObservableEmitter<Permission> emitter) {
            int code = nextCode++ & 0xffff;
            asked.put(code, permissions);
            emitters.put(code, emitter);
            requestPermissions(permissions, code);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            String[] names = asked.get(requestCode);
            ObservableEmitter<Permission> emitter = emitters.get(requestCode);
            if (emitter == null) {
                return;
            }
            asked.remove(requestCode);
            emitters.remove(requestCode);
            // an interrupted request answers empty arrays: every permission counts as refused
            for (int i = 0; i < names.length; i++) {
                emitter.onNext(new Permission(names[i], i < grantResults.length
                        && grantResults[i] == PackageManager.PERMISSION_GRANTED));
            }
            emitter.onComplete();
        }
    }
}
