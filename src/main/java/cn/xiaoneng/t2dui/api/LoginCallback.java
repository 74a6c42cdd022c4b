package cn.xiaoneng.t2dui.api;

/**
 * Reports the result of login once it completes.
 */
public interface LoginCallback {

    /**
     *
     * @param success 是否登录成功
     * @param userId    成功时为当前登录用户的Id；失败时为失败原因的编号（如 "10000"）

     * @param msg 登录结果的提示；失败时为服务器给出的原因（编号有对应文字时为该文字）
     */
    void onLoginResult(boolean success, String userId, String msg) ;

}
