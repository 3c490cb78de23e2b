// Stand-in for the PDF viewer library's screen (its PDF renderer is not rebuilt here):
// a plain screen that shows the document named by the "pdfPath" string extra, i.e. its
// file name and, when the platform's PdfRenderer can draw it, page 1.
package com.github.barteksc.pdfviewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

public class PdfActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pdfPath = getIntent().getStringExtra("pdfPath");
        File file = new File(pdfPath == null ? "" : pdfPath);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView name = new TextView(this);
        name.setText(file.getName());
        root.addView(name);
        Bitmap firstPage = renderFirstPage(file);
        if (firstPage != null) {
            ImageView image = new ImageView(this);
            image.setImageBitmap(firstPage);
            root.addView(image);
        }
        setContentView(root);
    }

    // 渲染第一页；渲染不了时返回 null，只显示文件名
    private static Bitmap renderFirstPage(File file) {
        ParcelFileDescriptor fd = null;
        try {
            fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(fd);
            fd = null; // 由 renderer 关闭
            try {
                PdfRenderer.Page page = renderer.openPage(0);
                try {
                    Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    return bitmap;
                } finally {
                    page.close();
                }
            } finally {
                renderer.close();
            }
        } catch (Throwable e) {
            // 渲染库不可用（如缺本地库）也按失败处理
            if (fd != null) {
                try {
                    fd.close();
                } catch (Exception ignored) {
                }
            }
            return null;
        }
    }
}
