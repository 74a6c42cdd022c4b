/*
 * Adapts a list of ConsultTypeGroup objects to an expandable list in which each child row embeds
 * its own ExpandableListView. Child items per group come from XmlListParser.flattenChildren. A
 * Label child is shown as plain text, while a ConsultTypeGroup child becomes the single group of a
 * nested ChildListAdapter. Expanding or collapsing that nested list triggers setGroupHeight, which
 * measures its rows and sets an explicit height. Clicks on nested children are forwarded to the
 * registered OnClickPositionListener as outer group, outer child and nested child positions.
 */
package cn.xiaoneng.t2dui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.xiaoneng.AppResources.DrawableRes;
import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.c.util.XmlListParser;
import cn.xiaoneng.model.ConsultTypeGroup;
import cn.xiaoneng.model.Label;

import java.util.ArrayList;

/**
 *
 * @description 咨询类型的adapter
 */
public class LabelExpandableAdapter extends BaseExpandableListAdapter {
	
	private ArrayList<ConsultTypeGroup> groups;
	/**
	 * Indexed in step with groups; unlike ChildListAdapter, getChildrenCount here does not
	 * tolerate a null entry.
	 */
	private ArrayList<ArrayList<Object>> childLists=new ArrayList<ArrayList<Object>>();
	private Context context;
	private OnClickPositionListener clickListener;

	public LabelExpandableAdapter(Context context, ArrayList<ConsultTypeGroup> groups) {
		this.context = context;
		this.groups = groups;
		this.childLists = XmlListParser.flattenChildren(groups);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childLists.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childLists.get(groupPosition).size();
	}

