package cn.xiaoneng.t2dui.consultation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.c.util.HttpSender;
import cn.xiaoneng.c.util.ProgressTask;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.parse.JsonParser;
import cn.xiaoneng.t2d.user.model.BaseUserInfo;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.adapter.ConsultationAdapter2;
import cn.xiaoneng.t2dui.connect.UIDispatcher;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.uiview.XNListView;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Page 1 of ConsultationActivity: the visitors queued for an agent. The list is fetched from the
 * manager server and kept in ConsultationActivity.consultationDispatcher (pendingUserList, drawn by
 * pendingAdapter), which also drops a visitor once the chat reports it dealt (what 118). A tap opens
 * the chat with the visitor and hands it the pending consultation.
 */
public class PendingConsultationFragment extends Fragment {

    private XNListView listView = null;

    /**
     * Set by cancelPending; a reply that arrives afterwards is dropped.
     */
    private boolean cancelled = false;

    /**
     * 10 carries the reply body (a JSON array of queued visitors), 20 a failure.
     */
    private Handler listHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 10 || cancelled || msg.obj == null) {
                return;
            }
            UIDispatcher dispatcher = ConsultationActivity.consultationDispatcher;
            if (dispatcher == null || dispatcher.pendingUserList == null) {
                return;
            }
            ArrayList<BaseUserInfo> users = JsonParser.parsePendingGuestUsers(msg.obj.toString());
            dispatcher.pendingUserList.clear();
            if (users != null) {
                dispatcher.pendingUserList.addAll(users);
            }
            if (dispatcher.pendingAdapter != null) {
                dispatcher.pendingAdapter.notifyDataSetChanged();
            }
            // 110 refreshes the views the dispatcher holds, the pending tab title among them.
            dispatcher.sendEmptyMessage(110);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_pending_consultation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (XNListView) getView().findViewById(IdRes.pending_consultation_list);
        listView.setEmptyView(getView().findViewById(IdRes.pending_consultation_empty_view));

        final UIDispatcher dispatcher = ConsultationActivity.consultationDispatcher;
        if (dispatcher != null && dispatcher.pendingUserList != null) {
            dispatcher.pendingAdapter = new ConsultationAdapter2(getActivity(), dispatcher.pendingUserList);
            listView.setAdapter(dispatcher.pendingAdapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug("PendingConsultationFragment # onItemClick # position: " + position);
                if (dispatcher == null) {
                    return;
                }
                try {
                    // 列表带有页头，位置需减一
                    VisitorUserInfo visitor = (VisitorUserInfo) dispatcher.pendingUserList.get(position - 1);
                    if (visitor == null) {
                        return;
                    }
                    ChatManager.getInstance().startSession(getActivity().getApplicationContext(), visitor.getUserID(),
                            visitor.getUserName(), null, null, null, false);

                    // 103 hands the queued consultation to the chat (no deal address is known: dealurl stays empty).
                    JSONObject pending = new JSONObject();
                    pending.put("siteid", GlobalParams.loginUser.siteId);
                    pending.put("kfid", GlobalParams.loginUser.currentUserInfo);
                    ChatManager.getInstance().handleEvent(103, null, pending.toString(), null, visitor, 0, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        refreshList();
    }

    /**
     * Fetches the queued visitors again. Nothing is sent before the manager server is known.
     */
    public void refreshList() {
        if (GlobalParams.referrerUrl == null || GlobalParams.loginUser == null) {
            return;
        }
        cancelled = false;
        String url = GlobalParams.referrerUrl + "api.php?m=API&a=getPendingConsultation"
                + "&timeStamp=" + System.currentTimeMillis() + "&siteid=" + GlobalParams.loginUser.siteId
                + "&userid=" + GlobalParams.loginUser.currentUserInfo + "&token=" + GlobalParams.loginUser.sessionKey;
        Logger.debug("PendingConsultationFragment # refreshList # url: " + url.split("\\?", 2)[0]);
        HttpSender.getInstance().get(new ProgressTask(listHandler), url, listHandler);
    }

    /**
     * Drops the reply of a fetch still under way, so it no longer touches the list.
     */
    public void cancelPending() {
        cancelled = true;
    }
}
