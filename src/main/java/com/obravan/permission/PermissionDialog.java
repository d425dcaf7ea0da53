/*
 * Shows a dialog that lists each resource-defined permission entry matching one of the requested
 * permissions, with a tinted icon, a title and a description. The caller supplies the permission
 * strings and a confirm listener. onCreate inflates the layout, wires the confirm button, fills
 * the list and then sizes the window by orientation. Tapping confirm runs the listener, drops the
 * activity reference and dismisses the dialog, so each instance is meant to be shown once.
 */
package com.obravan.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obravan.gamesdk.R;

public class PermissionDialog extends AlertDialog {

    /**
     * Used for resources, window metrics and inflation. It is set to null on confirm, so onCreate
     * and initData must both run before the button can be tapped.
     */
    private Activity mActivity;

    /**
     * Full permission strings from the caller. A resource entry is listed when its name is a
     * substring of any of them.
     */
    private final String[] mReqPermissions;
    private final View.OnClickListener mOnCertainButtonClickListener;

    /**
     * Container that initData fills with one inflated row per matching resource entry.
     */
    private LinearLayout mListLayout;

    PermissionDialog(Activity context, String[] reqPermissions, View.OnClickListener onCertainButtonClickListener) {
        super(context, R.style.style_permission_dialog);

        // Neither the back key nor a touch outside closes the dialog, so the confirm button is the
        // only way to leave it.
        setCanceledOnTouchOutside(false);
        setCancelable(false);

        mActivity = context;
        mReqPermissions = reqPermissions;
        mOnCertainButtonClickListener = onCertainButtonClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.permission_dialog_layout);

        // initViews must run first because initData adds rows to the layout that initViews looks
        // up.
        initViews();
        initData();

        // Landscape uses 70% of the width and 80% of the height, portrait 90% and 50%. For
        // example, a 1080x2340 portrait screen gives a 972x1170 window. An undefined orientation
        // keeps the size from the theme.
        try {
            DisplayMetrics metric = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);

            Window window = getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();

            int orientation = mActivity.getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                layoutParams.width = (int) (metric.widthPixels * 0.7);
                layoutParams.height = (int) (metric.heightPixels * 0.8);
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutParams.width = (int) (metric.widthPixels * 0.9);
                layoutParams.height = (int) (metric.heightPixels * 0.5);
            }
            window.setAttributes(layoutParams);
        } catch (Exception e) {
            // A failure here is only logged, and the dialog stays open at its theme size.
            Log.e(PermissionHelper.TAG, "PermissionDialog onCreate Error => " + e, e);
        }
    }

    private void initViews() {
        mListLayout = findViewById(R.id.layout_list);

        TextView certainButton = findViewById(R.id.dialog_confirm_btn);
        // The listener receives the clicked view, not the activity, and runs before the reference
        // is cleared and the dialog dismissed.
        certainButton.setOnClickListener(v -> {
            if (mOnCertainButtonClickListener != null) {
                mOnCertainButtonClickListener.onClick(v);
            }

            // Cleared so the dismissed dialog no longer holds the activity. Nothing may touch
            // mActivity after this point.
            mActivity = null;

            dismiss();
        });
    }

    private void initData() {
        /** 设置图片颜色  */
        int mFilterColor = ContextCompat.getColor(mActivity, R.color.permission_dialog_img_color);
        /** 将颜色分成R、G、B三个色块  */
        int blue = Color.blue(mFilterColor);
        // The three components become per-channel offsets in the colour matrix below.
        int green = Color.green(mFilterColor);
        int red = Color.red(mFilterColor);
        /** 颜色矩阵：4x5 的数组，控制 R、G、B、A 的变换。  */
        float[] mMatrix = new float[] {
                1, 0, 0, 0, red,
                0, 1, 0, 0, green,
                0, 0, 1, 0, blue,
                0, 0, 0, 1, 1,
        };
        /** 通过ColorMatrix来绘制  */
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(mMatrix);

        // The four arrays are read in parallel by index. The loop length comes from the icon
        // array, so the name, title and info arrays need at least as many entries or indexing
        // throws.
        String[] permissionNames = mActivity.getResources().getStringArray(R.array.permission_name);
        int[] permissionIcons = mActivity.getResources().getIntArray(R.array.permission_icon);
        String[] permissionTitles = mActivity.getResources().getStringArray(R.array.permission_title);
        String[] permissionInfos = mActivity.getResources().getStringArray(R.array.permission_info);
        for (int i = 0; i < permissionIcons.length; i++) {
            String permissionName = permissionNames[i];
            String permissionTitle = permissionTitles[i];
            String permissionInfo = permissionInfos[i];

            for (String reqPermission : mReqPermissions) {
                // Matching uses contains, not equality, so an entry name that is any part of a
                // requested permission string counts as a match.
                if (!reqPermission.contains(permissionName)) {
                    continue;
                }

                View itemView = View.inflate(mActivity, R.layout.permission_list_item, null);

                ImageView itemImg = itemView.findViewById(R.id.item_img);
                // The icon is resolved through a typed array to get the drawable resource id at
                // index i. The int array above only supplies the count.
                itemImg.setImageResource(mActivity.getResources().obtainTypedArray(R.array.permission_icon).getResourceId(i, 0));
                itemImg.setColorFilter(colorFilter);

                TextView itemTitle = itemView.findViewById(R.id.item_title);
                itemTitle.setText(permissionTitle);

                TextView itemInfo = itemView.findViewById(R.id.item_info);
                itemInfo.setText(permissionInfo);

                mListLayout.addView(itemView);

                // Stops after the first match, so each resource entry adds at most one row even
                // when several requested permissions contain its name.
                break;
            }
        }
    }
}
