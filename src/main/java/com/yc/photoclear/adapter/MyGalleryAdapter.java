/*
 * Shows processed image paths in a grid and builds each caption from the PhotoTask whose gallery
 * field matches the path. The records map is rebuilt from TaskStore.all() on every
 * notifyDataSetChanged, so captions reflect the store as of the last refresh. Tapping an item's
 * overlay or checkbox calls toggle, which updates the selection, reports through updateListener
 * whether anything is selected, and refreshes the grid.
 */
package com.yc.photoclear.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yc.basis.base.CommonAdapter;
import com.yc.basis.base.ViewHolder;
import com.yc.basis.utils.GlideUtil;
import com.yc.photoclear.R;
import com.yc.photoclear.task.PhotoTask;
import com.yc.photoclear.task.TaskStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 已处理图片网格适配器；显示缩略图/工具名/尺寸/时间；支持多选删除
 */
public class MyGalleryAdapter extends CommonAdapter<String> {
    /**
     * Selected paths; contains and remove scan the list, and toggle never adds the same path
     * twice.
     */
    public List<String> entities = new ArrayList<>();
    /**
     * When false the checkboxes are hidden, but selected items still show their overlay.
     */
    public boolean isDelete = false;
    /**
     * Keyed by gallery path; if two tasks share a path, the one later in TaskStore.all() wins.
     */
    private final Map<String, PhotoTask> records = new HashMap<>();
    public onUpdateListener updateListener;

    public interface onUpdateListener {
        void update(boolean isShow);
    }

    @Override
    public void notifyDataSetChanged() {
        records.clear();
        for (PhotoTask t : TaskStore.all()) {
            if (t.gallery != null) {
                records.put(t.gallery, t);
            }
        }
        super.notifyDataSetChanged();
    }

    public MyGalleryAdapter(Context context, List<String> datas) {
        super(context, datas, R.layout.activity_my_gallery_item);
    }

    @Override
    public void convert(ViewHolder holder, String item, int position) {
        ImageView iv_two_item_icon = holder.getView(R.id.iv_two_item_icon);
        View view_two_item_select = holder.getView(R.id.view_two_item_select);
        ImageView iv_two_item_select = holder.getView(R.id.iv_two_item_select);
        if (entities.contains(item)) {
            iv_two_item_select.setSelected(true);
            view_two_item_select.setVisibility(View.VISIBLE);
        } else {
            iv_two_item_select.setSelected(false);
            view_two_item_select.setVisibility(View.GONE);
        }
        if (isDelete) {
            iv_two_item_select.setVisibility(View.VISIBLE);
        } else {
            iv_two_item_select.setVisibility(View.GONE);
        }

        GlideUtil.filletPhoto(item, iv_two_item_icon, 3);

        // With no matching task the caption is generic; otherwise tool X at 1080 by 1920 gives "X
        // · 1080×1920" over the creation time as MM-dd HH:mm.
        PhotoTask task = records.get(item);
        TextView caption = holder.getView(R.id.pc_gallery_caption);
        if (task == null) {
            caption.setText("历史照片");
        } else {
            String when = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
                    .format(new Date(task.createdAt));
            caption.setText(task.tool + " · " + task.width + "×" + task.height + "\n" + when);
        }

        view_two_item_select.setOnClickListener(v -> {
            toggle(item);
        });

        iv_two_item_select.setOnClickListener(v -> {
            toggle(item);
        });
    }

    public void toggle(String file) {
        if (entities.contains(file)) {
            entities.remove(file);
        } else {
            entities.add(file);
        }
        if (updateListener != null) {
            // Reports true while at least one path is selected and false once the last one is
            // removed.
            updateListener.update(!entities.isEmpty());
        }
        // This calls the overriding method, so records is rebuilt from TaskStore on every toggle
        // as well.
        notifyDataSetChanged();
    }
}
