/*
 * AppState keeps the SDK's shared session state in one lazily created instance. init checks the
 * site id and app key and records the client and server types, then derives the client id, machine
 * id, device string and network type. login then builds the uid, short uid, user name and level,
 * stores the uid in preferences, and on an executor thread opens the per-uid SQLite database and
 * saves a JSON of the basic info. Both methods return 0 or a numeric error code. `context` must be
 * set before init, and init must run before login, because login reads siteId, machineId and
 * clientType. fetchServers parses a server-address response, persists it and caches it per site;
 * getServers returns a cache entry only while it is fresh.
 */
package cn.xiaoneng.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.xiaoneng.core.message.ChatEventListener;
import cn.xiaoneng.core.message.ChatGoodsInfo;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.ChatTarget;
import cn.xiaoneng.c.util.DensityUtil;
import cn.xiaoneng.c.util.ExecutorHolder;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.db.DatabaseHelper;
import cn.xiaoneng.db.DatabaseManager;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.server.Broadcaster;
import cn.xiaoneng.storage.ChatDatabase;
import cn.xiaoneng.storage.ConfigLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

public class AppState {
	public static boolean flagV=false, flagW=false;
	public static boolean flagS=false,flagT=false,flagU=false;
	// 界面和应用的状态标志
	public static boolean isUseXPush=false, isBackground=false, isForeground=false, isBackPressed=false, shouldRegain=false;
	public static boolean isReceptionPage=false, isChatWindowShown=false;
	public static boolean loginSuccess=false, appStarted=false, uiHidden=false, delayElapsed=false;
	public static boolean running=false, loadingRequested=false;
    /**
     * Assigned only in login, so the checks run inside init notify it only if an earlier login
     * call has already set it.
     */
    private ChatEventListener loginListener; // 登录结果回调
    private static AppState instance;
    
    /**
     * Keyed by site or seller id. fetchServers writes entries here and getServers reads them back.
     */
    private Map<String,ServerInfo> serverCache = new HashMap<String,ServerInfo>(); // 按站点缓存的服务器地址
    public Map<String,String> userNames = new HashMap<String,String>(); // 最近加入会话的用户 uid -> 用户名
    
    public boolean autoReconnect = false;
    public boolean ready = true;

    // 初始化必要参数
    public String siteId= null;
    public String appKey = null;
    public boolean serverValid = true; // 获取到的服务器配置是否有效
    public String clientId = null;
    public String machineId= null;
    public String deviceInfo= null;// 设备信息（基本信息）
    public String uid = null;  // 长id
    public String shortUid = null; //短id
    public String uname= null; // 用户名
    public int userLevel = 0; // 用户级别
    public int netType = 0; // 网络类型
    public String version=null;     // SDK的版本信息
	public String extraParam = null;
	public String customServerUrl = null; // 自定义微服务器
	public HashMap<String,String> extraParams = null;

	public long lastSyncTime= 0;
	
	/**
	 * Zero means no temporary session timestamp exists yet; getTrailSessionId replaces the value
	 * once it is older than a day.
	 */
	private long trailSessionTime = 0;        // 临时会话id的生成时间，超过一天重新生成
	private DatabaseHelper dbHelper = null;
	public ChatDatabase chatDao = null;
    public Context context = null;
    private Map<String,BaseMessage> handlerMap= new HashMap<String, BaseMessage>();
    /**
     * Empty until getUrlConfig loads it. Once the map is non-empty it is never reloaded.
     */
    private Map<String,String> urlConfigMap = new HashMap<String, String>();
	public  ServerInfo serverInfo = null;
	public boolean siteIdValid = true; // 判断siteid是否有效
	public boolean appKeyValid = true; // 判断appkey是否有效
	public boolean uidValid = true; // uid是否合法
	public boolean unameValid = true; //用户名是否合法
	public boolean userLevelValid = true;// 用户等级是否合法
	/**
	 * getTrailSessionId sets this to "1" whenever it generates a new timestamp. Nothing in this
	 * class sets it back.
	 */
	public String trailFlag = "0";
	public int clientType = 1; //接入类型 0:AndroidSDK 1:AndroidAPP
	public int serverType = 0;      // 使用的服务器 0:online 1:rd 2:test
	public int isSingle = 0;
	public ChatTarget statusListener = null; // 向外回调的状态
	public ChatGoodsInfo chatSettings = null; // 当前聊窗的商品设置
	public boolean enabled = true;
	public int retryCount = 0;
	Map<String,Integer> countMap = new HashMap<String,Integer>();
    public String platformType = "4";
    public String extraData = "";
    