	@Override
	public View getChildView(final int groupPosition,final int childPosition, boolean isLastChild, View convertView,
			 ViewGroup parent) {
		
		// convertView is ignored, so every call inflates a new row with its own nested list and
		// listeners bound to this row's positions.
		View  view_item_child= LayoutInflater.from(context).inflate(LayoutRes.child_label_item, parent,false);
		final ExpandableListView exelisview=(ExpandableListView)view_item_child.findViewById(IdRes.child_label_expandable_list_view);
		exelisview.setDividerHeight(0);
		exelisview.setChildDivider(null);
		exelisview.setGroupIndicator(null);
		// With the divider cleared, getDividerHeight contributes nothing to the divider term in
		// setGroupHeight.
		exelisview.setDivider(null);
		
		TextView chlid_label_text=(TextView)view_item_child.findViewById(IdRes.chlid_label_text);
		View view001=view_item_child.findViewById(IdRes.view_001);
		ArrayList<Object> arlist=new ArrayList<Object>();
		Object object=getChild(groupPosition,childPosition);
		// For a Label, arlist stays empty, so the nested adapter reports zero groups and shows no
		// rows beneath the text.
		if(object instanceof Label){
			chlid_label_text.setVisibility(View.VISIBLE);
			view001.setVisibility(View.VISIBLE);
			chlid_label_text.setText(((Label) object).getConsult());
		}else if(object instanceof ConsultTypeGroup){
			arlist.add(object);
		}
		ChildListAdapter adapter=new ChildListAdapter(context,arlist);
		exelisview.setVisibility(View.VISIBLE);
		exelisview.setAdapter(adapter);
		ArrayList<ArrayList<Object>> tempchilds=XmlListParser.flattenChildren(arlist);
        exelisview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override

            public void onGroupExpand(int groupPosition) {
            	ExpandableListView exlitviw=exelisview;
            	// The nested list's height is set explicitly, so it must be recomputed whenever
            	// its single group expands or collapses.
            	setGroupHeight(exlitviw,groupPosition,true);
            }

        });
        
         exelisview.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

        	@Override
        	public void onGroupCollapse(int groupPosition) {
            	ExpandableListView exlitviw=exelisview;
        		setGroupHeight(exlitviw,groupPosition,false);
        	}
        });
		
         exelisview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
  	     @Override
  	     public boolean onChildClick(ExpandableListView parent, View v,int group, int subPosition, long id) {
  	    	// groupPosition and childPosition are the outer row's captured parameters, not the
  	    	// nested "group" argument; for example, clicking nested child 2 in outer row (1, 0)
  	    	// reports (1, 0, 2).
  	    	if(clickListener!=null){
  	    		clickListener.onClickPosition(groupPosition,childPosition,subPosition);
  	    	}
  	    	// Returning false leaves the click unconsumed, so the nested list's default handling
  	    	// still runs.
  	    	return false;    
  	    } 
  		});
		return view_item_child;
		
	}
	
	/**
	 * Sums the measured heights of the group row and, when b is true, every child row, then adds
	 * the divider height times (child count - 1). For example, a 40px group with three 30px
	 * children gives 130 when expanded and 40 when collapsed, since the divider is zero.
	 */
	private void setGroupHeight(ExpandableListView listview, int groupPosition, boolean b) {
		int sumheight = 0;
		ChildListAdapter adatper = (ChildListAdapter) listview.getExpandableListAdapter();
		if (adatper != null) {
			int groupcount = adatper.getChildrenCount(groupPosition);
			// A null convertView makes the adapter inflate fresh rows for measuring, leaving the
			// rows on screen untouched; measure(0, 0) passes UNSPECIFIED specs so each row reports
			// its natural height.
			View view = adatper.getGroupView(groupPosition, b, null, listview);
			view.measure(0, 0);
			sumheight += view.getMeasuredHeight();// 算第一项加上分组下的child
			if (b) {
				for (int i = 0; i < groupcount; i++) {
					View view2 = adatper.getChildView(groupPosition, i, b, null, listview);
					view2.measure(0, 0);
					sumheight += view2.getMeasuredHeight();
				}
			}

			int deviver = listview.getDividerHeight() * (groupcount - 1);
			sumheight += deviver;
		}

		// If the list has no adapter, sumheight stays 0 and the nested list is given zero height.
		ViewGroup.LayoutParams parmars = listview.getLayoutParams();
		parmars.height = sumheight;
		listview.setLayoutParams(parmars);
		listview.requestLayout();
	}
	@Override
	public Object getGroup(int groupPosition) {
		// Has no null check, unlike getGroupCount; the list only requests positions below that
		// count.
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups != null ? groups.size():0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,View convertView, ViewGroup parent) {
		
 		GroupHolder holder;
 		if (convertView == null) {
 			convertView = LayoutInflater.from(context).inflate(LayoutRes.parent_group_item, parent,false);
 			holder = new GroupHolder(convertView);
 			convertView.setTag(holder);
 		} else {
 			holder = (GroupHolder) convertView.getTag();
 		}
 		
 		// The arrow is looked up on every call rather than kept in GroupHolder; it shows the down
 		// image while expanded and the close image otherwise.
 		ImageView imageview=(ImageView)convertView.findViewById(IdRes.iv_groupconsum);
 		if (isExpanded) {
 			imageview.setImageResource(DrawableRes.down);
 		} else {
 			imageview.setImageResource(DrawableRes.close);
 		}
 		// The total shows how many child items flattenChildren produced for this group, such as
 		// "(4)".
 		holder.bind(groups.get(groupPosition), getChildrenCount(groupPosition));
 		
 		return convertView;
	}
	
	public void setOnClickPositionListener (OnClickPositionListener listener) {
		  this.clickListener = listener;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * @description 组视图
	 */
	class GroupHolder {

		private TextView groupNameView;
		private TextView totalView;

		public GroupHolder(View view) {
			this.groupNameView = (TextView) view.findViewById(IdRes.groupname);
			this.totalView = (TextView) view.findViewById(IdRes.m_total);
		}

		public void bind(ConsultTypeGroup group, int subCount) {
			groupNameView.setText(group.getGroupName());
			totalView.setText("(" + subCount + ")");
		}
	}
	
	public interface OnClickPositionListener {

		/**
		 * groupPosition and childPosition locate the outer child row, and subPosition is the child
		 * index inside that row's nested list.
		 */
		void onClickPosition(int groupPosition, int childPosition, int subPosition);
	} 

}
