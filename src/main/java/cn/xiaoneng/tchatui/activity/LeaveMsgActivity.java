/*
 * Shows a leave-a-message form whose fields, required flags and visibility come from the current
 * session's config, and submits the entries as a LeaveMsgInfo. onCreate first hides all four
 * inputs, then fillFields turns on the configured ones and sets the required flags that the submit
 * handler reads later. On submit the fields are trimmed and checked in a fixed order; the first
 * failure shows a toast. Otherwise the info, plus page title and URL when both exist, goes to
 * MessageSender for the current session and a non-cancelable loading dialog opens. A text watcher
 * strips disallowed characters from the message as it is typed.
 */
package cn.xiaoneng.tchatui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.core.message.LeaveMsgInfo;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.chatlistener.EvaluationConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class LeaveMsgActivity extends Activity {

    /**
     * Points at the most recently created instance, assigned in onCreate; it is public and static,
     * so other classes can reach it.
     */
    public static LeaveMsgActivity leaveMsgActivity;

    private RelativeLayout backLayout;
    private TextView finishButton;//留言提交按钮

    private EditText messageEdit;//留言内容
    private EditText nameEdit;//名称
    private EditText phoneEdit;//电话
    private EditText emailEdit;//邮箱

    private RelativeLayout rootLayout;

    //必填标志
    boolean contentRequired = false;
    boolean nameRequired = false;
    boolean phoneRequired = false;
    boolean emailRequired = false;

    /**
     * Shared by showToast and the text watcher; each use replaces it with a new Toast instead of
     * updating the previous one.
     */
    private Toast toast;

    private InputMethodManager inputMethodManager;//隐藏输入法

    private WindowManager windowManager;//获取屏幕高度
    /**
     * Read once in onCreate from the default display, in pixels; half of it is the vertical offset
     * for every toast this activity shows.
     */
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.xn_activity_leavemsgpage);
        leaveMsgActivity = this;

        backLayout = (RelativeLayout) findViewById(AppResources.IdRes.sdt_chat_back);
        rootLayout = (RelativeLayout) findViewById(AppResources.IdRes.re_father);
        finishButton = (TextView) findViewById(AppResources.IdRes.sdk_leave_finish);

        messageEdit = (EditText) findViewById(AppResources.IdRes.tv_leavemsg);
        nameEdit = (EditText) findViewById(AppResources.IdRes.tv_name);
        phoneEdit = (EditText) findViewById(AppResources.IdRes.tv_phone);
        emailEdit = (EditText) findViewById(AppResources.IdRes.tv_email);

        //默认全部不显示
        messageEdit.setVisibility(View.GONE);
        nameEdit.setVisibility(View.GONE);
        phoneEdit.setVisibility(View.GONE);
        emailEdit.setVisibility(View.GONE);

        // Only the message field is filtered; name, phone and email accept any characters.
        messageEdit.addTextChangedListener(textWatcher);

        // ADJUST_PAN pans the window so the focused input stays visible above the keyboard,
        // instead of resizing the layout.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        emailEdit.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        screenHeight = windowManager.getDefaultDisplay().getHeight();

        EvaluationConfig config = ChatManager.getInstance().getCurrentSession();
        // Must run after the inputs are set to GONE above, because fillFields can only make fields
        // visible; a field the config does not mention stays hidden and optional.
        fillFields(config);

        // Tapping empty space in the root layout hides the soft keyboard.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String name = nameEdit.getText().toString().trim();
                    String message = messageEdit.getText().toString().trim();
                    // Phone is trimmed like the other fields, so leading or trailing spaces are
                    // ignored.
                    String phone = phoneEdit.getText().toString().trim();
                    String email = emailEdit.getText().toString().trim();

                    // Only the first failing check shows a toast, in this order: empty message,
                    // name, phone, email, then phone format, then email format. Format checks
                    // apply only to required fields, so an optional phone such as "123" is
                    // submitted as typed.
                    if (contentRequired && TextUtils.isEmpty(message)) {
                        showToast(getResources().getString(AppResources.StringRes.xn_tt_leavemsgtip_content));
                    } else if (nameRequired && TextUtils.isEmpty(name)) {
                        showToast(getResources().getString(AppResources.StringRes.xn_tt_leavemsgtip_name));
                    } else if (phoneRequired && TextUtils.isEmpty(phone)) {
                        showToast(getResources().getString(AppResources.StringRes.xn_tt_leavemsgtip_phone));
                    } else if (emailRequired && TextUtils.isEmpty(email)) {
                        showToast(getResources().getString(AppResources.StringRes.xn_tt_leavemsgtip_email));
                    } else if (phoneRequired && !TextUtils.isEmpty(phone) && !isValidPhone(phone)) {
                        showToast(getResources().getString(AppResources.StringRes.xn_tt_leavemsgtip_truephone));
                    } else if (emailRequired && !TextUtils.isEmpty(email) && !isValidEmail(email)) {
                        showToast(getResources().getString(AppResources.StringRes.xn_tt_leavemsgtip_trueemail));
                    } else {
                        // Hidden fields are still read, so they contribute their trimmed text,
                        // normally empty.
                        LeaveMsgInfo leaveMsgInfo = new LeaveMsgInfo();
                        leaveMsgInfo.name = name;
                        leaveMsgInfo.tel = phone;
                        leaveMsgInfo.email = email;
                        leaveMsgInfo.content = message;
                        EvaluationConfig config = null;
                        if (ChatManager.getInstance() != null) {
                            config = ChatManager.getInstance().getCurrentSession();
                        }
                        // Adds the parent page title and URL only when a config with page info
                        // exists.
                        fillExtras(config, leaveMsgInfo);

                        // Hands the info to MessageSender under the current session id; the
                        // activity does not finish here.
                        MessageSender.getInstance().setMessageListener(ChatManager.getInstance().getCurrentSessionId(), leaveMsgInfo);

                        // Kept in the public static field so the dialog can be reached after this
                        // listener returns.
                        createLoadingDialog = createLoadingDialog(LeaveMsgActivity.this, "正在留言...");
                        createLoadingDialog.show();
                    }

                } catch (Exception e) {
                    // Any exception during validation or sending is only printed, so the form
                    // stays open with no toast.
                    e.printStackTrace();
                }
            }
        });


        MessageSender.getInstance().setUserLevel(ChatManager.getInstance().getCurrentSessionId(), 22);
    }

    /**
     * 动态添加字段
     *
     * @param config 配置信息
     */
    private void fillFields(EvaluationConfig config) {
        // A null config or an empty list returns at once, leaving all four inputs hidden and
        // optional.
        if (config == null || config.leaveWords == null || config.leaveWords.size() == 0) {
            return;
        }

        for (int i = 0; i < config.leaveWords.size(); i++) {
            // Titles are matched by exact string, and entries with other titles are ignored. If a
            // title repeats, the last entry's required flag wins, while visibility, once switched
            // on, stays on.
            if ("留言".equals(config.leaveWords.get(i).title)) {
                contentRequired = isRequired(config.leaveWords.get(i).required);
                setFieldVisibility(messageEdit, config.leaveWords.get(i).required, config.leaveWords.get(i).show);
            } else if ("姓名".equals(config.leaveWords.get(i).title)) {
                nameRequired = isRequired(config.leaveWords.get(i).required);
                setFieldVisibility(nameEdit, config.leaveWords.get(i).required, config.leaveWords.get(i).show);
            } else if ("电话".equals(config.leaveWords.get(i).title)) {
                phoneRequired = isRequired(config.leaveWords.get(i).required);
                setFieldVisibility(phoneEdit, config.leaveWords.get(i).required, config.leaveWords.get(i).show);
            } else if ("邮箱".equals(config.leaveWords.get(i).title)) {
                emailRequired = isRequired(config.leaveWords.get(i).required);
                setFieldVisibility(emailEdit, config.leaveWords.get(i).required, config.leaveWords.get(i).show);
            }
        }
    }


    /**
     * 设置某个字段的显示隐藏。必填或需显示的字段显示
     *
     * @param field    字段对应的控件
     * @param required 是否必填：1-必填
     * @param isShow   是否显示：0-不显示，1-显示
     */
    private void setFieldVisibility(EditText field, int required, int isShow) {

        if (field == null) {
            return;
        }

        // Visibility is only switched on here, never back to GONE. For example, required=0 and
        // show=1 shows an optional field, while required=0 and show=0 leaves the field as it was.
        if (required == 1 || isShow == 1) {
            field.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String content) {
        toast = Toast.makeText(getApplicationContext(),
                content,
                Toast.LENGTH_SHORT);
        // TOP gravity with a y offset of half the screen height places the toast near mid-screen,
        // e.g. 960 px down on a 1920 px display.
        toast.setGravity(Gravity.TOP, 0, screenHeight / 2);
        toast.show();
    }

    /**
     * 页面追加信息填充
     */
    private void fillExtras(EvaluationConfig config, LeaveMsgInfo info) {
        // Title and URL are copied only as a pair: both must be non-null and non-blank after
        // trimming, otherwise neither is set. The stored values keep their original whitespace.
        if (config == null || config.pageInfo == null) return;
        if (config.pageInfo.getPageTitle() != null && config.pageInfo.getPageTitle().trim().length() != 0) {
            if (config.pageInfo.getPageUrl() != null && config.pageInfo.getPageUrl().trim().length() != 0) {
                info.parentPageTitle = config.pageInfo.getPageTitle();
                info.parentPageUrl = config.pageInfo.getPageUrl();
            }
        }
    }

    /**
     * Holds the most recent dialog created on submit; Java keeps fields and methods apart, so it
     * can share the method's name.
     */
    public static Dialog createLoadingDialog;

    public Dialog createLoadingDialog(Context context, String msg) {

        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's XML layout params are not applied; only the
        // inner layout is used below.
        View v = inflater.inflate(AppResources.LayoutRes.xn_activity_my_pg_bar, null);

        // This inner LinearLayout, not the inflated root, becomes the dialog's content, sized
        // FILL_PARENT in both directions.
        LinearLayout layout = (LinearLayout) v.findViewById(AppResources.IdRes.xn_pb_login);

        ImageView spaceshipImage = (ImageView) v.findViewById(AppResources.IdRes.sdk_img);
        TextView tipTextView = (TextView) v.findViewById(AppResources.IdRes.sdktipTextView);

        Animation loadingAnimation = AnimationUtils.loadAnimation(context,
                AppResources.AnimRes.sdk_loading_animation);

        // The animation is started before the dialog is shown, so it is already running when the
        // dialog appears.
        spaceshipImage.startAnimation(loadingAnimation);
        tipTextView.setText(msg);

        Dialog loadingDialog = new Dialog(context, AppResources.StyleRes.xn_activity_my_pg_bar);
        // Not cancelable, so the back key and outside taps do not dismiss it; it has to be
        // dismissed in code.
        loadingDialog.setCancelable(false);
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        return loadingDialog;

    }

    /**
     * 是否为合法的手机号码
     *
     * @param phone 需要判定的手机号码
     */
    private boolean isValidPhone(String phone) {
        // Accepts exactly 11 digits starting with 1 and a second digit from 3 to 9, e.g.
        // 13812345678 and 14612345678 pass.
        return phone.matches("[1][3-9]\\d{9}");
    }

    private boolean isValidEmail(String email) {
        return email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    }

    /**
     * 过滤掉表情
     *
     * @throws PatternSyntaxException
     */
    private String filterText(String str) throws PatternSyntaxException {
        // A negated class, so every character outside it is removed. It keeps ASCII letters and
        // digits, CJK ideographs U+4E00 to U+9FA5, whitespace, '*', space and the listed
        // punctuation. An emoji is two surrogate chars outside the class, so "hi" followed by an
        // emoji becomes "hi".
        String regEx = "[^a-zA-Z0-9\u4E00-\u9FA5\\s*" +
                " fnrtv，,。？：；‘’！“”—……、]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        return m.replaceAll("");
    }

    //文本变化监听
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Reads the full current text instead of using s, start and count, so every edit
            // re-filters the whole message.
            String editable = messageEdit.getText().toString();
            String str = filterText(editable);
            if (!editable.equals(str)) {
                // setText fires this watcher again, but the filtered text is already clean, so the
                // second pass finds it unchanged and stops. The cursor is then moved to the end,
                // because replacing the text moves it.
                messageEdit.setText(str);
                // 设置新的光标所在位置
                messageEdit.setSelection(str.length());
                // Same mid-screen placement as showToast, with a fixed string resource as the
                // message.
                toast = Toast.makeText(getApplicationContext(),
                        getResources().getString(AppResources.StringRes.xn_tt_leavemsgtip_righttext),
                        Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, screenHeight / 2);
                toast.show();
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Only exactly 1 counts as required; 0, 2 or negative values mean optional.
     */
    private boolean isRequired(int required) {
        return required == 1;
    }

}
