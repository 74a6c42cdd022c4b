package cn.xiaoneng.client;

import android.content.Context;

import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.core.message.ChatEventListener;
import cn.xiaoneng.core.message.ChatParams;
import cn.xiaoneng.core.message.EvaluationMessage;
import cn.xiaoneng.core.message.ImageMessage;
import cn.xiaoneng.core.message.LeaveMsgInfo;
import cn.xiaoneng.core.message.Setting;
import cn.xiaoneng.core.message.VideoMessage;
import cn.xiaoneng.core.message.VoiceMessage;
import cn.xiaoneng.message.BaseMessage;

import java.util.Map;

/**
 * SDK使用的API接口类
 */
public interface  ChatApi {
    /**
     * 初始化
     */
	int init(Context context, String siteid, String appkey,
                    int entryType, int serverType);
    /**
     * 注册处理器
     */
	int registerHandler(String requestUrl, BaseMessage handler);
    /**
     * 聊天界面设置监听接口
     */
	int setChatListener(String requestUrl, ImageMessage chatListener);
    /**
     * 满意度设置监听接口
     */
	int setSessionListener(String requestUrl, EvaluationMessage sessionListener);
    /**
     * 客户状态设置监听接口
     */
	int setUserListener(String requestUrl, Setting userListener);
    /**
     * 整体设置监听接口
     */
	int setServiceListener(String requestUrl, VideoMessage enterpriseListener);
    /**
     * 发送状态设置监听接口
     */
	int setStatusListener(String requestUrl, VoiceMessage sendStatusListener);
    /**
     * 发送消息
     */
	int sendMessage(String requestUrl, String prefixUrl, int type);
    /**
     * 发送文件
     */
	String sendFile(String fileurl, String requestUrl, String prefixUrl,
                           String params, ChatParams configParams);
    /**
     * 加载Url配置
     */
	Map<String, Map<String, Object>> loadUrlConfig(Context context);
    /**
     * 设置网络类型
     */
    void setNetType(int type);
    /**
     * 设置启动监听器
     */
    void setLoginListener(ChatEventListener listener);
    /**
     * 设置回调
     */
	void setCallback(ChatTarget callback);

    /**
     * 设置uid
     */
	void setUid(String uid);
    /**
     * 设置用户等级
     */
	void setUserLevel(String opt, int level);
    /**
     * 留言监听
     */
	void setMessageListener(String requestUrl, LeaveMsgInfo leaveMsgListener);
    /**
     * 连接
     */
	void connect(String requestUrl, String tcpAddr, boolean httpPort,
                 boolean isvalidate);
    /**
     * 设置客户单方面扩展标志
     */
	void setFlag(String opt, boolean isSingle);
}
