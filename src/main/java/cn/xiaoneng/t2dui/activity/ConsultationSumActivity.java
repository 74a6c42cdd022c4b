/*
 * Lets the agent pick a consultation type as the chat summary, from a tree parsed out of a
 * per-user XML file. Top groups are shown in an expandable list with only one open at a time.
 * Within a group, the children list its subgroups first and then its labels, so a label's index is
 * the child position minus the subgroup count. Picking a label sends its name and id through
 * ChatManager and closes the screen, while picking a nested subgroup replaces the whole list with
 * that subgroup.
 */
package cn.xiaoneng.t2dui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.model.ConsultTypeGroup;
import cn.xiaoneng.model.Label;
import cn.xiaoneng.c.util.FileUtils;
import cn.xiaoneng.c.util.XmlListParser;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2dui.adapter.LabelExpandableAdapter;
import cn.xiaoneng.t2dui.view.XNExpandableListView;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

public class ConsultationSumActivity extends BaseActivity implements ExpandableListView.OnGroupExpandListener,LabelExpandableAdapter.OnClickPositionListener {

	private RelativeLayout finishLayout;
	private XNExpandableListView listView;
	private ArrayList<ConsultTypeGroup> consultTypes; //会话类型
	private LabelExpandableAdapter consultTypeAdapter;
	private Context context2;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_consultationsum);
		// Must be set before initViews, which passes it to the adapter.
		this.context2 = this;
		this.releaseResources();
		this.initViews();
	}

	/**
	 * Reads storageRoot + "consulttype/" + currentUserInfo + ".xml". If the file is missing, the
	 * error is printed and consultTypes stays null, and initViews passes it on to the adapter
	 * unchanged.
	 */
	private void releaseResources(){
		String str = GlobalParams.storageRoot + "consulttype/";
		String name = GlobalParams.loginUser.currentUserInfo + ".xml";
		String path = FileUtils.buildPath(str, name);
		//获取会话类型文件
		try {
			consultTypes = XmlListParser.parseGroupTree(new FileInputStream(path), "consulttype");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	

	private void initViews() {
		this.listView = ((XNExpandableListView) findViewById(AppResources.IdRes.consum_list));
		// The default group arrow is removed. The empty-list layout is shown whenever the adapter
		// reports no groups.
		this.listView.setGroupIndicator(null);
		this.listView.setEmptyView(findViewById(AppResources.IdRes.consultation_sum_empty_list_layout));
		this.finishLayout = ((RelativeLayout)findViewById(AppResources.IdRes.rl_finish));

		this.finishLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				finish();
			}
		});
		listView.setOnGroupExpandListener(this);

		/** ExpandableListView的adapter */
		consultTypeAdapter = new LabelExpandableAdapter(context2, consultTypes);

		listView.setAdapter(consultTypeAdapter);
		consultTypeAdapter.setOnClickPositionListener(this);
		
		this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				// Subtracting the subgroup count maps the child to a label. For example, with 2
				// subgroups and childPosition 3, this picks labels.get(1). Returning false leaves
				// the click unconsumed.
				int subTypeCount = consultTypes.get(groupPosition).getSubGroups().size();
				Label consultItem = consultTypes.get(groupPosition).getLabels().get(childPosition - subTypeCount);
				String name = consultItem.getConsult();
				String itemId = consultItem.getLabelId();
				submitChatSummary(name, itemId);
				return false;
			}
		});
	}

	/**
	 * arg1 picks the top group and i one of its subgroups. ii indexes that subgroup's children:
	 * nested subgroups first, then labels. If ii is below the nested-subgroup count i2, it drills
	 * down. Otherwise it submits label ii - i2; for example, with i2 = 1 and ii = 2 it submits
	 * label 1. The two branches never run for the same ii.
	 */
	@Override
	public void onClickPosition(int arg1,int i,int ii) {
		//某一级
		ConsultTypeGroup consultTypei = consultTypes.get(arg1).getSubGroups().get(i);
		ArrayList<ConsultTypeGroup> consultType1i = consultTypei.getSubGroups();
		int i2 = 0;
		if (consultType1i != null) {
			i2 = consultType1i.size();
		}
		if ((consultType1i != null)&& (!consultType1i.isEmpty()) && ii < i2) {
			ConsultTypeGroup consultTypeii = consultType1i.get(ii);
			if ((consultTypes != null) && (!consultTypes.isEmpty())) {
				// consultTypeii was fetched before the clear, so it becomes the only top-level
				// entry. A new adapter is built and the listener attached again, since the new
				// adapter starts without one.
				consultTypes.clear();
				consultTypes.add(consultTypeii);
				consultTypeAdapter = new LabelExpandableAdapter(context2, consultTypes);
				listView.setAdapter(consultTypeAdapter);//更新list
				consultTypeAdapter.setOnClickPositionListener(this);
			}
		}
		ArrayList<Label> localArrayList = consultTypei.getLabels();
		if (null != localArrayList && (!localArrayList.isEmpty()) && ii >= i2) {
			Label consultItem = localArrayList.get(ii - i2);
			String name = consultItem.getConsult();
			String id = consultItem.getLabelId();
			submitChatSummary(name, id);
		}
		return;

	}
	
	/**
	 * Collapses every group except the one just opened, so at most one stays expanded.
	 */
	public void onGroupExpand(int paramInt) {
		int i = 0;
		while (i < this.consultTypes.size()) {
			if (i != paramInt) {
				this.listView.collapseGroup(i);
			}
			i += 1;
		}
	}
	
	private void submitChatSummary(String consultType , String consultTypeID) {
		Logger.debug("ConsultationSumActivity # submitChatSummary # consultType: " + consultType + "; consultTypeID: " + consultTypeID);
		// Sends the type name and id as one text message, then closes this screen.
		ChatManager.getInstance().sendTextMessage(consultType, consultTypeID);
		finish();
	}

}
