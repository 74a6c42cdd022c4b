/*
 * Backs a small expandable list whose rows are ConsultTypeGroup or Label objects. Group rows come
 * straight from the supplied list, and child rows come from per-group lists built once by
 * XmlListParser.flattenChildren. Both views follow the convertView/holder recycling pattern. Each
 * holder picks its layout behaviour with instanceof checks: a ConsultTypeGroup shows a count in
 * parentheses and an arrow, while a Label shows only its consult text.
 */
package cn.xiaoneng.t2dui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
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
 * Adapter used for child expandable list view.
 */
public class ChildListAdapter extends BaseExpandableListAdapter {

	/**
	 * Indexed in step with groups, so entry i holds the children under group i; getChildrenCount
	 * reports a null entry as zero children.
	 */
	private ArrayList<ArrayList<Object>> groupChildren=new ArrayList<ArrayList<Object>>();
	private ArrayList<Object> groups;
	private Context context;

	public ChildListAdapter(Context context,ArrayList<Object> groups) {
		this.groups = groups;
		this.context = context;
		// The only place groupChildren is assigned, so the child lists reflect groups as they were
		// at construction.
		groupChildren=XmlListParser.flattenChildren(groups);

	}

	@Override
	public int getChildrenCount(int groupPosition) {
		ArrayList<Object> groupList=groupChildren.get(groupPosition);
		return groupList !=null ? groupList.size() : 0;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Has no null or range check; it relies on the list asking only for childPosition below
		// getChildrenCount, which is zero for a null entry.
		return groupChildren.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
							 boolean isLastChild, View convertView, ViewGroup parent) {

		ChildHolder holder;

		// The tag is set only on freshly inflated rows, so every recycled convertView reaching the
		// else branch already carries a ChildHolder.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					LayoutRes.child_child_item, parent, false);
			holder = new ChildHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

		holder.bindChild(getChild(groupPosition, childPosition));

		return convertView;
	}

	@Override
	public Object getGroup(int groupPosition) {
		// A null or empty groups list yields null here, but a non-empty list still throws for a
		// position outside its range.
		if(groups !=null&& groups.size()>0){
			return groups.get(groupPosition);
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		return groups != null ? groups.size() : 0;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
							 View convertView, ViewGroup parent) {
		GroupHolder groupHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					LayoutRes.child_group_item, parent, false);
			groupHolder = new GroupHolder(convertView);
			convertView.setTag(groupHolder);
		} else {
			groupHolder = (GroupHolder) convertView.getTag();
			
		}
		// The count passed in is this group's child count, so a group with three children shows
		// "(3)" when it is a ConsultTypeGroup.
		groupHolder.bindGroup(groups.get(groupPosition),isExpanded,getChildrenCount(groupPosition));
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	class GroupHolder{
		private TextView titleView;
		private TextView countView;
		private ImageView arrowView;

		public GroupHolder(View view) {
			this.titleView = (TextView) view.findViewById(IdRes.childname);
			this.countView = (TextView) view.findViewById(IdRes.c_group);
			this.arrowView = (ImageView) view.findViewById(IdRes.iv_childconsum);

		}

		/**
		 * The two instanceof checks are independent, so an object that is neither type leaves the
		 * recycled row's previous text and visibility untouched.
		 */
		public void bindGroup(Object object, boolean isExpanded, int subCount) {
			if (object instanceof ConsultTypeGroup) {
				titleView.setText(((ConsultTypeGroup) object).getGroupName());
				countView.setText("(" + subCount + ")");

				if (isExpanded) {
					arrowView.setImageResource(DrawableRes.down);
				} else {
					arrowView.setImageResource(DrawableRes.close);
				}
			}

			if (object instanceof Label) {
				titleView.setText(((Label) object).getConsult());
				countView.setVisibility(View.GONE);
				arrowView.setVisibility(View.GONE);
			}

		}

	}

	class ChildHolder {
		private TextView nameView;
		private TextView countView;
		private ImageView arrowView;

		public ChildHolder(View view) {
			this.nameView = (TextView) view.findViewById(IdRes.childChildTV);
			this.countView = (TextView) view.findViewById(IdRes.cc_group);
			this.arrowView = (ImageView) view.findViewById(IdRes.iv_childconsum2);

		}

		public void bindChild(Object object) {

			// Visibility is set back to VISIBLE because a recycled row may have been hidden
			// earlier by the Label branch below.
			if (object instanceof ConsultTypeGroup) {

				ConsultTypeGroup group = (ConsultTypeGroup) object;
				// Counts direct subgroups plus labels; for example, 2 subgroups and 3 labels
				// display "(5)".
				int subGroupSize=group.getSubGroups().size() + group.getLabels().size();

				nameView.setText(group.getGroupName());
				countView.setText("(" + subGroupSize + ")");
				countView.setVisibility(View.VISIBLE);
				arrowView.setVisibility(View.VISIBLE);
			}

			if (object instanceof Label) {

				nameView.setText(((Label) object).getConsult());

				countView.setVisibility(View.GONE);
				arrowView.setVisibility(View.GONE);
			}
		}

	}
}