	/**
	 * Creates the instance on the first call; every caller after that shares the same object and
	 * its fields.
	 */
	public static AppState getInstance() {
		if (instance == null) {
			instance = new AppState();
		}
		return instance;
	}
	
	/**
	  * 初始化相关参数：站点id、应用key、接入类型、服务器类型，以及客户id、机器id、设备信息和网络类型
	  */
	public int init(String _siteid, String _appkey,int _clientType,int _serverType) {
		try {
			Logger.info("initParams siteid:",_siteid,"appkey:",_appkey);
			// 站点和应用key
			this.siteIdValid = this.appKeyValid =true;
			// A blank id only clears siteIdValid here. The value is still stored and init carries
			// on, and the flag is turned into code 201 after the try block; because the site id is
			// checked first, blank site id and app key together give 201.
			checkSiteId(_siteid);
			checkAppKey(_appkey);
			this.siteId = _siteid;
			this.appKey = _appkey;
			// 类型参数
			this.clientType = _clientType;
			this.serverType = _serverType;
			
			// 获取第一次连接的微服务器
			this.getFlashServerUrl(_siteid);
			// 客户id
			this.clientId = AppConfig.getClientId(context,null, clientType);
			
			// 机器id
			this.machineId = AppConfig.getMachineId(context,null);
			
			// makeDeviceInfo	手机，操作系统的版本
			this.deviceInfo = makeDeviceInfo();

			// This version string goes into the getflashserver query built by getFlashServerUrl.
			this.version = "2.0.0.6012017";

			// 首先更新App的网络类型			
			this.netType = getNetType();
			
			Logger.info("initParams result clientid:"+this.clientId+",machineid:"+this.machineId
					+",device:"+this.deviceInfo+",version:"+this.version+",nettype:"+this.netType);
		} catch (Exception ex) {
			Logger.error("Exception initParams:", ex.toString());
			return 203;
		}
		if (!this.siteIdValid) {
			// 本次启动参数非法，需要中止服务登录
			return 201;
		}
		if (!this.appKeyValid) {
			// 本次启动参数非法，需要中止服务登录
			return 202;
		}
		return 0;
	}
	
	/**
	  * 登录：根据登录号生成uid，并检查用户名和用户级别，保存基本信息到数据库
	  */
	public  int login(String _loginid, String _username, int _userlevel, ChatEventListener _listener) {

		try {
			// The flags are reset on every login so that an earlier failure does not carry over;
			// the make* helpers below clear them again if they find a problem.
			this.uidValid = this.unameValid = this.userLevelValid =true;
			// 登录号检查
			Logger.info("login,shortuid:",_loginid,"uname",_username);
			// 保存初始化登录监听句柄
			this.loginListener = _listener;
			
			// 用户id或者获取匿名对话id
			if(clientType==0){
				// Only clientType 0 builds a prefixed long uid and validates the login id. With
				// clientType 1 the login id is used unchanged, and any other type leaves uid as it
				// was.
				uid = makeLongUid(this.siteId, _loginid, this.machineId);
			}
			// 直接使用登录号作为uid
			if(clientType==1){
				uid = _loginid;
			}
			
			Logger.info("dev002,------3-----,myuid="+uid);
			this.shortUid = makeShortUid(this.uid);
			//获取用户名
			this.uname = makeUsername(_username);
			// 获取用户 级别
			this.userLevel = makeUserLevel(_userlevel);
			//保存uid
			PreferenceStore preferenceStore = new PreferenceStore(this.context, getUrlConfig().get("xn_spname"));
			// If getUrlConfig returns null, for example because no context is set, the get call
			// throws and login returns 404.
			preferenceStore.putString("uid", this.getInstance().uid);

			final JSONObject json=new JSONObject();
			try{
				json.put("siteid", this.getInstance().siteId);
				json.put("appkey", this.getInstance().appKey);
				json.put("model", this.getInstance().clientType);
				json.put("servertype", this.getInstance().serverType);
				json.put("uid", this.getInstance().uid);
				json.put("uname",this.getInstance().uname);
				json.put("suid", this.getInstance().shortUid);
				json.put("userlevel", this.getInstance().userLevel);
			}catch(JSONException e){
				e.printStackTrace();
			}
			Logger.error("loginParams addBasicInfo 2DB basicinfojson.toString():",json.toString());
			
		    //开启异步线程，访问数据库
			Executor executor = ExecutorHolder.getInstance().getExecutor();
			// The database work runs on the executor, and login returns without waiting for it.
			// chatDao can therefore still be null, or still point at the previous user's database,
			// just after login returns.
			executor.execute(new Runnable(){
				@Override
				public void run() {
					// A null setting selects the default "listMsg" message table.
					AppState.this.initCurrentUsersDb(null); // 创建一个不带对话设置的的数据库
					AppState.this.chatDao.saveBasicInfo(json.toString());
				}
				
			});
			
		} catch (Exception ex) {
			Logger.error("Exception loginParams:", ex.toString());
			return 404;
		}
		// The codes are checked in order 401, 402, 403, so only the first failing check is
		// reported. The normalised values are kept anyway; for example, level 7 is stored as 5 and
		// login returns 403.
		if(!this.uidValid){
			return 401;
		}
		if(!this.unameValid){
			return 402;
		}
		if(!this.userLevelValid){
			return 403;
		}
		return 0;	
	}
	
