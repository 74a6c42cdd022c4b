/*
 * Sets up a single, process-wide SDK controller and drives login and background cleanup through
 * shared static state in GlobalParams, AppConfig, AppState and AppHelper. init stores the
 * Application, starts foreground tracking, computes and saves the machine id and version, loads
 * two raw XML configs into GlobalParams, registers a broadcast receiver and caches localized texts
 * by name. login chooses a path from GlobalParams.unreadTotal, which comes from the config key
 * "encryption": 0 calls doLogin directly, and 1 first resolves site and user through
 * CustomAccountLogin. doLogin fills the shared LoginUser, derives a credential into its email
 * field, opens the per-user database and asks T2DConnectionManager to log in. After a login, each
 * move to the background schedules a resource clear 10 seconds later, and returning to the
 * foreground cancels it. init must run before login or logout, because both read
 * AppConfig.application, the machine id and the config values.
 */
package cn.xiaoneng.t2dui.init;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.client.AppState;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.Md5Util;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.c.util.SessionStore;
import cn.xiaoneng.c.util.StringResources;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.login.CustomAccountLogin;
import cn.xiaoneng.t2d.login.PasswordEncoder;
import cn.xiaoneng.t2d.parse.XmlParser;
import cn.xiaoneng.t2d.session.connection.T2DConnectionManager;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2dui.api.LoginCallback;
import cn.xiaoneng.t2dui.api.SdkController;
import cn.xiaoneng.t2dui.api.SdkListener;
import cn.xiaoneng.t2dui.connect.MessageHandler;
import cn.xiaoneng.t2dui.util.AppHelper;
import cn.xiaoneng.t2dui.util.ForegroundTracker;
import cn.xiaoneng.t2dui.util.XPushReceiver;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the public SDK API and also listens for foreground changes; init adds this instance
 * to ForegroundTracker, so onForegroundChanged only fires after init.
 */
public class SdkHelper implements SdkController, ForegroundTracker.ForegroundListener {

	/**
	 * Created on the first getInstance call and then reused for the life of the process.
	 */
	private static SdkController instance;

	/**
	 * Filled by init from the app_version string resource; it is written to preferences and copied
	 * into each LoginUser, and stays null until init runs.
	 */
	private String appVersion = null;
	
	/**
	 * Set at most once by initMachineId; getMachineId returns null before init.
	 */
	private String machineId = null;

	public SdkListener callback = null;

	private SessionStore sessionStore = null;
	
	/**
	 * Private so that the only way to get an instance is getInstance.
	 */
	private SdkHelper() {}

	public static SdkController getInstance() {
		if (instance == null) {
			instance = new SdkHelper();
		}
		return instance;
	}

