/*
 * Fragment that lists transfer platforms, each expandable into its reception groups, with a search
 * box that filters the list. onCreateView registers this fragment with MessageHandler as the
 * administration callback. h then finds the views, binds an adapter to the shared groups list and
 * asks T2DConnectionManager for the transfer user list. The reply arrives in transferUserList,
 * which refills groups on the list view's thread and refreshes the adapter. Tapping a group opens
 * TransferUserActivity with that group's users and name.
 */
package cn.xiaoneng.t2dui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.model.ReceptionUser;
import cn.xiaoneng.model.TransferPlatform;
import cn.xiaoneng.t2d.session.connection.T2DConnectionManager;
import cn.xiaoneng.t2dui.adapter.AdministrationAdapter;
import cn.xiaoneng.t2dui.api.TransferUserListener;
import cn.xiaoneng.t2dui.connect.MessageHandler;
import cn.xiaoneng.t2dui.view.XNExpandableListView;

import java.util.ArrayList;

/**
 * 管理组Fragment
 * 功能：展示所有公司列表，点击公司可展开管理组列表
 */
public class TransferAdministrationFragment extends Fragment implements TransferUserListener {

    private SearchView searchView = null;
    private XNExpandableListView listView = null;

    private AdministrationAdapter adapter = null;
    /**
     * Shared with the adapter by reference, so updates must change this list in place rather than
     * replace it.
     */
    private ArrayList<TransferPlatform> groups = new ArrayList<TransferPlatform>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered before h sends the request, so the reply can reach transferUserList.
        MessageHandler.getInstance().setAdministrationCallback(this);
        View view = inflater.inflate(AppResources.layout.fragment_administration_group,
                container, false);
        return view;
    }

    @Override
    public void h(Bundle savedInstanceState) {
        super.h(savedInstanceState);

        searchView = (SearchView) n().findViewById(AppResources.id.transfer_administration_search_view);
        listView = (XNExpandableListView) n().findViewById(AppResources.id.administration_list_view);
        listView.setEmptyView(n().findViewById(AppResources.id.administration_empty_list_layout));

        adapter = new AdministrationAdapter(f(), groups);
        listView.setAdapter(adapter);

        T2DConnectionManager.getInstance().requestTransferUserList(0);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(f(), TransferUserActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // A null group still opens TransferUserActivity, but with no extras in the bundle.
                ReceptionUser transferGroup = groups.get(groupPosition).getGroups().get(childPosition);
                Bundle bd = new Bundle();

                if (transferGroup != null) {
                    bd.putSerializable("transferuserlist", transferGroup.getUserList());
                    bd.putString("transfergroupname", transferGroup.getGroupName());
                }

                intent.putExtras(bd);
                startActivity(intent);

                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering is handed to the adapter; returning true marks the query change as
                // handled.
                if (adapter != null) {
                    adapter.filterData(s);
                    return true;
                }

                return false;
            }
        });
    }

    @Override
    public void transferUserList(final int groupType, final ArrayList<TransferPlatform> list) {

        Logger.debug("TransferAdministrationFragment # transferUserList # groupType: " +
                groupType + "; list: " + list + "; administrationListView: " + listView + "; administrationAdapter: " + adapter);

        // A null or empty reply leaves the current list as it is, so an earlier result stays
        // visible.
        if (list == null || list.size() <= 0) {
            return;
        }

        if (listView != null) {
            // listView is null until h runs, so a reply that comes earlier is dropped. post runs
            // the swap on the view's UI thread, whatever thread delivered the callback.
            listView.post(new Runnable() {

                @Override
                public void run() {

                    groups.clear();
                    groups.addAll(list);

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
}
