/*
 * Robolectric tests of the shared helpers: the two-button dialog, the permission request flow,
 * quitting, the refusal of a gated bridge method, MD5 hashing and notification building. Each test
 * acts on the inherited host activity and uses the inherited helpers (answerPermissions, idle,
 * bridge) to let results arrive. It then checks what its callbacks recorded, the latest toast and
 * the activities started.
 */
package com.ralreno.appdev.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.ralreno.appdev.HostTest;
import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.utils.PermissionUtils;
import com.ralreno.appdev.common.utils.StringUtils;
import com.ralreno.appdev.common.utils.ViewUtils;
import com.ralreno.appdev.common.view.CustomDialog;
import com.ralreno.appdev.fileoperate.FileOperation;
import com.ralreno.appdev.osutils.OSUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class CommonTest extends HostTest {

    @Test
    public void customDialogShowsItsLinesAndEachButtonRunsItsCallbackAndCloses() {
        // Shared by both passes of the loop, so the final check proves each button fired its own
        // callback exactly once, left first.
        final List<String> clicked = new ArrayList<>();
        for (final String side : new String[]{"left", "right"}) {
            // The first line carries a "|center" suffix, which the dialog must strip from the text
            // and turn into centre gravity. The empty third line and the null fourth line must
            // both leave their views GONE.
            CustomDialog dialog = new CustomDialog(host, "标题|center", "第二行", "", null, "取消", "确定",
                    new CustomDialog.CallBackListener() {
                        @Override
                        public void callBack() {
                            clicked.add("left");
                        }
                    }, new CustomDialog.CallBackListener() {
                        @Override
                        public void callBack() {
                            clicked.add("right");
                        }
                    });
            dialog.show();
            TextView first = dialog.findViewById(R.id.firstTV);
            assertEquals("标题", first.getText().toString());
            assertEquals(Gravity.CENTER, first.getGravity());
            assertEquals("第二行", ((TextView) dialog.findViewById(R.id.secondTV)).getText().toString());
            assertEquals(View.GONE, dialog.findViewById(R.id.thirdTV).getVisibility());
            assertEquals(View.GONE, dialog.findViewById(R.id.fourthTV).getVisibility());
            assertEquals("确定", ((TextView) dialog.findViewById(R.id.right_btn)).getText().toString());
            // The first pass clicks the left button and the second the right; either click must
            // also dismiss the dialog.
            dialog.findViewById("left".equals(side) ? R.id.left_btn : R.id.right_btn).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals("[left, right]", clicked.toString());
    }

    @Test
    public void applyPermissionReportsGrantedAndDeniedThroughTheController() {
        final List<Boolean> answers = new ArrayList<>();
        CommonDataChangeListener<Boolean> listener = new CommonDataChangeListener<Boolean>() {
            @Override
            public void onChange(Boolean granted) {
                answers.add(granted);
            }
        };
        String[] camera = {Manifest.permission.CAMERA};
        PermissionUtils.applyPermission(host, camera, listener);
        // The first request is refused, so the listener gets false and the permission is still not
        // held.
        answerPermissions(host, false);
        assertFalse(PermissionUtils.checkPermission(host, camera));
        PermissionUtils.applyPermission(host, camera, listener);
        // The second request is granted, so the list becomes [false, true] and both checks now
        // report the permission as held.
        answerPermissions(host, true);
        assertEquals("[false, true]", answers.toString());
        assertTrue(PermissionUtils.hasPermission(host, camera));
        // an interrupted request answers with no results: nothing granted
        PermissionUtils.applyPermission(host, new String[]{Manifest.permission.RECORD_AUDIO}, listener);
        // Takes the pending request started for result and answers it cancelled with null data,
        // the way an interrupted request returns.
        Intent request = shadowOf(host).getNextStartedActivityForResult().intent;
        shadowOf(host).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("[false, true, false]", answers.toString());
    }

    @Test
    public void quitEndsTheActivities() {
        ((OSUtils) bridge("OSUtils")).quit();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aGatedMethodIsRefusedWithTheNoticeAndDoesNothing() {
        ((FileOperation) bridge("FileOperation")).reader();
        idle();
        assertEquals("组件鉴权失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(Ralreno.isUnValid(host));
    }

    @Test
    public void md5IsUpperCaseHex() {
        // The standard MD5 test vector for "abc", expected in upper-case hex.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", StringUtils.getMD5("abc"));
    }

    @Test
    public void notificationFallsBackToTheAppLabelAndOpensItsIntent() {
        // An empty title must fall back to the application label, and the pending intent must
        // target the activity class passed in.
        Notification notification = ViewUtils.getNotification(host, "", "消息", new Intent(host, host.getClass()));
        assertEquals("AppDev", shadowOf(notification).getContentTitle().toString());
        assertEquals("消息", shadowOf(notification).getContentText().toString());
        assertEquals(host.getClass().getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
