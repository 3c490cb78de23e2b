/*
 * Runnable that uploads one file from external storage as a multipart/form-data POST over
 * HttpURLConnection. It reports true through listener for HTTP 200, and false for any other status
 * or any exception. The body is a prebuilt head with three parts, then the raw file bytes copied
 * in 1024-byte chunks, then a closing boundary, so the total length is known before sending.
 */
package com.ralreno.appdev.fileoperate;

import android.net.Uri;

import com.ralreno.appdev.common.callback.CommonDataChangeListener;
import com.ralreno.appdev.common.view.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

final class FileUploadTask implements Runnable {
    final String filePath;
    final String uploadUrl;
    final CommonDataChangeListener listener;

    FileUploadTask(String filePath, String uploadUrl, CommonDataChangeListener listener) {
        this.filePath = filePath;
        this.uploadUrl = uploadUrl;
        this.listener = listener;
    }

    public void run() {
        try {

            String file = filePath;
            String urlPath = uploadUrl;
            CommonDataChangeListener<Boolean> callback = listener;
            File fileObj = new File(file);
            // A path outside external storage throws here and ends in the catch, which reports
            // false.
            if (!FileOperateUtils.isInStorage(fileObj)) {
                throw new SecurityException(file + " 不在外部存储内");
            }
            String filename = fileObj.getName();
            int filesize = (int) fileObj.length();
            URL url = new URL(urlPath);       //服务器地址
            Uri uri = Uri.parse(urlPath);
            String host = uri.getHost();
            int port = uri.getPort();
            String BOUNDARY = "---------------------------7db1c523809b2";

            //拼凑一个类似HTTP请求的数据内容：
            StringBuilder sb_top = new StringBuilder();
            sb_top.append("--");
            sb_top.append(BOUNDARY);
            sb_top.append("\r\n");
            // The "username" and "password" form fields both carry the file name.
            sb_top.append("Content-Disposition: form-data; name=\"username\"");
            sb_top.append("\r\n\r\n");
            sb_top.append(filename);
            sb_top.append("\r\n");
            sb_top.append("--");
            sb_top.append(BOUNDARY);
            sb_top.append("\r\n");
            sb_top.append("Content-Disposition: form-data; name=\"password\"");
            sb_top.append("\r\n\r\n");
            sb_top.append(filename);
            sb_top.append("\r\n");
            sb_top.append("--");
            sb_top.append(BOUNDARY);
            sb_top.append("\r\n");
            sb_top.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileObj.getName() + "\"\r\n");

            // The file part is always declared image/jpeg, whatever the file holds.
            sb_top.append("Content-Type: image/jpeg\r\n\r\n");
            byte[] head = sb_top.toString().getBytes("UTF-8");
            //再封装一个尾部
            byte[] foot = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            // The length is head plus file size plus foot, matching the bytes written below; for
            // example, a 100-byte head, a 5000-byte file and a 50-byte foot give 5150.
            conn.setRequestProperty("Content-Length", String.valueOf(head.length + fileObj.length() + foot.length));
            conn.setRequestProperty("HOST", port == -1 ? host : host + ":" + port); // 地址没写端口时只给主机名
            conn.setDoOutput(true);
            InputStream in = new FileInputStream(fileObj);
            OutputStream out = conn.getOutputStream();
            long filetypelength = fileObj.length();
            out.write(head);
            byte[] readByte = new byte[1024];
            Map<String, Object> progress = new HashMap<>();
            int read = -1, count = 0, uploadSize = 0;
            // For an empty file the loop body never runs, so filesize is never used as a divisor.
            while ((read = in.read(readByte)) != -1) {
                out.write(readByte, 0, read);
                uploadSize += read;
                count++;

                if ((uploadSize * 100 / filesize) * 100 - count >= 0.0F) {
                    progress.put("filesize", filetypelength);
                    progress.put("uploadsize", uploadSize);
                }
            }
            out.write(foot);
            in.close();
            out.close();
            //获取上传文件返回后的信息。
            int code= conn.getResponseCode();
            if(code==HttpURLConnection.HTTP_OK){
                Utils.callback(callback, true);
            }else{
                Utils.callback(callback, false);
            }
            if (conn != null) {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.callback(listener, false);
        }
    }
}
