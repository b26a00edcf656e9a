/*
 * Binds each MainEntity to an activity_main_item row: the icon and name come from the entity, and
 * its numeric type decides both whether the VIP badge shows and which description from a fixed
 * table is displayed.
 */
package com.yc.photoclear.adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yc.basis.base.CommonAdapter;
import com.yc.basis.base.ViewHolder;
import com.yc.photoclear.R;
import com.yc.photoclear.entity.MainEntity;

import java.util.List;

public class MainAdapter extends CommonAdapter<MainEntity> {

    public MainAdapter(Context context, List<MainEntity> datas) {
        super(context, datas, R.layout.activity_main_item);
    }


    @Override
    public void convert(ViewHolder holder, MainEntity item, int position) {
        ImageView iv_main_item_icon = holder.getView(R.id.iv_main_item_icon);
        ImageView vp_main_item_vip = holder.getView(R.id.vp_main_item_vip);
        TextView tv_main_item_name = holder.getView(R.id.tv_main_item_name);
        // Only types 5 and 8 hide the badge; every other type shows it, including negative or
        // out-of-range ones.
        if(item.type == 5 || item.type == 8)
            vp_main_item_vip.setVisibility(View.GONE);
        else
            vp_main_item_vip.setVisibility(View.VISIBLE);

        iv_main_item_icon.setImageResource(item.photo);
        tv_main_item_name.setText(item.name);


        // Indexed directly by item.type, so entry i describes type i; entries 1 and 6 hold no
        // text, so those types show a blank description.
        String[] desc = new String[]{
                "改善模糊，提升观感", "", "减轻雾感，还原层次",
                "突出明暗与画面层次", "放大照片，优化细节",
                "修正照片拉伸变形", "", "为黑白照片增添色彩",
                "查看与管理处理结果"
        };
        TextView t = holder.getView(R.id.pc_tool_desc);
        // Types outside 0..8 would throw on lookup; for example, type 9 or -1 clears the text
        // instead, so a recycled row does not keep an old description.
        if(item.type >= 0 && item.type < desc.length) {
            t.setText(desc[item.type]);
        } else {
            t.setText("");
        }
    }


}
