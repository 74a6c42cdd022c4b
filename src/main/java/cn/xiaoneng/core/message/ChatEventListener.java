package cn.xiaoneng.core.message;

import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.chat.session.EvaluationData;
import java.util.List;

/**
 * 会话事件回调接口。
 *
 */
public interface ChatEventListener {

    /**
     * 错误通知.
     * <p/>
     *
     * @param error 错误代码.
     */
    public void onError(int error);

    /**
     * 状态变化回调.
     * <p/>
     *
     * @param statusCode 状态码
     */
    public void onStatusChanged(int statusCode);

    /**
     * 通知类型消息回调.
     * <p>
     *
     * @param sessionId 会话标识
     * @param data 消息数据
     */
    public void notifyNotice(String sessionId, String data);

    /**
     * 通知菜单消息.
     * <p>
     *
     * @param sessionId 会话标识
     * @param menuid 菜单id
     * @param menutype 菜单类型
     * @param items 菜单项集合
     */
    public void notifyMenu(String sessionId, int menuid, String menutype, List<LeaveWord> items);

    /**
     * 通知评价消息.
     * <p>
     *
     * @param sessionId 会话标识
     * @param evaluationData 评价数据
     */
    public void notifyEvaluation(String sessionId, EvaluationData evaluationData);

    /**
     * 通知对话历史.
     * <p>
     *
     * @param sessionId 会话标识
     * @param messages 消息列表
     * @param message 消息
     * @param total 总数
     */
    public void notifyHistory(String sessionId, List<BaseMessage> messages, BaseMessage message, int total);

    /**
     * 通知文件上传结果.
     * <p>
     *
     * @param sessionId 会话标识
     * @param reserved 本地标识
     * @param path 文件路径
     * @param url 文件地址
     * @param errorCode 错误代码
     */
    public void notifyFileUpload(String sessionId, String reserved, String path, String url, int errorCode);

    /**
     * 通知商品信息.
     * <p>
     *
     * @param sessionId 会话标识
     * @param productCode 商品标识
     * @param brand 品牌
     * @param price 价格
     * @param stock 库存
     * @param title 标题
     * @param description 描述
     * @param image 商品图片地址
     * @param url 商品地址
     */
    public void notifyProductInfo(String sessionId, String productCode, String brand, int price, int stock,
            String title, String description, String image, String url);

    /**
     * 通知排队.
     * <p>
     *
     * @param sessionId 会话标识
     * @param position 排队位置
     * @param count 排队总数
     * @param roomid 房间id
     */
    public void notifyQueue(String sessionId, int position, int count, String roomid);

    /**
     * 访客相关状态变化回调.
     * <p>
     *
     * @param sessionId 会话标识
     * @param messageType 消息类型
     * @param status 状态
     * @param param 扩展参数
     */
    public void notifyVisitorEvent(String sessionId, int messageType, int status, int param);

    /**
     * 会话状态回调.
     * <p>
     *
     * @param sessionId 会话标识
     * @param status 具体状态
     */
    public void notifyStatus(String sessionId, int status);

    /**
     * 通知用户信息，可能是 {@link Visitor} 或 {@link AgentUser}。
     * <p>
     *
     * @param sessionId 会话标识
     * @param uid 用户id
     * @param client 用户对象
     */
    public void notifyUserAction(String sessionId, String uid, ChatCallback client);

    /**
     * 通知用户信息及标志，用户可能是 {@link Visitor} 或 {@link AgentUser}。
     * <p>
     *
     * @param sessionId 会话标识
     * @param uid 用户id
     * @param client 用户对象
     * @param flag 标志
     */
    public void notifyUserActionFlag(String sessionId, String uid, ChatCallback client, boolean flag);

    /**
     * 通知用户消息，用户可能是 {@link Visitor} 或 {@link AgentUser}。
     * <p>
     *
     * @param sessionId 会话标识
     * @param uid 用户id
     * @param message 用户对象
     */
    public void notifyUserMessage(String sessionId, String uid, ChatCallback message);

    /**
     * 结束通知.
     * <p>
     *
     * @param cause 原因
     */
    public void onFinish(int cause);

    /**
     * 心跳通知.
     * <p>
     *
     * @param sessionId 会话标识
     * @param interval 心跳间隔
     */
    public void notifyPing(String sessionId, String interval);

    /**
     * 会话数量变化.
     *
     * @param count 当前会话数
     */
    public void onSessionCountChanged(int count);

    /**
     * 评价设置.
     *
     * @param sessionId 会话标识
     * @param required 是否必填
     * @param enableEvaluation 是否启用评价
     * @param proposal 建议
     */
    public void onEvaluationSettings(String sessionId, int required, int enableEvaluation, String proposal);

}
