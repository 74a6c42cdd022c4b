package cn.xiaoneng.t2dui.api;

/**
 * Reports the result of login once it completes.
 */
public interface LoginCallback {

    /**
     *
     * @param success 是否登录成功
     * @param userId    当前登录用户的Id.

     * @param msg 登录结果的提示
     */
    void onLoginResult(boolean success, String userId, String msg) ;

}
