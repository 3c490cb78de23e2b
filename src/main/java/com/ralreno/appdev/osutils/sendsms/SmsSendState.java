/*
 * Static progress of the current multipart SMS send, reset by sendMultipart and advanced by
 * MServiceReceiver.
 */
package com.ralreno.appdev.osutils.sendsms;

import java.util.ArrayList;

public class SmsSendState {
    //sendMultipart 总发送个数
    public static int sentCount = 0;
    //表示结果集合
    public static ArrayList<String> sentResults;
    //当前第几个
    public static int sentIndex = 0;
}
