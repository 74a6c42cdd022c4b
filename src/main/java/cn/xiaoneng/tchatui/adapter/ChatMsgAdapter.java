/*
 * Feeds a list view with the newest messages of a chat session, showing only the last visibleCount
 * entries of the shared message list and turning each list position into a message index by adding
 * the number of hidden older messages. getMessageType picks one of fourteen row layouts from the
 * message kind, the panel side and the sender id. getView then inflates or recycles a matching
 * holder and fills the avatar, name, send time, body and send status through the bind and load
 * helpers. Voice playback state (one MediaPlayer, the playing path and position, the running
 * animation and its view) is shared by all rows, so starting one clip stops the previous one. The
 * evaluation form keeps its rating, solve choice and typed comment on the SystemMessage and in
 * inputText, and submitting it hands an EvaluationMessage to MessageSender.
 */
package cn.xiaoneng.tchatui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Browser;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.c.util.AppConfig;
import cn.xiaoneng.c.util.DensityUtil;
import cn.xiaoneng.c.util.Md5Util;
import cn.xiaoneng.message.BaseMessage;
import cn.xiaoneng.message.PictureMessage;
import cn.xiaoneng.message.RichTextMessage;
import cn.xiaoneng.message.SystemMessage;
import cn.xiaoneng.message.TextMessage;
import cn.xiaoneng.message.VideoMessage;
import cn.xiaoneng.message.VoiceMessage;
import cn.xiaoneng.core.message.ChatCallback;
import cn.xiaoneng.core.message.ChatParams;
import cn.xiaoneng.core.message.EvaluationMessage;
import cn.xiaoneng.core.message.MessageSender;
import cn.xiaoneng.tchatui.activity.ShowPictureActivity;
import cn.xiaoneng.tchatui.activity.XNExplorerActivity;
import cn.xiaoneng.tchatui.audio.AudioDownloadTask;
import cn.xiaoneng.tchatui.chatlistener.ChatListener;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.chatlistener.EvaluationConfig;
import cn.xiaoneng.tchatui.face.FaceManager;
import cn.xiaoneng.tchatui.image.ImageLoader;
import cn.xiaoneng.tchatui.uiutils.ConfigCache;
import cn.xiaoneng.tchatui.uiview.CustomImageView;
import cn.xiaoneng.tchatui.video.XNVideoPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMsgAdapter extends BaseAdapter {
    /**
     * Full message history, oldest first, taken by reference from chatConfig.messageList in the
     * constructor, so entries appended to that list appear here after a data-set change. It stays
     * null when the adapter is built without a chatConfig, and computeCount then reports 0 rows.
     */
    private List<BaseMessage> messages;

    private Context context;
    private LayoutInflater inflater;

    /**
     * Besides the two documented values, any other side leaves both default avatars at 0, and
     * getMessageType gives -1 for every kind except msgType 5.
     */
    private int side;   //0:客服面板      1：访客面板

    /**
     * Single player shared by all voice rows. playVoice releases it and creates a fresh one for
     * every clip, so at most one clip plays and stopVoice only has to act on this instance.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Set to true only after a clip has actually started in playVoice, and cleared by stopVoice
     * and by the completion listener. bindVoiceClick reads it on every bind to decide whether the
     * row showing the playing clip should restart its animation.
     */
    public boolean isVoicePlaying = false;
    /**
     * Animation and icon view of the clip started last, so stopVoice and the completion listener
     * can reset that bubble even after the user has scrolled to other rows.
     */
    private AnimationDrawable currentAnimation;
    private ImageView currentVoiceView;
    /**
     * Message index, not list position, of the voice row clicked last. Together with
     * isVoicePlaying it decides whether a click on the same row stops playback or starts it again.
     */
    private int playingPosition;

    /**
     * Maps a voice url to the local file written by AudioDownloadTask, so a second click on the
     * same clip plays from disk instead of downloading it again. It lives only as long as this
     * adapter.
     */
    private Map<String, String> downloadedPaths = new HashMap<>();
    /**
     * User details keyed by user id, taken from chatConfig.usersById. getView looks up every row's
     * sender here before binding, so a non-null chatConfig is a precondition for showing any row.
     */
    private Map<String, ChatCallback> userInfoMap = null;
    /**
     * Visitor id mapped to the preset avatar address built by AppConfig.getVisitorSourceAddress.
     * Each visitor's address is computed on its first bind on side 1 and reused after that.
     */
    private Map<String, String> iconCache = new HashMap<String, String>();
    /**
     * Source of the message list, the user map, the session config, the visitor id, the preset
     * avatar settings and the evaluation level and hint used throughout binding.
     */
    EvaluationConfig chatConfig = null;

    /**
     * Session settings taken from chatConfig.sessionConfig. On side 0 they supply headUrl and
     * headLocalDir for the agent's own avatar, and they supply matchStr for the clickable-text
     * handling in bindTextContent.
     */
    private ChatParams cacheConfig = null;  //sdk缓存的sdk参数


    //播放语音，左右气泡动画相关
    private String playingPath = "";
    /**
     * Message index and TextView of the text last copied through the popup. The next copy on a
     * different message resets the text of this view before highlighting the new one.
     */
    private int selectedPosition = 0;
    private TextView selectedTextView;
    /**
     * Press timestamps shared by every gif WebView touch listener. An ACTION_UP more than 1000 ms
     * after the last ACTION_DOWN counts as a long press and does not open the picture viewer.
     */
    private long touchDownTime = 0;
    private long touchUpTime = 0;




    /**
     * Number of newest messages currently shown, rewritten by computeCount on each getCount call
     * as the smaller of pageSize and the list size. For example, with 50 messages and pageSize 20
     * it is 20, and the 30 older messages stay hidden.
     */
    private int visibleCount = 20;
    /**
     * Size of the visible window requested by the caller. Raising it shows more older messages
     * from the next getCount on.
     */
    private int pageSize = 20;

    /**
     * Row kind (4 for left, 5 for right) of the clip started last. It starts at 5 and lets the
     * no-argument stopVoice choose which idle icon to restore.
     */
    private int lastVoiceKind = 5;
    /**
     * Views of the evaluation form, rebuilt whenever an evaluation row is inflated. The
     * satisfaction lists run from very unsatisfied to very satisfied, so index = rating - 1; the
     * solve lists run unsolved, solving, solved, matching problemId 10, 20 and 30. Because the
     * lists live on the adapter, the update helpers always act on the most recently inflated form.
     */
    List<ImageView> satisfyIcons = null;
    List<ImageView> solveIcons = null;
    List<TextView> satisfyTexts = null;
    List<TextView> solveTexts = null;
    /**
     * Latest text typed into the evaluation comment box. It is kept outside the view so that the
     * rebind after a rating click can write it back into the EditText. It is null until something
     * is typed and is reset to null on submit.
     */
    private String inputText = null;
    /**
     * Optional avatar callback. Every avatar click handler checks it for null before calling it.
     */
    private OnAvatarClickListener itemClickListener = null;


    /**
     * One watcher shared by the evaluation comment box. Only onTextChanged acts, copying the whole
     * current text into inputText on every edit, including edits made by setText during a rebind.
     */
    TextWatcher inputWatcher =  new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            inputText = s.toString();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    //设置图像点击的回调
    public void setItemClickListener(OnAvatarClickListener l){
        // Passing null turns avatar taps into no-ops, because every handler checks the field
        // first.
        itemClickListener = l;
    }
    
    //获取消息体下标
    public int toMessageIndex(int position) {
        // Maps a list position to an index in the full message list by skipping the hidden older
        // messages. With 50 messages and visibleCount 20, position 0 gives 30 and position 19
        // gives 49. The result depends on visibleCount as set by the most recent getCount.
        return ( messages.size() - visibleCount ) + position;
    }

    private int getHiddenCount(){
        // Count of older messages above the visible window. formatTime uses it to recognise the
        // first visible row, which always gets a timestamp.
        return messages.size() - visibleCount;
    }

    public void setPageSize(int size){
        // Takes effect at the next getCount, which recomputes visibleCount from this value.
        pageSize = size;
    }

    //根据pagesize返回要显示的消息数
    public int computeCount() {
        // Returns min(pageSize, messages.size()) and stores it in visibleCount as a side effect,
        // so the index mapping always follows the latest count. For example, pageSize 40 with 25
        // messages gives 25, and an empty list gives 0. A null list returns 0 without touching
        // visibleCount.
        int showCount = 0;
        if (messages == null) {
            return 0;
        } else {
            if (pageSize <= messages.size()) {
                showCount = pageSize;
            } else {
                showCount = messages.size();
            }
        }
        visibleCount = showCount;
        return visibleCount;
    }

    public ChatMsgAdapter(Context mcontext, EvaluationConfig chatConfig, int side) {
        // The inflater is only created when a context is given. Every row that getView inflates
        // needs it.
        this.context = mcontext;
        if(this.context != null){
            this.inflater = LayoutInflater.from(this.context);
        }

        this.side = side;

        this.chatConfig = chatConfig;

        if(this.chatConfig != null){
            // These three fields share references with chatConfig rather than copies, so changes
            // to the session's list and user map show up here.
            this.cacheConfig = chatConfig.sessionConfig;
            this.messages = chatConfig.messageList;
            this.userInfoMap = chatConfig.usersById;
        }
    }

    /**
     * getMessageType returns 0 through 13 for known messages, so this count must stay above the
     * highest type. For unknown msgType values it returns -1, which equals
     * AdapterView.ITEM_VIEW_TYPE_IGNORE.
     */
    @Override
    public int getViewTypeCount() {
        return 14;
    }

    @Override
    public int getCount() {
        // Each call recomputes visibleCount, so the positions passed to getItem, getItemId and
        // getView are interpreted against the window counted here.
        return computeCount();
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the oldest visible message, not the oldest message overall.
        return messages.get(toMessageIndex(position));
    }

    @Override
    public long getItemId(int position) {
        // Uses the index in the full list, which counts from the oldest message, so a message
        // keeps its id when newer messages are appended.
        return toMessageIndex(position);
    }

    @Override
    public int getItemViewType(int position) {
        // getView calls the same type function on the same message index. This is what guarantees
        // that a recycled convertView carries the holder class each switch case expects.
        return getMessageType(messages, toMessageIndex(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Avatar defaults passed to loadImage as placeholder and error image. Side 0 shows the
        // agent drawable on the left and the visitor drawable on the right; side 1 swaps them.
        int leftHead = 0;
        int rightHead = 0;

        if(this.side == 0){

            leftHead = AppResources.DrawableRes.kefu;
            rightHead = AppResources.DrawableRes.visitor;
        }else if(this.side == 1){

            leftHead = AppResources.DrawableRes.visitor;
            rightHead = AppResources.DrawableRes.kefu;
        }

        // From here on, position means the message index in the full list. bindSendTime,
        // formatTime, the copy popup and voice playback all work with that index.
        position = toMessageIndex(position);

        BaseMessage baseEntity = messages.get(position);

        // Copies a non-blank avatar url and its local path from the user map onto the message. The
        // message object itself is changed, so later binds and other readers see the same icon.
        if(userInfoMap.get(baseEntity.userId) != null){
            if(userInfoMap.get(baseEntity.userId).userIcon != null && !userInfoMap.get(baseEntity.userId).userIcon.trim().equals("")){
                baseEntity.userIcon = userInfoMap.get(baseEntity.userId).userIcon;
                baseEntity.userIconLocal = userInfoMap.get(baseEntity.userId).userIconPath;
            }
        }

        // On side 0, messages whose sender id passes the DensityUtil check get the avatar from
        // session settings; the rest of the rows keep the icon copied from the user map. The
        // defaults are a null url and the local value "localresid". A non-blank headUrl wins and
        // uses headLocalDir as its local path, or xn_pic_dir + headUrl when no directory is set.
        // For example, headUrl "h.png" with no directory gives the local path xn_pic_dir +
        // "h.png". Without a headUrl, only a non-blank headLocalDir is applied.
        if(this.side == 0 && DensityUtil.isIsmeNotT2D(baseEntity.userId)){
            baseEntity.userIcon = null;
            baseEntity.userIconLocal = "localresid";

            if(this.cacheConfig != null){
                if(this.cacheConfig.headUrl != null && !this.cacheConfig.headUrl.trim().equals("")){
                    baseEntity.userIcon = this.cacheConfig.headUrl;

                    if(this.cacheConfig.headLocalDir != null && !this.cacheConfig.headLocalDir.trim().equals("")){
                        baseEntity.userIconLocal = this.cacheConfig.headLocalDir;
                    }else{
                        baseEntity.userIconLocal = ConfigCache.getConfig().get("xn_pic_dir") + this.cacheConfig.headUrl;
                    }

                }else if(this.cacheConfig.headLocalDir != null && !this.cacheConfig.headLocalDir.trim().equals("")){
                    baseEntity.userIconLocal = this.cacheConfig.headLocalDir;
                }
            }

        }

        // On side 1, the visitor's own messages use the preset avatar whenever presetIconId is not
        // -1. Messages from any other sender that have a blank icon get AppConfig.defaultSiteId as
        // their icon value.
        if(this.side == 1){
            if(this.chatConfig.visitorId.equals(baseEntity.userId)){
                if(this.chatConfig.presetIconId != -1){   //有预设头像

                    // Builds the preset address once per visitor, and every later bind reads it
                    // from iconCache.
                    if(iconCache.get(baseEntity.userId) == null){
                        iconCache.put(baseEntity.userId, AppConfig.getVisitorSourceAddress(context, ChatManager.getInstance().chatSessionId, chatConfig.presetIconType, chatConfig.presetIconId));
                    }

                    baseEntity.userIcon = iconCache.get(baseEntity.userId);

                    Logger.info("APP访客头像", "entity.textmsg=" + baseEntity.text + ",entity.uicon=" + baseEntity.userIcon + ",entity.uiconlocal=" +
                            baseEntity.userIconLocal + ",_siteid" + ChatManager.getInstance().chatSessionId);
                }
            }else{
                // Blank means null or whitespace only; an icon already set by the user map is left
                // as it is.
                if(baseEntity.userIcon == null || baseEntity.userIcon.trim().length() == 0){
                    baseEntity.userIcon = AppConfig.defaultSiteId;
                }
            }
        }

        // Recomputed from the message index so that it matches getItemViewType. Each case below
        // casts baseEntity to the message class that this type implies.
        int type = getMessageType(messages, position);
        TextMessage textEntity = null;
        PictureMessage imageEntity = null;
        VoiceMessage voiceEntity = null;
        VideoMessage vedioEntity = null;
        RichTextMessage richTextEntity = null;

        switch (type) {
            case 0:  //左侧文字
                textEntity = (TextMessage) baseEntity;

                LeftTextHolder leftTextHolder = null;
                try {
                    // A non-null convertView is reused with its tagged holder. The list only hands
                    // back views that were created for the same view type, so the cast holds.
                    // Otherwise the layout is inflated and each child view is looked up once and
                    // stored on the tag.
                    if (convertView != null) {
                        leftTextHolder = (LeftTextHolder) convertView.getTag();
                    } else {   //else 表示这是第一次初始化这个convertView,所以要在下面进行绑定控件部分
                        leftTextHolder = new LeftTextHolder();
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_text_left, null);
                        leftTextHolder.sendTimeLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_lefttext_sendtime);
                        leftTextHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_lt_sendtime);
                        leftTextHolder.contentTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_chatcontent);
                        leftTextHolder.userNameTv = (TextView) convertView.findViewById(AppResources.IdRes.l_text_uname);
                        leftTextHolder.userHeadIv = (CustomImageView) convertView.findViewById(AppResources.IdRes.div_userhead);

                        convertView.setTag(leftTextHolder);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                //设置点击头像的监听事件
                leftTextHolder.userHeadIv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ( itemClickListener != null){
                            itemClickListener.onAvatarClick();
                        }
                    }
                });


                leftTextHolder.userNameTv.setText(textEntity.userName);

                // A long press opens the copy popup above the bubble; the message index lets the
                // popup remember which message was highlighted.
                bindTextLongClick(leftTextHolder.contentTv, 0, position);

                // Source 1 marks avatar loads. The side's default head is used both while loading
                // and on failure.
                loadImage(1, textEntity.userIconLocal, textEntity.userIcon, leftTextHolder.userHeadIv, leftHead);

                // The send-time bar is shown only when formatTime returns text for this index.
                bindSendTime(leftTextHolder.sendTimeLayout, leftTextHolder.sendTimeTv, textEntity, position);

                // Runs last because it may replace the text with spans and attach a click handler
                // for the matched string.
                bindTextContent(leftTextHolder.contentTv, textEntity);
                break;

            case 1: //右侧文字
                textEntity = (TextMessage) baseEntity;
                RightTextHolder rightTextHolder = null;

                try {
                    if (convertView != null) {
                        rightTextHolder = (RightTextHolder) convertView.getTag();
                    } else {
                        rightTextHolder = new RightTextHolder();
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_text_right, null);
                        rightTextHolder.sendTimeLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_righttext_sendtime);
                        rightTextHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_rt_sendtime);
                        rightTextHolder.contentTv = (TextView) convertView.findViewById(AppResources.IdRes.sdk_tv_chatcontent);
                        rightTextHolder.userHeadIv = (CustomImageView) convertView.findViewById(AppResources.IdRes.iv_rt_userhead);
                        rightTextHolder.sendingPb = (ProgressBar) convertView.findViewById(AppResources.IdRes.pb_text);
                        rightTextHolder.failedIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_rt_false);
                        convertView.setTag(rightTextHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                bindTextLongClick(rightTextHolder.contentTv, 1, position);

                loadImage(1, textEntity.userIconLocal, textEntity.userIcon, rightTextHolder.userHeadIv, rightHead);

                bindSendTime(rightTextHolder.sendTimeLayout, rightTextHolder.sendTimeTv, textEntity, position);

                bindTextContent(rightTextHolder.contentTv, textEntity);

                // Only right-hand rows carry the sending spinner and the failed icon, so only they
                // bind the send status.
                bindSendStatus(textEntity, rightTextHolder.sendingPb, rightTextHolder.failedIv);
                break;

            case 2: //左侧图片
                imageEntity = (PictureMessage) baseEntity;

                LeftImageHolder leftImageHolder = null;
                try {
                    if (convertView != null) {
                        leftImageHolder = (LeftImageHolder) convertView.getTag();
                    } else {
                        leftImageHolder = new LeftImageHolder();
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_image_left, null);
                        leftImageHolder.sendTimeLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_leftimg_sendtime);
                        leftImageHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_li_sendtime);
                        leftImageHolder.userNameTv = (TextView) convertView.findViewById(AppResources.IdRes.l_image_uname);
                        leftImageHolder.pictureIv = (ImageView) convertView.findViewById(AppResources.IdRes.l_tv_chatimage);
                        leftImageHolder.emotionIv = (ImageView) convertView.findViewById(AppResources.IdRes.l_chatemo);
                        leftImageHolder.userHeadIv = (CustomImageView) convertView.findViewById(AppResources.IdRes.iv_userhead);
                        convertView.setTag(leftImageHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Unlike the other cases, binding is skipped when no holder could be obtained.
                if (leftImageHolder != null) {
                    leftImageHolder.userHeadIv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (itemClickListener != null){
                                itemClickListener.onAvatarClick();
                            }
                        }
                    });

                    leftImageHolder.userNameTv.setText(imageEntity.userName);

                    loadImage(1, imageEntity.userIconLocal, imageEntity.userIcon, leftImageHolder.userHeadIv, leftHead);

                    bindSendTime(leftImageHolder.sendTimeLayout, leftImageHolder.sendTimeTv, imageEntity, position);

                    // When isEmotion is 1, the emotion view shows the full pictureSource and the
                    // picture view is hidden; otherwise the thumbnail goes into the picture view.
                    // The placeholder is set first, so a recycled row does not show the previous
                    // picture while the new one loads.
                    if (imageEntity.isEmotion == 1) {
                        leftImageHolder.emotionIv.setVisibility(View.VISIBLE);
                        leftImageHolder.emotionIv.setImageResource(AppResources.DrawableRes.pic_icon);
                        leftImageHolder.pictureIv.setVisibility(View.GONE);
                        loadImage(2, imageEntity.pictureLocal, imageEntity.pictureSource, leftImageHolder.emotionIv, AppResources.DrawableRes.pic_icon);
                    } else {
                        leftImageHolder.pictureIv.setVisibility(View.VISIBLE);
                        leftImageHolder.pictureIv.setImageResource(AppResources.DrawableRes.pic_icon);
                        leftImageHolder.emotionIv.setVisibility(View.GONE);
                        loadImage(2, imageEntity.pictureThumbLocal, imageEntity.pictureThumb, leftImageHolder.pictureIv, AppResources.DrawableRes.pic_icon);
                    }

                    // Only the picture view opens the viewer; the emotion view gets no click
                    // handler.
                    bindImageClick(leftImageHolder.pictureIv, imageEntity);

                }
                break;

            case 3: //右侧图片
                imageEntity = (PictureMessage) baseEntity;
                RightImageHolder rightImageHolder = null;

                try {
                    if (convertView != null) {
                        rightImageHolder = (RightImageHolder) convertView.getTag();
                    } else {
                        rightImageHolder = new RightImageHolder();
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_image_right, null);
                        rightImageHolder.sendTimeLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_rightimg_sendtime);
                        rightImageHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_ri_sendtime);
                        rightImageHolder.pictureIv = (ImageView) convertView.findViewById(AppResources.IdRes.i_tv_chatimage);
                        rightImageHolder.userHeadIv = (CustomImageView) convertView.findViewById(AppResources.IdRes.iv_ri_userhead);
                        rightImageHolder.emotionIv = (ImageView) convertView.findViewById(AppResources.IdRes.r_chatemo);
                        rightImageHolder.sendingPb = (ProgressBar) convertView.findViewById(AppResources.IdRes.pb_imagei);
                        rightImageHolder.failedIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_ri_falsei);
                        convertView.setTag(rightImageHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                loadImage(1, imageEntity.userIconLocal, imageEntity.userIcon, rightImageHolder.userHeadIv, rightHead);

                bindSendTime(rightImageHolder.sendTimeLayout, rightImageHolder.sendTimeTv, imageEntity, position);

                // Same emotion/thumbnail split as the left picture row, with the right-hand view
                // ids.
                if (imageEntity.isEmotion == 1) {
                    rightImageHolder.emotionIv.setVisibility(View.VISIBLE);
                    rightImageHolder.emotionIv.setImageResource(AppResources.DrawableRes.pic_icon);
                    rightImageHolder.pictureIv.setVisibility(View.GONE);
                    loadImage(2, imageEntity.pictureLocal, imageEntity.pictureSource, rightImageHolder.emotionIv, AppResources.DrawableRes.pic_icon);
                } else {
                    rightImageHolder.emotionIv.setVisibility(View.GONE);
                    rightImageHolder.emotionIv.setImageResource(AppResources.DrawableRes.pic_icon);
                    rightImageHolder.pictureIv.setVisibility(View.VISIBLE);
                    loadImage(2, imageEntity.pictureThumbLocal, imageEntity.pictureThumb, rightImageHolder.pictureIv, AppResources.DrawableRes.pic_icon);
                }

                // Opens ShowPictureActivity with the type, source and local path of this message.
                bindImageClick(rightImageHolder.pictureIv, imageEntity);

                bindSendStatus(imageEntity, rightImageHolder.sendingPb, rightImageHolder.failedIv);
                break;

            case 4://左侧语音
                voiceEntity = (VoiceMessage) baseEntity;
                LeftVoiceHolder leftVoiceHolder = null;
                try {
                    if (convertView != null) {
                        leftVoiceHolder = (LeftVoiceHolder) convertView.getTag();
                    } else {
                        leftVoiceHolder = new LeftVoiceHolder();
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_voice_left, null);
                        leftVoiceHolder.sendTimeLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_leftvoice_sendtime);
                        leftVoiceHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_lv_sendtime);
                        leftVoiceHolder.userNameTv = (TextView) convertView.findViewById(AppResources.IdRes.l_voice_uname);
                        leftVoiceHolder.voiceLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.i_tv_chatccl);
                        leftVoiceHolder.voiceIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_chatting_l);
                        leftVoiceHolder.userHeadIv = (CustomImageView) convertView.findViewById(AppResources.IdRes.iv_lv_userhead);
                        leftVoiceHolder.voiceLengthTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_length_l);
                        convertView.setTag(leftVoiceHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                leftVoiceHolder.userHeadIv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null){
                            itemClickListener.onAvatarClick();
                        }
                    }
                });


                leftVoiceHolder.userNameTv.setText(voiceEntity.userName);

                loadImage(1, voiceEntity.userIconLocal, voiceEntity.userIcon, leftVoiceHolder.userHeadIv, leftHead);

                bindSendTime(leftVoiceHolder.sendTimeLayout, leftVoiceHolder.sendTimeTv, voiceEntity, position);

                // Sets the bubble width from the clip length before the click handler is attached.
                bindVoiceLength(leftVoiceHolder.voiceLayout, leftVoiceHolder.voiceLengthTv, voiceEntity);

                Logger.info("点击播放语音", "0，left");
                // Kind 4 selects the left-hand idle and animated icons for this bubble.
                bindVoiceClick(4, leftVoiceHolder.voiceLayout, leftVoiceHolder.voiceIv, voiceEntity, position);
                break;

            case 5: //右侧语音
                voiceEntity = (VoiceMessage) baseEntity;
                RightVoiceHolder rightVoiceHolder = null;
                try {
                    if (convertView != null) {
                        rightVoiceHolder = (RightVoiceHolder) convertView.getTag();
                    } else {
                        rightVoiceHolder = new RightVoiceHolder();
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_voice_right, null);
                        rightVoiceHolder.sendTimeLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_rightvoice_sendtime);
                        rightVoiceHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_rv_sendtime);
                        rightVoiceHolder.voiceLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.i_tv_chatcc);
                        rightVoiceHolder.voiceIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_chatting_r);
                        rightVoiceHolder.userHeadIv = (CustomImageView) convertView.findViewById(AppResources.IdRes.iv_rv_userhead);
                        rightVoiceHolder.voiceLengthTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_length_r);
                        rightVoiceHolder.sendingPb = (ProgressBar) convertView.findViewById(AppResources.IdRes.pb_voice);
                        rightVoiceHolder.failedIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_rv_false);
                        convertView.setTag(rightVoiceHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                loadImage(1, voiceEntity.userIconLocal, voiceEntity.userIcon, rightVoiceHolder.userHeadIv, rightHead);

                bindVoiceLength(rightVoiceHolder.voiceLayout, rightVoiceHolder.voiceLengthTv, voiceEntity);

                bindSendTime(rightVoiceHolder.sendTimeLayout, rightVoiceHolder.sendTimeTv, voiceEntity, position);

                Logger.info("点击播放语音", "0，right");
                bindVoiceClick(5, rightVoiceHolder.voiceLayout, rightVoiceHolder.voiceIv, voiceEntity, position);

                bindSendStatus(voiceEntity, rightVoiceHolder.sendingPb, rightVoiceHolder.failedIv);
                break;

            case 6: //左侧动态图
                imageEntity = (PictureMessage) baseEntity;
                LeftGifHolder leftGifHolder = null;
                try {
                    if (convertView != null) {
                        leftGifHolder = (LeftGifHolder) convertView.getTag();
                    } else {
                        leftGifHolder = new LeftGifHolder();
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_gif_left, null);
                        leftGifHolder.sendTimeLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_l_gif_sendtime);
                        leftGifHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_l_gif_sendtime);
                        leftGifHolder.userNameTv = (TextView) convertView.findViewById(AppResources.IdRes.l_gif_uname);
                        leftGifHolder.userHeadIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_l_gif_userhead);
                        leftGifHolder.pictureLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_l_gif_picture);

                        leftGifHolder.gifWv = (WebView) convertView.findViewById(AppResources.IdRes.wv_l_gif_picture);

                        // Runs only when the row is first inflated. It installs the client that
                        // reveals the view once a page has loaded, and it loads about:blank once.
                        setupWebView(leftGifHolder.gifWv);

                        convertView.setTag(leftGifHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                leftGifHolder.userHeadIv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if ( itemClickListener != null){
                            itemClickListener.onAvatarClick();
                        }
                    }
                });

                // Hidden on each bind. The client from setupWebView makes it visible 200 ms after
                // a page finishes loading, so a recycled WebView is hidden until that happens.
                leftGifHolder.gifWv.setVisibility(View.INVISIBLE);

                leftGifHolder.userNameTv.setText(imageEntity.userName);

                loadImage(1, imageEntity.userIconLocal, imageEntity.userIcon, leftGifHolder.userHeadIv, leftHead);

                bindSendTime(leftGifHolder.sendTimeLayout, leftGifHolder.sendTimeTv, imageEntity, position);

                // Source 5 with a WebView target. ImageLoader gets the local path and source url
                // and no ImageView.
                loadGif(5, imageEntity.pictureLocal, imageEntity.pictureSource, leftGifHolder.gifWv, AppResources.DrawableRes.pic_icon);

                // A short tap opens the full picture; the touch listener returns false, so the
                // WebView still handles the touch itself.
                bindPictureTouch(leftGifHolder.gifWv, imageEntity);
                break;

            case 7: //右侧动态图
                imageEntity = (PictureMessage) baseEntity;
                RightGifHolder rightGifHolder = null;
                try {
                    if (convertView != null) {
                        rightGifHolder = (RightGifHolder) convertView.getTag();
                    } else {
                        rightGifHolder = new RightGifHolder();
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_gif_right, null);
                        rightGifHolder.sendTimeLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_r_gif_sendtime);
                        rightGifHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_r_gif_sendtime);
                        rightGifHolder.sendingPb = (ProgressBar) convertView.findViewById(AppResources.IdRes.pb_r_gif_sending);
                        rightGifHolder.failedIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_r_gif_sendfailed);
                        rightGifHolder.userHeadIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_rg_userhead);
                        rightGifHolder.gifWv = (WebView) convertView.findViewById(AppResources.IdRes.wv_r_gif_picture);
                        rightGifHolder.pictureLayout = (RelativeLayout)convertView.findViewById(AppResources.IdRes.rl_r_gif_picture);
                        setupWebView(rightGifHolder.gifWv);

                        convertView.setTag(rightGifHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                rightGifHolder.gifWv.setVisibility(View.INVISIBLE);
                loadImage(1, imageEntity.userIconLocal, imageEntity.userIcon, rightGifHolder.userHeadIv, rightHead);

                bindSendTime(rightGifHolder.sendTimeLayout, rightGifHolder.sendTimeTv, imageEntity, position);

                loadGif(5, imageEntity.pictureLocal, imageEntity.pictureSource, rightGifHolder.gifWv, AppResources.DrawableRes.pic_icon);

                bindPictureTouch(rightGifHolder.gifWv, imageEntity);

                bindSendStatus(imageEntity, rightGifHolder.sendingPb, rightGifHolder.failedIv);
                break;

            case 8: //系统消息，评价消息
            case 13:

                // Final so that the rating, solve and submit handlers below can write their
                // choices onto this message.
                final SystemMessage systemEntity = (SystemMessage) baseEntity;

                // Takes the same condition that made getMessageType return 13. Type 8 rows
                // therefore never enter this branch, and each recycled view for type 13 holds a
                // ValuationHolder, while each one for type 8 holds a SystemMsgHolder.
                if(systemEntity.subType == 517 && this.side != 1){ //评价
                    ValuationHolder valuationHolder = null;

                    if (convertView == null) {
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_activity_valuationpage2, null);
                        valuationHolder = new ValuationHolder();

                        valuationHolder.veryUnsatisfiedTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_veryunsatisfied);
                        valuationHolder.unsatisfiedTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_unsatisfied);
                        valuationHolder.normalTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_normal);
                        valuationHolder.satisfiedTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_satisfied);
                        valuationHolder.verySatisfiedTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_verysatisfied);
                        valuationHolder.solvingTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_solving);
                        valuationHolder.unsolvedTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_unsolved);
                        valuationHolder.solvedTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_solved);


                        valuationHolder.veryUnsatisfiedIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_veryunsatisfied);
                        valuationHolder.unsatisfiedIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_unsatisfied);
                        valuationHolder.normalIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_normal);
                        valuationHolder.satisfiedIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_satisfied);
                        valuationHolder.verySatisfiedIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_verysatisfied);
                        valuationHolder.solvingIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_solving);
                        valuationHolder.unsolvedIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_unsolved);
                        valuationHolder.solvedIv = (ImageView) convertView.findViewById(AppResources.IdRes.iv_solved);

                        valuationHolder.valuationLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_valuation2);
                        valuationHolder.veryUnsatisfiedLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_veryunsatisfied);
                        valuationHolder.unsatisfiedLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_unsatisfied);
                        valuationHolder.normalLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_normal);
                        valuationHolder.satisfiedLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_satisfied);
                        valuationHolder.verySatisfiedLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_verysatisfied);
                        valuationHolder.topLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_top2);
                        valuationHolder.solveStatusLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_solvestatus);
                        valuationHolder.solvingLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_solving);
                        valuationHolder.unsolvedLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_unsolved);
                        valuationHolder.solvedLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_solved);
                        valuationHolder.commentEt = (EditText) convertView.findViewById(AppResources.IdRes.sdk_support2);
                        valuationHolder.submitBt = (Button) convertView.findViewById(AppResources.IdRes.valuation_submit);

                        valuationHolder.commentEt.addTextChangedListener(inputWatcher);

                        // Listed in rating order, so index 0 is rating 1 and index 4 is rating 5,
                        // as updateSatisfyIcons expects.
                        satisfyIcons = new ArrayList<ImageView>();
                        satisfyIcons.add(valuationHolder.veryUnsatisfiedIv);
                        satisfyIcons.add(valuationHolder.unsatisfiedIv);
                        satisfyIcons.add(valuationHolder.normalIv);
                        satisfyIcons.add(valuationHolder.satisfiedIv);
                        satisfyIcons.add(valuationHolder.verySatisfiedIv);

                        satisfyTexts = new ArrayList<TextView>();
                        satisfyTexts.add(valuationHolder.veryUnsatisfiedTv);
                        satisfyTexts.add(valuationHolder.unsatisfiedTv);
                        satisfyTexts.add(valuationHolder.normalTv);
                        satisfyTexts.add(valuationHolder.satisfiedTv);
                        satisfyTexts.add(valuationHolder.verySatisfiedTv);

                        // Listed unsolved, solving, solved, matching problemId 10, 20 and 30 at
                        // indices 0, 1 and 2.
                        solveIcons = new ArrayList<ImageView>();

                        solveIcons.add(valuationHolder.unsolvedIv);
                        solveIcons.add(valuationHolder.solvingIv);
                        solveIcons.add(valuationHolder.solvedIv);

                        solveTexts = new ArrayList<TextView>();
                        solveTexts.add(valuationHolder.unsolvedTv);
                        solveTexts.add(valuationHolder.solvingTv);
                        solveTexts.add(valuationHolder.solvedTv);


                        convertView.setTag(valuationHolder);
                    } else {
                        valuationHolder = (ValuationHolder) convertView.getTag();
                    }

                    // Redraws the selection from the stored message fields on each bind. A rating
                    // outside 1 to 5 leaves every face unpressed and every label hidden.
                    updateSatisfyIcons(systemEntity.rating, satisfyIcons, satisfyTexts);
                    updateSolveIcons(systemEntity.problemId, solveIcons, solveTexts);

                    // Attached again on every bind, so the shared inputText follows this comment
                    // box.
                    valuationHolder.commentEt.addTextChangedListener(inputWatcher);

                    // Restores the typed comment after a rebind, for example the one triggered by
                    // a rating click; the watcher copies the same text straight back.
                    if(inputText != null){
                        valuationHolder.commentEt.setText(inputText);
                    }

                    // evaluationLevel 0 hides the solve-status section and its header.
                    if(this.chatConfig != null && this.chatConfig.evaluationLevel == 0){  //不显示解决情况
                        valuationHolder.topLayout.setVisibility(View.GONE);
                        valuationHolder.solveStatusLayout.setVisibility(View.GONE);
                    }

                    // Each rating handler stores the rating on the message and redraws the faces
                    // at once. It then sets showInput (true only for ratings 1 and 2) and calls
                    // notifyDataSetChanged, so the rebind shows or hides the comment box. For
                    // example, tapping "unsatisfied" stores 2, and the box appears after the
                    // rebind.
                    valuationHolder.verySatisfiedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            systemEntity.rating = 5;
                            updateSatisfyIcons(systemEntity.rating, satisfyIcons, satisfyTexts);
                            systemEntity.showInput = false;
                            notifyDataSetChanged();
                        }
                    });

                    valuationHolder.satisfiedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            systemEntity.rating = 4;
                            updateSatisfyIcons(systemEntity.rating, satisfyIcons, satisfyTexts);
                            systemEntity.showInput = false;
                            notifyDataSetChanged();
                        }
                    });

                    valuationHolder.normalLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            systemEntity.rating = 3;
                            updateSatisfyIcons(systemEntity.rating, satisfyIcons, satisfyTexts);
                            systemEntity.showInput = false;
                            notifyDataSetChanged();
                        }
                    });

                    // Ratings 2 and 1 are the only choices that open the comment box.
                    valuationHolder.unsatisfiedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            systemEntity.rating = 2;
                            updateSatisfyIcons(systemEntity.rating, satisfyIcons, satisfyTexts);
                            systemEntity.showInput = true;
                            notifyDataSetChanged();
                        }
                    });

                    valuationHolder.veryUnsatisfiedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            systemEntity.rating = 1;
                            updateSatisfyIcons(systemEntity.rating, satisfyIcons, satisfyTexts);
                            systemEntity.showInput = true;
                            notifyDataSetChanged();
                        }
                    });


                    // Solve choices store problemId 30, 20 or 10 and only redraw the solve icons.
                    // No rebind is needed because nothing else on the form depends on them.
                    valuationHolder.solvedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            systemEntity.problemId = 30;
                            updateSolveIcons(systemEntity.problemId, solveIcons, solveTexts);
                        }
                    });

                    valuationHolder.solvingLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            systemEntity.problemId = 20;
                            updateSolveIcons(systemEntity.problemId, solveIcons, solveTexts);
                        }
                    });

                    valuationHolder.unsolvedLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            systemEntity.problemId = 10;
                            updateSolveIcons(systemEntity.problemId, solveIcons, solveTexts);
                        }
                    });

                    // The submit handler captures this message and comment box on every bind.
                    bindValuationSubmit(valuationHolder.submitBt, valuationHolder.commentEt, systemEntity);

                    // showInput is changed by the rating handlers, so its state survives the
                    // rebind they trigger.
                    if(systemEntity.showInput){
                        valuationHolder.commentEt.setVisibility(View.VISIBLE);
                    }else{
                        valuationHolder.commentEt.setVisibility(View.GONE);
                    }

                    // After a submit the whole form is frozen: options are not clickable, the box
                    // is disabled and the button shows the submitted text on the unpressed
                    // background.
                    if(systemEntity.hasEvaluated){ //已经评价过
                        // 这里控制点击事件为false，并且刷新图片
                        valuationHolder.verySatisfiedLayout.setClickable(false);
                        valuationHolder.satisfiedLayout.setClickable(false);
                        valuationHolder.normalLayout.setClickable(false);
                        valuationHolder.unsatisfiedLayout.setClickable(false);
                        valuationHolder.veryUnsatisfiedLayout.setClickable(false);
                        valuationHolder.solvedLayout.setClickable(false);
                        valuationHolder.solvingLayout.setClickable(false);
                        valuationHolder.unsolvedLayout.setClickable(false);
                        valuationHolder.commentEt.setEnabled(false);
                        valuationHolder.submitBt.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.valuation_unpress));
                        valuationHolder.submitBt.setText(context.getResources().getString(AppResources.StringRes.xnchatui_evaluation_submit));
                        valuationHolder.submitBt.setClickable(false);
                        valuationHolder.commentEt.clearFocus();
                        // Removed before the stored comment is written below, so that setText no
                        // longer copies text into inputText.
                        valuationHolder.commentEt.removeTextChangedListener(inputWatcher);  //移除评价输入框的监听

                        // proposal is null when nothing was typed before submitting; the
                        // configured hint is shown in that case.
                        if(systemEntity.proposal != null){  //填写了详细评价
                            valuationHolder.commentEt.setText(systemEntity.proposal);
                        }else{

                            if(this.chatConfig != null && (this.chatConfig.evaluationHint != null)){
                                valuationHolder.commentEt.setHint(this.chatConfig.evaluationHint);
                            }
                        }

                    }else{    //未评价过
                        // A form that has not been submitted re-enables every option and the
                        // submit button, because the same view may have been frozen in an earlier
                        // bind.
                        valuationHolder.verySatisfiedLayout.setClickable(true);
                        valuationHolder.satisfiedLayout.setClickable(true);
                        valuationHolder.normalLayout.setClickable(true);
                        valuationHolder.unsatisfiedLayout.setClickable(true);
                        valuationHolder.veryUnsatisfiedLayout.setClickable(true);
                        valuationHolder.solvedLayout.setClickable(true);
                        valuationHolder.solvingLayout.setClickable(true);
                        valuationHolder.unsolvedLayout.setClickable(true);
                        valuationHolder.commentEt.setEnabled(true);
                        valuationHolder.submitBt.setBackground(context.getResources().getDrawable(AppResources.DrawableRes.valuation_pressed_style));
                        valuationHolder.submitBt.setText(context.getResources().getString(AppResources.StringRes.xnchatui_submit));
                        valuationHolder.submitBt.setClickable(true);

                        // Moves focus to the comment box on every bind of a form that has not been
                        // submitted.
                        valuationHolder.commentEt.requestFocusFromTouch();
                        valuationHolder.commentEt.requestFocus();
                    }
                    break;
                }else{    //非评价
                    // Plain system message: its send time is always hidden, and the text view is
                    // shown only for non-blank text.
                    SystemMsgHolder sysMsgHolder = null;
                    if (convertView == null) {
                        sysMsgHolder = new SystemMsgHolder();
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_system, null);
                        sysMsgHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_systemmsg_sendtime);
                        sysMsgHolder.textTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_systemmsg_text);
                        convertView.setTag(sysMsgHolder);
                    } else {
                        sysMsgHolder = (SystemMsgHolder) convertView.getTag();
                    }

                    // The null checks allow a layout without a time or text view.
                    if (sysMsgHolder.sendTimeTv != null){
                        sysMsgHolder.sendTimeTv.setVisibility(View.GONE);
                    }


                    String systemText = systemEntity.getSystemText();

                    // Text that is null or whitespace only hides the text view instead of showing
                    // an empty line.
                    if (systemText != null && systemText.trim().length() > 0) {
                        if (sysMsgHolder.textTv != null && sysMsgHolder.textTv.getVisibility() == View.GONE) {
                            sysMsgHolder.textTv.setVisibility(View.VISIBLE);
                        }
                        sysMsgHolder.textTv.setText(systemText);
                    } else {
                        if (sysMsgHolder.textTv != null){
                            sysMsgHolder.textTv.setVisibility(View.GONE);
                        }
                    }
                    break;
                }


            case 9:
            case 10: //卡片消息
                // Card types 9 and 10 share this holder and the right-text layout. All card
                // binding sits inside the try block, so a failure leaves the row partly bound
                // instead of throwing.
                richTextEntity = (RichTextMessage) baseEntity;
                CardHolder cardHolder = null;

                try {
                    if (convertView != null) {
                        cardHolder = (CardHolder) convertView.getTag();
                    } else {
                        cardHolder = new CardHolder();
                        // The card block inside the right-hand text layout is used; the plain text
                        // view is hidden below.
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_text_right, null); //利用文字消息右侧的模板
                        cardHolder.sendTimeLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.rl_righttext_sendtime);
                        cardHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_rt_sendtime);
                        cardHolder.contentTv = (TextView) convertView.findViewById(AppResources.IdRes.sdk_tv_chatcontent);
                        cardHolder.userHeadIv = (CustomImageView) convertView.findViewById(AppResources.IdRes.iv_rt_userhead);

                        cardHolder.grayLine = convertView.findViewById(AppResources.IdRes.gray_line);
                        cardHolder.foreTextTv = (TextView)convertView.findViewById(AppResources.IdRes.foreText);
                        cardHolder.cardTitleTv = (TextView)convertView.findViewById(AppResources.IdRes.cardTitle);
                        cardHolder.cardImageIv =(ImageView)convertView.findViewById(AppResources.IdRes.cardImg);
                        cardHolder.copyUrlLayout = (LinearLayout)convertView.findViewById(AppResources.IdRes.copyurl);
                        cardHolder.cardLayout = (RelativeLayout)convertView.findViewById(AppResources.IdRes.xncard);
                        cardHolder.cardDescriptionTv = (TextView)convertView.findViewById(AppResources.IdRes.cardDescription);

                        convertView.setTag(cardHolder);
                    }

                    // Set on every bind because the layout holds both the plain text view and the
                    // card.
                    cardHolder.contentTv.setVisibility(View.GONE);
                    cardHolder.cardLayout.setVisibility(View.VISIBLE);

                    loadImage(1, richTextEntity.userIconLocal, richTextEntity.userIcon, cardHolder.userHeadIv, leftHead);

                    bindSendTime(cardHolder.sendTimeLayout, cardHolder.sendTimeTv, richTextEntity, position);

                    if(TextUtils.isEmpty(richTextEntity.desc)){  //这个判断和下面的判断貌似多余
                        cardHolder.grayLine.setVisibility(View.GONE);
                        cardHolder.foreTextTv.setVisibility(View.GONE);
                    }else{
                        cardHolder.grayLine.setVisibility(View.GONE);
                        cardHolder.foreTextTv.setVisibility(View.GONE);
                    }

                    // Tapping the card opens its url in XNExplorerActivity under the extra
                    // "urlintextmsg".
                    bindLinkClick(cardHolder.cardLayout, richTextEntity.url);

                    // Source 4 with the image string passed as both local path and url, and the
                    // failed drawable as placeholder and error.
                    loadImage(4, richTextEntity.image, richTextEntity.image, cardHolder.cardImageIv, AppResources.DrawableRes.failed);

                    // INVISIBLE rather than GONE keeps the title and description space in the card
                    // layout when they are empty.
                    if (!TextUtils.isEmpty(richTextEntity.title)){
                        cardHolder.cardTitleTv.setVisibility(View.VISIBLE);
                        cardHolder.cardTitleTv.setText(richTextEntity.title);
                    }else{
                        cardHolder.cardTitleTv.setVisibility(View.INVISIBLE);
                    }

                    if (!TextUtils.isEmpty(richTextEntity.desc)){
                        cardHolder.cardDescriptionTv.setVisibility(View.VISIBLE);
                        cardHolder.cardDescriptionTv.setText(richTextEntity.desc);
                    }else{
                        cardHolder.cardDescriptionTv.setVisibility(View.INVISIBLE);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 11: //左侧视频
            case 12:
                // Video types 11 and 12 both use the left video layout and the left avatar
                // default.
                vedioEntity = (VideoMessage) baseEntity;
                VideoHolder videoHolder = null;
                try {
                    if (convertView != null) {
                        videoHolder = (VideoHolder) convertView.getTag();
                    } else {
                        videoHolder = new VideoHolder();
                        // This layout has no send-time container, which is why bindTimeText is
                        // used further down instead of bindSendTime.
                        convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_video_left, null);
                        videoHolder.sendTimeTv = (TextView) convertView.findViewById(AppResources.IdRes.tv_lv_sendtime);
                        videoHolder.videoIv = (ImageView) convertView.findViewById(AppResources.IdRes.left_vv);
                        videoHolder.userHeadIv = (CustomImageView) convertView.findViewById(AppResources.IdRes.iv_lv_userhead);
                        convertView.setTag(videoHolder);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.i("pictest", "222 vedio, local: " + vedioEntity.pictureLocal
                         + "; url: " + vedioEntity.pictureUrl);

                videoHolder.userHeadIv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemClickListener != null) {
                            itemClickListener.onAvatarClick();
                        }
                    }
                });

                loadImage(1, vedioEntity.userIconLocal, vedioEntity.userIcon, videoHolder.userHeadIv, leftHead);

                // Shows the video's preview picture, with video_pic_default while loading and on
                // failure.
                loadImage(2, vedioEntity.pictureLocal, vedioEntity.pictureUrl, videoHolder.videoIv, AppResources.DrawableRes.video_pic_default);

                // Toggles the bare time text view, since there is no layout wrapper to show or
                // hide.
                bindTimeText(videoHolder.sendTimeTv, vedioEntity, position);

                bindVideoClick(videoHolder.videoIv, vedioEntity);
                break;

            default:
                // Files and unknown kinds (type -1, never recycled) get a plain row with their text.
                convertView = inflater.inflate(AppResources.LayoutRes.xn_chatting_item_msg_system, null);
                ((TextView) convertView.findViewById(AppResources.IdRes.tv_systemmsg_text)).setText(baseEntity.text);
                break;
        }

        return convertView;
    }


    /**
     * Computes the local path at click time: storageDir + "video/" + md5(videoUrl) + ".mp4", or
     * msgId in place of the hash when there is no url. For example, msgId "m1" with a null url
     * gives storageDir + "video/m1.mp4". XNVideoPlayer receives both the url and that path.
     */
    private void bindVideoClick(ImageView videoIv, final VideoMessage video) {
        Logger.info("视频播放，rightVideoEntity.videourl== " + video.videoUrl);
        videoIv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String videoUrl = video.videoUrl;
                String localPath;
                // Hashing the url gives each distinct url its own file name under the video
                // directory.
                if (videoUrl != null)
                    localPath = AppConfig.storageDir + "video/" + Md5Util.md5(videoUrl)+ ".mp4";
                else
                    localPath = AppConfig.storageDir + "video/" + video.msgId + ".mp4";

                Log.i("vtest", "ChatMsgAdapter # onClick # localPath: " + localPath + "; vedioUrl: " + videoUrl);

                // The adapter's context starts the player activity.
                Intent playIntent = new Intent(context, XNVideoPlayer.class);
                playIntent.putExtra("videourl", videoUrl);
                playIntent.putExtra("localpath", localPath);
                context.startActivity(playIntent);
            }
        });
    }

    //根据message类型返回ItemViewType
    private int getMessageType(List<BaseMessage> messages, int position) {
        // Maps a message to a view type. Even types are left bubbles and odd types are right
        // bubbles. msgType 1 (text) gives 0/1, 2 (picture) gives 2/3 static or 6/7 gif, 6 (voice)
        // gives 4/5, 7 (card) gives 9/10 and 8 (video) gives 11/12. msgType 5 gives 8 on both
        // sides, except the evaluation form (517, not on side 1), which has its own layout and
        // gives 13. Anything else gives -1. A userId containing "_ISME9754_T2D_" goes on the
        // opposite side from other senders: left on side 0, right on side 1. userId must be
        // non-null for every msgType except 5.
        BaseMessage message0 = messages.get(position);
        int type = -1;

        switch (message0.msgType) {
            case 1:
                if (side == 0) {    //客服面板
                    type = 1;
                    if (message0.userId.contains("_ISME9754_T2D_")) {
                        type = 0;
                    }
                } else if (side == 1) { //访客面板
                    type = 0;
                    if (message0.userId.contains("_ISME9754_T2D_")) {
                        type = 1;
                    }
                }
                break;

            case 2:
                // msgType 2 is always bound as a PictureMessage, so this cast is required for the
                // gif checks.
                PictureMessage imagemessage = (PictureMessage) (message0);

                if (side == 0) {
                    if (message0.userId.contains("_ISME9754_T2D_")) {
                        type = 2;
                        // Side 0, own-id sender: a static left picture (2) turns into a left gif
                        // (6) only if pictureSource is non-blank and either pictureType is "gif"
                        // or the picture is an emotion whose source ends in "gif".
                        if ((imagemessage.pictureSource != null)
                                && (imagemessage.pictureSource.trim().length() != 0)
                                && (imagemessage.pictureType.equals("gif") ||
                                ((imagemessage.isEmotion == 1) && (imagemessage.pictureSource.endsWith("gif"))))) {   //点击放大的小图不能为空
                            type = 6;
                        }
                    } else {
                        // Side 0, other senders: the default is the right gif (7). It drops to a
                        // static 3 when a local path exists and does not end in "gif", or, with no
                        // local path, when pictureType is not "gif". For example, pictureLocal
                        // "/p/a.jpg" gives 3, while a null local path with pictureType "gif" gives
                        // 7.
                        type = 7;
                        if (imagemessage.pictureLocal != null && imagemessage.pictureLocal.trim().length() != 0) {
                            if (!imagemessage.pictureLocal.endsWith("gif")) {
                                type = 3;
                            }
                        } else {
                            if (!imagemessage.pictureType.equals("gif")) {
                                type = 3;
                            }

                        }
                    }

                } else if (side == 1) {
                    // Side 1, own-id sender: static right (3) by default. It becomes the right gif
                    // (7) only when the local path ends in "gif"; without a local path pictureType
                    // is not consulted.
                    if (message0.userId.contains("_ISME9754_T2D_")) {
                        type = 3;

                        if (imagemessage.pictureLocal != null && imagemessage.pictureLocal.trim().length() != 0) {
                            if (imagemessage.pictureLocal.endsWith("gif")) {
                                type = 7;
                            }
                        }

                    } else {
                        // Side 1, other senders: pictureType alone chooses between the static left
                        // picture (2) and the left gif (6).
                        type = 2;
                        if (imagemessage.pictureType.equals("gif")) {
                            type = 6;
                        }
                    }
                }
                break;

            case 7:  //富文本卡片消息
                if (side == 0) {
                    type = 10;
                    if (message0.userId.contains("_ISME9754_T2D_")) {
                        type = 9;
                    }
                } else if (side == 1) {
                    type = 9;
                    if (message0.userId.contains("_ISME9754_T2D_")) {
                        type = 10;
                    }
                }
                break;

            case 8:  //视频消息
                if (side == 0) {
                    type = 12;
                    if (message0.userId.contains("_ISME9754_T2D_")) {
                        type = 11;
                    }
                } else if (side == 1) {
                    type = 11;
                    if (message0.userId.contains("_ISME9754_T2D_")) {
                        type = 12;
                    }
                }
                break;

            case 6:
                if (side == 0) {
                    type = 5;
                    if (message0.userId.contains("_ISME9754_T2D_")) {
                        type = 4;
                    }
                } else if (side == 1) {
                    type = 4;
                    if (message0.userId.contains("_ISME9754_T2D_")) {
                        type = 5;
                    }
                }
                break;
            case 5:
                type = 8;
                // Only subType 517 on a side other than 1 gets the evaluation layout; every other
                // msgType 5 message is a plain system row.
                if (message0.subType == 517 && side != 1) {
                    type = 13;
                }
                break;
            default:
                break;
        }

        return type;
    }

    /**
     * Status 0 and status 1 show the spinner, 2 hides both views, and 3 shows the failed icon with
     * a resend handler. Status 6 and any value not listed leave both views as they are. A null
     * message or view skips binding entirely.
     */
    private void bindSendStatus(final BaseMessage message, final ProgressBar sendPb, final ImageView sendTv) {

        if ((message == null) || (sendPb == null) || (sendTv == null)) {
            return;
        }

        switch (message.sendStatus) {
            case 0:// 正在发送

                sendPb.setVisibility(View.VISIBLE);
                sendTv.setVisibility(View.INVISIBLE);
                break;
            case 1:// 重新发送

                sendPb.setVisibility(View.VISIBLE);
                sendTv.setVisibility(View.INVISIBLE);

                break;
            case 2://发送成功

                sendPb.setVisibility(View.INVISIBLE);
                sendTv.setVisibility(View.INVISIBLE);

                break;
            case 3://发送失败
                sendPb.setVisibility(View.INVISIBLE);
                sendTv.setVisibility(View.VISIBLE);

                // Tapping the failed icon marks the message as history and hands it to
                // MessageSender.registerHandler for the current session. The row switches to the
                // spinner at once, without waiting for a result.
                sendTv.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        message.isHistory = true;

                        MessageSender.getInstance().registerHandler(ChatManager.getInstance().getCurrentSessionId(), message);

                        sendPb.setVisibility(View.VISIBLE);
                        sendTv.setVisibility(View.INVISIBLE);
                    }
                });

                break;
            case 6: //接收成功
                break;

            default:
                break;
        }

    }

    /**
     * Passes imgurl as the main path and falls back to imglocal only when imgurl is null; an empty
     * url is passed as it is. For example, a null url with local "/x.png" gives "/x.png" for both
     * paths. The same drawable serves as loading and error image.
     */
    private void loadImage(int fromWhere, String imglocal, String imgurl, ImageView imageView, int defaultDrawable) {

        String localpath = imgurl;

        if (imgurl == null) {
            localpath = imglocal;
        }

        // ImageLoader is obtained per call through its getInstance accessor; no gif WebView target
        // or extra options are passed here.
        ImageLoader.getInstance(context).display(fromWhere, imglocal, localpath, imageView, null, defaultDrawable, defaultDrawable, null);
    }

    /**
     * Prepares a gif WebView once at inflation. Wide viewport with overview mode scales the page
     * to the view width, and caching is turned off so each load reads fresh content.
     */
    private void setupWebView(final WebView wv) {
        if (wv == null) {
            return;
        }

        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        wv.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {

                // Reveals the view 200 ms after any page finishes, including the initial
                // about:blank. This pairs with getView hiding it on every bind.
                wv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wv.setVisibility(View.VISIBLE);
                    }

                }, 200);

                super.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loads any navigated url inside this same WebView and returns true, so no other
                // app is asked to handle it.
                view.loadUrl(url);
                return true;
            }


        });

        // Starts from an empty page so that the client above has a first page to finish.
        wv.loadUrl("about:blank");
    }

    /**
     * Gif loads go to the WebView; the ImageView target is null and both drawables are 0. A null
     * WebView does nothing.
     */
    private void loadGif(int fromWhere, String imglocal, String imgurl, WebView wv, int defaultDrawable) {
        if (wv == null) {
            return;
        }

        ImageLoader.getInstance(context).display(fromWhere, imglocal, imgurl, null, wv, 0, 0, null);
    }

    /**
     * Opens ShowPictureActivity on a quick tap of the gif. The listener always returns false, so
     * the WebView keeps receiving its touch events. For example, down at 0 ms and up at 300 ms
     * opens the viewer, while up at 1200 ms does not.
     */
    private void bindPictureTouch(WebView webView, final PictureMessage imageMessage) {
        if ((webView == null) || (imageMessage == null)) {
            return;
        }

        // ACTION_DOWN stores the press time in the shared field and ACTION_UP compares against it.
        // ACTION_CANCEL is ignored.
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:

                        touchDownTime = System.currentTimeMillis();

                        break;

                    case MotionEvent.ACTION_UP:

                        touchUpTime = System.currentTimeMillis();

                        // A press held longer than 1000 ms is treated as a long press and ends
                        // here without opening the viewer.
                        if ((touchUpTime - touchDownTime) > 1000) {
                            return false;
                        }

                        Intent picintent = new Intent(context, ShowPictureActivity.class);

                        // Blank or missing fields are sent as "unknown", so the viewer always gets
                        // all three extras.
                        if ((imageMessage.pictureType != null) && (imageMessage.pictureType.trim().length() != 0)) {
                            picintent.putExtra("picturetype", imageMessage.pictureType);
                        } else {
                            picintent.putExtra("picturetype", "unknown");
                        }

                        if ((imageMessage.pictureSource != null) && (imageMessage.pictureSource.trim().length() != 0)) {
                            picintent.putExtra("picturesource", imageMessage.pictureSource);
                        } else {
                            picintent.putExtra("picturesource", "unknown");
                        }

                        if ((imageMessage.pictureLocal != null) && (imageMessage.pictureLocal.trim().length() != 0)) {
                            picintent.putExtra("picturelocal", imageMessage.pictureLocal);
                        } else {
                            picintent.putExtra("picturelocal", "unknown");
                        }

                        context.startActivity(picintent);

                        break;

                    case MotionEvent.ACTION_CANCEL:

                        break;

                    default:
                        break;
                }


                // Returning false leaves the event unconsumed, so scrolling and the WebView's own
                // handling still work.
                return false;
            }
        });

    }

    /**
     * Same extras as the gif touch handler, sent as a normal click on the static picture view.
     */
    private void bindImageClick(ImageView imageView, final PictureMessage imageMessage) {
        if ((imageView == null) || (imageMessage == null)) {
            return;
        }

        imageView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.log("点击", "图片2");
                Intent picintent = new Intent(context, ShowPictureActivity.class);

                // Blank type, source or local path become "unknown", as in bindPictureTouch.
                if ((imageMessage.pictureType != null) && (imageMessage.pictureType.trim().length() != 0)) {
                    picintent.putExtra("picturetype", imageMessage.pictureType);
                } else {
                    picintent.putExtra("picturetype", "unknown");
                }

                if ((imageMessage.pictureSource != null) && (imageMessage.pictureSource.trim().length() != 0)) {
                    picintent.putExtra("picturesource", imageMessage.pictureSource);
                } else {
                    picintent.putExtra("picturesource", "unknown");
                }

                if ((imageMessage.pictureLocal != null) && (imageMessage.pictureLocal.trim().length() != 0)) {
                    picintent.putExtra("picturelocal", imageMessage.pictureLocal);
                } else {
                    picintent.putExtra("picturelocal", "unknown");
                }

                context.startActivity(picintent);
            }
        });
    }

    /**
     * Shows the formatted send time on the wrapper layout when there is one, or on the text view
     * itself otherwise. When formatTime returns null, the text is cleared and the wrapper or view
     * is hidden.
     */
    private void bindSendTime(RelativeLayout sendtimeLayout, TextView sendtimeTv, BaseMessage baseEntity, int position) {
        if ((sendtimeTv == null) || (baseEntity == null)) {
            return;
        }

        // The position here is the message index, which formatTime needs to look at the previous
        // message in the full list.
        String sendTime = formatTime("" + baseEntity.timestamp, position, messages);

        if ((sendTime != null) && (sendTime.trim().length() != 0)) {
            if (sendtimeLayout != null) {
                sendtimeLayout.setVisibility(View.VISIBLE);
            } else {
                sendtimeTv.setVisibility(View.VISIBLE);
            }

            sendtimeTv.setText(sendTime);

        } else {
            sendtimeTv.setText(sendTime);

            if (sendtimeLayout != null) {
                sendtimeLayout.setVisibility(View.GONE);
            } else {
                sendtimeTv.setVisibility(View.GONE);
            }

        }


    }

    /**
     * Variant for layouts without a time wrapper; only the text view is shown or hidden.
     */
    private void bindTimeText(TextView sendtimeTv, BaseMessage baseEntity, int position) {
        if ((sendtimeTv == null) || (baseEntity == null)) {
            return;
        }

        String sendTime = formatTime("" + baseEntity.timestamp, position, messages);

        if ((sendTime != null) && (sendTime.trim().length() != 0)) {
            sendtimeTv.setVisibility(View.VISIBLE);
            sendtimeTv.setText(sendTime);

        } else {

            sendtimeTv.setVisibility(View.GONE);

        }


    }

    /**
     * Returns the time label for the message at this index, or null when none should be shown. The
     * first visible row always gets a label. Any other row gets one only when the previous message
     * has a non-zero timestamp at least 30000 ms older. For example, previous 1000000 and current
     * 1020000 differ by 20000 and give null, while current 1040000 gives a label. The label is
     * "MM-dd HH:mm", shortened to "HH:mm" when the day part matches today's.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatTime(String sendTime, int position, List<BaseMessage> mlist) {
        if (mlist == null) {
            return null;
        }

        if (position < 0) {
            return null;
        }

        long lastTimestamp = 0;
        BaseMessage lastmsgtmp = null;

        // The previous message is taken from the full list, so the first visible row could compare
        // against a hidden one. That row skips the gap check, though.
        if (position != 0) {
            lastmsgtmp = mlist.get(position - 1);
        }

        if (lastmsgtmp != null) {
            lastTimestamp = lastmsgtmp.timestamp;
        }

        // The first visible row falls through to formatting, so the window always opens with a
        // time label.
        if (position == getHiddenCount()) {

        } else {

            long now = java.lang.Long.parseLong(sendTime);

            // A zero previous timestamp counts as unknown and suppresses the label.
            if ((lastTimestamp == 0) || ((now - lastTimestamp) < 30000)) {
                return null;
            }
        }

        Long lTime = java.lang.Long.parseLong(sendTime);
        // SimpleDateFormat uses the device time zone here.
        SimpleDateFormat CurrentTime = new SimpleDateFormat("MM-dd HH:mm");
        Date CurrentDate = new Date(lTime);
        String fTime = CurrentTime.format(CurrentDate);

        try {
            // The current time comes from ConfigCache as a string of milliseconds; both labels use
            // the same pattern so their characters line up.
            String nowstr = ConfigCache.getCurrentTimeString();  //获取当前日期时间
            String currentDate = fTime.substring(3, 6);  //获取日期中日的字符串

            long l = java.lang.Long.parseLong(nowstr);
            SimpleDateFormat sDateFormat = new SimpleDateFormat("MM-dd HH:mm");
            Date date = new Date(l);
            String currentstr = sDateFormat.format(date);

            String datestr = currentstr.substring(3, 6);

            // Characters 3 to 5 of "MM-dd HH:mm" are the day of month and the following space;
            // when they match, only the hour and minute are kept.
            if (currentDate.equals(datestr)) {
                CurrentTime = new SimpleDateFormat("HH:mm");
                CurrentDate = new Date(lTime);
                fTime = CurrentTime.format(CurrentDate);
            }
        } catch (Exception e) {
            // If any step of the "today" check throws, the full month-day label is returned.
            e.printStackTrace();
        }
        return fTime;
    }

    /**
     * Width in dp is min(length, 60) / 60 × (screen width dp × 8 / 20) + 60. For example, on a 360
     * dp screen a 15 s clip gives 15 / 60 × 144 = 36, so the bubble is 96 dp wide. A length of 0
     * leaves the width unchanged.
     */
    private void bindVoiceLength(RelativeLayout voiceLayout, TextView voiceLengthTv, VoiceMessage voiceEntity) {
        if ((voiceLayout == null) || (voiceLengthTv == null) || (voiceEntity == null)) {
            return;
        }

        ViewGroup.LayoutParams lp = voiceLayout.getLayoutParams();

        // Lengths of 60 and above are stored back on the message as 60, which caps the bubble at
        // the full share plus 60 dp.
        if (voiceEntity.voiceLength != 0) {
            if (voiceEntity.voiceLength >= 60) {
                voiceEntity.voiceLength = 60;
            }

            int p[] = DensityUtil.getScreenSize(context);
            int screenWidthDp = DensityUtil.pxToDp(context, p[0]);
            int apercentwidthdp = (int) (voiceEntity.voiceLength / 60.0F * (screenWidthDp * 8.0F / 20.0F));

            int awidthdp = apercentwidthdp + 60;

            lp.width = DensityUtil.dpToPx(context, awidthdp);

            voiceLayout.setLayoutParams(lp);
        }

        // The seconds label needs a non-zero length and a network url in voiceMp3Url; otherwise
        // the label is cleared.
        if ((voiceEntity.voiceLength != 0) && URLUtil.isNetworkUrl(voiceEntity.voiceMp3Url)) {
            voiceLengthTv.setText(voiceEntity.voiceLength + "″ ");
        } else {
            voiceLengthTv.setText("");
        }

    }

    /**
     * Sets up one voice bubble. With a non-blank voiceUrl the clip's file is xn_audio_dir + msgId
     * + ".amr"; otherwise it is voiceLocal. For example, msgId "42" gives xn_audio_dir + "42.amr".
     * The icon is restored for the row's current state, and the click handler is attached.
     */
    private void bindVoiceClick(final int kind, final RelativeLayout voiceLayout, final ImageView voiceView, final VoiceMessage voiceEntity, final int position) {
        if ((voiceLayout == null) || (voiceView == null) || (voiceEntity == null)) {
            return;
        }

        // The url, file name and target path are captured final by the click handler and the
        // download callback.
        final String voiceurl = voiceEntity.voiceUrl;
        final String downloadfilename = voiceEntity.msgId + ".amr";
        String temVoicelocal = voiceEntity.voiceLocal;


        if ((voiceurl != null) && (voiceurl.trim().length() != 0)) {
            temVoicelocal = ConfigCache.getConfig().get("xn_audio_dir") + downloadfilename;
        }

        final String downloadlocaldir = temVoicelocal;

        Logger.info("点击播放语音", "1，downloadlocaldir=" + downloadlocaldir);

        // Rows not showing the clip at playingPath get the idle icon, qz for kind 5 and df3 for
        // kind 4. The row showing it while playing restarts its animation and becomes the current
        // view, so stopVoice and the completion listener update the view that now displays that
        // message.
        if (!playingPath.equals(downloadlocaldir)) {
            if (kind == 5) {
                voiceView.setImageResource(AppResources.DrawableRes.qz);
            } else if (kind == 4) {
                voiceView.setImageResource(AppResources.DrawableRes.df3);
            }
        } else {
            if (isVoicePlaying) {
                if (kind == 5) {
                    voiceView.setImageResource(AppResources.DrawableRes.voice_anim);
                } else if (kind == 4) {
                    voiceView.setImageResource(AppResources.DrawableRes.voice_leftanim);
                }

                AnimationDrawable animationDrawable = (AnimationDrawable) voiceView.getDrawable();

                animationDrawable.start();

                currentAnimation = animationDrawable;
                currentVoiceView = voiceView;

            }
        }

        voiceLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A click on the row that is playing stops it. Any other click records this index
                // and then plays the first source found: voiceLocal if that file exists, then a
                // path already downloaded for this url, and otherwise a new download.
                if (isVoicePlaying && (playingPosition == position)) {
                    stopVoice(kind);
                } else {
                    playingPosition = position;

                    // An existing file at voiceLocal is played straight away, with no download.
                    if (voiceEntity.voiceLocal != null && voiceEntity.voiceLocal.trim().length() != 0 && new File(voiceEntity.voiceLocal).exists()) {

                        playVoice(kind, voiceEntity.voiceLocal, voiceView);

                    } else {   //不存在文件才走下载流程

                        // downloadedPaths prevents a second download of the same url during this
                        // adapter's life.
                        if (downloadedPaths.containsKey(voiceurl)) {

                            playVoice(kind, downloadedPaths.get(voiceurl), voiceView);
                        } else {
                            // AudioDownloadTask takes the url and file name. Its callback records
                            // the path and then plays the clip from downloadlocaldir.
                            new AudioDownloadTask(new AudioDownloadTask.DownloadListener() {
                                @Override
                                public void onDownloaded() {
                                    downloadedPaths.put(voiceurl, downloadlocaldir);
                                    playVoice(kind, downloadlocaldir, voiceView);
                                }
                            }).execute(voiceurl, downloadfilename);
                        }
                    }
                }
            }
        });
    }

    //停止播放语音
    public void stopVoice(int kind) {
        // Does nothing when nothing is playing. Otherwise it stops the player if needed, clears
        // the flag, stops the current animation and sets the idle icon chosen by kind, qz for 5
        // and df3 for 4, on the current voice view.
        if (!isVoicePlaying) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }

        isVoicePlaying = false;

        // currentAnimation was set by playVoice or by a rebind in bindVoiceClick before
        // isVoicePlaying could be true.
        currentAnimation.stop();

        if (kind == 5) {
            currentVoiceView.setImageResource(AppResources.DrawableRes.qz);
        } else if (kind == 4) {
            currentVoiceView.setImageResource(AppResources.DrawableRes.df3);
        }
    }

    /**
     * For callers that do not know the row kind; uses the kind of the clip started last.
     */
    public void stopVoice() {
        stopVoice(lastVoiceKind);
    }

    //播放语音
    private void playVoice(final int kind, String voicePath, final ImageView voiceView) {

        // Plays a clip, in this order. It stops any current clip, asks ConfigCache to pause other
        // music, switches this bubble to its animation, then releases the old player and prepares
        // a new one synchronously from the path. Playback state is recorded only after start
        // succeeds. A null view or path does nothing.
        if ((voiceView == null) || (voicePath == null)) {
            return;
        }

        stopVoice(kind);

        ConfigCache.pauseMusicIfPlaying(this.context);

        if (kind == 5) {
            voiceView.setImageResource(AppResources.DrawableRes.voice_anim);
        } else if (kind == 4) {
            voiceView.setImageResource(AppResources.DrawableRes.voice_leftanim);
        }


        // The drawable set just above is an animation, and it starts before the player is
        // prepared, so the bubble animates while the clip loads.
        AnimationDrawable animationDrawable = (AnimationDrawable) voiceView.getDrawable();
        animationDrawable.start();

        try {
            // A fresh MediaPlayer per clip avoids reusing a player in an unknown state after stop
            // or completion.
            mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(voicePath);
            mediaPlayer.prepare();
            mediaPlayer.start();

            isVoicePlaying = true;

            playingPath = voicePath;

            currentVoiceView = voiceView;

            currentAnimation = animationDrawable;

            lastVoiceKind = kind;

            // When playback finishes, the flag is cleared and the current bubble gets back its
            // idle icon for this kind.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (isVoicePlaying) {
                        isVoicePlaying = false;
                    }

                    currentAnimation.stop();

                    if (kind == 5) {
                        currentVoiceView.setImageResource(AppResources.DrawableRes.qz);
                    } else if (kind == 4) {
                        currentVoiceView.setImageResource(AppResources.DrawableRes.df3);
                    }
                }
            });
        } catch (Exception e) {

            // On failure the last recorded animation is stopped and its view gets the qz icon. The
            // empty-file toast appears only if that cleanup itself throws.
            Logger.info("Exception ", e.toString());

            try {
                if (currentAnimation != null) {
                    currentAnimation.stop();
                }

                if (currentVoiceView != null) {
                    currentVoiceView.setImageResource(AppResources.DrawableRes.qz);
                }
            } catch (Exception e2) {
                Logger.info("Exception ", e2.toString());
                Toast.makeText(context, context.getResources().getString(AppResources.StringRes.xn_toast_filempty), 0).show();
            }
        }

    }

    /**
     * Returning false leaves the long click unconsumed after the popup is shown.
     */
    private void bindTextLongClick(TextView textTv, final int side, final int position) {

        if (textTv == null) {
            return;
        }

        textTv.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showCopyPopup(context, v, side, position);
                return false;
            }
        });
    }


    /**
     * Shows a copy button centred above the bubble. The popup is measured with UNSPECIFIED specs
     * to get its size before it is shown. x = anchor x - popupWidth / 2 + anchorWidth / 2, and y =
     * anchor y - 4/5 of popupHeight. For example, an anchor at x 100 with width 200 and a popup 80
     * wide gives x 160. Both sides use the same formula.
     */
    private void showCopyPopup(final Context context, final View anchor, final int side, final int position) {

        if (anchor == null) {
            return;
        }

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View textView = layoutInflater.inflate(AppResources.LayoutRes.xn_popupwindow_copy, null);

        final PopupWindow popupWindow = new PopupWindow(textView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // Focusable plus outside-touchable with a background drawable lets a tap outside the popup
        // dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.update();
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        int textLocation[] = new int[2];
        anchor.getLocationOnScreen(textLocation);
        int popupx = 0;
        int popupy = 0;
        textView.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED));

        int popupHeight = textView.getMeasuredHeight();
        int popupWidth = textView.getMeasuredWidth();

        if (side == 0) {
            popupx = textLocation[0] - (popupWidth / 2) + (anchor.getWidth() / 2);
        } else if (side == 1) {
            popupx = textLocation[0] - (popupWidth / 2) + (anchor.getWidth() / 2);
        }
        popupy = textLocation[1] - (popupHeight * 4 / 5);

        popupWindow.showAtLocation(anchor, Gravity.TOP|Gravity.LEFT, popupx, popupy);

        Button copyBt = (Button) textView.findViewById(AppResources.IdRes.btn_copytext);
        copyBt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                // When another message was highlighted before, its text view is reset to plain
                // text first.
                if (selectedPosition != position && selectedTextView != null) {
                    String oldText = selectedTextView.getText().toString();
                    SpannableStringBuilder oldStyle = new SpannableStringBuilder(oldText);
                    oldStyle.setSpan(new BackgroundColorSpan(context.getResources().getColor(AppResources.ColorRes.xn_transparent)), 0, oldText.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    selectedTextView.setText(oldText);
                }

                // The anchor is the text bubble that was long-pressed. Its whole text is coloured
                // red, and the trimmed text goes to the clipboard.
                String text = ((TextView) anchor).getText().toString();

                SpannableStringBuilder style = new SpannableStringBuilder(text);
                style.setSpan(new ForegroundColorSpan(context.getResources().getColor(AppResources.ColorRes.xn_red)), 0, text.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                ClipboardManager mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                ((TextView) anchor).setText(style);

                mClipboardManager.setText(text.trim());

                // Remembers this message and view so that the next copy on a different message can
                // reset it.
                selectedPosition = position;
                selectedTextView = (TextView) anchor;

                notifyDataSetChanged();

                popupWindow.dismiss();
            }
        });

    }

    /**
     * Empty text clears the view. When the session's matchStr is non-blank and appears in the
     * text, auto-linking is turned off and a tap sends the matched token to chatMsgListener. Other
     * text is set as it is and then passed through linkifyUrls for link and face spans.
     */
    private void bindTextContent(TextView textTv, final TextMessage textEntity) {
        if ((textTv == null) || (textEntity == null)) {
            return;
        }

        if (TextUtils.isEmpty(textEntity.text)){
            textTv.setText("");
            return;
        }

        if ((this.cacheConfig != null) && (this.cacheConfig.matchStr != null) && (this.cacheConfig.matchStr.trim().length() != 0) &&
                (textEntity.text.contains(this.cacheConfig.matchStr))) {
            textTv.setAutoLinkMask(0);
            textTv.setFocusable(true);

            textTv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        // The token runs from the first occurrence of matchStr to the next space,
                        // or to the end of the text. For example, matchStr "no:" in "see no:123
                        // now" gives "no:123".
                        String str = textEntity.text.substring(textEntity.text.indexOf(cacheConfig.matchStr));
                        if (str.contains(" ")) {
                            str = str.substring(0, str.indexOf(" "));
                        }

                        if (ChatListener.getInstance().chatMsgListener != null) {
                            ChatListener.getInstance().chatMsgListener.onClickMatchedStr(str, cacheConfig.matchStr);
                        }

                    } catch (Exception e) {
                            Toast.makeText(context, context.getResources().getString(AppResources.StringRes.xn_tt_openspecifiedactivity_fail), 0).show();
                    }
                }
            });

            // Face spans are added with matchStr passed along to FaceManager.addFaces.
            SpannableStringBuilder spannableString = FaceManager.getInstance().addFaces(context, textEntity.text, cacheConfig.matchStr);
            textTv.setText(spannableString);

        } else {
            textTv.setText(textEntity.text);
            linkifyUrls(textTv);
        }
    }

    /**
     * Replaces each URLSpan produced by auto-linking with a MyURLSpan over the same range and adds
     * face spans. This needs the text to be Spannable, which auto-linking during setText produces;
     * plain text leaves the view untouched.
     */
    private void linkifyUrls(TextView textView) {
        if (textView == null) {
            return;
        }

        CharSequence item = textView.getText();

        // Linkify the text  Linkify  超链接

        if (item instanceof Spannable) {
            // The url spans are read from the current text before clearSpans empties the copy.
            int end = item.length();

            Spannable sp = (Spannable) textView.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(item);
            style.clearSpans();// should clear old spans

            if (urls.length != 0) {
                for (URLSpan urlSpan : urls) {
                    MyURLSpan myURLSpan = new MyURLSpan(urlSpan.getURL());
                    style.setSpan(myURLSpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }


            SpannableStringBuilder spannableString = FaceManager.getInstance().addFaces(context, style);
            // Auto-linking is turned off while setting the text, so that setText does not linkify
            // again over the MyURLSpan ranges. It is turned back on to Linkify.ALL so the next
            // plain setText on a recycled view produces URL spans again.
            textView.setAutoLinkMask(0);
            textView.setText(spannableString);
            textView.setAutoLinkMask(Linkify.ALL);
        }
    }

    /**
     * Link span that sends network urls to XNExplorerActivity under "urlintextmsg". Any other
     * scheme goes to an ACTION_VIEW intent carrying this app's package name as the browser
     * application id.
     */
    private class MyURLSpan extends URLSpan {
        private String url;

        public MyURLSpan(String url) {
            super(url);
            this.url = url;
        }

        /**
         * A null or blank url does nothing.
         */
        @Override
        public void onClick(View widget) {
            Context context = widget.getContext();

            if ((url == null) || (url.trim().length() == 0)) {
                return;
            }

            if (URLUtil.isNetworkUrl(url)) {
                Intent intent = new Intent(context, XNExplorerActivity.class);
                intent.putExtra("urlintextmsg", this.url);
                context.startActivity(intent);
            } else {
                Uri uri = Uri.parse(getURL());
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                context.startActivity(intent);
            }
        }
    }

    /**
     * The link is passed through unchanged, so a card without a url still opens the explorer with
     * a null extra.
     */
    private void bindLinkClick(RelativeLayout cardInfoLayout, final String link) {
        cardInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent linkIntent = new Intent(v.getContext(), XNExplorerActivity.class);
                linkIntent.putExtra("urlintextmsg", link);
                v.getContext().startActivity(linkIntent);
            }
        });
    }


    /**
     * The submit steps run in order. First, the comment is taken from the shared inputText; it is
     * null if nothing was typed, and the hint then shows. Next, the session is marked evaluated.
     * An EvaluationMessage is then built from the chosen flags, with rating 1 to 5 and problemId
     * 10, 20 or 30. The row is locked and inputText cleared before the rebind, so
     * the locked form shows the stored comment. Finally, the evaluation is sent.
     */
    private void bindValuationSubmit(Button valuationSubmitBt, final EditText valuationEt, final SystemMessage systemMessage) {
        // Without a button or comment box the form gets no submit handler.
        if ((valuationSubmitBt == null) || (valuationEt == null)) {
            return;
        }

        valuationSubmitBt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                systemMessage.proposal = inputText;
                ChatManager.getInstance().getCurrentSession().evaluated = true;
                EvaluationMessage evaluation = new EvaluationMessage();
                evaluation.settingType = 53;
                evaluation.rating = systemMessage.rating;
                evaluation.problemId = systemMessage.problemId;
                evaluation.proposal = systemMessage.proposal;
                systemMessage.hasEvaluated = true;
                inputText = null;
                notifyDataSetChanged();
                MessageSender.getInstance().setSessionListener(ChatManager.getInstance().getCurrentSessionId(), evaluation);
            }
        });

    }

    //根据满意度标记确定某个满意度icon的样式
    private void updateSatisfyIcons(int flag, List<ImageView> icons, List<TextView> texts) {
        // Highlights only the face at index flag - 1 with its label shown in the pressed colour;
        // all others get the unpressed icon and a hidden label. For example, flag 4 presses index
        // 3 and hides labels 0, 1, 2 and 4. Both lists must hold the five views in rating order.
        int pressColor = context.getResources().getColor(AppResources.ColorRes.xn_valuation_text);

        if (flag == 5) {
            icons.get(4).setImageResource(AppResources.DrawableRes.verysatisfied_pressed);
            texts.get(4).setVisibility(View.VISIBLE);
            texts.get(4).setTextColor(pressColor);
        } else {
            icons.get(4).setImageResource(AppResources.DrawableRes.verysatisfied_unpressed);
            texts.get(4).setVisibility(View.GONE);
        }

        if (flag == 4) {
            icons.get(3).setImageResource(AppResources.DrawableRes.satisfied_pressed);
            texts.get(3).setVisibility(View.VISIBLE);
            texts.get(3).setTextColor(pressColor);
        } else {
            icons.get(3).setImageResource(AppResources.DrawableRes.satisfied_unpressed);
            texts.get(3).setVisibility(View.GONE);
        }

        if (flag == 3) {
            icons.get(2).setImageResource(AppResources.DrawableRes.normal_pressed);
            texts.get(2).setVisibility(View.VISIBLE);
            texts.get(2).setTextColor(pressColor);
        } else {
            icons.get(2).setImageResource(AppResources.DrawableRes.normal_unpressed);
            texts.get(2).setVisibility(View.GONE);
        }

        if (flag == 2) {
            icons.get(1).setImageResource(AppResources.DrawableRes.unsatisfied_pressed);
            texts.get(1).setVisibility(View.VISIBLE);
            texts.get(1).setTextColor(pressColor);
        } else {
            icons.get(1).setImageResource(AppResources.DrawableRes.unsatisfied_unpressed);
            texts.get(1).setVisibility(View.GONE);
        }

        if (flag == 1) {
            icons.get(0).setImageResource(AppResources.DrawableRes.veryunsatisfied_pressed);
            texts.get(0).setVisibility(View.VISIBLE);
            texts.get(0).setTextColor(pressColor);
        } else {
            icons.get(0).setImageResource(AppResources.DrawableRes.veryunsatisfied_unpressed);
            texts.get(0).setVisibility(View.GONE);
        }
    }

    //根据解决标记确定解决标识icon样式
    private void updateSolveIcons(int flag, List<ImageView> icons, List<TextView> texts) {
        // Marks the chosen solve option: 30 selects index 2, 20 index 1 and 10 index 0. Labels
        // stay visible and only their colour switches between the solve colour and gray. Any other
        // flag leaves every option unpressed.
        int pressColor = context.getResources().getColor(AppResources.ColorRes.xn_valuationsolve_text);

        if (flag == 30) {
            icons.get(2).setImageResource(AppResources.DrawableRes.btn_pressed);
            texts.get(2).setTextColor(pressColor);
        } else {
            icons.get(2).setImageResource(AppResources.DrawableRes.btn_unpressed);
            texts.get(2).setTextColor(context.getResources().getColor(AppResources.ColorRes.xn_gray));
        }

        if (flag == 20) {
            icons.get(1).setImageResource(AppResources.DrawableRes.btn_pressed);
            texts.get(1).setTextColor(pressColor);
        } else {
            icons.get(1).setImageResource(AppResources.DrawableRes.btn_unpressed);
            texts.get(1).setTextColor(context.getResources().getColor(AppResources.ColorRes.xn_gray));
        }

        if (flag == 10) {
            icons.get(0).setImageResource(AppResources.DrawableRes.btn_pressed);
            texts.get(0).setTextColor(pressColor);
        } else {
            icons.get(0).setImageResource(AppResources.DrawableRes.btn_unpressed);
            texts.get(0).setTextColor(context.getResources().getColor(AppResources.ColorRes.xn_gray));
        }
    }

    /**
     * Views of one evaluation form, kept as the tag of its row. Each face and solve option has an
     * icon, a label and a clickable layout.
     */
    class ValuationHolder {
        public EditText commentEt;
        public Button submitBt;
        public TextView veryUnsatisfiedTv, unsatisfiedTv, normalTv, satisfiedTv, verySatisfiedTv, solvingTv;
        private TextView unsolvedTv, solvedTv;
        public ImageView veryUnsatisfiedIv, unsatisfiedIv, normalIv, satisfiedIv, verySatisfiedIv, solvingIv, unsolvedIv, solvedIv;

        public RelativeLayout valuationLayout, veryUnsatisfiedLayout, unsatisfiedLayout, solveStatusLayout, normalLayout, satisfiedLayout, verySatisfiedLayout, topLayout, solvingLayout, unsolvedLayout, solvedLayout;
    }

    /**
     * Views of a plain system row; either may be missing from the layout, which is why getView
     * checks them for null.
     */
    class SystemMsgHolder {
        public TextView sendTimeTv;
        public TextView textTv;
    }

    /**
     * Views of a right gif row. The WebView shows the animation, and the spinner and failed icon
     * show send status.
     */
    class RightGifHolder {
        public RelativeLayout sendTimeLayout;
        public TextView sendTimeTv;
        public ProgressBar sendingPb;
        public ImageView userHeadIv, failedIv;
        public WebView gifWv;
        public RelativeLayout pictureLayout;
    }

    /**
     * Views of a left gif row, with the sender name and no send-status views.
     */
    class LeftGifHolder {
        public RelativeLayout sendTimeLayout, pictureLayout;
        public TextView sendTimeTv, userNameTv;
        public ImageView userHeadIv;
        public WebView gifWv;
    }

    /**
     * Views of a video row; there is no time wrapper, so bindTimeText toggles sendTimeTv directly.
     */
    class VideoHolder {
        public TextView sendTimeTv;
        public ImageView videoIv;
        public CustomImageView userHeadIv;
    }

    /**
     * Views of a right voice row: bubble layout, play icon, length label and send-status views.
     */
    class RightVoiceHolder {
        public RelativeLayout voiceLayout, sendTimeLayout;
        public TextView voiceLengthTv, sendTimeTv;
        public ProgressBar sendingPb;
        public ImageView failedIv, voiceIv;
        public CustomImageView userHeadIv;
    }

    /**
     * Views of a left voice row, with the sender name and no send-status views.
     */
    class LeftVoiceHolder {
        public RelativeLayout voiceLayout, sendTimeLayout;
        public TextView voiceLengthTv, sendTimeTv, userNameTv;
        public ImageView voiceIv;
        public CustomImageView userHeadIv;
    }

    /**
     * Views of a right picture row; emotionIv and pictureIv take turns being visible depending on
     * isEmotion.
     */
    class RightImageHolder {
        public RelativeLayout sendTimeLayout;
        public TextView sendTimeTv;
        public ImageView pictureIv;
        public CustomImageView userHeadIv;
        public ImageView emotionIv, failedIv;
        public ProgressBar sendingPb;
    }

    /**
     * Views of a left picture row, with the same emotion and picture split as the right row.
     */
    class LeftImageHolder {
        public RelativeLayout sendTimeLayout;
        public TextView userNameTv, sendTimeTv;
        public ImageView pictureIv, emotionIv;
        public CustomImageView userHeadIv;
    }

    /**
     * Views of a card row inside the right-text layout; contentTv is hidden and cardLayout shown
     * on every bind.
     */
    class CardHolder {
        public TextView foreTextTv, sendTimeTv, contentTv, cardTitleTv, cardDescriptionTv;
        public ImageView cardImageIv;
        public RelativeLayout sendTimeLayout, cardLayout;
        public CustomImageView userHeadIv;
        public LinearLayout copyUrlLayout;
        public View grayLine;
    }

    /**
     * Views of a right text row, including its send-status views.
     */
    class RightTextHolder {
        public TextView sendTimeTv, contentTv;
        public RelativeLayout sendTimeLayout;
        public ProgressBar sendingPb;
        public ImageView failedIv;
        public CustomImageView userHeadIv;
    }

    /**
     * Views of a left text row, including the sender name.
     */
    class LeftTextHolder {
        public TextView userNameTv, sendTimeTv, contentTv;
        public RelativeLayout sendTimeLayout;
        public CustomImageView userHeadIv;
    }

    /**
     * Receives avatar taps from left text, left picture, left voice, left gif and video rows, with
     * no message details attached.
     */
    public interface OnAvatarClickListener {
        public void onAvatarClick();
    }
}
