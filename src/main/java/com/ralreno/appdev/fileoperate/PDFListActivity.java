/*
 * Activity that lists every file under external storage whose path ends in ".pdf" and opens the
 * tapped one in PdfActivity. A background thread walks the storage tree and posts each path to
 * pdfHandler. The handler was created with the activity on the main thread and runs its callback
 * there, so pdfPaths, which the adapter shares, changes only on that thread.
 */
package com.ralreno.appdev.fileoperate;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.github.barteksc.pdfviewer.PdfActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PDFListActivity extends AppCompatActivity {
    private ListView listView;
    private FileListAdapter adapter;
    private List<String> pdfPaths = new ArrayList<>();
    Handler pdfHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Code 12 carries either a found path, or, with a null obj, only a refresh request.
            if (message.what == 12) {
                if (message.obj != null) { // 扫描线程找到的路径在主线程加入列表
                    pdfPaths.add((String) message.obj);
                }
                adapter.notifyDataSetChanged();
            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdflist);
        listView = findViewById(R.id.lv_pdf);
        adapter = new FileListAdapter(pdfPaths, PDFListActivity.this);
        listView.setAdapter(adapter);

        new Thread(new Runnable() {
            @Override
            public void run() {
                File parentFile = android.os.Environment.getExternalStorageDirectory();
                scanPdfFiles(parentFile);
            }
        }).start();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes pdfPaths directly, which matches the adapter's rows because
                // both use the same list.
                String pdfPath = pdfPaths.get(i);
                Intent intent = new Intent(PDFListActivity.this, PdfActivity.class);
                intent.putExtra("pdfPath", pdfPath);
                startActivity(intent);
            }
        });
    }

    private void scanPdfFiles(File parentFile) {
        File[] files = parentFile.listFiles();
        if (files != null) {
            for (File childrenFiles : files) {
                if (childrenFiles.isDirectory()) {
                    scanPdfFiles(childrenFiles);
                } else {
                    // The match is case-sensitive, so "A.PDF" is not listed.
                    if (childrenFiles.getAbsoluteFile().getPath().endsWith(".pdf")) {
                        pdfHandler.obtainMessage(12, childrenFiles.getAbsoluteFile().getPath()).sendToTarget();
                        System.out.println("pdf路径---" + childrenFiles.getAbsoluteFile().getPath());
                    }
                }
            }
        }
        // Sent once per visited directory, including those where listFiles returns null, so the
        // list refreshes as the walk goes on.
        pdfHandler.sendEmptyMessage(12);
    }
}
