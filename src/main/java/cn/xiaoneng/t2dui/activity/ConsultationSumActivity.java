package cn.xiaoneng.t2dui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.common.model.ConsultItem;
import cn.xiaoneng.common.model.ConsultType;
import cn.xiaoneng.c.util.FileUtils;
import cn.xiaoneng.c.util.XmlListParser;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2dui.adapter.ConsultTypeAdapter;
import cn.xiaoneng.t2dui.view.XNExpandableListView;
import cn.xiaoneng.tchatui.core.ChatManager;

import java.util.ArrayList;

/**
 * Picks a summary type for the current chat from the per-user XML file and submits it. This screen
 * closes after one submission.
 */
public class ConsultationSumActivity extends BaseActivity implements ExpandableListView.OnGroupExpandListener,ConsultTypeAdapter.OnClickPositionListener {

	private RelativeLayout finishLayout;
	private XNExpandableListView listView;
	private ArrayList<ConsultType> consultTypes; //会话类型
	private ConsultTypeAdapter consultTypeAdapter;
	private Context context2;


	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_consultationsum);
		this.context2 = this;
		this.releaseResources();
		this.initViews();
	}

	private void releaseResources(){
		// The path is storageRoot/consulttype/<currentUserInfo>.xml. loginUser must be non-null
		// here.
		String str = GlobalParams.storageRoot + "consulttype/";
		String name = GlobalParams.loginUser.currentUserInfo + ".xml";
		String path = FileUtils.buildPath(str, name);
		//获取会话类型文件
		consultTypes = XmlListParser.parseList(path, "consulttype");
	}
	

	private void initViews() {
		this.listView = ((XNExpandableListView) findViewById(AppResources.IdRes.consum_list));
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
		consultTypeAdapter = new ConsultTypeAdapter(context2, consultTypes);

		listView.setAdapter(consultTypeAdapter);
		consultTypeAdapter.setOnClickPositionListener(this);
		
		this.listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {
				// Within a group, the sub-types come first and the items follow. The child index
				// is shifted by the sub-type count; for example, with 2 sub-types, child 3 is item
				// 1.
				int subTypeCount = consultTypes.get(groupPosition).getSubTypes().size();
				ConsultItem consultItem = consultTypes.get(groupPosition).getItems().get(childPosition - subTypeCount);
				String name = consultItem.getName();
				String itemId = consultItem.getId();
				submitChatSummary(name, itemId);
				return false;
			}
		});
	}

	@Override
	public void onClickPosition(int arg1,int i,int ii) {
		//某一级
		ConsultType consultTypei = ((ConsultType)consultTypes.get(arg1)).getSubTypes().get(i);
		ArrayList<ConsultType> consultType1i = consultTypei.getSubTypes();
		int i2 = 0;
		if (consultType1i != null) {
			i2 = consultType1i.size();
		}
		if ((consultType1i != null)&& (!consultType1i.isEmpty()) && ii < i2) {
			ConsultType consultTypeii = consultType1i.get(ii);
			if ((consultTypes != null) && (!consultTypes.isEmpty())) {
				// The list is replaced by the chosen sub-type alone. The same list object is
				// reused and a new adapter is set, so the original top level cannot be reached
				// again on this screen.
				consultTypes.clear();
				consultTypes.add(consultTypeii);
				consultTypeAdapter = new ConsultTypeAdapter(context2, consultTypes);
				listView.setAdapter(consultTypeAdapter);//更新list
				consultTypeAdapter.setOnClickPositionListener(this);
			}
		}
		ArrayList<ConsultItem> localArrayList = consultTypei.getItems();
		if (null != localArrayList && (!localArrayList.isEmpty()) && ii >= i2) {
			ConsultItem consultItem = (ConsultItem) localArrayList.get(ii - i2);
			String name = consultItem.getName();
			String id = consultItem.getId();
			submitChatSummary(name, id);
		}
		return;

	}
	
	/**
	 * Only one group stays expanded: every other group is collapsed.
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
		ChatManager.getInstance().submitSummary(consultType, consultTypeID);
		finish();
	}

}
