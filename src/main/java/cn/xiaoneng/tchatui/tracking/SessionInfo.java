/*
 * Mutable holder for a session's int state, its name and a token; the token can be set but has no
 * getter here.
 */
package cn.xiaoneng.tchatui.tracking;

public class SessionInfo {
    private int 	state;
    private String 	name;
    private String 	token;

    
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }

    public void setToken(String tk) {
        this.token = tk;
    }
}
