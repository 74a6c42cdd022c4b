/*
 * Orders user entries for the session list, newest update time first and, among equal times,
 * higher status first. The raw compare casts both arguments to BaseUserInfo and hands them to
 * compareSessions.
 */
package cn.xiaoneng.t2dui.connect;

import cn.xiaoneng.t2d.user.model.BaseUserInfo;

import java.util.Comparator;

public class SessionOrderComparator implements Comparator {

	@Override
	public int compare(Object arg0, Object arg1) {
		// An argument that is not a BaseUserInfo throws ClassCastException here.
		BaseUserInfo lhs = (BaseUserInfo)arg0;
		BaseUserInfo rhs = (BaseUserInfo)arg1;
		return compareSessions(lhs, rhs);
	}
	
	public int compareSessions(BaseUserInfo lhs, BaseUserInfo rhs){
		long p1 = lhs.getUpdateRecentTime();
		long p2 = rhs.getUpdateRecentTime();
		int s1 = lhs.getStatus();
		int s2 = rhs.getStatus();
		//降序
		if(p1 > p2){
			return -1;
		}else if(p1 < p2){
			return 1;
		}else if(p1 == p2){
			if(s1 > s2){
				return -1;
			}else if(s1 < s2){
				return 1;
			}else{
				return 0;
			}
		}
		return 0;
	}

}