	@Override
	public void init(Application application) {
		// Any exception here skips the remaining steps of init and is only printed, so later steps
		// such as the receiver registration or the string cache may never run.
		try{
			// Assigned first because loadConfig, loadWebConfig, the receiver registration, login
			// and logout all reach the Application through AppConfig.
			AppConfig.application = application;			
			// The tracker must receive Activity lifecycle events before this helper subscribes to
			// it, or onForegroundChanged would not see the app's screens.
			application.registerActivityLifecycleCallbacks(ForegroundTracker.getInstance());
			ForegroundTracker.getInstance().addListener(this);
            Logger.log("CustomerSDK # init # GlobalParams.application: " + AppConfig.application);
			// Runs before the preference write below so that the stored "machineid" is not null.
			initMachineId(application.getApplicationContext());
			appVersion =  application.getApplicationContext().getResources().getString(AppResources.string.app_version);
			
			// Fixed site key value that init writes into shared global state on every call.
			GlobalParams.currentSiteKey = "systemurl";

			// The shared-preference file name from resources is kept in
			// GlobalParams.currentUserId, and the PreferenceStore below opens that same file.
			GlobalParams.currentUserId = application.getApplicationContext()
					.getResources().getString(AppResources.string.xn_sharepreference_name);
            Logger.log("CustomerSDK # init # sharePreferenceName: " + GlobalParams.currentUserId);
			
			PreferenceStore ps = new PreferenceStore(
					application.getApplicationContext(), GlobalParams.currentUserId);
			ps.putString("machineid", getMachineId());
			ps.putString("version", appVersion);
			
			// Both config loaders catch their own exceptions, so a bad file leaves some
			// GlobalParams fields unset without stopping init.
			loadConfig(AppConfig.application.getApplicationContext());
			
			loadWebConfig(AppConfig.application.getApplicationContext());

			XPushReceiver xpush = new XPushReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("cn.xiaoneng.xpush.service");
			// RECEIVER_NOT_EXPORTED exists from API 33, so older devices use the two-argument
			// overload; each call to init registers another receiver instance.
			if (android.os.Build.VERSION.SDK_INT >= 33) AppConfig.application.registerReceiver(xpush, filter, Context.RECEIVER_NOT_EXPORTED); else AppConfig.application.registerReceiver(xpush, filter);
			
			// Runs last, so an earlier exception in init leaves StringResources empty.
			initMessageStrings(application);
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	// Caches the localized message texts under their resource names
	private void initMessageStrings(Context context){
		// One try block covers every lookup, so a single missing resource stops caching all
		// entries after it; every map key repeats the resource field name it was read from.
		try{
			String value_chat_image = context.getResources().getString(AppResources.string.xnutil_image_msg);
			StringResources.strings.put("xnutil_image_msg", value_chat_image);

			String value_chat_file = context.getResources().getString(AppResources.string.xnutil_file_msg);
			StringResources.strings.put("xnutil_file_msg", value_chat_file);
			
			String value_chat_voice = context.getResources().getString(AppResources.string.xnutil_voice_msg);
			StringResources.strings.put("xnutil_voice_msg", value_chat_voice);
			
			String value_system = context.getResources().getString(AppResources.string.xnutil_system_msg);
			StringResources.strings.put("xnutil_system_msg", value_system);
			
			String value_very_satisfied = context.getResources().getString(AppResources.string.xnutil_evaluation_very_satisfied);
			StringResources.strings.put("xnutil_evaluation_very_satisfied", value_very_satisfied);
			
			String value_satisfied = context.getResources().getString(AppResources.string.xnutil_evaluation_satisfied);
			StringResources.strings.put("xnutil_evaluation_satisfied", value_satisfied);

			String value_ok = context.getResources().getString(AppResources.string.xnutil_evaluation_ok);
			StringResources.strings.put("xnutil_evaluation_ok", value_ok);

			String value_dissatisfied = context.getResources().getString(AppResources.string.xnutil_evaluation_dissatisfied);
			StringResources.strings.put("xnutil_evaluation_dissatisfied", value_dissatisfied);

			String value_very_dissatisfied = context.getResources().getString(AppResources.string.xnutil_evaluation_very_dissatisfied);
			StringResources.strings.put("xnutil_evaluation_very_dissatisfied", value_very_dissatisfied);

			String value_following = context.getResources().getString(AppResources.string.xnutil_solution_following);
			StringResources.strings.put("xnutil_solution_following", value_following);

			String value_unsolved = context.getResources().getString(AppResources.string.xnutil_solution_unsolved);
			StringResources.strings.put("xnutil_solution_unsolved", value_unsolved);
			
			String value_resolved = context.getResources().getString(AppResources.string.xnutil_solution_resolved);
			StringResources.strings.put("xnutil_solution_resolved", value_resolved);
			
			String value_error_00000 = context.getResources().getString(AppResources.string.xnutil_unknown_error);
			StringResources.strings.put("xnutil_unknown_error", value_error_00000);

			String value_error_1 = context.getResources().getString(AppResources.string.xnutil_error_1);
			StringResources.strings.put("xnutil_error_1", value_error_1);

			String value_error_10000 = context.getResources().getString(AppResources.string.xnutil_error_10000);
			StringResources.strings.put("xnutil_error_10000", value_error_10000);

			String value_error_10001 = context.getResources().getString(AppResources.string.xnutil_error_10001);
			StringResources.strings.put("xnutil_error_10001", value_error_10001);

			String value_error_100011 = context.getResources().getString(AppResources.string.xnutil_error_100011);
			StringResources.strings.put("xnutil_error_100011", value_error_100011);

			String value_error_10002 = context.getResources().getString(AppResources.string.xnutil_error_10002);
			StringResources.strings.put("xnutil_error_10002", value_error_10002);

			String value_error_10003 = context.getResources().getString(AppResources.string.xnutil_error_10003);
			StringResources.strings.put("xnutil_error_10003", value_error_10003);

			String value_error_10004 = context.getResources().getString(AppResources.string.xnutil_error_10004);
			StringResources.strings.put("xnutil_error_10004", value_error_10004);

			String value_error_10005 = context.getResources().getString(AppResources.string.xnutil_error_10005);
			StringResources.strings.put("xnutil_error_10005", value_error_10005);

			String value_error_10005_2 = context.getResources().getString(AppResources.string.xnutil_error_100052);
			StringResources.strings.put("xnutil_error_100052", value_error_10005_2);

			String value_error_10006 = context.getResources().getString(AppResources.string.xnutil_error_10006);
			StringResources.strings.put("xnutil_error_10006", value_error_10006);
			
			String value_error_100071 = context.getResources().getString(AppResources.string.xnutil_error_100071);
			StringResources.strings.put("xnutil_error_100071", value_error_100071);

			String value_error_100072 = context.getResources().getString(AppResources.string.xnutil_error_100072);
			StringResources.strings.put("xnutil_error_100072", value_error_100072);

			String value_error_100073 = context.getResources().getString(AppResources.string.xnutil_error_100073);
			StringResources.strings.put("xnutil_error_100073", value_error_100073);

			String value_error_100074 = context.getResources().getString(AppResources.string.xnutil_error_100074);
			StringResources.strings.put("xnutil_error_100074", value_error_100074);

			String value_error_100075 = context.getResources().getString(AppResources.string.xnutil_error_100075);
			StringResources.strings.put("xnutil_error_100075", value_error_100075);

			String value_error_100076 = context.getResources().getString(AppResources.string.xnutil_error_100076);
			StringResources.strings.put("xnutil_error_100076", value_error_100076);

			String value_error_100077 = context.getResources().getString(AppResources.string.xnutil_error_100077);
			StringResources.strings.put("xnutil_error_100077", value_error_100077);

			String value_error_100078 = context.getResources().getString(AppResources.string.xnutil_error_100078);
			StringResources.strings.put("xnutil_error_100078", value_error_100078);

			String value_error_100079 = context.getResources().getString(AppResources.string.xnutil_error_100079);
			StringResources.strings.put("xnutil_error_100079", value_error_100079);

			String value_error_100081 = context.getResources().getString(AppResources.string.xnutil_error_100081);
			StringResources.strings.put("xnutil_error_100081", value_error_100081);

			String value_error_100082 = context.getResources().getString(AppResources.string.xnutil_error_100082);
			StringResources.strings.put("xnutil_error_100082", value_error_100082);
			
			String value_error_100083 = context.getResources().getString(AppResources.string.xnutil_error_100083);
			StringResources.strings.put("xnutil_error_100083", value_error_100083);
			
			String value_error_100084 = context.getResources().getString(AppResources.string.xnutil_error_100084);
			StringResources.strings.put("xnutil_error_100084", value_error_100084);

			String value_error_10009 = context.getResources().getString(AppResources.string.xnutil_error_10009);
			StringResources.strings.put("xnutil_error_10009", value_error_10009);

			String value_error_100091 = context.getResources().getString(AppResources.string.xnutil_error_100091);
			StringResources.strings.put("xnutil_error_100091", value_error_100091);

			String value_error_100092 = context.getResources().getString(AppResources.string.xnutil_error_100092);
			StringResources.strings.put("xnutil_error_100092", value_error_100092);

			// Stored separately from xnutil_unknown_error above, so both keys exist in the map
			// with their own resource text.
			String xnutil_error_00000 = context.getResources().getString(AppResources.string.xnutil_error_00000);
			StringResources.strings.put("xnutil_error_00000", xnutil_error_00000);

			String xnutil_error_00099 = context.getResources().getString(AppResources.string.xnutil_error_00099);
			StringResources.strings.put("xnutil_error_00099", xnutil_error_00099);

			String dh_error_10000 = context.getResources().getString(AppResources.string.xnutil_dh_error_10000);
			StringResources.strings.put("xnutil_dh_error_10000", dh_error_10000);

			String dh_error_10001 = context.getResources().getString(AppResources.string.xnutil_dh_error_10001);
			StringResources.strings.put("xnutil_dh_error_10001", dh_error_10001);
			
			String xnutil_error_30001 = context.getResources().getString(AppResources.string.xnutil_error_30001);
			StringResources.strings.put("xnutil_error_30001", xnutil_error_30001);
			
			String xnutil_error_300021 = context.getResources().getString(AppResources.string.xnutil_error_300021);
			StringResources.strings.put("xnutil_error_300021", xnutil_error_300021);

			String xnutil_error_300022 = context.getResources().getString(AppResources.string.xnutil_error_300022);
			StringResources.strings.put("xnutil_error_300022", xnutil_error_300022);

			String xnutil_error_30003 = context.getResources().getString(AppResources.string.xnutil_error_30003);
			StringResources.strings.put("xnutil_error_30003", xnutil_error_30003);

			String xnutil_error_30004 = context.getResources().getString(AppResources.string.xnutil_error_30004);
			StringResources.strings.put("xnutil_error_30004", xnutil_error_30004);

			String xnutil_error_30005 = context.getResources().getString(AppResources.string.xnutil_error_30005);
			StringResources.strings.put("xnutil_error_30005", xnutil_error_30005);

			String xnutil_error_30006 = context.getResources().getString(AppResources.string.xnutil_error_30006);
			StringResources.strings.put("xnutil_error_30006", xnutil_error_30006);

			String xnutil_error_30007 = context.getResources().getString(AppResources.string.xnutil_error_30007);
			StringResources.strings.put("xnutil_error_30007", xnutil_error_30007);

			String xnutil_error_30008 = context.getResources().getString(AppResources.string.xnutil_error_30008);
			StringResources.strings.put("xnutil_error_30008", xnutil_error_30008);

			String xnutil_error_20000 = context.getResources().getString(AppResources.string.xnutil_error_20000);
			StringResources.strings.put("xnutil_error_20000", xnutil_error_20000);
			
			String xnutil_error_20001 = context.getResources().getString(AppResources.string.xnutil_error_20001);
			StringResources.strings.put("xnutil_error_20001", xnutil_error_20001);
			
			String xnutil_error_20002 = context.getResources().getString(AppResources.string.xnutil_error_20002);
			StringResources.strings.put("xnutil_error_20002", xnutil_error_20002);
			
			String xnutil_error_20003 = context.getResources().getString(AppResources.string.xnutil_error_20003);
			StringResources.strings.put("xnutil_error_20003", xnutil_error_20003);
			
			String xnutil_error_20004 = context.getResources().getString(AppResources.string.xnutil_error_20004);
			StringResources.strings.put("xnutil_error_20004", xnutil_error_20004);
			
			String xnutil_error_20005 = context.getResources().getString(AppResources.string.xnutil_error_20005);
			StringResources.strings.put("xnutil_error_20005", xnutil_error_20005);
			
			String xnutil_error_20006 = context.getResources().getString(AppResources.string.xnutil_error_20006);
			StringResources.strings.put("xnutil_error_20006", xnutil_error_20006);
			
			// From here the cached texts are chat system messages about evaluation and invitation
			// rather than error codes.
			String request_evaluate_not_send = context.getResources().getString(AppResources.string.xnchatcore_systemmsg_request_evaluate_not_send);
			StringResources.strings.put("xnchatcore_systemmsg_request_evaluate_not_send", request_evaluate_not_send);

			String xnchatcore_systemmsg_request_evaluate = context.getResources().getString(AppResources.string.xnchatcore_systemmsg_request_evaluate);
			StringResources.strings.put("xnchatcore_systemmsg_request_evaluate", xnchatcore_systemmsg_request_evaluate);

			String xnchatcore_systemmsg_evaluate = context.getResources().getString(AppResources.string.xnchatcore_systemmsg_evaluate);
			StringResources.strings.put("xnchatcore_systemmsg_evaluate", xnchatcore_systemmsg_evaluate);

			String xnchatcore_systemmsg_request_evaluate_response_1 = context.getResources().getString(AppResources.string.xnchatcore_systemmsg_request_evaluate_response_1);
			StringResources.strings.put("xnchatcore_systemmsg_request_evaluate_response_1", xnchatcore_systemmsg_request_evaluate_response_1);

			String xnchatcore_systemmsg_request_evaluate_response_2 = context.getResources().getString(AppResources.string.xnchatcore_systemmsg_request_evaluate_response_2);
			StringResources.strings.put("xnchatcore_systemmsg_request_evaluate_response_2", xnchatcore_systemmsg_request_evaluate_response_2);

			String xnchatcore_systemmsg_invitation_response = context.getResources().getString(AppResources.string.xnchatcore_systemmsg_invitation_response);
			StringResources.strings.put("xnchatcore_systemmsg_invitation_response", xnchatcore_systemmsg_invitation_response);

			String xnchatcore_systemmsg_consultation_sum_1 = context.getResources().getString(AppResources.string.xnchatcore_systemmsg_consultation_sum_1);
			StringResources.strings.put("xnchatcore_systemmsg_consultation_sum_1", xnchatcore_systemmsg_consultation_sum_1);
			
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	@Override
	public void login(String siteId, String userId, final String password,
			final LoginCallback callback) {
        // The login start time is saved in the "LOGINOVERTIME" preferences before any other step,
        // including for a path that later fails.
        PreferenceStore ps = new PreferenceStore(AppConfig.application, "LOGINOVERTIME");
        ps.putLong("loginstarttime", System.currentTimeMillis());
		// A fresh LoginUser replaces the global one on each login, and doLogin fills in this same
		// object; at this point only guestIcon holds the user id.
		LoginUser loginUser = new LoginUser();
		loginUser.guestIcon =userId;
		GlobalParams.loginUser = loginUser;
		
		// Set before any connection attempt; onForegroundChanged uses this flag to decide whether
		// to schedule the background cleanup.
		AppState.loginSuccess = true;
		
		// Only values 0 and 1 are handled; for any other unreadTotal nothing more happens and the
		// callback is never invoked.
		if (GlobalParams.unreadTotal == 0) {
			doLogin(siteId, userId, password, callback);
		} else if(GlobalParams.unreadTotal == 1){
            // The original ids are sent with an empty third argument and the machine id; the
            // resolved ids come back asynchronously in onLoginResult.
            CustomAccountLogin.loginCustomAccount(siteId, userId, "", password,getMachineId(), new CustomAccountLogin.LoginResultCallback() {
                @Override
                public void onLoginResult(String resultSiteId, String resultUid) {
                    Logger.log("ljj001,resultSiteId="+resultSiteId+";resultUid="+resultUid);
                    // If either resolved id is empty, the callback gets failure code "10000";
                    // otherwise doLogin runs with the resolved ids and the original password.
                    if(TextUtils.isEmpty(resultSiteId) || TextUtils.isEmpty(resultUid)) {
                        if (callback != null) callback.onLoginResult(false,"10000","无法连接到服务器，请检查您的网络连接!");
                    } else {
                        doLogin(resultSiteId, resultUid, password, callback);
                    }
                }
            });
		}
	}

	public void doLogin(String siteId, String userId, String password,
			LoginCallback callback) {
		try {
            Logger.log("CustomerSDK # login # login: " + siteId + "; pureUserID: " + userId +
                    "; pwd: ***; listener: " + callback);

			// Only ids that match isFormattedUserId are rewritten, e.g. "KF8001" becomes "kf_8001"
			// and "8001" becomes "kf_8001", while "a-1" is left as is.
			if (isFormattedUserId(siteId)) {
				siteId = normalizeUserId(siteId);
			}
			// Depends on login having set GlobalParams.loginUser; when it is null, the next line
			// throws and the exception is only printed by the catch below.
			LoginUser loginUser = GlobalParams.loginUser;
			
			loginUser.siteId =siteId;
			loginUser.guestName = userId;
			// This composite key is used both to name the database opened below and as input to
			// the MD5 credential in mode 0.
			loginUser.currentUserInfo = siteId + "_ISME9754_T2D_"
					+ userId;
			
			// The plain password is kept in the mobile field, and maxConnections receives the same
			// mode value that picks the credential format below.
			loginUser.mobile = password;
			loginUser.maxConnections = GlobalParams.unreadTotal;
			
			// The current time in milliseconds serves as the token, so every login gets a
			// different value.
			loginUser.authToken = String.valueOf(System.currentTimeMillis());
		
			loginUser.retryDelay = 1;

			loginUser.machineId =getMachineId();
			loginUser.version = appVersion;
			// Mode 0 sets email to the MD5 of currentUserInfo + password + machineId; mode 1 uses
			// PasswordEncoder with the password, user, site and machine id; any other mode leaves
			// email unset.
			if (GlobalParams.unreadTotal == 0) {
				loginUser.email =Md5Util
						.md5(loginUser.currentUserInfo + password + loginUser.machineId);
			} else if(GlobalParams.unreadTotal == 1){
				loginUser.email =PasswordEncoder.encryptPassword(
						password, loginUser.guestName, loginUser.siteId,
						loginUser.machineId);
			}
			GlobalParams.loginUser = loginUser;
			
			// Opens storage keyed by currentUserInfo, so each site and user pair gets its own
			// database.
			GlobalParams.getInstance().initDatabase(
					AppConfig.application.getApplicationContext(),
					GlobalParams.loginUser.currentUserInfo, 1);
			
			// The LoginCallback is handed to MessageHandler before requestLogin, so it is already
			// in place when the login outcome arrives.
			MessageHandler.getInstance();
			MessageHandler.getInstance().setConnectCallback(callback);
			if (GlobalParams.loginUser == null) {
				GlobalParams.loginUser = LoginUser.getLoginUserFromLocal(
						AppConfig.application
								.getApplicationContext(),
						AppConfig.application.getApplicationContext()
								.getResources().getString(AppResources.string.xn_sharepreference_name));
			}
			// Starts the connection login; this method returns without waiting for the outcome.
			T2DConnectionManager.getInstance().requestLogin();
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void logout() {
		try {
            Logger.log("CustomerSDK # logout");
			// Resources are closed first, then AppHelper is initialized again with the application
			// context; if init never ran, AppConfig.application is null and the exception is only
			// printed.
			AppHelper.closeAppResources(6);
			AppHelper.init(AppConfig.application.getApplicationContext());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Only computes an id when none is held or it is blank, so repeated init calls keep the first
	 * id.
	 */
	private void initMachineId(Context context) {
		if ((machineId == null) || (machineId.trim().length() == 0)) {
			machineId = AppConfig.getClientId(context, null, 1);
		}
	}
	

	@Override
	public void setCallback(SdkListener callback) {
		try {
			GuestEventManager.getInstance().setListener(callback);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
	/**
	 * Returns null until init has run initMachineId.
	 */
	private String getMachineId() {
		return machineId;
	}

	
	/**
	 * Reads the "config" element of the raw t2dconfig resource into a string map and copies
	 * selected keys into GlobalParams fields.
	 */
	private void loadConfig(Context context){
		try{
			HashMap<String, String> result = (HashMap<String, String>) XmlParser.readXmlToMap(context
					.getResources()
					.openRawResource(AppResources.raw.t2dconfig), "config");
			// Integer.valueOf throws on a missing or non-numeric "encryption" value; the catch
			// then skips every assignment below, leaving those fields unchanged. A value of 1
			// selects the custom-account login path.
			GlobalParams.unreadTotal = Integer.valueOf(result.get("encryption"));
			GlobalParams.customerId = result.get("flashServerURL");
			GlobalParams.customerName = result.get("updateurl");
			
			GlobalParams.customerIcon = result.get("versionLable");
			
			GlobalParams.token = result.get("versionNumber");
			GlobalParams.lastMessage = result.get("imageuploadfilename");
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the raw t2dwebpageconfig resource the same way; nothing is parsed as a number, so a
	 * missing key only stores null in its field.
	 */
	private void loadWebConfig(Context context){
		try{
			HashMap<String, String> result = (HashMap<String, String>) XmlParser.readXmlToMap(context
					.getResources()
					.openRawResource(AppResources.raw.t2dwebpageconfig), "config");
			GlobalParams.appVersion = result.get("customaccounturl");
			GlobalParams.deviceId = result.get("siteidconfig");
			GlobalParams.machineId = result.get("getkfaccounturl");
			
			GlobalParams.ipAddress = result.get("trackserver");
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true for up to 12 ASCII letters, an optional underscore, then 1 to 20 digits,
	 * matched against the whole string: "kf_8001", "8001" and "KF8001" pass, while "kf-8001" and
	 * "8001a" fail. Null or blank input returns false.
	 */
	private boolean isFormattedUserId(String siteUserId) {
		boolean check = false;
		try{
			if((siteUserId == null) || siteUserId.trim().length() <= 0){
				return check;
			}
			String str ="[a-zA-Z]{0,12}(_)?[0-9]{1,20}$";
			Pattern pa =Pattern.compile(str); Matcher ma = pa.matcher(siteUserId);
			check = ma.matches();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return check;
	}
	
	/**
	 * Rewrites a site id into the lowercase letters_digits form: an id with an underscore is kept,
	 * an id of digits only gets "kf_" in front, and letters followed by digits get an underscore
	 * between the two parts.
	 */
	private String normalizeUserId(String siteUserId) {
		if((siteUserId == null) || siteUserId.trim().length() <= 0){
			return null;
		}
		String userId = siteUserId;
		try {
			// Ids that already contain an underscore keep their characters; only the lowercasing
			// at the end changes them.
			if (siteUserId.contains("_")) {
				userId = siteUserId;
			} else {
				// Example: "8001" matches here and becomes "kf_8001".
				Pattern pattern = Pattern.compile("[0-9]{1,20}$");
				Matcher matcher = pattern.matcher(siteUserId);
				if (matcher.matches()) {
					userId = "kf_" + siteUserId;
				} else {
					Pattern pattern1 = Pattern.compile("^[a-zA-Z]{1,12}\\d+$");
					Matcher matcher1 = pattern1.matcher(siteUserId);
					if (matcher1.matches()) {
						StringBuffer buffer = new StringBuffer();
						// All letters are collected, but the pattern above puts them only at the
						// start, so the prefix length equals the leading run of letters; "KF8001"
						// gives prefix "KF" and suffix "8001".
						for (int i = 0; i < siteUserId.length(); i++) {
							char ch = siteUserId.charAt(i);
							if (((ch >= 'a') && (ch <= 'z'))|| ((ch >= 'A') && (ch <= 'Z'))) {
								buffer.append(ch);
							}
						}
						String prefix = buffer.toString();
						String suffix = siteUserId.subSequence(prefix.length(), siteUserId.length()).toString();
						userId = prefix + "_" + suffix;
					} else {
						userId = siteUserId;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Lowercasing uses the device's default locale, so "KF_8001" becomes "kf_8001".
		return userId.toLowerCase(Locale.getDefault());
	}

	@Override
	public void onForegroundChanged(boolean isForeground) {
		Log.i("声明周期测试", "当前APP生命周期状态:"+isForeground);
		// Marked on every change, in either direction.
		AppState.appStarted = true;
        Logger.log("CustomerSDK # init #  isUiHidden: " + AppState.uiHidden +
                ";GlobalParam.loginsuccess=" + AppState.loginSuccess);
		// Cancels only the task held in AppHelper.pendingTask, which is the one posted by the
		// latest background transition.
		if (isForeground && AppHelper.mainHandler != null) {
			// Back in the foreground, whichever screen it is: the release queued below is cancelled.
			AppHelper.mainHandler.removeCallbacks(AppHelper.pendingTask);
		} else if (!isForeground && !AppState.uiHidden && AppState.loginSuccess) {
			// Scheduled only after a login and while the UI is not marked hidden; the time the app
			// left the foreground is recorded in AppHelper.lastUpdateTime.
			AppHelper.lastUpdateTime = System.currentTimeMillis();
			// new Handler() binds to the looper of the thread delivering this callback, and each
			// background transition replaces both the handler and the task held in AppHelper.
			AppHelper.mainHandler = new Handler();
			AppHelper.pendingTask = new Runnable() {
				@Override
				public void run() {
					// The flag is set before the resources are cleared, so code that reads it sees
					// the delay as elapsed even while clearing is still running.
					AppState.delayElapsed = true;

					AppHelper.clearAppResources();
				}
			};
			// 10000 ms is 10 seconds: if the app goes to the background at time T and returns
			// before T+10 s, the clear is cancelled; otherwise clearAppResources runs.
			AppHelper.mainHandler.postDelayed(AppHelper.pendingTask, 10000L);
		}
	}

}
