/*
 * Implements the chat input bar: a text box, voice, emoji and "plus" buttons, and one shared
 * bottom panel whose pager shows either emoji grids or a grid of function buttons. A host is
 * expected to call setModel and setChatData, then loadData once the children are inflated;
 * loadData builds the function list and wires every view. Clicks go through onClick, which uses
 * faceShown, plusShown and voiceMode to decide what to show, hide or toggle, including the soft
 * keyboard. Emoji taps arrive in onItemClick, which edits the text box through the adapter of the
 * current pager page. The draft text and voice mode are stored on the current ChatManager session
 * by saveInputState and read back by restoreInputState.
 */
package cn.xiaoneng.tchatui.uiview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.xiaoneng.AppResources.DrawableRes;
import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.StringRes;
import cn.xiaoneng.AppResources.StyleRes;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.core.message.Route;
import cn.xiaoneng.core.message.Setting;
import cn.xiaoneng.c.util.DensityUtil;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.activity.ShowAlbumActivity;
import cn.xiaoneng.tchatui.activity.ShowCameraActivity;
import cn.xiaoneng.tchatui.activity.ValuationActivity;
import cn.xiaoneng.tchatui.adapter.FaceListAdapter;
import cn.xiaoneng.tchatui.adapter.FunctionListAdapter;
import cn.xiaoneng.tchatui.adapter.PageListAdapter;
import cn.xiaoneng.tchatui.face.FaceManager;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.chatlistener.EvaluationConfig;
import cn.xiaoneng.tchatui.tracking.SessionInfo;
import cn.xiaoneng.tchatui.video.RecordVideoActivity;

import java.util.ArrayList;
import java.util.List;

