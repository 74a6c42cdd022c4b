/*
 * Runs the agent's consultation screen: a two-page pager of recent and pending consultations, a
 * status button whose popup switches the agent online, busy or away or logs out, and dialogs for
 * forced logout. onCreate registers this activity as MessageHandler's force-quit and leave
 * listener, records the screen size, then calls releaseResources. releaseResources binds the
 * views, builds the pages through initFragments, hands the views to the static UIDispatcher and
 * starts ChatManager for the login user. Each status change sends a JSON "status" value through
 * T2DConnectionManager, sets GlobalParams.loginUser.loginStatus and saves the user with
 * SharedPrefsOperator. onDestroy releases the dispatcher, cancels the pending fragment's work and
 * unregisters both listeners.
 */
package cn.xiaoneng.t2dui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.leavemsg.activity.LeaveMsgHandleActivity;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.DensityUtil;
import cn.xiaoneng.c.util.ErrorMessages;
import cn.xiaoneng.c.util.ExecutorHolder;
import cn.xiaoneng.c.util.PreferenceStore;
import cn.xiaoneng.t2d.storage.SharedPrefsOperator;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.session.connection.T2DConnectionManager;
import cn.xiaoneng.t2d.user.LoginUser;
import cn.xiaoneng.t2dui.adapter.FragmentListPagerAdapter;
import cn.xiaoneng.t2dui.connect.MessageHandler;
import cn.xiaoneng.t2dui.connect.MessageHandler.ForceQuitListener;
import cn.xiaoneng.t2dui.connect.MessageHandler.LeaveListener;
import cn.xiaoneng.t2dui.connect.UIDispatcher;
import cn.xiaoneng.t2dui.consultation.PendingConsultationFragment;
import cn.xiaoneng.t2dui.consultation.RecentConsultationFragment;
import cn.xiaoneng.t2dui.init.GuestEventManager;
import cn.xiaoneng.t2dui.util.AppHelper;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog.ChatDialogListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationActivity extends BaseActivity implements ForceQuitListener,LeaveListener{

	/*UI引用*/
	private LinearLayout onlineLayout;
	private LinearLayout busyLayout;
	private LinearLayout leaveLayout;
	private LinearLayout exitLayout;
	private ImageView statusImage;
	private TextView totalText;
	private Button statusButton;
	private RelativeLayout statusLayout,topLayout;
	private FrameLayout networkStatusLayout = null;
	private ProgressBar loginProgressBar = null;
	public TextView _customer_title_name, _customer_title_name_main,_pendingTitleView;
	private TextView networkText = null;
	private ViewPager viewPager = null;

	private FragmentManager fragmentManager = null;

	private PopupWindow popupWindow;
	/**
	 * Window-frame top used as the popup's vertical offset, measured lazily on the first
	 * status-button click; while it is 0 it is measured again on every click.
	 */
	private int statusBarHeight;
	private int screenWidth, screenHeight;
	/**
	 * An instance field, so it starts true for every new activity instance and only stops a second
	 * read within the same instance.
	 */
	private Boolean firstCreate = true;


	/*私有变量*/
	private RelativeLayout backLayout = null;
	private FragmentListPagerAdapter pagerAdapter = null;
	private ArrayList<Fragment> fragments = null;
	private RecentConsultationFragment recentFragment = null;
	private PendingConsultationFragment pendingFragment = null;


	private boolean flag = false;
	/**
	 * Static, so it outlives any one activity instance. releaseResources creates it only when
	 * null, so a later instance reuses the same object and rebinds its own views into it.
	 * onDestroy calls release() but leaves the reference set.
	 */
	public static UIDispatcher consultationDispatcher  = null;

	private int count = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_consultation);

		// Both callbacks are cleared again in onDestroy so MessageHandler stops calling into a
		// destroyed instance.
		MessageHandler.getInstance().setForceQuitListener(this);
		MessageHandler.getInstance().setLeaveListener(this);

		if (this.firstCreate) {
			DisplayMetrics dm = getResources().getDisplayMetrics();
			this.screenWidth = dm.widthPixels;
			this.screenHeight = dm.heightPixels;
			this.firstCreate = false;
		}
		
		// Must follow setContentView, because every findViewById lookup inside depends on the
		// inflated activity_consultation layout.
		releaseResources();


	}

	protected void onDestroy() {

		// super.onDestroy sits outside this try, so it still runs if any of these calls throws.
		try{
			consultationDispatcher.release();
			pendingFragment.cancelPending();

			MessageHandler.getInstance().setForceQuitListener(null);
			MessageHandler.getInstance().setLeaveListener(null);
		}
		catch(Exception e){
			e.printStackTrace();
		}


		super.onDestroy();

	}

	/**
	 * 初始化UI相关信息
	 */
	private void releaseResources(){
		this.statusButton = ((Button)findViewById(AppResources.IdRes.user_status));
		this.statusLayout = ((RelativeLayout)findViewById(AppResources.IdRes.rl_status));
		this.statusImage = ((ImageView)findViewById(AppResources.IdRes.n_image));
		this.totalText = ((TextView)findViewById(AppResources.IdRes.n_text1_total));

		this._customer_title_name = ((TextView)findViewById(AppResources.IdRes.customer_title_name));
		this._customer_title_name_main = ((TextView)findViewById(AppResources.IdRes.customer_title_name_main));
		this._pendingTitleView = ((TextView)findViewById(AppResources.IdRes.pending_consultation_title_name));
		this.networkText = ((TextView)findViewById(AppResources.IdRes.net_work));
		this.topLayout = ((RelativeLayout)findViewById(AppResources.IdRes.consultation_top_layout));
		this.networkStatusLayout = ((FrameLayout)findViewById(AppResources.IdRes.network_status_layout));
		this.loginProgressBar = ((ProgressBar)findViewById(AppResources.IdRes.login_progress_bar));
		this.backLayout = ((RelativeLayout)findViewById(AppResources.IdRes.consultation_back_layout));
		this.viewPager = ((ViewPager)findViewById(AppResources.IdRes.consultation_viewpager));

		/**---------------------------- 加载fragment -----------------------------*/
		this.initFragments(GlobalParams.debugMode);
		/**--------------------------------------------------------------------*/

		if(ConsultationActivity.consultationDispatcher==null){
			ConsultationActivity.consultationDispatcher = new UIDispatcher(this);
		}
		
		consultationDispatcher.setNetworkLayout(this.networkStatusLayout);
		consultationDispatcher.setNetworkText(this.networkText);
		consultationDispatcher.setTitleView(this._pendingTitleView);
		consultationDispatcher.setProgressBar(this.loginProgressBar);
		consultationDispatcher.setLoginButton(this.statusButton);

		// A network type of 0 from AppConfig makes the login progress bar visible from the start.
		if (AppConfig.getNetworkType(getApplicationContext()) == 0) {
			this.loginProgressBar.setVisibility(View.VISIBLE);
		}


		try{
			// initFragments may already have replaced loginUser when sdkVersion was null.
			// Otherwise a null user is reread from local storage under the shared-preference name.
			// Failures in this block are printed, and the click listeners below are still
			// attached.
			if (GlobalParams.loginUser == null) {
				//重新读取
				GlobalParams.loginUser = LoginUser.getLoginUserFromLocal(getApplicationContext(), getResources().getString(AppResources.StringRes.xn_sharepreference_name));
			}

			/** 设置状态信息 */
			AppHelper.changeCustomerStatus(this.statusButton, GlobalParams.loginUser.loginStatus);
			// ChatManager is initialised with the user's siteId before a transfer is requested for
			// currentUserInfo.
			ChatManager.getInstance().init(AppConfig.application, GlobalParams.loginUser.siteId, "AndroidAPP", 1, 0);
			ChatManager.getInstance().requestTransfer(GlobalParams.loginUser.currentUserInfo,null, 0);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		/** 关闭会话界面 */
		this.backLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				finish();
			}
		});

		/** 打开留言处理界面 */
		this.statusLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				startActivity(new Intent(ConsultationActivity.this, LeaveMsgHandleActivity.class));
			}
		});

		/** 显示状态弹窗 */
		this.statusButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				// The rect's preset bottom is overwritten by getWindowVisibleDisplayFrame; its top
				// becomes the offset. For example, a frame top of 72 px gives statusBarHeight 72
				// for every later popup.
				if (statusBarHeight == 0) {
					Rect localRect1 = new Rect();
					localRect1.set(0, 0, 0, screenHeight / 24);
					getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect1);
					statusBarHeight = localRect1.top;
				}
				// Works as a toggle: a second click while the popup is open dismisses it, and the
				// dismiss listener also sets popupWindow back to null.
				if (popupWindow == null) {
					showStatusPopup(paramView);
				} else {
					popupWindow.dismiss();
					popupWindow = null;
				}
			}
		});

	}

	private void initFragments(boolean isAvailable){
		/**--加载fragment控制器---*/
		this.fragmentManager = getSupportFragmentManager();
		/**--加载当前会话fragment---*/
		this.recentFragment = new RecentConsultationFragment();

		// A null sdkVersion makes this load the T2D config, replace loginUser with
		// AppHelper.loadCurrentUser() and request the flash server. This runs before
		// releaseResources checks loginUser, so that check sees the user loaded here.
		if(GlobalParams.sdkVersion == null){
			AppHelper.loadT2DConfig(getApplicationContext());
			GlobalParams.loginUser = AppHelper.loadCurrentUser();
			Logger.debug("dev001,服务器地址,GlobalParams.FLASH_SERVER_URL2 ="+ GlobalParams.customerId);
			T2DConnectionManager.getInstance().getFlashServer();
		}
		/**---加载待接入会话fragment----*/
		this.fragments = new ArrayList<Fragment>();
		Logger.debug("JsonParser # getCustomerUserInfo # leftchat: " + GlobalParams.debugMode + ";isAavailable="+isAvailable);
		this.pendingFragment = new PendingConsultationFragment();
		// The main title is hidden and the two tab titles shown, so the tabs act as the header.
		this._customer_title_name_main.setVisibility(View.GONE);//查询会话隐藏
		this._customer_title_name.setVisibility(View.VISIBLE);
		this._pendingTitleView.setVisibility(View.VISIBLE);
		// List order fixes the page indexes, recent at 0 and pending at 1; the tab listeners and
		// changeGroupTextStyle rely on these numbers.
		this.fragments.add(this.recentFragment);
		this.fragments.add(this.pendingFragment);
		this.pagerAdapter = new FragmentListPagerAdapter(this.fragmentManager, this.fragments);
		this.viewPager.setAdapter(this.pagerAdapter);
		this.viewPager.setCurrentItem(0);
		changeGroupTextStyle(0);
		
		/** 客服会话tab监听 */
		this._customer_title_name.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				viewPager.setCurrentItem(0);
				changeGroupTextStyle(0);
			}
		});
		/** 待接会话tab监听 */
		this._pendingTitleView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				viewPager.setCurrentItem(1);
				changeGroupTextStyle(1);
				// Only tapping this tab refreshes the pending list; swiping to page 1 goes through
				// onPageSelected, which only restyles the tabs.
				pendingFragment.refreshList();
				
			}
		});
		
		/** 设置viewpage的监听事件 */
		this.viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int paramInt)
			{
			}
			public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
			}
			public void onPageSelected(int paramInt){
				// Keeps the tab styling in step when the user swipes instead of tapping.
				changeGroupTextStyle(paramInt);
			}
		});	
	}


	/**
	 * 改变顶部label的状态
	 * @param index
	 */
	private void changeGroupTextStyle(int index)
	{
		Logger.debug("ConsultationActivity # changeGroupTextStyle # index: " + index);
		try{
			// Each title is checked on its own. Index 1 gives a white, unpressed left tab and a
			// blue, pressed right tab. Any index other than 0 or 1 leaves both unpressed.
			if (index == 0) {
				this._customer_title_name.setBackground(getResources().getDrawable(AppResources.DrawableRes.transfer_left_pressed));
				this._customer_title_name.setTextColor(getResources().getColor(AppResources.ColorRes.xn_transfer_group_name_blue));
			} else {
				this._customer_title_name.setBackground(getResources().getDrawable(AppResources.DrawableRes.transfer_left_unpressed));
				this._customer_title_name.setTextColor(getResources().getColor(AppResources.ColorRes.xn_white));
			}
			if (index== 1) {
				this._pendingTitleView.setBackground(getResources().getDrawable(AppResources.DrawableRes.transfer_right_pressed));
				this._pendingTitleView.setTextColor(getResources().getColor(AppResources.ColorRes.xn_transfer_group_name_blue));
			} else {
				this._pendingTitleView.setBackground(getResources().getDrawable(AppResources.DrawableRes.transfer_right_unpressed));
				this._pendingTitleView.setTextColor(getResources().getColor(AppResources.ColorRes.xn_white));
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * 展现弹窗
	 * @param paramView
	 */
	private void showStatusPopup(View paramView) {
		// Strings are read into final locals so the anonymous click listeners below can capture
		// them.
		final String change_login_status_to_busy = getApplicationContext().getResources().getString(AppResources.StringRes.change_login_status_to_busy);
		final String change_login_status_to_leave = getApplicationContext().getResources().getString(AppResources.StringRes.change_login_status_to_leave);
		final String quit = getApplicationContext().getResources().getString(AppResources.StringRes.quit);
		final String ok_str = getApplicationContext().getResources().getString(AppResources.StringRes.ok_str);
		final String cancel_str = getApplicationContext().getResources().getString(AppResources.StringRes.cancel_str);

		// A new popup layout is inflated on each call, and the four row fields are reassigned to
		// its views.
		View localView = View.inflate(this, AppResources.LayoutRes.pop_window, null);
		this.onlineLayout = ((LinearLayout)localView.findViewById(AppResources.IdRes.ll_online));
		this.busyLayout = ((LinearLayout)localView.findViewById(AppResources.IdRes.ll_busy));
		this.leaveLayout = ((LinearLayout)localView.findViewById(AppResources.IdRes.ll_leave));
		this.exitLayout = ((LinearLayout)localView.findViewById(AppResources.IdRes.ll_exit));
		//上线
		this.onlineLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				// Going online takes effect at once with status 1. Busy, leave and exit first open
				// a ConfirmDialog and do their work only in that dialog's listener.
				popupWindow.dismiss();
				statusButton.setBackgroundResource(AppResources.DrawableRes.online);
				statusButton.setText(getResources().getString(AppResources.StringRes.xncustomerui_customer_online));
				JSONObject localJSONObject = new JSONObject();
				try {
					localJSONObject.put("status", 1);
				} catch (JSONException localJSONException) {
					localJSONException.printStackTrace();
				}
				T2DConnectionManager.getInstance().requestUpdateUserInfo(localJSONObject.toString());
				GlobalParams.loginUser.loginStatus = 1;
				SharedPrefsOperator.updateLoginUser(getApplicationContext(), GlobalParams.currentUserId, GlobalParams.loginUser);
			}
		});
		//忙碌
		this.busyLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				new ConfirmDialog(context, AppResources.StyleRes.XNDialog, change_login_status_to_busy, ok_str, cancel_str, busyDialogListener).show();
				popupWindow.dismiss();
			}
		});

		//离开
		this.leaveLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				new ConfirmDialog(context, AppResources.StyleRes.XNDialog, change_login_status_to_leave, ok_str, cancel_str, leaveDialogListener).show();
				popupWindow.dismiss();
			}
		});
		//退出
		this.exitLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				new ConfirmDialog(context, AppResources.StyleRes.XNDialog, quit, ok_str, cancel_str, logoutDialogListener).show();
				popupWindow.dismiss();
			}
		});


		int[] location = new int[2];
		paramView.getLocationOnScreen(location);
		Resources res = context.getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		float xdpi = dm.density;
		int marginRight = DensityUtil.dpToPx(this, 12F);
		// -2 is ViewGroup.LayoutParams.WRAP_CONTENT for both sides. With a background drawable and
		// focus, the popup can be dismissed by an outside touch or the back key.
		this.popupWindow = new PopupWindow(localView, -2, -2);
		this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
		this.popupWindow.setFocusable(true);
		// Clears the field on any kind of dismissal, so the status button's toggle sees null and
		// opens a fresh popup next time.
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				popupWindow = null;
			}
		});
		popupWindow.update();
		// Gravity 53 is Gravity.TOP | Gravity.RIGHT (48 | 5). The x offset keeps 12 dp from the
		// right edge, and y sits below the top bar. For example, a 144 px top layout plus a 72 px
		// status bar gives y = 216.
		this.popupWindow.showAtLocation(paramView, 53, marginRight, this.topLayout.getHeight() + statusBarHeight );
	}


	/************************************ 以下实现与chatui连通相关的功能*************************************************/
	/**
	 * 退出接待
	 */
	private ChatDialogListener busyDialogListener = new ChatDialogListener() {
		@Override
		public void onConfirm(String text) {
			statusButton.setBackgroundResource(AppResources.DrawableRes.busy);
			statusButton.setText(getResources().getString(AppResources.StringRes.xncustomerui_customer_busy));
			JSONObject localJSONObject = new JSONObject();
			try {
				localJSONObject.put("status", 3);
			} catch (JSONException localJSONException) {
				localJSONException.printStackTrace();
			}
			T2DConnectionManager.getInstance().requestUpdateUserInfo(localJSONObject.toString());
			GlobalParams.loginUser.loginStatus = 3;
			SharedPrefsOperator.updateLoginUser(getApplicationContext(), GlobalParams.currentUserId, GlobalParams.loginUser);
		}

		@Override
		public void onCancel(String text) {
		}
	};
	/**
	 * On confirm, sends status 4, suspends ChatManager on the shared executor off the UI thread,
	 * then records and saves status 4 locally.
	 */
	private ChatDialogListener leaveDialogListener = new ChatDialogListener() {
		@Override
		public void onConfirm(String text) {
			statusButton.setBackgroundResource(AppResources.DrawableRes.leave);
			statusButton.setText(getResources().getString(AppResources.StringRes.xncustomerui_customer_offline));
			JSONObject localJSONObject = new JSONObject();
			try {
				localJSONObject.put("status", 4);
			} catch (JSONException localJSONException) {
				localJSONException.printStackTrace();
			}
			T2DConnectionManager.getInstance().requestUpdateUserInfo(localJSONObject.toString());
			//退出chatui
			ExecutorHolder.getInstance().getExecutor().execute(new Runnable() {
				public void run() {
					ChatManager.getInstance().suspend();
				}
			});

			GlobalParams.loginUser.loginStatus = 4;
			SharedPrefsOperator.updateLoginUser(getApplicationContext(), GlobalParams.currentUserId, GlobalParams.loginUser);
		}

		@Override
		public void onCancel(String text) {
		}
	};
	/**
	 * 退出登录
	 */
	private ChatDialogListener logoutDialogListener = new ChatDialogListener() {
		@Override
		public void onConfirm(String text) {

			PreferenceStore preferenceStore = new PreferenceStore(getApplicationContext(),GlobalParams.currentUserId);
			preferenceStore.remove("currentloginuser");

			AppHelper.closeAppResources(5);
			AppHelper.init(AppConfig.application.getApplicationContext());
			ConsultationActivity.this.finish();

		}

		@Override
		public void onCancel(String text) {

		}
	};

	/**
	 * Callback from MessageHandler. The work is posted to the main looper because the dialog and
	 * finish calls must run on the UI thread.
	 */
	public void forceQuitResult(String paramString) {
		try{
		Logger.debug("ConsultationActivity # forceQuitResult # failedReasonID: " + paramString);
		// postAtFrontOfQueue runs this ahead of messages already waiting on the main thread. The
		// guest listener is told with 0 before any tip is shown, and no tip is shown once the
		// activity is finishing.
		new Handler(getMainLooper()).postAtFrontOfQueue(new Runnable() {
			public void run() {
				if(null != GuestEventManager.getInstance().getListener()){
					GuestEventManager.getInstance().getListener().onForceQuitInSdk(0);
				}
				if(null!=ConsultationActivity.this&&!ConsultationActivity.this.isFinishing()){
					showForceQuitTip(paramString);
				}
				
			}
		});
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private ChatDialogListener exitDialogListener = new ChatDialogListener() {
		public void onConfirm(String str) {
			finish();
			System.exit(0);
			return;
		}

		public void onCancel(String str) {
		}
	};

	private void showForceQuitTip(final String paramString) {
		try{
		Logger.debug("ConsultationActivity # showForceQuitTip # failedReasonID: " + paramString);
		// Only reason "10005" adds a second, relogin button; for any other reason relogin is null
		// and is passed as the dialog's cancel text.
		final boolean isRelogin = "10005".equals(paramString);
		String relogin = isRelogin ? getResources().getString(AppResources.StringRes.xncustomerui_relogin) : null;

		// The message text comes from ErrorMessages by reason id.
		ErrorMessages errorMessages = ErrorMessages.getInstance();
		String errorMsg = errorMessages.getErrorMessage(paramString);
		Resources resources = getResources();
		String xnchatui_ok_tip = resources.getString(AppResources.StringRes.xnchatui_ok_tip);
		ChatDialogListener chatDialogListener = new ChatDialogListener() {

			// Called from the relogin button, which is placed in the cancel slot. It always clears
			// isInitialized; only in the relogin case does it turn off autoLogin, show the loading
			// view, reload a null loginUser and call requestLogin. The
			// MessageHandler.getInstance() result is discarded.
			public void onCancel(String str) {
				GlobalParams.isInitialized = false;
				if (isRelogin) {
					GlobalParams.autoLogin = false;
					AppHelper.showLoading(ConsultationActivity.this,getApplicationContext().getResources().getString(AppResources.StringRes.logining));
					MessageHandler.getInstance();
					if (GlobalParams.loginUser == null) {
						GlobalParams.loginUser = LoginUser.getLoginUserFromLocal(AppConfig.application.getApplicationContext(), AppConfig.application.getApplicationContext().getResources().getString(AppResources.StringRes.xn_sharepreference_name));
					}
					T2DConnectionManager.getInstance().requestLogin();
				}
				return;
			}

			// Notifies the guest listener with 1. The screen stays open only when that listener
			// returns true. With no listener, it closes unless it is already finishing.
			public void onConfirm(String str) {
				GlobalParams.isInitialized = false;
				//弹出窗口的通知客户端
				if(null !=GuestEventManager.getInstance().getListener()){
					boolean isRelorgin =GuestEventManager.getInstance().getListener().onForceQuitInSdk(1);
					if(!isRelorgin && !isFinishing()){
						ConsultationActivity.this.finish();
					}
				}else{
					if(!isFinishing()){
						ConsultationActivity.this.finish();
					}
				}
				return;
			}

		};
		ConfirmDialog dialog = new ConfirmDialog(this,AppResources.StyleRes.XNDialog,errorMsg,xnchatui_ok_tip,relogin,chatDialogListener);
		if (!dialog.isShowing()) {
			dialog.show();
		}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void leaveConverstation(final boolean isLeave) {
		// Only logs isLeave, on the UI thread; there is no other handling.
		Logger.debug("ConsultationActivity # showForceQuitTip # failedReasonID: 111111111");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.debug("ConsultationActivity # showForceQuitTip # failedReasonID: 2222222"+isLeave);
			}
		});
		
	}
}
