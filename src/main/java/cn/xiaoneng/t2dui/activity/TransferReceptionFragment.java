/*
 * Shows the groups a chat can be transferred to as an expandable list, lets the user pick one
 * member and confirm, then asks ChatManager for a transfer session and opens ChatActivity. The
 * fragment registers itself as the TransferUserListener when its view is created, and requests the
 * list once the activity exists. The answer arrives through transferUserList, which refills the
 * receptionGroups list that the adapter was built from. Search text is passed to the adapter's
 * filterData.
 */
package cn.xiaoneng.t2dui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.SearchView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.model.ReceptionUser;
import cn.xiaoneng.model.TransferPlatform;
import cn.xiaoneng.c.util.Toaster;
import cn.xiaoneng.t2d.session.connection.T2DConnectionManager;
import cn.xiaoneng.t2dui.adapter.ReceptionGroupAdapter;
import cn.xiaoneng.t2dui.api.TransferUserListener;
import cn.xiaoneng.t2dui.connect.MessageHandler;
import cn.xiaoneng.t2dui.view.XNExpandableListView;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;

import java.util.ArrayList;

public class TransferReceptionFragment  extends Fragment implements TransferUserListener{
	
	private SearchView searchView = null; //搜索框
	private Button groupButton = null; // 接入人员组
	private XNExpandableListView receptionListView = null; // 接入人员
	private ReceptionGroupAdapter receptionAdapter = null;
	/**
	 * Cleared and refilled in place, never reassigned, because the adapter was constructed from
	 * this exact instance.
	 */
	private ArrayList<TransferPlatform> receptionGroups = new ArrayList<TransferPlatform>(); 
	/**
	 * Set only by a child click on a group whose list is non-empty, and null until then; the
	 * transfer button does nothing while it is null.
	 */
	private ReceptionUser selectedUser = null;
	private Toaster toaster = new Toaster();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered before the views exist, so a list that arrives before onActivityCreated finds
		// receptionListView null and is dropped.
		MessageHandler.getInstance().setTransferUserListener(this);
		return inflater.inflate(AppResources.LayoutRes.fragment_reception_group, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		searchView = (SearchView) getView().findViewById(AppResources.IdRes.transfer_reception_search_view);
		groupButton = (Button) getView().findViewById(AppResources.IdRes.transfer_reception_group_btn);
		receptionListView = (XNExpandableListView) getView().findViewById(AppResources.IdRes.reception_list_view);
		receptionListView.setEmptyView(getView().findViewById(AppResources.IdRes.reception_empty_list_layout));
		receptionAdapter = new ReceptionGroupAdapter(getActivity(), receptionGroups);
		receptionListView.setAdapter(receptionAdapter);
		receptionListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		
		// 请求转接用户列表
		T2DConnectionManager.getInstance().requestTransferUserList(1);
		receptionListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// Records the chosen group and child in the adapter, then redraws so the single
				// selection shows.
				receptionAdapter.setSelection(groupPosition, childPosition);
				receptionAdapter.notifyDataSetChanged();
				groupButton.setBackground(getResources().getDrawable(AppResources.DrawableRes.transfer_reception_group_btn_color));
				// If this group's list is null or empty, the earlier selection is kept rather than
				// cleared.
				ArrayList<ReceptionUser> users = receptionGroups.get(groupPosition).getGroups();
				if(users!=null&&!users.isEmpty())
					selectedUser = users.get(childPosition);
				// Returning false leaves the click unconsumed, so default list handling still
				// runs.
				return false;
			}
		});
		groupButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(selectedUser == null){
					return;
				}
				// A selection with no users gets the first tip as a toast instead of the confirm
				// dialog.
				if(selectedUser.getUserList() == null || selectedUser.getUserList().isEmpty()){
					toaster.show(getActivity(), getResources().getString(AppResources.StringRes.xncustomerui_transfer_reception_tip_1));
					return;
				}
				final Resources res = getResources();
				// The second tip is a format string that receives the selected group's name.
				String msg = String.format(
						res.getString(AppResources.StringRes.xncustomerui_transfer_reception_tip_2), selectedUser.getGroupName());
				new ConfirmDialog(getActivity(), AppResources.StyleRes.XNDialog, msg, res
						.getString(AppResources.StringRes.xnchatui_ok_tip), res
						.getString(AppResources.StringRes.xnchatui_cancel_tip), new ConfirmDialog.ChatDialogListener() {
					@Override
					public void onConfirm(String msg) {
						// The request uses type 3 with the group's id and name and an empty last
						// argument, then ChatActivity is started with FLAG_ACTIVITY_NEW_TASK.
						ChatManager.getInstance().requestTransferSession(3, selectedUser.getGroupId(), selectedUser.getGroupName(), "");
						Intent intent = new Intent(getActivity(), ChatActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

					@Override
					public void onCancel(String msg) {
					}
				}).show();
			}
		});
		// 设置搜索监听
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
			@Override
			public boolean onQueryTextChange(String newText) {
				if (receptionAdapter != null) {
					receptionAdapter.filterData(newText);
					return true;
				}
				// Returning false when there is no adapter leaves the query change to SearchView's
				// default handling.
				return false;
			}
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit is not handled here; only typing filters the list.
				return false;
			}
        });
	}


	@Override
	public void transferUserList(final int groupType, final ArrayList<TransferPlatform> list) {
		Logger.d("TransferReceptionFragment # transferUserList # groupType: " + groupType + "; list: " + list
				+ "; receptionListView: " + receptionListView + "; receptionAdapter: " + receptionAdapter);
		// A null or empty result is ignored, so the groups already shown stay in place.
		if (list == null || list.size() <= 0)
			return;
		if (receptionListView != null) {
			// Posting to the list view runs the refill on the UI thread, where the adapter and its
			// list are read.
			receptionListView.post(new Runnable() {
				@Override
				public void run() {
					receptionGroups.clear();
					receptionGroups.addAll(list);
					if (receptionAdapter != null)
						receptionAdapter.notifyDataSetChanged();
				}
			});
		}
	}
}
