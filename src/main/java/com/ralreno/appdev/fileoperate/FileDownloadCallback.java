/*
 * OkHttp callback that saves a download under savePath and reports through listener.onChange,
 * either (false, "") or (true, full saved path). onResponse chooses a file name, creates the
 * folder if it is missing, and streams the body to disk in 2048-byte chunks. It closes the
 * response and the output stream in a finally block before reporting.
 */
package com.ralreno.appdev.fileoperate;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.ralreno.appdev.common.callback.CommonDoubleDataChangeListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

final class FileDownloadCallback implements Callback {
    final CommonDoubleDataChangeListener listener;
    final String url;
    final String savePath;

    FileDownloadCallback(CommonDoubleDataChangeListener listener, String url, String savePath) {
        this.listener = listener;
        this.url = url;
        this.savePath = savePath;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        listener.onChange(false, "");
    }

    @Override
    public void onResponse(Call call, Response response) {
        if (!response.isSuccessful()) { // 服务器没有给出文件（如 404）
            response.close();
            listener.onChange(false, "");
            return;
        }
        String name = null;
        String content_type = "";
        String contentDisposition = response.header("Content-Disposition");
        String headers = contentDisposition;
        String realName = null;
        // Without Content-Disposition, the name is the text after the URL's last "/". With the
        // header, the text after the first "=" is URL-decoded and its quotes are removed, so
        // filename="a%20b.pdf" gives "a b.pdf". If that ends empty, URLUtil.guessFileName decides
        // from the URL, the header and Content-Type.
        if (TextUtils.isEmpty(headers)) {
            realName = url.substring(url.lastIndexOf("/") + 1);
        } else {
            String str[] = headers.split("=");
            name = str.length > 1 ? str[1] : ""; // 没有 "=" 时按无文件名处理
            realName = "";
            try {
                realName = URLDecoder.decode(name, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            realName = new File(realName.replace("\"", "")).getName(); // 只取文件名，文件留在保存目录内
            if (realName.equals("")) {
                content_type = response.header("Content-Type");
                realName = URLUtil.guessFileName(url, contentDisposition, content_type);
            }
        }

        if (!new File(savePath).exists()) { // 判断文件目录是否存在
            new File(savePath).mkdirs();
        }
        System.out.println("真实的url" + realName);
        InputStream is = response.body().byteStream();
        long total = response.body().contentLength();
        FileOutputStream fos = null;
        try {
            // The chosen name is joined under savePath, so an existing file with that name is
            // overwritten.
            fos = new FileOutputStream(new File(savePath + "/" + realName));
            byte[] data = new byte[2048];
            int len;
            while ((len = is.read(data)) != -1) {
                fos.write(data, 0, len);
            }
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
            listener.onChange(false, "");
            // The finally block still closes the response and the stream before this return takes
            // effect, and the success report below is skipped.
            return;
        } finally {
            response.close();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        listener.onChange(true, savePath + "/" + realName);
    }
}