public class FaceRelativeLayout extends RelativeLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
	private ImageButton faceButton;
	private RelativeLayout facePanel;
	private ImageButton plusButton;
	private Button sendButton;

	/**
	 * One indicator per entry of pageViews, rebuilt by buildDots; the pager listeners use its size
	 * to spot the trailing blank page.
	 */
	private ArrayList<ImageView> dots;
	private LinearLayout dotsContainer;
	private Context context;
	private MyViewPager viewPager;
	/**
	 * Index into faceAdapters, always pager position minus one, because pager position 0 is a
	 * blank page.
	 */
	private int currentPage = 0;
	/**
	 * Pages for whichever mode was opened last; the face and plus branches each replace it with a
	 * blank page, the real grids, and another blank page.
	 */
	private ArrayList<View> pageViews;

	private List<List<SessionInfo>> emojiGroups;

	private List<FaceListAdapter> faceAdapters;

	/**
	 * Holds exactly one page, the full functions list, so every function shares a single grid.
	 */
	List<List<Route>> pageItemLists = null;
	/**
	 * Set only by loadData from the function count; itemCount also picks the panel height in
	 * setPanelHeight.
	 */
	private int columns;
	private int itemCount;

	private List<FunctionListAdapter> functionAdapters = null;
	public List<Route> functions;

	public Button recordButton;
	public EditText inputEdit;
	public InputMethodManager inputMethodManager = null;
	/**
	 * Cleared on each accepted click and set by the send button only when the panel is hidden.
	 */
	public boolean sendPending = false;
	private EvaluationConfig chatData = null;

	/**
	 * 0 adds the evaluation entry in buildFunctions; 1 adds five other entries. Must be set before
	 * loadData.
	 */
	public int model = 0;
	private String confirmText;
	private String cancelText;

	/**
	 * Caps the text at 400 characters and swaps the send and plus buttons depending on whether the
	 * box is empty.
	 */
	TextWatcher textWatcher = new TextWatcher() {

		// Set in onTextChanged, which runs before afterTextChanged, so it holds the new text when
		// the cap is checked.
		private CharSequence last;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			last = s;

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

			if (last.length() > 400) {
				Toast.makeText(getContext(), context.getResources().getString(StringRes.xn_inputtext_size),
						Toast.LENGTH_SHORT).show();
				// setText below re-enters this watcher, but the text is then 400 long, so the cap
				// does not fire a second time.
				int tempSelection = Selection.getSelectionEnd(s);
				String tempStr = s.toString().substring(0, 400);
				inputEdit.setText(tempStr);
				Editable stext = inputEdit.getText();
				// Pasting 405 characters with the cursor at the end gives a selection of 405,
				// which is clamped to the new length of 400.
				Selection.setSelection(stext, tempSelection > stext.length() ? stext.length() : tempSelection);
			}

			// Non-empty text shows send in place of plus; this runs on every edit, including the
			// truncating setText.
			if (s.length() != 0) {
				sendButton.setVisibility(View.VISIBLE);
				plusButton.setVisibility(View.INVISIBLE);
			} else {
				sendButton.setVisibility(View.INVISIBLE);
				plusButton.setVisibility(View.VISIBLE);
			}
		}
	};
	int faceShown = 0;// 0：未显示；1：显示
	int plusShown = 0;// 0：未显示；1：显示
	/**
	 * 0 means the text box is shown, 1 means the record button is shown; only the voice button and
	 * restoreInputState set it to 1.
	 */
	private int voiceMode = 0;

	public FaceRelativeLayout(Context context) {
		super(context);
		this.context = context;
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public FaceRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * Read by buildFunctions, so it only takes effect on the next loadData.
	 */
	public void setModel(int m) {
		this.model = m;
	}

	// 外部接口，设定数据，在loadData()之前调用
	public void setChatData(EvaluationConfig cdata) {
		this.chatData = cdata;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

	}

	/**
	 * Requires the layout's children to exist, since initViews looks them up by id and calls
	 * methods on them directly.
	 */
	public void loadData() {
		this.emojiGroups = FaceManager.getInstance().faceGroups;

		// 设定Grid Item
		if (chatData != null && chatData.sessionConfig != null) {
			functions = buildFunctions(chatData.sessionConfig.functionSettings);
		} else {
			functions = buildFunctions(null);
		}

		// 1 to 3 functions give 3 columns and 3 cells, 4 give 4 and 4, 5 to 8 give 4 columns and 8
		// cells. Above 8 no branch runs, so columns and itemCount keep earlier values, 0 on a
		// first call, and nothing is padded.
		if (functions.size() <= 3) {
			this.columns = 3;
			this.itemCount = 3;
		} else if (functions.size() == 4) {
			this.columns = 4;
			this.itemCount = 4;
		}

		if (functions.size() > 4 && functions.size() <= 8) {
			this.columns = 4;
			this.itemCount = 8;
		}

		// Pads with blank routes up to itemCount, using the cell index as type. With 5 functions,
		// itemCount is 8, so blanks of type 5, 6 and 7 are added. When routes came from the
		// session config, these blanks go into that same list.
		for (int i = 0; i < itemCount; i++) {
			Route sessionInfo = new Route();
			if (i >= functions.size()) {
				sessionInfo.priority = 0;
				sessionInfo.label = "";
				sessionInfo.type = i;
				functions.add(sessionInfo);
			}

		}

		pageItemLists = new ArrayList<List<Route>>();
		pageItemLists.add(functions);
		initViews();
	}

	// 构建功能按钮列表；routes 非空时直接返回 routes
	public List<Route> buildFunctions(List<Route> routes) {
		// Builds image, camera and video entries, then the model-specific ones. With model 0 that
		// is 4 entries, giving 4 columns in loadData; with model 1 it is 8, giving two rows of 4.
		List<Route> result = new ArrayList<Route>();
		try {

			Resources resource = context.getResources();

			Route sessionInfo = new Route();
			sessionInfo.type = 0;
			sessionInfo.label = resource.getString(StringRes.xnchatui_function_name_image);
			sessionInfo.targetClass = ShowAlbumActivity.class;
			sessionInfo.priority = DrawableRes.chat_photo_style;
			result.add(sessionInfo);

			sessionInfo = new Route();
			sessionInfo.type = 1;
			sessionInfo.label = resource.getString(StringRes.xnchatui_function_name_camera);
			sessionInfo.targetClass = ShowCameraActivity.class;
			sessionInfo.priority = DrawableRes.chat_camera_style;
			result.add(sessionInfo);

			sessionInfo = new Route();
			sessionInfo.type = 7;
			sessionInfo.label = resource.getString(StringRes.xnchatui_function_name_video);
			sessionInfo.targetClass = RecordVideoActivity.class;
			sessionInfo.priority = DrawableRes.chat_camera_style;
			result.add(sessionInfo);

			// A model other than 0 or 1 adds nothing here, leaving only the three media entries.
			switch (model) {
				case 0:
					sessionInfo = new Route();
					sessionInfo.type = 2;
					sessionInfo.label = resource.getString(StringRes.xnchatui_function_name_evaluation);
					sessionInfo.targetClass = ValuationActivity.class;
					sessionInfo.priority = DrawableRes.chat_summary_style;
					result.add(sessionInfo);
					break;
				case 1:
					sessionInfo = new Route();
					sessionInfo.type = 2;
					sessionInfo.label = resource.getString(StringRes.xnchatui_function_name_phrase);
					sessionInfo.targetClass = null;
					sessionInfo.priority = DrawableRes.chat_phrase_style;
					result.add(sessionInfo);

					sessionInfo = new Route();
					sessionInfo.type = 3;
					sessionInfo.label = resource.getString(StringRes.xnchatui_function_name_invite_evaluation);
					sessionInfo.targetClass = null;
					sessionInfo.priority = DrawableRes.chat_summary_style;
					result.add(sessionInfo);

					sessionInfo = new Route();
					sessionInfo.type = 4;
					sessionInfo.label = resource.getString(StringRes.xnchatui_function_name_blacklist);
					sessionInfo.targetClass = null;
					sessionInfo.priority = DrawableRes.chat_blacklist_style;
					result.add(sessionInfo);

					sessionInfo = new Route();
					sessionInfo.type = 5;
					sessionInfo.label = resource.getString(StringRes.xnchatui_function_name_consultation_sum);
					sessionInfo.targetClass = null;
					sessionInfo.priority = DrawableRes.chat_conclusion_style;
					result.add(sessionInfo);

					sessionInfo = new Route();
					sessionInfo.type = 6;
					sessionInfo.label = resource.getString(StringRes.xnchatui_function_name_transfer);
					sessionInfo.targetClass = null;
					sessionInfo.priority = DrawableRes.chat_transfer_style;
					result.add(sessionInfo);
					break;
			}

		} catch (Exception e) {
			// A resource lookup failure keeps whatever entries were already added before it.
			e.printStackTrace();
		}

		// A non-empty routes list replaces the built list outright, whatever the model; null or
		// empty keeps the built defaults.
		if (routes != null && routes.size() != 0) {
			if (model == 0) {
				result = routes;
			} else {
				result = routes;
			}
		}
		return result;
	}

	private void initViews() {

		// Dialog button labels are loaded once here and reused by onClick.
		confirmText = getResources().getString(StringRes.xn_confirm);
		cancelText = getResources().getString(StringRes.xn_cancel);

		inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

		this.viewPager = (MyViewPager) findViewById(IdRes.vp_contains);
		inputEdit = (EditText) findViewById(IdRes.et_sendmessage);
		recordButton = (Button) findViewById(IdRes.btn_record);
		this.voiceButton = (ImageButton) findViewById(IdRes.btn_voice);
		voiceButton.setOnClickListener(this);
		this.dotsContainer = (LinearLayout) findViewById(IdRes.iv_image);

		// 为你输入框设置点击监听，当用户点击输入框，输入面板就该隐藏了
		inputEdit.setOnClickListener(this);
		this.faceButton = (ImageButton) findViewById(IdRes.btn_face);
		faceButton.setOnClickListener(this);
		this.facePanel = (RelativeLayout) findViewById(IdRes.ll_facechoose);

		this.plusButton = (ImageButton) findViewById(IdRes.btn_plus);
		plusButton.setOnClickListener(this);

		sendButton = (Button) findViewById(IdRes.btn_send);
		sendButton.setOnClickListener(this);

		inputEdit.addTextChangedListener(textWatcher);

		// Focusing the text box closes the panel and restores the emoji icon; faceShown and
		// plusShown are left unchanged.
		inputEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (facePanel.getVisibility() == View.VISIBLE) {
						facePanel.setVisibility(View.GONE);
						faceButton.setBackgroundResource(DrawableRes.emo);
					}
				}
			}
		});

		// Must run after the views above are found, because it writes to inputEdit and toggles the
		// buttons.
		restoreInputState();
	}

	public void refreshFunctionAdapters() {
		// Adapters exist only after the plus panel has been opened once through
		// buildFunctionPages.
		if (functionAdapters == null || functionAdapters.size() == 0) {
			return;
		}
		for (FunctionListAdapter functionListAdapter : functionAdapters) {
			functionListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns whether the panel was visible and has now been hidden, so a caller can tell if
	 * anything closed.
	 */
	public boolean hideFacePanel() {
		if (this.facePanel.getVisibility() == View.VISIBLE) {
			facePanel.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		ConfirmDialog dialog;
		// Without a current session every click is ignored; a session state of -1 shows the
		// contact dialog instead of acting.
		EvaluationConfig curChatData = ChatManager.getInstance().getCurrentSession();
		if (curChatData == null)
			return;

		if (curChatData.sessionState == -1) {
			dialog = new ConfirmDialog(context, StyleRes.XNDialog,
					context.getResources().getString(StringRes.xn_contact_provider), confirmText, cancelText, null);
			dialog.show();
			return;
		}

		// Reset first so that only a send with the panel hidden leaves it set.
		sendPending = false;
		// Rebuilds emoji pages, dots and the pager on every tap, so the panel always opens on the
		// first emoji group.
		if (v.getId() == IdRes.btn_face) {
			this.buildFacePages();
			this.buildDots();
			this.setupFacePager();
			voiceMode = 0;

			// If the plus panel is open, this switches the same panel to emoji and clears
			// plusShown. Otherwise a second tap while the panel is visible closes it and brings
			// back the keyboard.
			if (plusShown == 0) {
				if (faceShown == 1) {
					if (facePanel.getVisibility() == View.VISIBLE) {
						faceButton.setBackgroundResource(DrawableRes.emo);
						recordButton.setVisibility(View.INVISIBLE);
						voiceButton.setBackgroundResource(DrawableRes.btnvoice1);
						inputEdit.setVisibility(View.VISIBLE);
						inputEdit.requestFocus();
						inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						facePanel.setVisibility(View.GONE);
					} else {
						faceShown = 1;
						inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						faceButton.setBackgroundResource(DrawableRes.key1);
						recordButton.setVisibility(View.INVISIBLE);
						voiceButton.setBackgroundResource(DrawableRes.btnvoice1);
						inputEdit.setVisibility(View.VISIBLE);
						// The panel becomes visible 100 ms after the keyboard hide request is
						// issued, not at the same moment.
						facePanel.postDelayed(new Runnable() {
							public void run() {
								facePanel.setVisibility(View.VISIBLE);
							}
						}, 100);

					}
				} else {
					faceShown = 1;
					inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					faceButton.setBackgroundResource(DrawableRes.key1);
					recordButton.setVisibility(View.INVISIBLE);
					voiceButton.setBackgroundResource(DrawableRes.btnvoice1);
					inputEdit.setVisibility(View.VISIBLE);
					facePanel.postDelayed(new Runnable() {
						public void run() {
							facePanel.setVisibility(View.VISIBLE);
						}
					}, 100);
				}
			} else {
				// faceShown is not set here, so after switching from plus both flags are 0 and the
				// next emoji tap goes to the first-time branch.
				plusShown = 0;
				inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				faceButton.setBackgroundResource(DrawableRes.key1);
				recordButton.setVisibility(View.INVISIBLE);
				voiceButton.setBackgroundResource(DrawableRes.btnvoice1);
				inputEdit.setVisibility(View.VISIBLE);
				facePanel.postDelayed(new Runnable() {
					public void run() {
						facePanel.setVisibility(View.VISIBLE);
					}
				}, 100);
			}

		} else if (v.getId() == IdRes.et_sendmessage) {
			// Tapping the text box hides the panel and resets the emoji and voice icons to their
			// text-mode images.
			if (facePanel.getVisibility() == View.VISIBLE) {
				facePanel.setVisibility(View.GONE);
			}
			faceButton.setBackgroundResource(DrawableRes.emo);
			recordButton.setVisibility(View.INVISIBLE);
			inputEdit.setVisibility(View.VISIBLE);
			voiceButton.setBackgroundResource(DrawableRes.btnvoice1);

		} else if (v.getId() == IdRes.btn_plus) {
			// Same pattern as the emoji branch, but the pages come from pageItemLists, and the
			// emoji icon is reset before any decision.
			this.buildFunctionPages();
			this.buildDots();
			this.setupPlusPager();
			faceButton.setBackgroundResource(DrawableRes.emo);
			voiceMode = 0;

			if (faceShown == 0) {
				if (plusShown == 1) {
					// A second plus tap opens the panel if it was hidden, or else hides it and
					// brings back the keyboard.
					if (facePanel.getVisibility() == View.GONE) {
						plusShown = 1;
						recordButton.setVisibility(View.INVISIBLE);
						inputEdit.setVisibility(View.VISIBLE);
						voiceButton.setBackgroundResource(DrawableRes.btnvoice1);
						inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
						facePanel.postDelayed(new Runnable() {
							public void run() {
								facePanel.setVisibility(View.VISIBLE);
							}
						}, 100);

					} else {
						recordButton.setVisibility(View.INVISIBLE);
						inputEdit.setVisibility(View.VISIBLE);
						voiceButton.setBackgroundResource(DrawableRes.btnvoice1);
						inputEdit.requestFocus();
						inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
						facePanel.setVisibility(View.GONE);
					}
				} else {
					plusShown = 1;
					recordButton.setVisibility(View.INVISIBLE);
					inputEdit.setVisibility(View.VISIBLE);
					voiceButton.setBackgroundResource(DrawableRes.btnvoice1);
					inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
					facePanel.postDelayed(new Runnable() {
						public void run() {
							facePanel.setVisibility(View.VISIBLE);
						}
					}, 100);
				}
			} else {
				// Switching from emoji clears faceShown only; plusShown stays 0 until the next
				// plus tap.
				faceShown = 0;
				inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				recordButton.setVisibility(View.INVISIBLE);
				inputEdit.setVisibility(View.VISIBLE);
				voiceButton.setBackgroundResource(DrawableRes.btnvoice1);
				facePanel.postDelayed(new Runnable() {
					public void run() {
						facePanel.setVisibility(View.VISIBLE);
					}
				}, 100);
			}

		} else if (v.getId() == IdRes.btn_voice) {
			// Toggles between the record button with keyboard and panel hidden, and the text box
			// with the keyboard requested again.
			if (voiceMode == 0) {
				recordButton.setVisibility(View.VISIBLE);
				inputEdit.setVisibility(View.GONE);
				voiceButton.setBackgroundResource(DrawableRes.key1);
				faceButton.setBackgroundResource(DrawableRes.emo);
				inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				facePanel.setVisibility(View.GONE);
				voiceMode = 1;
			} else if (voiceMode == 1) {
				recordButton.setVisibility(View.INVISIBLE);
				inputEdit.setVisibility(View.VISIBLE);
				inputEdit.requestFocus();
				inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				voiceButton.setBackgroundResource(DrawableRes.btnvoice1);
				faceButton.setBackgroundResource(DrawableRes.emo);
				voiceMode = 0;
			}

		} else if (v.getId() == IdRes.btn_send) {
			// The input is sent only if it is non-blank after trimming; it is cleared afterwards
			// in both cases.
			if (facePanel.getVisibility() == View.GONE) {
				sendPending = true;
			}
			plusButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.INVISIBLE);

			String content = inputEdit.getText().toString();

			if (content.trim().length() != 0) {

				Setting setting = new Setting();
				setting.name = content;
				setting.type = 12;
				setting.value = "0x000000";
				setting.enabled = false;
				setting.visible = false;
				setting.required = false;

				// The untrimmed text goes to the current session id as the name of a Setting built
				// with these fixed values.
				MessageSender.getInstance().setUserListener(ChatManager.getInstance().getCurrentSessionId(), setting);

				ChatActivity.closeTips4();
			} else {

				Toast.makeText(context, context.getResources().getString(StringRes.xn_toast_errorinput),
						Toast.LENGTH_SHORT).show();
			}
			inputEdit.setText("");
		}

	}

	private ImageButton voiceButton;

	/**
	 * Session sessionType 1 restores the saved title as text with face spans and shows send; 2
	 * restores voice mode. Any other value changes nothing.
	 */
	public void restoreInputState() {
		if (ChatManager.getInstance() == null) {
			return;
		}
		if (ChatManager.getInstance().getCurrentSession() == null) {
			return;
		}
		int state = ChatManager.getInstance().getCurrentSession().sessionType;
		if (state == 1) {// 有文字输入
			String text = ChatManager.getInstance().getCurrentSession().title;

			// A blank saved draft is skipped, which also keeps the state 2 check below from
			// running.
			if (text == null || text.trim().length() == 0) {
				return;
			}
			SpannableString spannableString = FaceManager.getInstance().getFaceSpannable(context, text);
			inputEdit.setText(spannableString);
			plusButton.setVisibility(View.INVISIBLE);
			sendButton.setVisibility(View.VISIBLE);
		}
		// In voice mode the saved text is not put back; only the record button is shown.
		if (state == 2) {
			voiceMode = 1;
			recordButton.setVisibility(View.VISIBLE);
			this.inputEdit.setVisibility(View.GONE);
			this.voiceButton.setBackgroundResource(DrawableRes.key1);
			if (inputMethodManager != null) {
				inputMethodManager.hideSoftInputFromWindow(inputEdit.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			this.facePanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs a current session. The text is saved in every case, and the type is 1 when the send
	 * button is visible, otherwise 0.
	 */
	public void saveInputState() {

		if (sendButton.getVisibility() == View.VISIBLE) {// 有文字输入
			ChatManager.getInstance().getCurrentSession().sessionType = 1;
			ChatManager.getInstance().getCurrentSession().title = inputEdit.getText().toString();
		} else {
			// 无任何输入
			ChatManager.getInstance().getCurrentSession().sessionType = 0;
			ChatManager.getInstance().getCurrentSession().title = inputEdit.getText().toString();
		}
		// Voice mode overrides the text type, so a draft typed before switching to voice is saved
		// with type 2.
		if (voiceMode == 1) {
			ChatManager.getInstance().getCurrentSession().sessionType = 2;
		}
	}

	/**
	 * 100 sets the emoji height of 138 dp. 200 sets 230 dp when itemCount exceeds 4 and 126 dp
	 * when it is below 4; at exactly 4 the previous height is kept.
	 */
	public void setPanelHeight(int which) {
		ViewGroup.LayoutParams layoutParams = facePanel.getLayoutParams();
		if (which == 200) {// 功能按钮
			if (itemCount > 4) {
				layoutParams.height = DensityUtil.dpToPx(context, 230);
				facePanel.setLayoutParams(layoutParams);
			}
			if (itemCount < 4) {
				layoutParams.height = DensityUtil.dpToPx(context, 126);
				facePanel.setLayoutParams(layoutParams);
			}
		}
		if (which == 100) {// 表情
			layoutParams.height = DensityUtil.dpToPx(context, 138);
			facePanel.setLayoutParams(layoutParams);
		}

	}

	public void buildFacePages() {

		setPanelHeight(100);
		// Starts from a fresh list, so face and function pages never mix in the shared pager.
		this.pageViews = new ArrayList<View>();

		// Blank sentinel page; the pager listener bounces off it onto the first real page.
		View nullView1 = new View(context);
		// 设置透明背景
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);

		faceAdapters = new ArrayList<FaceListAdapter>();
		// One page per entry of emojiGroups. With 4 groups there are pages for groups 0 to 3,
		// plus the two blank end views.
		for (int i = 0; i < emojiGroups.size(); i++) {
			GridView view = new GridView(context);

			FaceListAdapter adapter = new FaceListAdapter(context, emojiGroups.get(i));

			view.setAdapter(adapter);
			faceAdapters.add(adapter);

			view.setOnItemClickListener(this);
			view.requestFocus();
			view.setNumColumns(7);

			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(2);
			view.setVerticalSpacing(12);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(0, 14, 10, 0);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}

		View nullView2 = new View(context);
		// 设置透明背景
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}

	/**
	 * Every dot gets 10 px margins on each side and an 8 by 8 size; the dots for the two blank
	 * pages stay in the list but are hidden.
	 */
	public void buildDots() {
		this.dots = new ArrayList<ImageView>();
		this.dotsContainer.removeAllViews();
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView iv = new ImageView(context);

			LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mLayoutParams.leftMargin = 10;
			mLayoutParams.rightMargin = 10;
			mLayoutParams.width = 8;
			mLayoutParams.height = 8;
			dotsContainer.addView(iv, mLayoutParams);
			// 点
			if (i == 0 || i == (pageViews.size() - 1)) {
				iv.setVisibility(View.GONE);
			}
			dots.add(iv);

		}
	}

	/**
	 * Starts on position 1, the first real page; currentPage is set to 0 after setCurrentItem
	 * because the listener is attached only afterwards.
	 */
	private void setupPlusPager() {
		viewPager.setAdapter(new PageListAdapter(pageViews));
		viewPager.setCurrentItem(1);
		currentPage = 0;
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// With 4 groups, pageViews has 6 entries. Selecting 5 sets currentPage to 4 and
				// jumps to position 4, which selects again and sets currentPage to 3. Selecting 0
				// jumps to 1, giving currentPage 0.
				currentPage = arg0 - 1;
				if (arg0 == dots.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						viewPager.setCurrentItem(arg0 + 1);
					} else {
						viewPager.setCurrentItem(currentPage);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	/**
	 * Same layout and blank-page bouncing as setupPlusPager, applied to the emoji pages so
	 * currentPage stays a valid faceAdapters index.
	 */
	private void setupFacePager() {
		viewPager.setAdapter(new PageListAdapter(pageViews));
		viewPager.setCurrentItem(1);
		currentPage = 0;
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				currentPage = arg0 - 1;
				if (arg0 == dots.size() - 1 || arg0 == 0) {
					if (arg0 == 0) {
						viewPager.setCurrentItem(arg0 + 1);
					} else {
						viewPager.setCurrentItem(currentPage);
					}
				}

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

	}

	public void buildFunctionPages() {

		// Sets the panel height from itemCount before building the single function grid with the
		// column count chosen in loadData.
		setPanelHeight(200);
		this.pageViews = new ArrayList<View>();

		View nullView1 = new View(context);
		// 设置透明背景
		nullView1.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView1);

		this.functionAdapters = new ArrayList<FunctionListAdapter>();
		// No item click listener is set on these grids, so onItemClick only receives taps from
		// emoji grids.
		for (int i = 0; i < pageItemLists.size(); i++) {
			GridView view = new GridView(context);

			FunctionListAdapter adapter = new FunctionListAdapter(context, pageItemLists.get(i));
			view.setAdapter(adapter);

			view.requestFocus();
			functionAdapters.add(adapter);
			view.setNumColumns(columns);

			view.setHorizontalSpacing(0);
			view.setVerticalSpacing(0);

			view.setBackgroundColor(Color.rgb(220, 220, 220));
			view.setCacheColorHint(0);

			view.setPadding(1, 0, 1, 1);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.TOP);
			pageViews.add(view);
		}

		View nullView2 = new View(context);
		// 设置透明背景
		nullView2.setBackgroundColor(Color.TRANSPARENT);
		pageViews.add(nullView2);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// currentPage picks the group adapter for the visible emoji page, as kept up to date by
		// the pager listener.
		FaceListAdapter adapter = faceAdapters.get(currentPage);
		SessionInfo entity = (SessionInfo) adapter.getItem(position);
		// The delete icon removes a whole face code when the cursor follows "]" or "] ", otherwise
		// one character.
		if (entity.getState() == DrawableRes.face_del_icon) {
			int selection = inputEdit.getSelectionStart();
			String text = inputEdit.getText().toString();
			if (selection > 0) {
				// A face's code goes in one tap, with the space appended after it.
				int end = text.startsWith("] ", selection - 2) ? selection - 1 : selection;
				String tempStr = end > 1 ? text.substring(end - 1, end) : "";
				// With text "ab[x] " and the cursor at 6, end becomes 5, tempStr is "]", and the
				// "[" is found at 2, so delete(2, 6) removes "[x] ".
				int endIndex = text.lastIndexOf("[", end - 1);
				if ("]".equals(tempStr) && endIndex >= 0) {
					inputEdit.getText().delete(endIndex, selection);
					return;
				}
				inputEdit.getText().delete(selection - 1, selection);
			}
		}
		// Any entry with a name, the delete entry included, appends its face span followed by one
		// space at the end of the text.
		if (!TextUtils.isEmpty(entity.getName())) {
			SpannableString spannableString = FaceManager.getInstance().getFaceSpannable(getContext(),
					entity.getState(), entity.getName());
			inputEdit.append(spannableString);
			inputEdit.append(" ");
		}

	}

}
