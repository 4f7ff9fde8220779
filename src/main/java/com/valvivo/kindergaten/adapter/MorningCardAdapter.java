/*
 * Feeds a list view with morning card rows from a shared list that the two-argument constructor
 * sets and setList replaces. getCount adds one extra "add card" row unless four or more cards have
 * usest equal to 1, and getItem returns null for every position past the cards. getView inflates
 * or reuses a row through a ViewHolder and styles it in one of three ways: as a reported-loss card
 * when usest is 0, as a normal card otherwise, or as the add item when the position holds no card.
 */
package com.valvivo.kindergaten.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvivo.kindergaten.R;
import com.valvivo.kindergaten.bean.AccountInfo;
import com.valvivo.kindergaten.bean.MorningCard;
import com.valvivo.kindergaten.net.AppServer;
import com.valvivo.kindergaten.widget.percent.PercentLinearLayout;
import com.valvivo.kindergaten.widget.percent.PercentRelativeLayout;

import java.util.List;

public class MorningCardAdapter extends BaseAdapter {
    private static final String TAG = "MorningCardAdapter";
    private List<MorningCard> morningCardList;
    private LayoutInflater mInflater;
    private Context context;
    private AccountInfo accountInfo;

    public MorningCardAdapter() {

    }

    public MorningCardAdapter(Context context,
                              List<MorningCard> morningCardList) {
        super();
        accountInfo = AppServer.getInstance().getAccountInfo();
        this.context = context;
        this.morningCardList = morningCardList;
        this.mInflater = LayoutInflater.from(context);
    }


    public void setList(List<MorningCard> morningCardList) {
        this.morningCardList = morningCardList;
        // Without this notify the list keeps showing rows built from the old list; with it, the
        // list calls getCount and getView again.
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        // A null list still yields one row, the add item on its own.
        return morningCardList == null  ? 1 :  getSizeByMorningCardList(morningCardList);
    }

    /**
     *  获得列表显示的条目数
     *  1. 如果没有卡片那么显示 1
     *  2. 如果正常使用的卡片有4张或4张以上, 不显示添加项, 否则多显示一个添加项
     * */
    private int getSizeByMorningCardList(List<MorningCard> morningCardList){
        int useSt = 0;
        if (morningCardList == null || morningCardList.size() == 0) {
            return  1;
        } else {
            for (int i = 0; i < morningCardList.size(); i++) {
                if (morningCardList.get(i).getUsest() == 1 ) {
                    useSt += 1;
                }
            }
            // Example: 5 cards with 3 in use gives 6 rows, the last being the add item; 5 cards
            // with 4 in use gives 5 rows and no add item.
            return useSt < 4 ? morningCardList.size() + 1: morningCardList.size();
        }
    }

    /**
     * Uses the same count as getSizeByMorningCardList, so it is true exactly when that method
     * leaves out the add row; an empty list gives false, matching its single add row.
     */
    private boolean isHideAddIcon(List<MorningCard> morningCardList){
        int useSt = 0;
        if (morningCardList == null || morningCardList.size() == 0) {
            return false;
        } else {
            for (int i = 0; i < morningCardList.size(); i++) {
                if (morningCardList.get(i).getUsest() == 1) {
                    useSt += 1;
                }
            }
            return useSt >= 4;
        }
    }

    @Override
    public Object getItem(int position) {
        // Because size <= position already covers position == size, every position at or past the
        // list size returns null. With 3 cards, positions 0 to 2 return cards and position 3, the
        // add row, returns null.
        return morningCardList == null || morningCardList.size() == 0?null: ((morningCardList.size() == position && !isHideAddIcon(morningCardList)) || morningCardList.size() <= position) ? null : morningCardList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stored in each row's tag so recycled rows reuse their subviews instead of looking them up
     * again.
     */
    class ViewHolder {
        PercentRelativeLayout rl_main_view;
        PercentLinearLayout pll_morningcard_info;
        TextView tv_card_no;
        TextView tv_card_time;
        TextView tv_card_state;
        ImageView iv_morning_add;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        MorningCard info = null;
        // The add row sits at position equal to the list size, so this bounds check leaves info
        // null for it.
        if (null != morningCardList && morningCardList.size() > position) {
            info = morningCardList.get(position);
        }
        ViewHolder viewHolder = null;
        if (null == convertView) {
            convertView = mInflater.inflate(
                    R.layout.item_morningcard, null);
            viewHolder = new ViewHolder();
            viewHolder.rl_main_view = (PercentRelativeLayout) convertView.findViewById(R.id.rl_main_view);
            viewHolder.pll_morningcard_info = (PercentLinearLayout) convertView.findViewById(R.id.pll_morningcard_info);
            viewHolder.tv_card_no = (TextView) convertView.findViewById(R.id.tv_card_no);
            viewHolder.tv_card_time = (TextView) convertView.findViewById(R.id.tv_card_time);
            viewHolder.tv_card_state = (TextView) convertView.findViewById(R.id.tv_card_state);
            viewHolder.iv_morning_add = (ImageView) convertView.findViewById(R.id.iv_morning_add);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Recycled rows keep their old text; the add-item branch below hides the info layout, so
        // that stale text is not shown.
        if (info != null) {
            viewHolder.tv_card_no.setText(info.getCardno());
            viewHolder.tv_card_time.setText("激活时间 "+info.getActiv_time());
        }
        // Positions without a card show the "add card" item
        if (morningCardList != null && morningCardList.size() != 0 && info != null) {
            // Only usest 0 counts as lost; any other value, including 1, is styled as in normal
            // use.
            if (info != null && info.getUsest() == 0 ) {
                viewHolder.rl_main_view.setBackgroundResource(R.drawable.bg_item_morningcard_loss);
                viewHolder.iv_morning_add.setVisibility(View.GONE);
                viewHolder.pll_morningcard_info.setVisibility(View.VISIBLE);
                viewHolder.tv_card_state.setText("已挂失");
            } else {
                viewHolder.tv_card_state.setText("正常使用");
                viewHolder.rl_main_view.setBackgroundResource(R.drawable.bg_item_morningcard_normal);
                viewHolder.iv_morning_add.setVisibility(View.GONE);
                viewHolder.pll_morningcard_info.setVisibility(View.VISIBLE);
            }
        } else {
            // Also reached when the list is null or empty, which is why getCount reports one row
            // in those cases.
            viewHolder.rl_main_view.setBackgroundResource(R.drawable.bg_item_morningcard_add);
            viewHolder.iv_morning_add.setVisibility(View.VISIBLE);
            viewHolder.pll_morningcard_info.setVisibility(View.GONE);
        }
        return convertView;
    }

}
