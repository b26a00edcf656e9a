/*
 * Hosts the home screen: a grid of photo tools plus a gallery entry, a side drawer holding
 * MeFragment, and two status lines for daily quota and the current task. Tapping a tool checks
 * login and VIP (except for type 5), stores the grid position in index and opens the system photo
 * picker. The picked Uri then goes to DealWithActivity together with that tool. index is saved
 * across recreation, so a picker result that arrives after a rebuild still maps to the right tool.
 * onStart refreshes quota and task status, and onStop drops the listener and any pending quota
 * call.
 */
package com.yc.photoclear.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.yc.basis.dialog.BaseDialogListener;
import com.yc.basis.dialog.CommonDialog;
import com.yc.basis.http.BaseHttpListener;
import com.yc.basis.satusbar.StatusBarUtil;
import com.yc.basis.ui.TabMainActivity;
import com.yc.basis.utils.SPUtils;
import com.yc.photoclear.R;
import com.yc.photoclear.adapter.MainAdapter;
import com.yc.photoclear.dialog.LoginDialog;
import com.yc.photoclear.entity.MainEntity;
import com.yc.photoclear.http.HttpData;
import com.yc.photoclear.http.QuotaApi;
import com.yc.photoclear.task.ImageTaskManager;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.util.ToolInfo;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends TabMainActivity {
    private MeFragment meFragment;
    private GridView gv;
    private MainAdapter adapter;
    private List<MainEntity> mData = new ArrayList<>();
    /**
     * Grid position of the tool the picker was opened for, not the tool type.
     */
    private int index = 0;
    private CommonDialog commonDialog;
    /**
     * Holds the in-flight quota request, so a newer request or onStop can dispose of it before its
     * callback updates the view.
     */
    private final CompositeDisposable quotaCalls = new CompositeDisposable();
    private ActivityResultLauncher<PickVisualMediaRequest> pickPhoto;
    /**
     * Kept in a field so the same instance goes to observe and to unobserve.
     */
    private final ImageTaskManager.Listener taskListener = task -> updateHistory();

    @Override
    protected void initView() {
        setContentView(R.layout.activity_main);
        findViewById(R.id.pc_home_batch).setOnClickListener(v -> startActivity(new Intent(this, BatchActivity.class)));
        findViewById(R.id.pc_home_quota).setOnClickListener(v -> refreshQuota());
        findViewById(R.id.pc_home_history).setOnClickListener(v -> startActivity(new Intent(this, HistoryActivity.class)));

        commonDialog = new CommonDialog(MainActivity.this);
        commonDialog.setTitle("使用会员照片工具");
        commonDialog.setDesc("开通会员后可使用此工具，处理次数以每日可用额度为准。");
        commonDialog.setOk("开通VIP");
        // Confirming the VIP dialog opens VipActivity.
        commonDialog.setBaseDialogListener(new BaseDialogListener() {
            @Override
            public void ok(Object t) {
                startActivity(new Intent(getApplicationContext(), VipActivity.class));
            }
        });
        // The Activity Result API needs this registration made before the activity is started; the
        // callback receives null when the user cancels the picker.
        pickPhoto = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::onPhotoPicked);

        StatusBarUtil.setStatusBarHeight(findViewById(R.id.fl_main_title));
        drawerLayout = findViewById(R.id.dl_main);

        // After recreation the fragment manager has already restored MeFragment, so a new one is
        // added only when none is found, which avoids a duplicate.
        meFragment = (MeFragment) getSupportFragmentManager().findFragmentById(R.id.fl_main_left);
        if (meFragment == null) {
            meFragment = new MeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fl_main_left, meFragment)
                    .commit();
        }
        gv = findViewById(R.id.gv_main);
        // The third argument is the tool type. It indexes the sample images and is passed on as
        // the "index" extra, so position and type differ: position 1 has type 2.
        mData.add(new MainEntity("清晰度增强", R.drawable.pc_ic_clear, 0));
        mData.add(new MainEntity("图像去雾", R.drawable.pc_ic_dehaze, 2));
        mData.add(new MainEntity("对比度增强", R.drawable.pc_ic_contrast, 3));
        mData.add(new MainEntity("高清放大", R.drawable.pc_ic_expand, 4));
        mData.add(new MainEntity("拉伸恢复", R.drawable.pc_ic_restore, 5));
        mData.add(new MainEntity("图像上色", R.drawable.pc_ic_colour, 7));
        mData.add(new MainEntity("我的图库", R.drawable.pc_ic_gallery, 8));
        adapter = new MainAdapter(this, mData);
        gv.setAdapter(adapter);
        gv.setOnItemLongClickListener((parent, view, pos, id) -> {
            MainEntity main = mData.get(pos);
            // The gallery entry has no sample preview, so returning false leaves the long press
            // unhandled.
            if (main.type == 8) {
                return false;
            }

            // Indexed directly by type, so the order must follow type numbers 0 to 7; type 7 takes
            // the last entry.
            int[] samples = new int[]{
                    R.drawable.txqxdzq, R.drawable.txsczq, R.drawable.txqw,
                    R.drawable.txdbdzq, R.drawable.txwsfd, R.drawable.lstxhf,
                    R.drawable.txxf, R.drawable.txss
            };
            LinearLayout box = new LinearLayout(this);
            box.setOrientation(LinearLayout.VERTICAL);
            // 24 dp converted to pixels with the screen density; the image below is sized to 135
            // dp the same way.
            int padding = (int) (24 * getResources().getDisplayMetrics().density);
            box.setPadding(padding, padding, padding, padding);
            ImageView image = new ImageView(this);
            image.setImageResource(samples[main.type]);
            image.setAdjustViewBounds(true);
            box.addView(image, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int) (135 * getResources().getDisplayMetrics().density)));
            TextView content = new TextView(this);
            content.setText(ToolInfo.description(main.type) + "\n\n上图为功能示意，实际效果以您的照片处理结果为准。");
            content.setTextSize(14);
            content.setPadding(0, padding, 0, 0);
            box.addView(content);
            new AlertDialog.Builder(this)
                    .setTitle(main.name).setView(box).setPositiveButton("知道了", null).show();
            return true;
        });

        gv.setOnItemClickListener((parent, view, pos, id) -> {
            // The last grid position is treated as the gallery, so the gallery entry has to stay
            // last in mData.
            if (pos == mData.size() - 1) {
                startActivity(new Intent(getApplicationContext(), MyGalleryActivity.class));
                return;
            }
            // Type 5 skips the login and VIP checks; every other tool needs both, with login
            // checked first.
            if (mData.get(pos).type != 5 && !SPUtils.isLogin()) {
                new LoginDialog(this).myShow();
                return;
            }

            if (mData.get(pos).type != 5 && !SPUtils.isVip()) {
                commonDialog.myShow();
                return;
            }

            // The position is stored before launching so that onPhotoPicked knows which tool was
            // chosen.
            index = pos;
            startPhoto();
        });
    }

    @Override
    protected void create(Bundle savedInstanceState) {
        // Restores the chosen position after recreation, defaulting to 0 when none was saved.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("selectedTool", 0);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putInt("selectedTool", index);
        super.onSaveInstanceState(outState);
    }

    private void startPhoto() {
        pickPhoto.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    private void onPhotoPicked(Uri path) {
        // A null Uri from a cancelled pick, or an index out of range, opens nothing.
        if (path != null && index >= 0 && index < mData.size()) {
            Intent intent = new Intent(getApplicationContext(), DealWithActivity.class);
            intent.putExtra("path", path.toString());
            intent.putExtra("MainEntity", mData.get(index));
            // The "index" extra carries the tool type, not the grid position held in the field of
            // the same name.
            intent.putExtra("index", mData.get(index).type);
            startActivity(intent);
        }
    }

    @Override
    public void baseClick(View v) {
        if (v.getId() == R.id.iv_main_wd) {
            // Refreshes the drawer's user and VIP text just before the drawer opens.
            meFragment.setUser();
            meFragment.setVipText();
            drawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        ImageTaskManager.get().observe(taskListener);
        updateHistory();
        // Each start reloads the quota and the current task status, since either may have changed
        // while another screen was in front.
        refreshQuota();
    }

    @Override
    protected void onStop() {
        ImageTaskManager.get().unobserve(taskListener);
        // Disposes of any pending quota request so its callback does not touch views after the
        // stop; clear leaves the CompositeDisposable usable for the next start.
        quotaCalls.clear();
        super.onStop();
    }

    private void updateHistory() {
        // With no active task the line shows a fixed prompt; otherwise it shows the task's tool
        // and status.
        PhotoTask current = ImageTaskManager.get().active();
        ((TextView) findViewById(R.id.pc_home_history))
                .setText(current == null ? "处理记录 · 会员云端找回 →"
                        : current.tool + " · " + current.status() + " →");
    }

    private void refreshQuota() {
        // Clearing first cancels any earlier request, so after repeated taps only the newest
        // response updates the text.
        quotaCalls.clear();
        quotaCalls.add(HttpData.quota(new BaseHttpListener() {
            @Override
            public void success(Object t) {
                // The limit is appended only when it is positive: remaining 3 with limit 5 gives
                // "今日剩余 3 次 / 5 次", while limit 0 shows only the remaining count.
                QuotaApi.QuotaResponse quota = (QuotaApi.QuotaResponse) t;
                ((TextView) findViewById(R.id.pc_home_quota)).setText("今日剩余 "
                        + quota.getRemaining() + " 次"
                        + (quota.getLimit() > 0 ? " / " + quota.getLimit() + " 次" : "")
                        + " · 点击刷新");
            }

            // On failure the line invites another tap, which runs refreshQuota again.
            @Override
            public void error(String message) {
                ((TextView) findViewById(R.id.pc_home_quota)).setText("额度暂未获取 · 点击重试");
            }
        }));
    }
}
