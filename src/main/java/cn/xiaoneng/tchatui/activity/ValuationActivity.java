/*
 * Collects a satisfaction rating from 1 to 5, a solve status of 30, 20 or 10, and optional
 * suggestion text, then sends them as an EvaluationMessage for the current chat session. onCreate
 * first reads the evaluation level and hint from the current session. It then binds views, draws
 * the default choices and adds listeners. initHint comes last because it uses views bound by
 * bindViews. Each row click stores its value in a field and redraws that group, so only one choice
 * per group stays highlighted. Submit marks the session as evaluated, builds the message from the
 * fields, hands it to MessageSender and closes the screen.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.core.message.EvaluationMessage;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.tchatui.chatlistener.EvaluationConfig;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;

public class ValuationActivity extends Activity {

	public RelativeLayout rl_veryunsatisfied, rl_unsatisfied, rl_satisfied, rl_verysatisfied, rl_normal, rl_solved,
			rl_solving, rl_unsolved, rl_top2, rl_solvestatus, rl_valuation;// 评价选项布局

	public Button valuation_submit;// 提交按钮

	public ImageView iv_veryunsatisfied, iv_unsatisfied, iv_normal, iv_satisfied, iv_verysatisfied, iv_solving,
			iv_unsolved,// 图标
			iv_solved;// 解决

	public TextView tv_veryunsatisfied, tv_unsatisfied, tv_normal, tv_satisfied, tv_verysatisfied, tv_solving;// 文字

	private TextView tv_unsolved, tv_solved;// 文字

	public EditText sdk_support2;// 建议输入框

	private InputMethodManager inputMethodManager = null; // 控制软键盘工具类

	/**
	 * The default of 5 is what bindViews draws at start and what gets sent if no satisfaction row
	 * is clicked.
	 */
	int satisfaction = 5; // 满意度 // (1: 非常不满意 2：不满意 3：一般 4: 满意 5：非常满意)

	/**
	 * Only 30, 20 and 10 highlight a row in updateSolveStatus, mapping to the solved, solving and
	 * unsolved rows. The value is sent as problemId.
	 */
	int solveStatus = 30; // 问题解决状态
	/**
	 * Stays 1 when there is no session config. Only 0 changes the layout, in initHint.
	 */
	private int evaluationLevel =1;

	/**
	 * Used as the hint only when loadEvaluationConfig returns early.
	 */
	private String hintText = "建议...";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.xn_activity_valuationpage2);
		loadEvaluationConfig();
		bindViews();
		initHint();
	}

	/**
	 * Either early return keeps the default evaluationLevel and hintText.
	 */
	private void loadEvaluationConfig() {
		if(ChatManager.getInstance() == null){
			return;
		}
		EvaluationConfig config = ChatManager.getInstance().getCurrentSession();
		if(config == null){
			return;
		}
		evaluationLevel = config.evaluationLevel;
		// A config that has a null evaluationHint replaces the default hint with null.
		hintText = config.evaluationHint;
	}

	private void initHint() {
		// With the solve status rows hidden the user cannot change solveStatus, so submit sends
		// the default 30.
		if(evaluationLevel ==0){//evaluationLevel为0时隐藏头部和解决状态
            rl_top2.setVisibility(View.GONE);
            rl_solvestatus.setVisibility(View.GONE);
            
        }
        
        sdk_support2.setHint(hintText);
	}

	private void bindViews() {
		// 相应的文字
		tv_veryunsatisfied = (TextView) findViewById(AppResources.IdRes.tv_veryunsatisfied);
		tv_unsatisfied = (TextView) findViewById(AppResources.IdRes.tv_unsatisfied);
		tv_normal = (TextView) findViewById(AppResources.IdRes.tv_normal);
		tv_satisfied = (TextView) findViewById(AppResources.IdRes.tv_satisfied);
		tv_verysatisfied = (TextView) findViewById(AppResources.IdRes.tv_verysatisfied);
		tv_solving = (TextView) findViewById(AppResources.IdRes.tv_solving);
		tv_unsolved = (TextView) findViewById(AppResources.IdRes.tv_unsolved);
		tv_solved = (TextView) findViewById(AppResources.IdRes.tv_solved);

		// 相应的选择图片
		iv_veryunsatisfied = (ImageView) findViewById(AppResources.IdRes.iv_veryunsatisfied);
		iv_unsatisfied = (ImageView) findViewById(AppResources.IdRes.iv_unsatisfied);
		iv_normal = (ImageView) findViewById(AppResources.IdRes.iv_normal);
		iv_satisfied = (ImageView) findViewById(AppResources.IdRes.iv_satisfied);
		iv_verysatisfied = (ImageView) findViewById(AppResources.IdRes.iv_verysatisfied);
		iv_solving = (ImageView) findViewById(AppResources.IdRes.iv_solving);
		iv_unsolved = (ImageView) findViewById(AppResources.IdRes.iv_unsolved);
		iv_solved = (ImageView) findViewById(AppResources.IdRes.iv_solved);

		// 整行的点击区域
		rl_veryunsatisfied = (RelativeLayout) findViewById(AppResources.IdRes.rl_veryunsatisfied);
		rl_unsatisfied = (RelativeLayout) findViewById(AppResources.IdRes.rl_unsatisfied);
		rl_normal = (RelativeLayout) findViewById(AppResources.IdRes.rl_normal);
		rl_satisfied = (RelativeLayout) findViewById(AppResources.IdRes.rl_satisfied);
		rl_verysatisfied = (RelativeLayout) findViewById(AppResources.IdRes.rl_verysatisfied);
		rl_top2 = (RelativeLayout) findViewById(AppResources.IdRes.rl_top2);
		rl_solvestatus = (RelativeLayout) findViewById(AppResources.IdRes.rl_solvestatus);

		rl_solving = (RelativeLayout) findViewById(AppResources.IdRes.rl_solving);
		rl_unsolved = (RelativeLayout) findViewById(AppResources.IdRes.rl_unsolved);
		rl_solved = (RelativeLayout) findViewById(AppResources.IdRes.rl_solved);
		rl_valuation = (RelativeLayout) findViewById(AppResources.IdRes.rl_valuation);

		// 建议
		sdk_support2 = (EditText) findViewById(AppResources.IdRes.sdk_support2);
		// 提交按钮
		valuation_submit = (Button) findViewById(AppResources.IdRes.valuation_submit);

		// Kept so the background touch listener can close the soft keyboard.
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		// A press or drag on the background hides the soft keyboard. The listener returns false,
		// so the events still reach the layout, and ACTION_UP does nothing.
		rl_valuation.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction()) {
				case MotionEvent.ACTION_DOWN:

					if (arg0.getId() == AppResources.IdRes.rl_valuation) {
						// Both checks are needed: with no focused view, or one without a window
						// token, there is no keyboard window to hide.
						if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
							inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
					break;
				case MotionEvent.ACTION_MOVE:

					if (arg0.getId() == AppResources.IdRes.rl_valuation) {
						if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
							inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
					break;

				case MotionEvent.ACTION_UP:

					if (arg0.getId() == AppResources.IdRes.rl_valuation) {

					}
					break;
				}
				return false;
			}
		});

		// Draws the default satisfaction and solve status before any click, so the screen matches
		// the field values from the start.
		updateSatisfaction(satisfaction);
		updateSolveStatus(solveStatus);
		bindClickListeners();
	}

	/**
	 * Each of the five icons is drawn pressed only when its number matches, and its label is
	 * visible only then. Selecting 4 shows the satisfied icon pressed with its label, while the
	 * other four are unpressed with labels gone. A value outside 1 to 5 leaves all five unpressed.
	 */
	private void updateSatisfaction(int selected) {
		int textColor = getResources().getColor(AppResources.ColorRes.xn_valuation_text);
		if (selected == 5) {
			iv_verysatisfied.setImageResource(AppResources.DrawableRes.verysatisfied_pressed);
			tv_verysatisfied.setVisibility(View.VISIBLE);
			tv_verysatisfied.setTextColor(textColor);
		} else {
			iv_verysatisfied.setImageResource(AppResources.DrawableRes.verysatisfied_unpressed);
			tv_verysatisfied.setVisibility(View.GONE);
		}

		if (selected == 4) {
			iv_satisfied.setImageResource(AppResources.DrawableRes.satisfied_pressed);
			tv_satisfied.setVisibility(View.VISIBLE);
			tv_satisfied.setTextColor(textColor);
		} else {
			iv_satisfied.setImageResource(AppResources.DrawableRes.satisfied_unpressed);
			tv_satisfied.setVisibility(View.GONE);
		}

		if (selected == 3) {
			iv_normal.setImageResource(AppResources.DrawableRes.normal_pressed);
			tv_normal.setVisibility(View.VISIBLE);
			tv_normal.setTextColor(textColor);
		} else {
			iv_normal.setImageResource(AppResources.DrawableRes.normal_unpressed);
			tv_normal.setVisibility(View.GONE);
		}

		if (selected == 2) {
			iv_unsatisfied.setImageResource(AppResources.DrawableRes.unsatisfied_pressed);
			tv_unsatisfied.setVisibility(View.VISIBLE);
			tv_unsatisfied.setTextColor(textColor);
		} else {
			iv_unsatisfied.setImageResource(AppResources.DrawableRes.unsatisfied_unpressed);
			tv_unsatisfied.setVisibility(View.GONE);
		}

		if (selected == 1) {
			iv_veryunsatisfied.setImageResource(AppResources.DrawableRes.veryunsatisfied_pressed);
			tv_veryunsatisfied.setVisibility(View.VISIBLE);
			tv_veryunsatisfied.setTextColor(textColor);
		} else {
			iv_veryunsatisfied.setImageResource(AppResources.DrawableRes.veryunsatisfied_unpressed);
			tv_veryunsatisfied.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike the satisfaction labels, these labels stay visible. An unselected label is turned
	 * gray, not hidden.
	 */
	private void updateSolveStatus(int selected) {
		int textColor = getResources().getColor(AppResources.ColorRes.xn_valuationsolve_text);
		if (selected == 30) {
			iv_solved.setImageResource(AppResources.DrawableRes.btn_pressed);
			tv_solved.setTextColor(textColor);
		} else {
			iv_solved.setImageResource(AppResources.DrawableRes.btn_unpressed);
			tv_solved.setTextColor(getResources().getColor(AppResources.ColorRes.xn_gray));
		}

		if (selected == 20) {
			iv_solving.setImageResource(AppResources.DrawableRes.btn_pressed);
			tv_solving.setTextColor(textColor);
		} else {
			iv_solving.setImageResource(AppResources.DrawableRes.btn_unpressed);
			tv_solving.setTextColor(getResources().getColor(AppResources.ColorRes.xn_gray));
		}

		if (selected == 10) {
			iv_unsolved.setImageResource(AppResources.DrawableRes.btn_pressed);
			tv_unsolved.setTextColor(textColor);
		} else {
			iv_unsolved.setImageResource(AppResources.DrawableRes.btn_unpressed);
			tv_unsolved.setTextColor(getResources().getColor(AppResources.ColorRes.xn_gray));
		}
	}

	private void bindClickListeners() {
		// 修改满意度
		rl_verysatisfied.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				satisfaction = 5;
				updateSatisfaction(satisfaction);
				// Ratings 3 to 5 hide the suggestion box and 1 to 2 show it. Text typed earlier
				// stays in the box and is still sent when the box is hidden.
				sdk_support2.setVisibility(View.GONE);
			}
		});

		rl_satisfied.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				satisfaction = 4;
				updateSatisfaction(satisfaction);
				sdk_support2.setVisibility(View.GONE);

			}
		});

		rl_normal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				satisfaction = 3;
				updateSatisfaction(satisfaction);
				sdk_support2.setVisibility(View.GONE);
			}
		});

		rl_unsatisfied.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				satisfaction = 2;
				updateSatisfaction(satisfaction);
				sdk_support2.setVisibility(View.VISIBLE);
			}
		});

		rl_veryunsatisfied.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				satisfaction = 1;
				updateSatisfaction(satisfaction);
				sdk_support2.setVisibility(View.VISIBLE);

			}
		});

		// 修改已解决未解决
		rl_solved.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				solveStatus = 30;
				updateSolveStatus(solveStatus);
			}
		});

		rl_solving.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				solveStatus = 20;
				updateSolveStatus(solveStatus);
			}
		});

		rl_unsolved.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				solveStatus = 10;
				updateSolveStatus(solveStatus);
			}
		});

		valuation_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This throws when there is no current session, a case that
				// loadEvaluationConfig tolerates. Setting evaluated marks the
				// evaluation as done before the message is sent.
				ChatManager.getInstance().getCurrentSession().evaluated = true;
				EvaluationMessage mEvaluation = new EvaluationMessage();
				// A fixed value. The rating and problemId come straight from the two selection
				// fields.
				mEvaluation.settingType = 53;
				mEvaluation.rating = satisfaction;
				mEvaluation.problemId = solveStatus;
				// Trimmed, so whitespace-only input is sent as an empty string.
				mEvaluation.proposal = sdk_support2.getText().toString().trim();

				// The message is tied to the current session id, and the screen closes right after
				// the hand-off.
				MessageSender.getInstance().setSessionListener(ChatManager.getInstance().getCurrentSessionId(), mEvaluation);
				finish();
			}
		});
	}

}
