/*
 * Serves phrase groups to an expandable list. Each PhraseGroup is a group row showing its name, an
 * optional code in parentheses and an expanded or collapsed icon, and each of its labels is a
 * child row showing the label's response text. The list is held by reference and read on every
 * call, with no filtering or copying.
 */
package cn.xiaoneng.t2dui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.model.PhraseGroup;
import cn.xiaoneng.model.PhraseItem;

import java.util.List;

/**
 * 功 能:常用语的适配器
 */
public class PhraseBookAdapter extends BaseExpandableListAdapter {

    /**
     * Held by reference; each group's getLabels() must be non-null for the child count and child
     * lookups.
     */
    private List<PhraseGroup> groups;
    private Context context;

    public PhraseBookAdapter(List<PhraseGroup> group, Context context) {
        super();
        this.groups = group;
        this.context = context;
    }

    @Override
    public int getGroupCount() {
        return (null != groups && !groups.isEmpty() ? groups.size() : 0);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 only when the whole list is null or empty; otherwise groupPosition must be a
        // valid index.
        return (null != groups && !groups.isEmpty() ? groups.get(groupPosition)
                .getLabels().size() : 0);
    }

    @Override
    public Object getGroup(int groupPosition) {
        // No bounds check here: the position must come from the list view, which stays within
        // getGroupCount.
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getLabels().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View view;
        // A recycled convertView is reused, and its widgets are looked up again because no holder
        // is kept.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.parent_group_item, null);
        } else {
            view = convertView;
        }
        ImageView img = (ImageView) view.findViewById(AppResources.IdRes.iv_groupconsum);
        // 设置组成员的展开和关闭状态图标
        if (isExpanded) {
            // The icon follows isExpanded on every bind, so a recycled row always matches the
            // current group's state.
            img.setImageResource(AppResources.DrawableRes.down);
        } else {
            img.setImageResource(AppResources.DrawableRes.close);
        }
        TextView txt = (TextView) view.findViewById(AppResources.IdRes.groupname);
        // 组显示的数据
        txt.setText(groups.get(groupPosition).getGroupName());
        TextView m_total = (TextView) view.findViewById(AppResources.IdRes.m_total);
        // The code label is set only when getGroupCode() is non-null; for example code "A1" shows
        // "(A1)".
        if(groups.get(groupPosition).getGroupCode()!=null){
            m_total.setText("("+groups.get(groupPosition).getGroupCode()+")");
        }
        return view;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.child_layout,
                    null);
        } else {
            view = convertView;
        }
        TextView txt = (TextView) view.findViewById(AppResources.IdRes.chlid_text);
        // Child rows show the PhraseItem's response text.
        txt.setText(groups.get(groupPosition).getLabels().get(childPosition).getResponse());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
