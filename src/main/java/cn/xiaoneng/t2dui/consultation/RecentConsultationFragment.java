/*
 * Shows the agent's visitor list by attaching its list view to the activity's shared dispatcher,
 * which owns the rows and the adapter. A tap resolves the row in the dispatcher's list, tells the
 * SDK listener a guest came in, and opens the chat session. It then hands the chat the visitor's
 * status counters, clears the row's unread count through message 117 and, after a delay, sends the
 * transfer state. Scrolling sets the adapter's scrolling flag, and when scrolling stops the
 * adapter gets the visible range and redraws.
 */
package cn.xiaoneng.t2dui.consultation;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import cn.xiaoneng.AppResources.IdRes;
import cn.xiaoneng.AppResources.LayoutRes;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.t2d.user.model.VisitorUserInfo;
import cn.xiaoneng.t2dui.activity.ConsultationActivity;
import cn.xiaoneng.t2dui.connect.UIDispatcher;
import cn.xiaoneng.t2dui.init.GuestEventManager;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.uiview.XNListView;

/**
 * Page 0 of ConsultationActivity: the agent's visitors. The rows are the recentUserList of
 * ConsultationActivity.consultationDispatcher, which fills and redraws them; a tap opens the chat
 * with that visitor. The activity's own top bar carries the status and force-quit handling.
 */
public class RecentConsultationFragment extends Fragment {

    private XNListView listView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_recent_consultation, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = (XNListView) getView().findViewById(IdRes.recent_consultation_list);
        // The empty view is shown by the list itself whenever the adapter has no rows.
        listView.setEmptyView(getView().findViewById(IdRes.recent_consultation_empty_view));

        // The activity creates the dispatcher in its onCreate, before this view exists.
        if (ConsultationActivity.consultationDispatcher != null) {
            // setListView rebuilds the rows and installs a new adapter. Without a dispatcher the
            // list stays empty and taps return early.
            ConsultationActivity.consultationDispatcher.setListView(listView);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Logger.debug("RecentConsultationFragment # onItemClick # position: " + position);
                final UIDispatcher dispatcher = ConsultationActivity.consultationDispatcher;
                // Both are read at tap time, not captured, so a dispatcher replaced after the view
                // was built is still used.
                if (dispatcher == null || dispatcher.recentUserList == null) {
                    return;
                }
                try {
                    // 列表带有页头，位置需减一
                    final VisitorUserInfo visitor = (VisitorUserInfo) dispatcher.recentUserList.get(position - 1);
                    if (visitor == null) {
                        return;
                    }
                    final String userId = visitor.getUserID();

                    // 访客进入事件
                    if (GuestEventManager.getInstance().getListener() != null) {
                        GuestEventManager.getInstance().getListener().onGuestComingIndication(true, userId, visitor.getUserName());
                    }

                    // Opens the chat screen with the session's extras.
                    ChatManager.getInstance().startSession(getActivity().getApplicationContext(), userId,
                            visitor.getUserName(), null, null, null, false);
                    // Event 102 carries the visitor's status, visit count and page count to the
                    // chat.
                    ChatManager.getInstance().handleEvent(102, userId, null, null, null,
                            visitor.getStatus(), visitor.getVisitCount(), visitor.getPageCount());

                    // The visitor's unread count is cleared.
                    dispatcher.sendMessage(Message.obtain(dispatcher, 117, userId));

                    // The transfer state is handed to the chat one second later, once its screen
                    // has started.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ChatManager.getInstance().sendTransferActionResult(userId, visitor.getUserName(),
                                    visitor.getQueuePosition(), visitor.getQueueTotal(),
                                    visitor.getLastMessage(), visitor.getVisitorNote(),
                                    visitor.getVisitorDetail());
                        }
                    }, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                UIDispatcher dispatcher = ConsultationActivity.consultationDispatcher;
                // Scroll events before any adapter exists are ignored.
                if (dispatcher == null || dispatcher.consultationAdapter == null) {
                    return;
                }
                // When scrolling stops the adapter gets the visible range and redraws.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // The scrolling flag is cleared before the visible range is set and the
                    // adapter redraws, so the redraw happens with scrolling off.
                    dispatcher.consultationAdapter.setScrolling(false);
                    dispatcher.consultationAdapter.setFirstVisiblePosition(listView.getFirstVisiblePosition());
                    dispatcher.consultationAdapter.setLastVisiblePosition(listView.getLastVisiblePosition());
                    dispatcher.consultationAdapter.notifyDataSetChanged();
                } else {
                    // Any non-idle state, whether touch scroll or fling, sets the flag and skips
                    // the redraw.
                    dispatcher.consultationAdapter.setScrolling(true);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The first visible index is passed on to the list view on every scroll callback,
                // not only when scrolling stops.
                listView.setFirstItemIndex(firstVisibleItem);
            }
        });
    }
}
