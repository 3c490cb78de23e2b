/*
 * A dialog with up to four text lines and up to two buttons, each hidden when its text is absent.
 * The constructor only stores strings and callbacks. onCreate inflates the layout, fills and sizes
 * the views in initContent, then wires the buttons, so the view fields stay null until the dialog
 * is first created. Either button runs its callback and then dismisses the dialog.
 */
package com.ralreno.appdev.common.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.ralreno.appdev.common.R;

public class CustomDialog extends Dialog implements View.OnClickListener {

    private CallBackListener mLeftCallBack;
    private CallBackListener mRightCallBack;
    private String firstStr;
    private String secondStr;
    private String thirdStr;
    private String fourthStr;
    private String leftStr;
    private String rightStr;
    private TextView firstTV;
    private TextView secondTV;
    private TextView thirdTV;
    private TextView fourthTV;
    private Button leftBtn;
    private Button rightBtn;

    public CustomDialog(Context context, String firstStr, String secondStr, String thirdStr,
                        String fourthStr, String leftStr, String rightStr,
                        CallBackListener mLeftCallBack, CallBackListener mRightCallBack) {
        super(context, R.style.customdialog);
        // Null or empty line texts are stored as null, which initContent turns into a hidden view;
        // button labels are kept as given, so only a null label hides a button and an empty one
        // still shows.
        this.firstStr = (firstStr == null || firstStr.equalsIgnoreCase("")) ? null : firstStr;
        this.secondStr = (secondStr == null || secondStr.equalsIgnoreCase("")) ? null : secondStr;
        this.thirdStr = (thirdStr == null || thirdStr.equalsIgnoreCase("")) ? null : thirdStr;
        this.fourthStr = (fourthStr == null || fourthStr.equalsIgnoreCase("")) ? null : fourthStr;
        this.leftStr = leftStr;
        this.rightStr = rightStr;
        this.mLeftCallBack = mLeftCallBack;
        this.mRightCallBack = mRightCallBack;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_dialog);
        initContent();
        // Must follow initContent, which is where leftBtn and rightBtn are looked up.
        setListener();
    }

    private void setListener() {
        rightBtn.setOnClickListener(this);
        leftBtn.setOnClickListener(this);
    }

    /**
     * 文本形如 "内容|center" 时居中显示 "内容"
     */
    private void setForTextAndGravity(TextView tv, String text) {
        try {
            // "Note|center" shows "Note" centered, "Note|left" shows "Note" with the layout's
            // gravity, and text without "|" is shown whole.
            int i = text.indexOf("|");
            if (i != -1) {
                tv.setText(text.substring(0, i));
                // Only the first "|" splits, so "a|b|center" shows "a" and is not centered because
                // the suffix is "b|center".
                if (text.substring(i + 1, text.length()).equalsIgnoreCase("center")) {
                    tv.setGravity(Gravity.CENTER);
                }
            } else {
                tv.setText(text);
            }
        } catch (Exception e) {
            tv.setText(text);
        }
    }

    private void initContent() {
        firstTV = findViewById(R.id.firstTV);
        if (firstStr == null) {
            firstTV.setVisibility(View.GONE);
        } else {
            setForTextAndGravity(firstTV, firstStr);
        }

        secondTV = findViewById(R.id.secondTV);
        if (secondStr == null) {
            secondTV.setVisibility(View.GONE);
        } else {
            setForTextAndGravity(secondTV, secondStr);
        }
        thirdTV = findViewById(R.id.thirdTV);
        if (thirdStr == null) {
            thirdTV.setVisibility(View.GONE);
        } else {
            setForTextAndGravity(thirdTV, thirdStr);
        }
        fourthTV = findViewById(R.id.fourthTV);
        if (fourthStr == null) {
            fourthTV.setVisibility(View.GONE);
        } else {
            setForTextAndGravity(fourthTV, fourthStr);
        }
        leftBtn = findViewById(R.id.left_btn);
        if (leftStr == null) {
            leftBtn.setVisibility(View.GONE);
        } else {
            leftBtn.setText(leftStr);
        }

        rightBtn = findViewById(R.id.right_btn);
        if (rightStr == null) {
            rightBtn.setVisibility(View.GONE);
        } else {
            rightBtn.setText(rightStr);
        }
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        // The window takes 85% of the screen width, for example 612 px on a 720 px display, with
        // height wrapping the content.
        getWindow().setLayout((int) (display.getWidth() * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
        // On displays 480 px wide or less all four lines drop to 16 sp, hidden ones included.
        if (display.getWidth() <= 480) {
            firstTV.setTextSize(16);
            secondTV.setTextSize(16);
            thirdTV.setTextSize(16);
            fourthTV.setTextSize(16);
        }
    }

    @Override
    public void onClick(View view) {
        // The callback runs first and dismiss second, so the callback runs while the dialog is
        // still showing; with a null callback the click just dismisses.
        int id = view.getId();
        if (id == R.id.left_btn) {
            if (mLeftCallBack != null) {
                mLeftCallBack.callBack();
            }
            this.dismiss();
        } else if (id == R.id.right_btn) {
            if (mRightCallBack != null) {
                mRightCallBack.callBack();
            }
            this.dismiss();
        }
    }

    public interface CallBackListener {
        void callBack();
    }
}
