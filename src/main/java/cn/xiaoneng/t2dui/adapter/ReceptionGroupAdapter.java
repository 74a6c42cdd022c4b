/*
 * Feeds the transfer screen's expandable list with platforms as group rows and the reception
 * groups under each platform as child rows. Each child shows its name, a load line, a radio image
 * and a tap area that opens TransferUserActivity for that group's users. Selection is a group and
 * child position pair set through setSelection and compared on each bind. filterData narrows the
 * caller's own list in place by reception group name, working from a snapshot taken on its first
 * call, and each group is expanded when its row is drawn.
 */
package cn.xiaoneng.t2dui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.model.ReceptionUser;
import cn.xiaoneng.model.TransferPlatform;
import cn.xiaoneng.t2dui.activity.TransferUserActivity;
import cn.xiaoneng.t2dui.view.XNExpandableListView;

import java.util.ArrayList;
import java.util.Locale;

public class ReceptionGroupAdapter extends BaseExpandableListAdapter {

    private Context context = null;
    /**
     * Same list object the caller passed in; filterData clears and refills it, so the caller sees
     * the filtered contents too.
     */
    private ArrayList<TransferPlatform> groups = null;
    /**
     * Unfiltered snapshot filled by the first filterData call that finds it empty and used by
     * every later call.
     */
    private ArrayList<TransferPlatform> allGroups = new ArrayList<TransferPlatform>();

    /**
     * -1 for both positions means nothing is selected, since no row position equals -1.
     */
    private int selectedGroup = -1;
    private int selectedChild = -1;

    public ReceptionGroupAdapter(Context context, ArrayList<TransferPlatform> groups) {
        super();
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return ((this.groups != null) ? this.groups.size() : 0);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 for a null list, a group position past the end, or a platform whose user list
        // is null or empty.
        if (groups != null && groups.size() > 0 && groups.size() > groupPosition) {
            ArrayList<ReceptionUser> transferUserList = groups.get(groupPosition).getGroups();
            if (transferUserList != null && transferUserList.size() > 0) {
                return transferUserList.size();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groups != null && groups.size() > groupPosition) {
            return groups.get(groupPosition);
        } else {
            return null;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groups != null && groups.size() > 0) {
            ArrayList<ReceptionUser> transferUserList = groups.get(groupPosition).getGroups();
            if (transferUserList != null && transferUserList.size() > 0) {
                return transferUserList.get(childPosition);
            } else {
                return null;
            }
        } else {
            return null;
        }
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
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup group) {
        ReceptionGroupHolder mHolder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.transfer_platform_item,
                    null);
            mHolder = new ReceptionGroupHolder();
            view.setTag(mHolder);

        } else {
            mHolder = (ReceptionGroupHolder) view.getTag();
        }

        //默认全部展开
        XNExpandableListView expandableListView = (XNExpandableListView) group;
        // The parent is cast to XNExpandableListView, so this adapter must only be attached to
        // that view type; expandGroup runs on every bind of a group row.
        expandableListView.expandGroup(groupPosition);

        mHolder.titleText = (TextView) view.findViewById(AppResources.IdRes.transfer_platform_text);
        mHolder.titleText.setText(groups.get(groupPosition).getSiteName());

