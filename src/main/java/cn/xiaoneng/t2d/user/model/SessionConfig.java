/*
 * Carries a session id, a server URL and four int settings set one by one. The ints stay 0 until
 * their setter runs.
 */
package cn.xiaoneng.t2d.user.model;

public class SessionConfig {
    private String sessionId;
    private String serverUrl;
    private int retryCount;
    private int timeoutMs;
    private int pollInterval;
    private int maxSize;

    public void setSessionId(String sessionId){
        this.sessionId = sessionId;
    }

    public void setServerUrl(String serverUrl){
        this.serverUrl = serverUrl;
    }

    public void setRetryCount(int retryCount){
        this.retryCount = retryCount;
    }

    /**
     * Stored as given, with no range check, so zero or negative values are accepted.
     */
    public void setTimeoutMs(int timeoutMs){
        this.timeoutMs =timeoutMs;
    }

    public void setPollInterval(int pollInterval){
        this.pollInterval = pollInterval;
    }

    public void setMaxSize(int maxSize){
        this.maxSize = maxSize;
    }
}
