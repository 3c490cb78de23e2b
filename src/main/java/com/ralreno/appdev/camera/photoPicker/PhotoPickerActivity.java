/*
 * Lets the user pick up to a set number of images from external storage and returns their absolute
 * paths. onCreate reads its options from string extras (status bar, maximum count, toolbar colour,
 * button text). It walks the storage tree into photoPaths, sorts the list and shows the file names
 * in a multiple-choice list whose positions match photoPaths one to one. The click listener undoes
 * any check that would exceed the maximum, and the confirm button maps the checked positions back
 * to paths for the result. The scan runs on the main thread before the list is shown.
 */
package com.ralreno.appdev.camera.photoPicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.ralreno.appdev.camera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 选择图片：列出存储卡上的图片，最多选 MAX_SELECT_PIC_NUMS 张，
 * 确认后以 String[] 形式的 PHOTO_PICKER_SELECTED_LIST 返回所选文件路径。
 */
public class PhotoPickerActivity extends Activity {
    private ListView listView;
    private Button confirmButton;
    // 图片路径
    private List<String> photoPaths = new ArrayList<>();
    // 最大可选数
    private int maxNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // 是否需要显示状态栏
        if ("false".equals(bundle.getString("IS_NEED_SHOW_STATUS_BAR"))) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_photo_picker);
        // The count arrives as a string and is parsed; a non-numeric value throws
        // NumberFormatException, and with 0 every check is undone by the click listener.
        maxNum = Integer.parseInt(bundle.getString("MAX_SELECT_PIC_NUMS", "1"));

        // 工具栏背景色
        findViewById(R.id.photo_picker_toolbar).setBackgroundColor(Color.parseColor(bundle.getString("TOOL_BAR_BG_COLOR", "#1ca4e6")));
        confirmButton = findViewById(R.id.photo_picker_confirm);
        confirmButton.setText(bundle.getString("CONFIRM_BTN_TEXT", "确认"));
        listView = findViewById(R.id.photo_picker_list);

        scanPhotos(Environment.getExternalStorageDirectory());
        // Sorting before the names are built keeps list position i pointing at photoPaths.get(i),
        // which the confirm handler relies on.
        Collections.sort(photoPaths);
        List<String> names = new ArrayList<>();
        for (String path : photoPaths) {
            names.add(new File(path).getName());
        }
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

        // 超过最大可选数时取消本次选择
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list has already toggled the row when this runs, so the count includes the
                // new check. For example, with maxNum 3, a fourth check gives a count of 4, which
                // is more than 3, so it is reverted. Unchecking is never blocked.
                if (listView.isItemChecked(position) && listView.getCheckedItemCount() > maxNum) {
                    listView.setItemChecked(position, false);
                    Toast.makeText(PhotoPickerActivity.this, "最多只能选择" + maxNum + "张图片", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // 确认，返回所选图片路径
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> selected = new ArrayList<>();
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                // getCheckedItemPositions can keep false entries for rows that were unchecked, so
                // each index is tested instead of reading only the keys.
                for (int i = 0; i < photoPaths.size(); i++) {
                    if (checked.get(i)) {
                        selected.add(photoPaths.get(i));
                    }
                }
                if (selected.isEmpty()) {
                    Toast.makeText(PhotoPickerActivity.this, "请选择图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("PHOTO_PICKER_SELECTED_LIST", selected.toArray(new String[selected.size()]));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * 递归查找 jpg、jpeg、png 图片（跳过隐藏目录，如缩略图缓存）
     */
    private void scanPhotos(File parentFile) {
        // listFiles returns null for a directory that cannot be read, and that branch is then
        // skipped without any error.
        File[] files = parentFile.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (!file.getName().startsWith(".")) {
                        scanPhotos(file);
                    }
                } else {
                    // Lower-casing makes the extension check case-insensitive, so IMG.JPG matches.
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                        photoPaths.add(file.getAbsolutePath());
                    }
                }
            }
        }
    }
}
