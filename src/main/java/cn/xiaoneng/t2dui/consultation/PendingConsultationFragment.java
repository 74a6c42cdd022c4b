package cn.xiaoneng.t2dui.consultation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.adapter.PendingConsultationAdapter;
import cn.xiaoneng.t2dui.connect.UIDispatcher;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.uiview.XNListView;

import org.json.JSONObject;

/**
 * Page 1 of ConsultationActivity: the visitors queued for an agent, the pendingUserList of
 * ConsultationActivity.consultationDispatcher (drawn by pendingAdapter), which drops a visitor once
 * the chat reports it dealt (what 118). The code names no source that fills the list. A tap opens
 * the chat with the visitor and hands it the pending consultation.
 */
public class PendingConsultationFragment extends Fragment {

    private XNListView listView = null;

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

        // The dispatcher is read once here, and the tap listener keeps using this one.
        final UIDispatcher dispatcher = ConsultationActivity.consultationDispatcher;
        if (dispatcher != null && dispatcher.pendingUserList != null) {
            // The adapter is stored on the dispatcher and built on its own pendingUserList object,
            // so what 118 removes there shows here after its redraw.
            dispatcher.pendingAdapter = new PendingConsultationAdapter(getActivity(), dispatcher.pendingUserList);
            listView.setAdapter(dispatcher.pendingAdapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug("PendingConsultationFragment # onItemClick # position: " + position);
                if (dispatcher == null) {
                    return;
                }
                // A tap on the header gives index -1 and throws, as does a row gone since drawing.
                // The catch ends such taps without effect.
                try {
                    // 列表带有页头，位置需减一
                    VisitorUserInfo visitor = (VisitorUserInfo) dispatcher.pendingUserList.get(position - 1);
                    if (visitor == null) {
                        return;
                    }
                    // The chat is opened first; event 103 then hands it the pending consultation.
                    ChatManager.getInstance().startSession(getActivity().getApplicationContext(), visitor.getUserID(),
                            visitor.getUserName(), null, null, null, false);

                    // 103 hands the queued consultation to the chat (no deal address is known: dealurl stays empty).
                    JSONObject pending = new JSONObject();
                    pending.put("siteid", GlobalParams.loginUser.siteId);
                    // kfid is the login user's currentUserInfo as it stands.
                    pending.put("kfid", GlobalParams.loginUser.currentUserInfo);
                    ChatManager.getInstance().handleEvent(103, null, pending.toString(), null, visitor, 0, 0, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Redraws the queued visitors from the dispatcher's list.
     */
    public void refreshList() {
        UIDispatcher dispatcher = ConsultationActivity.consultationDispatcher;
        // Does nothing until the page has built the adapter.
        if (dispatcher != null && dispatcher.pendingAdapter != null) {
            dispatcher.pendingAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The page starts no work of its own, so there is nothing under way to stop.
     */
    public void cancelPending() {
    }
}
