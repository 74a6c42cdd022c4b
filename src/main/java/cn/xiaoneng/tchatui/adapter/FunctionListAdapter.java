/*
 * Builds the function buttons of a chat panel from a list of Route entries, showing each route's
 * priority as its icon resource and its label as text. When the current chat session is evaluated,
 * the evaluation entry switches to a different icon and label, and that new label is written back
 * into the Route. Tapping an icon passes the route's label and target class to the listener
 * registered on ChatListener, if one is set.
 */
package cn.xiaoneng.tchatui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources.DrawableRes;
import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.AppResources.StringRes;
import cn.xiaoneng.core.message.Route;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.tchatui.chatlistener.ChatListener;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;

import java.util.List;

public class FunctionListAdapter extends BaseAdapter {
	int count = 0;
	Context context;
	LayoutInflater inflater;
	List<Route> functions;

	public FunctionListAdapter(Context context, List<Route> functions) {
		this.context = context;
		this.functions = functions;
		inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return functions.size();
	}

	@Override
	public Object getItem(int position) {
		return functions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Route route = functions.get(position);

		FunctionHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(LayoutRes.xn_message_function_layout, null);
			holder = new FunctionHolder();
			holder.icon = (ImageView) convertView.findViewById(IdRes.messageFunctionBtn);
			holder.nameText = (TextView) convertView.findViewById(IdRes.messageFunctionName);
			holder.blankLayout = (LinearLayout) convertView.findViewById(IdRes.ll_blank);
			convertView.setTag(holder);
		} else {
			holder = (FunctionHolder) convertView.getTag();
		}
		
		// With more than four functions, the spacer layout is hidden in the first four positions.
		// With four or fewer functions it keeps the visibility it was inflated with.
		if (functions.size() > 4) {
			if (position < 4) {
				holder.blankLayout.setVisibility(View.GONE);
			}
		}
		
		holder.icon.setImageResource(route.priority);
		holder.nameText.setText(route.label);
		
		/*
		 * 设置样式!,录入满意度后跟换图标
		 */
		String evalutionStr = context.getResources().getString(StringRes.xnchatui_function_name_evaluation);
		if (route.label.contains(evalutionStr) && ChatManager.getInstance().getCurrentSession().evaluated) {
			holder.icon.setImageResource(DrawableRes.summary);
			
			// Overwriting route.label means the new text is also what later binds show at the
			// setText above and what the click handler below passes on.
			route.label = context.getResources().getString(StringRes.xn_sdk_havevaluation);
			
			holder.nameText.setText(route.label);
		}
		holder.icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ChatListener.getInstance().chatListener != null) {
					AppState.flagU = false;
					// The label is read when the tap happens, so it reflects any rename done
					// during binding. flagU is cleared before the callback runs.
					ChatListener.getInstance().chatListener.onClickFunctionIcon("0", route.label, route.targetClass);
				}
			}
		});

		return convertView;
	}

	class FunctionHolder {
		ImageView icon;
		TextView nameText;
		LinearLayout blankLayout;
	}
}