        return view;
    }

    /**
     * Only stores the positions; the radio images change when rows are next bound, so callers must
     * refresh the list to show the new choice.
     */
    public void setSelection(int group, int child) {
        this.selectedGroup = group;
        this.selectedChild = child;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View view, ViewGroup group) {
        final ReceptionChildHolder mHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.transfer_reception_group_item,
                    null);
            mHolder = new ReceptionChildHolder();
            view.setTag(mHolder);
        } else {
            mHolder = (ReceptionChildHolder) view.getTag();
        }

        // Widgets are looked up on every bind, and the holder fields are overwritten each time.
        mHolder.imgLayout = (LinearLayout) view.findViewById(AppResources.IdRes.img_layout);
        mHolder.nextImgLayout = (LinearLayout) view.findViewById(AppResources.IdRes.next_img_layout);
        mHolder.radioImage = (ImageView) view.findViewById(AppResources.IdRes.radio_btn_img);
        mHolder.groupNameText = (TextView) view.findViewById(AppResources.IdRes.transfer_group_name_text);
        mHolder.loadText = (TextView) view.findViewById(AppResources.IdRes.transfer_group_load_text);
        mHolder.nextIcon = (ImageView) view.findViewById(AppResources.IdRes.next_img);

        ArrayList<ReceptionUser> transferUserList = groups.get(groupPosition).getGroups();
        if (transferUserList != null && transferUserList.size() > 0) {
            final ReceptionUser transferUser = transferUserList.get(childPosition);
            if (transferUser != null) {
                String groupName = transferUser.getGroupName();
                // The total rate and load strings go to formatLoadText, which prefers the rate and
                // falls back to the load.
                String link = transferUser.getGroupTotalRate();
                String note = transferUser.getGroupLoad();
                String load = formatLoadText(context, link, note);

                mHolder.groupNameText.setText(groupName);
                mHolder.loadText.setText(load);
            }
            //判断是否选择
            if (selectedGroup == groupPosition && selectedChild == childPosition) {
                mHolder.radioImage.setImageResource(AppResources.DrawableRes.radio_btn_selected);
            } else {
                mHolder.radioImage.setImageResource(AppResources.DrawableRes.radio_btn_unselected);
            }

            // A new listener replaces the previous one on each bind, so a recycled row opens the
            // user list of the group it currently shows.
            mHolder.nextImgLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, TransferUserActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a context that is not an
                    // Activity, such as the application context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle bundle = new Bundle();
                    // The receiving activity reads these two keys: the group's user list as a
                    // Serializable and its group name.
                    bundle.putSerializable("transferuserlist", transferUser.getUserList());
                    bundle.putString("transfergroupname", transferUser.getGroupName());
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }

            });

        } else {
            return null;
        }
        return view;
    }

    /**
     * Fills the xn_transfer_load_format string with link when it is non-empty, else with note,
     * else returns an empty string. For example, link "80%" fills the format with "80%" and note
     * is ignored. Any exception, including a format mismatch, returns an empty string.
     */
    private String formatLoadText(Context context, String link, String note) {
        try {
            String printText = context.getResources().getString(AppResources.StringRes.xn_transfer_load_format);
            if (link != null && !link.isEmpty()) {
                printText = String.format(printText, link);
            } else if (note != null && !note.isEmpty()) {
                printText = String.format(printText, note);
            } else {
                printText = "";
            }
            return printText;
        } catch (Exception e) {
            return "";
        }
    }

    private static class ReceptionGroupHolder {
        private TextView titleText = null;
    }

    private static class ReceptionChildHolder {
        private LinearLayout imgLayout = null;
        private LinearLayout nextImgLayout = null;
        private ImageView radioImage = null;
        private TextView groupNameText = null;
        private TextView loadText = null;
        private ImageView nextIcon = null;
    }

    /**
     * 筛选
     */
    public void filterData(String keyWord) {
        Logger.info("TransferReceptionAdapter # filterData # filterStr: " + keyWord);
        // A null keyword leaves the list untouched.
        if (keyWord == null) {
            return;
        }
        // Lowercasing both sides with the default locale makes the name match case-insensitive.
        keyWord = keyWord.toLowerCase(Locale.getDefault());

        // The snapshot is taken only while allGroups is empty, so later calls always filter the
        // platforms captured here.
        if (allGroups.size() <= 0) {
            allGroups.addAll(groups);
        }
        // Clearing also empties the caller's list, since groups is the constructor's argument.
        groups.clear();
        // An empty keyword restores every platform from the snapshot.
        if (keyWord.isEmpty()) {
            groups.addAll(allGroups);
        } else {
            for (TransferPlatform oldGroups : allGroups) {
                ArrayList<ReceptionUser> oldTransferUsers = oldGroups.getGroups();
                if (oldTransferUsers == null) {
                    continue;
                }
                ArrayList<ReceptionUser> newTransferUsers = new ArrayList<ReceptionUser>();

                for (ReceptionUser oldTransferUser : oldTransferUsers) {
                    // Example: keyword "VIP" becomes "vip" and matches group names "VIP Support"
                    // and "vip-hotline" but not "Sales"; each group name must be non-null.
                    if (oldTransferUser.getGroupName().toLowerCase(Locale.getDefault()).contains(keyWord.toString())) {
                        newTransferUsers.add(oldTransferUser);
                    }
                }
                // Platforms with no match or a null user list are dropped; a match becomes a new
                // TransferPlatform with the same site id and name, so the snapshot keeps its full
                // user lists.
                if (newTransferUsers.size() > 0) {
                    TransferPlatform newGroups = new TransferPlatform();

                    newGroups.setSiteId(oldGroups.getSiteId());
                    newGroups.setSiteName(oldGroups.getSiteName());
                    newGroups.setGroups(newTransferUsers);

                    groups.add(newGroups);
                }
            }
        }
        // The stored selection positions are left as they were and now index into the filtered
        // list.
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
