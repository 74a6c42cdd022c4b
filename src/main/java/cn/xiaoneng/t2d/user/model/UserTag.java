/*
 * Tag that counts as active only when tagType equals 1. VisitorUserInfo then shows tagName in
 * place of the user name.
 */
package cn.xiaoneng.t2d.user.model;

public class UserTag {
    private int tagType;
    public String tagName;
	
	public boolean isActive(){
		return tagType==1;
	}

    public String getTagName(){
        return tagName;
    }
}
