/*
 * On a true value, copies the PDF at pdfPath to a new file in a fixed folder under external
 * storage and opens that copy in PdfActivity; the file is named by the current milliseconds. A
 * false value does nothing.
 */
package com.ralreno.appdev.fileoperate;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.FileCopyUtils;
import com.github.barteksc.pdfviewer.PdfActivity;
import com.ralreno.appdev.common.callback.CommonDataChangeListener;

import java.io.File;
import java.io.IOException;

final class OpenPdfListener implements CommonDataChangeListener {
    final String pdfPath;
    final Context context;
    OpenPdfListener(String pdfPath, Context context){
        this.pdfPath=pdfPath;
        this.context=context;
    }


    @Override
    public void onChange(Object object) {
        // The value must be a Boolean; null fails on unboxing.
        if ((Boolean) object) {
            String pdfPackagePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/examplecorp/fileoperate";
            File pdfFile = new File(pdfPackagePath + "/" + System.currentTimeMillis() + ".pdf");
            //新建文件夹路径
            File dirPath = new File(pdfPackagePath);
            //判断文件夹是否存在
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }
            try {
                FileCopyUtils.copyFileToDst(pdfPath, pdfFile);
                Intent intent = new Intent(context, PdfActivity.class);
                intent.putExtra("pdfPath", pdfFile.getPath());
                context.startActivity(intent);

            } catch (IOException e) {
                // If the copy fails, the viewer is not started and nothing is reported.
                e.printStackTrace();

            }
        }
    }
}
