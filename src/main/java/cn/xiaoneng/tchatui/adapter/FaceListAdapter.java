/*
 * Fills a grid or list of face icons from a list of SessionInfo entries, using each entry's state
 * as a drawable resource id. Rows are recycled through a FaceHolder stored as the view tag. An
 * entry whose state equals the delete icon is drawn as that icon. A named entry shows its image
 * and is set as the image view's tag. An entry with an empty name becomes a blank cell.
 */
package cn.xiaoneng.tchatui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.xiaoneng.AppResources.DrawableRes;
import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.tchatui.tracking.SessionInfo;

import java.util.List;

public class FaceListAdapter extends BaseAdapter {
	private List<SessionInfo> faces;
	private LayoutInflater inflater;
	/**
	 * The size is read once in the constructor, so items added to or removed from the list
	 * afterwards do not change what getCount reports.
	 */
	private int count = 0;
	
	public FaceListAdapter(Context context, List<SessionInfo> faces) {
		this.inflater = LayoutInflater.from(context);
		this.faces = faces;
		count = faces.size();
	}
	
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		return faces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SessionInfo si = faces.get(position);
		
		FaceHolder holder;
		if (convertView == null) {
			holder = new FaceHolder();
			convertView = inflater.inflate(LayoutRes.xn_item_facelist, null);
			holder.faceImage = ((ImageView)convertView.findViewById(IdRes.item_iv_face));
			convertView.setTag(holder);
		} else {
			holder = (FaceHolder)convertView.getTag();
		}
		
		// The delete-icon check comes first, so that entry is drawn even when its name is empty.
		if (si.getState() == DrawableRes.face_del_icon) {
			convertView.setBackgroundDrawable(null);
			holder.faceImage.setImageResource(si.getState());
		} else {
			if (!TextUtils.isEmpty(si.getName())) {
				holder.faceImage.setTag(si);
				holder.faceImage.setImageResource(si.getState());
			}else{
				convertView.setBackgroundDrawable(null);
				holder.faceImage.setImageDrawable(null);
			}
			
		}
		
		return convertView;
	}
	
	class FaceHolder {
		public ImageView faceImage;
	}
}
