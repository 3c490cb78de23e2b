/*
 * Sends one SMS, split into as many parts as needed, once the SMS permission is granted, and
 * reports 1 for success or 0 for failure through a ResultCallback. send builds a controller that
 * attaches or reuses a headless SmsPermissionFragment, binds itself to it and asks it for
 * permissions; on grant the fragment calls sendMultipart. Each part's send result returns as a
 * SEND_ACTION broadcast to MServiceReceiver. The receiver tracks progress in the static
 * SmsSendState fields that sendMultipart resets, so a new send resets the progress of any earlier
 * one.
 */
package com.ralreno.appdev.osutils.sendsms;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class FController {

    private Activity activity;
    private ResultCallback<Integer> callback;

    /**
     * Recipient and text of the pending send, stored before the permission request and read by
     * sendMultipart once permission arrives.
     */
    String phoneNumber;
    String message;

    private FController(Activity activity, ResultCallback<Integer> callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public static void send(Activity activity, final String phoneNumber, final String message, final ResultCallback<Integer> callback) {
        new FController(activity, callback).requestPermissionAndSend(phoneNumber, message);
    }

    public void requestPermissionAndSend(final String phoneNumber, String message) {
        this.phoneNumber = phoneNumber;
        this.message = message;
        // The class name is the fragment tag, so later sends from the same activity find and reuse
        // the fragment.
        final String TAG = SmsPermissionFragment.class.getName();
        FragmentManager fragmentManager = activity.getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        SmsPermissionFragment fragment = (SmsPermissionFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new SmsPermissionFragment();
            fragment.bind(FController.this, callback);
            transaction.add(fragment, fragment.getClass().getName()).commit();
            // Runs the add at once so the fragment is attached before requestPhonePermission calls
            // getActivity.
            fragmentManager.executePendingTransactions();
        } else {
            // Rebinding points a reused fragment at this controller and callback, so the newest
            // request is the one sent.
            fragment.bind(FController.this, callback);
        }
        fragment.requestPhonePermission();
    }


    /**
     * 长短信发送
     */
    public void sendMultipart(Activity activity) {
        SmsManager manager = SmsManager.getDefault();
        // create the sentIntent parameter
        Intent sentIntent = new Intent(FController.SEND_ACTION);
        Intent deliveredIntent = new Intent(DELIVERED_ACTION);
        PendingIntent sentPI = PendingIntent.getBroadcast(activity.getApplicationContext(), 0,
                sentIntent, 0);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(activity.getApplicationContext(), 0,
                deliveredIntent, 0);
        ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
        ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>();
        // divideMessage splits the text into parts that each fit one SMS. Every part gets the same
        // sent and delivered PendingIntent, so each part yields one SEND_ACTION broadcast.
        ArrayList<String> divide = manager.divideMessage(message);
        for (int i = 0; i < divide.size(); i++) {
            sentPIs.add(i, sentPI);
            deliveredPIs.add(i, deliveredPI);
        }
        // Progress is reset before sending because the receiver reads these fields as soon as the
        // first part's result arrives.
        SmsSendState.sentCount = divide.size();
//       初始化 发送结果
        SmsSendState.sentResults = new ArrayList<>();
        SmsSendState.sentIndex = 0;
//        发送短信
        manager.sendMultipartTextMessage(phoneNumber, null, divide, sentPIs, deliveredPIs);
    }

    /**
     * Actions shared by these PendingIntents and the IntentFilters in SmsPermissionFragment; both
     * sides must use the same strings.
     */
    public static String SEND_ACTION = "SMS_SEND_ACTIOIN";
    public static String DELIVERED_ACTION = "SMS_DELIVERED_ACTION";

    public static class MServiceReceiver extends BroadcastReceiver {

        private Activity activity;

        private final ResultCallback<Integer> callback;

        public MServiceReceiver(Activity activity, ResultCallback<Integer> callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(SEND_ACTION)) {
                // android.telephony.gsm.SmsManager.RESULT_ERROR_GENERIC_FAILURE
                // 1
                //  android.telephony.gsm.SmsManager.RESULT_ERROR_RADIO_OFF
                // 2
                //  android.telephony.gsm.SmsManager.RESULT_ERROR_NULL_PDU
                // 3
                //  Activity.RESULT_OK
                // -1
                try {
                    // Each sent broadcast stores "1" for RESULT_OK and "0" for any other code, in
                    // the slot given by sentIndex.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            SmsSendState.sentResults.add(SmsSendState.sentIndex, "1");
                            break;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                        default:
                            // 发送失败
                            SmsSendState.sentResults.add(SmsSendState.sentIndex,"0");
                            break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
                // 表示最后
                if (SmsSendState.sentIndex== SmsSendState.sentCount - 1) {
                    if (SmsSendState.sentResults.contains("0")) {
                        if (callback != null) {
                            callback.onResult(0);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(1);
                        }
                    }
                }
                // The index advances after every sent broadcast, so results are matched to slots
                // by arrival order.
                SmsSendState.sentIndex++;
            } else if (intent.getAction().equals(DELIVERED_ACTION)) {
                try {
                    // Delivery reports are read but change no state and never reach the callback.
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            break;
                        default:

                            break;
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
        }
    }


}
