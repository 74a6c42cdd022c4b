/*
 * Wraps one ExtraInfo reference. getInfo returns null until setInfo is called.
 */
package cn.xiaoneng.t2d.user.model;

public class ExtraInfoHolder {
    private ExtraInfo info;

    public void setInfo(ExtraInfo extraInfo){
        this.info = extraInfo;
    }

    public ExtraInfo getInfo(){
        return info;
    }
}