	/**
	 * clientType 1 gets one message table per setting, named by
	 * AppConfig.stripSeparators(setting); a blank setting and all other client types use
	 * "listMsg".
	 */
	public String getMessageTableName(String setting){
		String currentTableName = "";
		
			if(this.clientType == 0){
				currentTableName=  "listMsg";
			}else if(this.clientType == 1){
				currentTableName=  (setting == null || setting.trim().length() == 0) ? "listMsg" : AppConfig.stripSeparators(setting);
			}else{
				currentTableName=  "listMsg";
			}
		return currentTableName;	
	}
	
	/**
	 * The table name is concatenated straight into the DDL, so it must already be a valid SQL
	 * identifier such as the one getMessageTableName produces.
	 */
	public String getCreateMessageTableSql(String tableName){
		return "create table if not exists "
		+tableName+"(id integer primary key autoincrement,msgid varchar(50),uid varchar(50)," +
				"settingid varchar(50),sessionid varchar(50),msgjson varchar(200),msgtime varchar(20))";
	}
	
	/**
	 * Switches chatDao to the database file named after the current uid, creating the message,
	 * session and basic-info tables. Any exception is logged and swallowed, so chatDao may keep
	 * its previous value.
	 */
	public void initCurrentUsersDb(String setting) {
		try{
			String messageTableName = getMessageTableName(setting);
			String createMessageTableSql = getCreateMessageTableSql(messageTableName);
			String[] createTablesSqls = new String[] { createMessageTableSql ,"create table if not exists "
					+ "chatSessionsInfo(id integer primary key autoincrement,settingid varchar(50),chatinfojson varchar(200))",
					"create table if not exists "
					+ "basicInfo(id integer primary key autoincrement,basicinfojson varchar(200))" };
			String[] tableNames = new String[] { "basicInfo","chatSessionsInfo",messageTableName};
			// 切换用户、关闭数据库
			if (this.chatDao != null) {
				// Any previously open database is closed before the helper is replaced for a
				// possibly different uid.
				DatabaseManager.getInstance().closeDatabase(); 
			}
			boolean databaseExisted = false;
			databaseExisted = DatabaseManager.databaseExists(
					this.context,
					this.uid);
			if (databaseExisted) {
				Logger.info("databasetest", "database existed,_uid=" + this.uid);
				this.dbHelper = new DatabaseHelper(
						this.context,
						this.uid, 1, createTablesSqls, tableNames);
				this.chatDao = new ChatDatabase(this.dbHelper); // 切换为当前用户的数据库
				SQLiteDatabase database = DatabaseManager.getInstance()
						.openWritableDatabase();
				// For a database file that already exists, each table is also created explicitly
				// with "if not exists", so a message table for a setting first used now is added
				// to the old file.
				database.execSQL("create table if not exists "
						+ "basicInfo(id integer primary key autoincrement,basicinfojson varchar(200))"); 
				database.execSQL("create table if not exists "
						+ "chatSessionsInfo(id integer primary key autoincrement,settingid varchar(50),chatinfojson varchar(200))"); 
				database.execSQL(createMessageTableSql); 
			}else{
				Logger.info("databasetest", "database not existed,_uid="
						+ this.uid);
				this.dbHelper = new DatabaseHelper(
						this.context,
						this.uid, 1, createTablesSqls, tableNames);
				this.chatDao = new ChatDatabase(this.dbHelper); // 切换为当前用户的数据库
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logger.error("Exception initCurrentUsersDB:", e.toString());
		}
	}
		
    //检查站点id是否合法
	private boolean checkSiteId(String siteid) {
		if (siteid == null || siteid.trim().length() == 0) {
			this.siteIdValid = false;	
			if (this.loginListener != null) {
				this.loginListener.onFinish(201);				
			}
			return false;
		}
		return true;
	}
		
	// 检查appkey是否合法
	private boolean checkAppKey(String appkey) {
		if (appkey == null || appkey.trim().length() == 0) {
			this.appKeyValid = false;	
			if (this.loginListener != null) {
				this.loginListener.onFinish(202);			
			}
			return false;
		}
		return true;
	}
	
	/**
	 * The pattern allows letters, digits, underscore, @ and dot, and an empty string matches. A
	 * null argument throws, is caught, and gives false.
	 */
	private Boolean isLongUidValid(String uuid) {
		Boolean retBool = false;
		try {
			retBool = uuid.matches("[a-zA-Z0-9_@.]*");
		} catch (Exception e) {
			Logger.error("Exception makeLongUid:", e.toString());
		}
		return retBool;
	}
	
	private Boolean isValidUname(String aUname) {
		Boolean retBool = false;
		try {
			retBool = aUname.matches("[a-zA-Z0-9_\u4e00-\u9fa5@.\\s]*");
		} catch (Exception e) {
			Logger.error("Exception makeLongUid:", e.toString());
		}
		return retBool;
	}
	
	/**
	 * Example: site "kf_1" and login id "user.1" give "kf_1_ISME9754_user.1". An invalid login id,
	 * reported as 401, is replaced first by the machine id and then by "guest" plus two
	 * timestamps. The id part is cut to 21 characters and the whole uid to 64.
	 */
	private String makeLongUid(String _siteid,String _shortUid, String _machineId) {
		String thisUid = null;
		try {
			if (_shortUid != null) {
				this.uidValid = isLongUidValid(_shortUid);
			}
			if (!this.uidValid) {
				_shortUid = null;
				if (this.loginListener != null) {
					loginListener.onFinish(401); 
				}
			}
			
			// A null login id never runs the pattern check, so uidValid stays true and the
			// machine-id fallback applies silently.
			if ((_shortUid == null) || (_shortUid.trim().length()==0)) {
				// 如果没提供客户id则使用设备id
				_shortUid = _machineId;
			}
			if ((_shortUid == null) || (_shortUid.trim().length()==0)) {
				// 如果没提供客户id则使用时间戳的方式
				_shortUid = "guest" +System.currentTimeMillis()+ System.currentTimeMillis();
			}
			
			thisUid = _siteid + "_ISME9754_" + ((_shortUid.length() > 21)? _shortUid.substring(0, 21):_shortUid);
			if (thisUid.length() > 64){
				thisUid = thisUid.substring(0, 64);
			}				
		} catch (Exception e) {
			Logger.error("Exception makeLongUid:", e.toString());
			thisUid = _siteid+ "_ISME9754_"+ "guest"+System.currentTimeMillis()+ System.currentTimeMillis();
			if (thisUid.length() > 64){
				thisUid = thisUid.substring(0, 64);
			}
		}
		return thisUid;
	}
	
	/**
	 * Takes everything after the first separator, so "kf_1_ISME9754_user.1" gives "user.1". If the
	 * separator is absent or at position 0, the whole uid is returned; a blank uid gives "".
	 */
	private String makeShortUid(String _uid) {
		String shortUid = ""; 
		try {
			String separator ="_ISME9754_";
			if ((_uid == null) || (_uid.trim().length() == 0)) {
				_uid = "";
			} else {
				int sollPosi = _uid.indexOf(separator);
				if (sollPosi <= 0) {
					shortUid = _uid;
				} else {
					shortUid = _uid.substring(sollPosi +separator.length());
				}
			}
        } catch (Exception e) {
			Logger.error("Exception makeShortUid:", e.toString());
			shortUid = _uid; 
		}
        return shortUid;
	}
	
	/**
	 * Example: "Tom (VIP)" becomes "Tom__VIP_". Only spaces and parentheses are replaced; other
	 * whitespace is kept and is accepted by the pattern.
	 */
	private String makeUsername(String _username) {
		String thisUname = ""; 
		try {
			if ((_username == null) || (_username.trim().length() == 0)) {
				_username = "";
			}
			_username = _username.replace(" ", "_").replace("(", "_").replace(")", "_");
			this.unameValid = this.isValidUname(_username);
			// An invalid name is stored as "" and makes login return 402.
			if (!this.unameValid) {
				if (this.loginListener != null) {
					loginListener.onFinish(402); 
				}
				thisUname = "";
			} else {
				// A name longer than 32 characters is truncated and 402 is sent to the listener,
				// but unameValid stays true, so login still returns 0.
				if (_username.length() > 32) {
					thisUname = _username.substring(0, 32);
					if (this.loginListener != null) {
						loginListener.onFinish(402); 
					}	
				} else {
					thisUname = _username;
				}			
			}
		} catch (Exception e) {
			Logger.error("Exception makeUsername:", e.toString());
			thisUname = ""; 
		}
        return thisUname;
	}
	
	/**
	 * Clamps the level into 0..5. Any clamping clears userLevelValid and reports 403; for example,
	 * -2 is stored as 0.
	 */
	private int makeUserLevel(int _userlevel) {
		boolean err = false;
		try {
			if (_userlevel < 0) { 
				_userlevel = 0; 
				err = true; 
			}
			if (_userlevel > 5) {
				_userlevel = 5;
				err = true;
			}
			if (err) {
				this.userLevelValid = false;
				if (this.loginListener != null) {
					loginListener.onFinish(403); 
				}	 
			}
		} catch (Exception e) {
			Logger.error("Exception makeUserlevel:", e.toString());
			_userlevel = 0; 
		}   
        return _userlevel;
	}
	
    
    // 获取临时会话id
    public  String getTrailSessionId() { 
    	try {
    		long trailSessionIdNow =  System.currentTimeMillis(); 
    		boolean regen = false;
    		if (trailSessionTime==0) {
    			regen = true;
    		} else if ((trailSessionIdNow - trailSessionTime) > 24*3600*1000) {
    			regen = true;
    		}

    		if (regen) {
    			Logger.info("update trailsessionid change:",String.valueOf(trailSessionIdNow));
    			trailSessionTime = trailSessionIdNow;
    			this.trailFlag = "1";
    		} 	
		 
    		String backtrailSessionId = String.valueOf(trailSessionTime) + ((int)(Math.random()*1000));
    		Logger.info("update trailsessionid :",""+backtrailSessionId);

    		return backtrailSessionId;
    	} catch (Exception e) {
    		Logger.warn("Exception ",e.toString());
    		// If an error occurs, the current millisecond time is returned without the random
    		// suffix.
    		return String.valueOf(System.currentTimeMillis());
    	}
    }
    
    //获取设备信息 android 版本，手机型号等
	private String makeDeviceInfo() {
		String deviceInfo = ""; 
		try {
			if (android.os.Build.VERSION.RELEASE != null) {
				deviceInfo="Android_"+android.os.Build.VERSION.RELEASE;
			}
			if (android.os.Build.MODEL != null) {
				deviceInfo += "_"+android.os.Build.MODEL;
			}
			if (deviceInfo == null || deviceInfo.length() < 2) {
				deviceInfo = "Android unkonwn device";
			}
			Logger.info("makeDeviceInfo:",deviceInfo);
			return deviceInfo;
		} catch (Exception e) {
			Logger.warn("Exception ",e.toString());
			return "Android unkonwn device";
		}
	}
	
	/**
	 * 	更新APP的网络类型
	 *  opt 0=未联网，1=wifi，2=手机流量
	 */
	public  int getNetType() {
		try {
			ConnectivityManager conMan = (ConnectivityManager) this.context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conMan.getActiveNetworkInfo();
			
			int optType = 0;
			if (info != null && info.isConnected()) {			
				String netType = info.getTypeName();
				if (netType.equalsIgnoreCase("WIFI")) {
					optType = 1;
				} else if (netType.equalsIgnoreCase("MOBILE")) {
					optType = 2;
				}
			}	
			return optType;
		} catch (Exception e) {
			Logger.warn("Exception updateNetType ",e.toString());
			return 0;
		}
	}
	
	
	
	// 获取微服务器地址的url头
	private String getFlashServerUrlHead(Context context, int serverType) {
		String url = null;
		try {
			if (this.customServerUrl != null && this.customServerUrl.trim().length()!=0) {
				// 自定义服务器模式
				url = this.customServerUrl + "func/getflashserver.php";				
			} else {
				Map<String,String> config = this.getUrlConfig();
				if (config==null) {
					return null;
				}
				
				if (serverType == 0) {
					url = config.get("xn_flashserver_url_online");
				}else if (serverType == 1) {
					url = config.get("xn_flashserver_url_rd");								
				}else if (serverType == 2) {
					url = config.get("xn_flashserver_url_test");							
				}else {
					url = null;
				}					
			}
		} catch (Exception e) {
			Logger.warn(" Exception getFlashServerURLHead "+e.toString());
			return null;
		}
		return url;
	}
	
	// 获取微服务器地址的URL及相关参数
	public  String getFlashServerUrl(String _siteid) {
		String url = null;
		try {	
			String fromstr = null;
			if (this.clientType == 0) {
				fromstr = "AndroidSDK"; 
			}
			if (this.clientType == 1) {
				fromstr = "AndroidAPP"; 
			}
			url = this.getFlashServerUrlHead(this.context,this.serverType);
			if (url == null) {
				return null;
			}
			url += "?siteid="+_siteid+"&from="+fromstr+"&version="+this.version+"&appkey="+this.appKey;
		} catch (Exception e) {
			Logger.warn(" Exception getFlashServerURL "+e.toString());
			return null;
		}
		return url;
	}
	
	/**
	 * A blank id falls back to this instance's own siteId.
	 */
	public  ServerInfo getServers(String siteId){
		try{
			if(siteId==null||siteId.trim().length()==0){
				siteId = this.siteId;
			}
			Logger.info("getServers,siteid:",siteId);
			ServerInfo serverInfo = serverCache.get(siteId);
			long currentTime = System.currentTimeMillis();
			// A cached entry counts as fresh for 15 minutes (900,000 ms), and only when t2dStatus
			// is set and its timestamp is positive. A missing or stale entry gives null, so the
			// caller fetches the servers again.
			if(serverInfo!=null && serverInfo.t2dStatus!=null&&serverInfo.timestamp>0&&(currentTime-serverInfo.timestamp<900000L)){
				serverCache.put(siteId, serverInfo);
				return serverInfo;
			}
			return null;		
		}catch (Exception e) {
			Logger.warn(" Exception getServersFromMap "+e.toString());
			return null;
		}
	}
	
	/**
	 * The response is parsed as the "flashserver" document into a map, which becomes a ServerInfo.
	 * The site or seller id is added to the map only after parsing, so it appears only in the copy
	 * that Broadcaster persists. update() is called on the result before it is cached, and it is
	 * cached only if its timestamp is positive; any exception yields null.
	 */
	public  ServerInfo fetchServers(String siteidorsellerid,String flash) {
		try{
			Map<String,String> _serverMap = DensityUtil.parseXmlToMap("flashserver",flash,null);
			ServerInfo serverInfo = parseServers(_serverMap);
			_serverMap.put("siteidOrSellerid", siteidorsellerid);
			Broadcaster.saveServerInfo(context,_serverMap);
			serverInfo.update();
			if(serverInfo!=null && serverInfo.timestamp>0){
				serverCache.put(siteidorsellerid, serverInfo);
			}
			return serverInfo;
		}catch (Exception e) {
			Logger.error("Exception saveServers:", e.toString());
			return null;
		}
	}
	
	
	
	/**
	  * 解析resultmap内的微服务器参数
	  */
	private ServerInfo parseServers(Map<String,String> serverMap) {
		ServerInfo serverInfo = new ServerInfo();
		try {					
			serverInfo.resultCode     =    this.parseReturnCode(serverMap.get("result"));
		
			serverInfo.t2dStatus      =    serverMap.get("t2dstatus");
			serverInfo.tchatGoUrl     =    serverMap.get("tchatgourl");
			serverInfo.fileServer     =    serverMap.get("fileserver");
			serverInfo.manageServer   =    serverMap.get("manageserver");
			serverInfo.trailServer    =    serverMap.get("trailserver");
		
			serverInfo.imMqttServer   =    this.extractServerValue(serverMap.get("immqttserver"), "tcp");
			serverInfo.t2dMqttServer  =    this.extractServerValue(serverMap.get("t2dmqttserver"), "tcp");
			serverInfo.tchatMqttServer=    this.extractServerValue(serverMap.get("tchatmqttserver"), "tcp");
		
			serverInfo.imServer2      =    serverMap.get("imserver2");
			serverInfo.t2dServer2     =    serverMap.get("t2dserver2");
			serverInfo.tchatServer2   =    serverMap.get("tchatserver2");

			serverInfo.agentServer    =    serverMap.get("agentserver");
			serverInfo.history        =    serverMap.get("history");
			serverInfo.coopUrl        =    serverMap.get("coopurl");
			serverInfo.apiServer      = serverMap.get("apiserver");
		
			this.serverValid          =    this.isValidModel(serverInfo.resultCode);		 // 判断是否是合格的结果码
			Logger.info("serverurl",
		         String.valueOf(serverInfo.resultCode),"apiserver: "+serverInfo.apiServer,
			     serverInfo.t2dStatus,
			     serverInfo.tchatGoUrl,serverInfo.fileServer,serverInfo.manageServer,serverInfo.trailServer,
			     serverInfo.imMqttServer,serverInfo.t2dMqttServer,serverInfo.tchatMqttServer,
			     serverInfo.imServer2,serverInfo.t2dServer2,serverInfo.tchatServer2,
			     serverInfo.agentServer,serverInfo.history,"_coopurl="+serverInfo.coopUrl);
			
			return serverInfo;
		} catch (Exception e) {
			Logger.error("Exception saveServersFromMap:", e.toString());
			return serverInfo;
		}
	}
	
	
	private String extractServerValue(String vdata, String prefix) {
		try {
			if (vdata == null || vdata.trim().length() == 0) {
				vdata = null;
			} else {
				int prefixPosi = vdata.indexOf(prefix);
				if (prefixPosi >= 0) {
					String tStr = vdata.substring(prefixPosi);
					int posi = tStr.indexOf(";");
					if (posi < 0) {
						vdata = tStr;
					} else if (posi > 0) {
						vdata = tStr.substring(0, posi);
					} else {
						vdata = null;
					}
				} else {
					vdata = null;
				} 
			}
			return vdata;
		} catch (Exception e) {
			Logger.error("Exception validStr:", e.toString());
			return null;
		}
	}
	
	// 解析结果码，为空或解析失败时返回1
	private int parseReturnCode(String sresult) {
		try {
			int iresult = 1;
			if (sresult == null || sresult.trim().length() == 0) {
				sresult = "1";
			}
			iresult = Integer.parseInt(sresult); 
			return iresult;
		} catch (Exception e) {
			Logger.error("Exception checkReturnResult:", e.toString());
			return 1;
		}
	}
	/**
	 * Codes 0 and 1 are accepted, so a response with no result field, which parses as 1, still
	 * counts as valid.
	 */
	private boolean isValidModel(int m) {
		if (m==0 || m==1) {
			return true;
		} else {
			return false;
		}
	}
	public String buildRequestChatUrl(String url, String settingid, String uids) {
		try {
			if (settingid == null || settingid.trim().length() == 0) {
				return null;
			}
			if (uids == null || uids.trim().length() == 0) {
				uids = settingid; 
			}
			String backUrl = null;

			backUrl = url 
					+ "?query=requestchat" 
					+ "&sitid=" + AppState.getInstance().siteId
					+ "&settingid=" + settingid
					+ "&uids=" + uids
					+ "&uid=" + AppState.getInstance().uid
					+ "&issingle=" + this.isSingle
					+ "&cid=" + AppState.getInstance().clientId
					+ "&type=" + AppState.getInstance().userLevel
					+ "&ts=" + new Date().getTime();
			return backUrl;
		} catch (Exception e) {
			Logger.error("Exception getKefuURL:" + e.getMessage());
			return null;
		}
	}
	
	/**
	 * Loads the config on demand. If the loader returns an empty map or null, the next call tries
	 * to load it again.
	 */
	public Map<String,String> getUrlConfig(){
		try{
			if(urlConfigMap!=null && urlConfigMap.size()>0){//已经加载过当前配置
				return urlConfigMap;
			}
			if(context==null){
				return null;
			}
			urlConfigMap = ConfigLoader.loadConfig(context);
			return urlConfigMap;
		}catch (Exception e){
			Logger.error("Exception getKefuURL:" + e.getMessage());
			return null;
		}
	}
	
	/**
	 * A blank type returns null without a map lookup.
	 */
	public BaseMessage getHandler(String type){
		if(type==null||type.trim().length()==0){
			return null;
		}
		return handlerMap.get(type);
	}
}
