/*
 * Feeds an expandable list with transfer platforms as group rows and each platform's ReceptionUser
 * entries as child rows. Group rows show the platform's site name and child rows show the user's
 * group name. The visible list is the caller's own ArrayList, held by reference, so filterData
 * rewrites that same list in place after taking a one-time snapshot into allGroups. Each group is
 * expanded when its row is drawn, and row widgets are looked up again on each bind through holders
 * kept in the view tag.
 */
package cn.xiaoneng.t2dui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.model.ReceptionUser;
import cn.xiaoneng.model.TransferPlatform;
import cn.xiaoneng.t2dui.view.XNExpandableListView;

import java.util.ArrayList;
import java.util.Locale;

public class AdministrationAdapter extends BaseExpandableListAdapter{

    private Context context = null;
    /**
     * Same list object the caller passed to the constructor; the count, getter and view methods
     * read it, and filterData clears and refills it.
     */
    private ArrayList<TransferPlatform> groups = null;
    /**
     * Snapshot of the unfiltered platforms, filled by the first filterData call that finds it
     * empty; later filters are computed from this snapshot, not from groups.
     */
    private ArrayList<TransferPlatform> allGroups = new ArrayList<TransferPlatform>();

    public AdministrationAdapter(Context context, ArrayList<TransferPlatform> groups) {
        super();
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getGroupCount() {
        return ((this.groups!=null)?this.groups.size():0);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 for a null list, a group position past the end, or a platform whose user list
        // is null or empty.
        if(groups!=null&&groups.size()>0&&groups.size()>groupPosition){
            ArrayList<ReceptionUser> transferUserList = groups.get(groupPosition).getGroups();
            if (transferUserList!=null&&transferUserList.size()>0){
                return transferUserList.size();
            }else{
                return 0;
            }
        }else{
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        if(groups!=null && groups.size()>groupPosition){
        	 return groups.get(groupPosition);
        }else{
        	return null;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition){
        if(groups!=null&&groups.size()>0){
            ArrayList<ReceptionUser> transferUserList = groups.get(groupPosition).getGroups();
            if (transferUserList!=null&&transferUserList.size()>0){
                return transferUserList.get(childPosition);
            }else{
                return null;
            }
        }else{
            return null;
        }
    }

    @Override
    public long getGroupId(int groupPosition){
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition){
        return childPosition;
    }

    @Override
    public boolean hasStableIds(){
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup group){
        AdministrationGroupHolder mHolder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.transfer_platform_item, null);
            mHolder = new AdministrationGroupHolder();
            view.setTag(mHolder);

        } else {
            mHolder = (AdministrationGroupHolder) view.getTag();
        }

        //默认全部展开
        XNExpandableListView expandableListView = (XNExpandableListView)group;
        // The parent is cast to XNExpandableListView, so this adapter must only be attached to
        // that view type; expandGroup runs on every bind of a group row.
        expandableListView.expandGroup(groupPosition);

        // The TextView is looked up again on each bind, so the holder keeps only the latest
        // lookup.
        mHolder.titleText = (TextView)view.findViewById(AppResources.IdRes.transfer_platform_text);
        mHolder.titleText.setText(groups.get(groupPosition).getSiteName());

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup group){
        final AdministrationChildHolder mHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(AppResources.LayoutRes.transfer_administration_group_item, null);
            mHolder = new AdministrationChildHolder();
            view.setTag(mHolder);
        } else {
            mHolder = (AdministrationChildHolder) view.getTag();
        }

        mHolder.nameText = (TextView)view.findViewById(AppResources.IdRes.transfer_administration_group_name_text);
        mHolder.nextIcon = (ImageView) view.findViewById(AppResources.IdRes.administration_group_next_img);

        // Child rows show the ReceptionUser's group name; a null user at this position leaves the
        // recycled row's text unchanged.
        ArrayList<ReceptionUser> transferUserList = groups.get(groupPosition).getGroups();
        if (transferUserList!=null&&transferUserList.size()>0){
            ReceptionUser transferUser = transferUserList.get(childPosition);
            if(transferUser!=null){
                String name = transferUser.getGroupName();
                mHolder.nameText.setText(name);
            }
        }else{
            return null;
        }

        return view;
    }

    private static class AdministrationGroupHolder{
        private TextView titleText = null;
    }

    private static class AdministrationChildHolder{
        private TextView nameText = null;
        private ImageView nextIcon = null;
    }

    /** 筛选  */
    public  void filterData(String keyWord){
        Logger.info("TransferReceptionAdapter # filterData # filterStr: "+keyWord);
        // A null keyword leaves the list untouched, while an empty one restores every platform.
        if(keyWord==null){
            return ;
        }
        // Lowercasing both the keyword and each group name with the default locale makes the match
        // case-insensitive.
        keyWord = keyWord.toLowerCase(Locale.getDefault());

        // allGroups is filled only while empty, so every later call filters the platforms captured
        // by that first snapshot.
        if(allGroups.size()<=0){
            allGroups.addAll(groups);
        }
        // Clearing here also empties the caller's list, since groups is the object passed to the
        // constructor.
        groups.clear();
        if (keyWord.isEmpty()) {
        	groups.addAll(allGroups);
        } else {
            // Example: keyword "Sales" becomes "sales"; a platform with groups "Pre-Sales" and
            // "Support" is rebuilt holding only "Pre-Sales".
            for (TransferPlatform oldGroups : allGroups){
                ArrayList<ReceptionUser> oldTransferUsers = oldGroups.getGroups();
                if (oldTransferUsers == null) {
                    continue;
                }
                ArrayList<ReceptionUser> newTransferUsers = new ArrayList<ReceptionUser>();

                for (ReceptionUser oldTransferUser : oldTransferUsers) {
                    if (oldTransferUser.getGroupName().toLowerCase(Locale.getDefault()).contains(keyWord.toString())) {
                    	newTransferUsers.add(oldTransferUser);
                    }
                }
                // Platforms with no match or a null user list are dropped; a match is rebuilt as a
                // new TransferPlatform with the same site id and name, so the snapshot's platforms
                // keep their full user lists.
                if (newTransferUsers.size() > 0){
                	TransferPlatform newGroups = new TransferPlatform();

                	newGroups.setSiteId(oldGroups.getSiteId());
                	newGroups.setSiteName(oldGroups.getSiteName());
                	newGroups.setGroups(newTransferUsers);

                	groups.add(newGroups);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition){
        return true;
    }
}
