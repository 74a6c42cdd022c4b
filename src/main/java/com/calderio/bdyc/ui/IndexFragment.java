/*
 * Shows a seller dashboard: a grid of service tiles inside a swipe-to-refresh list, whose header
 * holds the account name, avatar, and order, statistics and refund counts. loadData sends the
 * stored session id and the push registration id to the index endpoint. Both cached and fresh
 * replies are posted as what == 1 messages to messageHandler. onMessage passes them to showIndex,
 * which binds the header through bindData and builds the list adapter only once. initWidgets must
 * run before initView and before any reply, because both use the views it finds. Taps on header
 * rows and on tiles all go through openUrl, which picks one of two web activities.
 */
package com.calderio.bdyc.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.bumptech.glide.Glide;
import com.calderio.bdyc.R;
import com.calderio.bdyc.callback.CommonCallback;
import com.calderio.bdyc.common.BaseFragment;
import com.calderio.bdyc.common.PrefHelper;
import com.calderio.bdyc.common.WeakHandler;
import com.calderio.bdyc.listener.MessageListener;
import com.calderio.bdyc.model.IndexModel;
import com.calderio.bdyc.model.ServiceModel;
import com.calderio.bdyc.util.CircleTransform;
import com.calderio.bdyc.util.UrlUtils;
import com.calderio.bdyc.widget.VerticalSwipeRefreshLayout;
import com.lzy.okgo.OkGo;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

/**
 * Acts as its own refresh, click and message listener, so a single onRefresh, onClick and
 * onMessage serve every control and every reply.
 */
public class IndexFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, MessageListener {

    private TextView titleView;
    private VerticalSwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    /**
     * Stays null until the first reply reaches showIndex. It is then created once and reused by
     * every later reply.
     */
    private com.b.a.a.c.a adapter;

    private ImageView avatarView;
    private TextView nameView;
    private LinearLayout sellerLayout;
    private TextView sellerCountView;
    private LinearLayout storeLayout;
    private TextView storeCountView;
    private LinearLayout offLayout;
    private TextView offCountView;
    private TextView orderMoreView;
    private RelativeLayout paymentLayout;
    private TextView paymentCountView;
    private RelativeLayout deliveryLayout;
    private TextView deliveryCountView;
    private RelativeLayout shippedLayout;
    private TextView shippedCountView;
    private RelativeLayout completedLayout;
    private TextView completedCountView;
    private RelativeLayout cancelLayout;
    private TextView cancelCountView;
    private TextView statisticsMoreView;
    private RelativeLayout storeSummarizeLayout;
    private RelativeLayout goodsAnalysisLayout;
    private RelativeLayout storeFlowLayout;
    private RelativeLayout goodsFlowLayout;
    private RelativeLayout saleRankLayout;
    private RelativeLayout preMoneyLayout;
    private TextView preMoneyCountView;
    private RelativeLayout afterMoneyLayout;
    private TextView afterMoneyCountView;
    private RelativeLayout preGoodsLayout;
    private TextView preGoodsCountView;
    private RelativeLayout afterGoodsLayout;
    private TextView afterGoodsCountView;

    /**
     * Inflated in initWidgets and attached to the adapter in showIndex. Every count and row view
     * below lives inside headerView, not contentView.
     */
    private View headerView;
    private View footerView;

    /**
     * Carries replies from the request callbacks to onMessage, so the views are only updated from
     * there.
     */
    private WeakHandler messageHandler = new WeakHandler<>(this);
    /**
     * Reused for each request. loadData clears it before refilling it, so a key from an earlier
     * request never carries over.
     */
    private Map<String, String> requestParams = new HashMap<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_index;
    }

    @Override
    public void onMessage(Message message) {
        // Only what == 1 is handled and any other message is ignored. Both the cached path and the
        // network path post what == 1 with an IndexModel in obj, so the cast holds for them.
        if (message.what == 1) {
            showIndex((IndexModel) message.obj);
        }
    }

    /**
     * Stores the title under "title". initWidgets reads that same key back to label the toolbar,
     * so the two keys must match.
     */
    public static IndexFragment newInstance(String title) {
        IndexFragment fragment = new IndexFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        fragment.b(bundle);
        return fragment;
    }

    @Override
    protected void initWidgets() {
        // The toolbar title comes from the "title" string put in by newInstance. A fragment built
        // another way gets whatever that key holds.
        titleView = (TextView) contentView.findViewById(R.id.common_toolbar_title);
        titleView.setText(b().getString("title"));
        refreshLayout = (VerticalSwipeRefreshLayout) contentView.findViewById(R.id.cyht_swipe);
        refreshLayout.setColorSchemeResources(R.color.colorAccent);
        recyclerView = (RecyclerView) contentView.findViewById(R.id.index_rv);

        // Inflated with no parent, so layout_ attributes on the roots of these two layouts are not
        // applied at inflation time.
        headerView = LayoutInflater.from(f()).inflate(R.layout.index_top, null);
        footerView = LayoutInflater.from(f()).inflate(R.layout.index_top_footer, null);

        // The lookups from here on search headerView rather than contentView, because these views
        // belong to the index_top layout.
        avatarView = (ImageView) headerView.findViewById(R.id.index_iv_avatar);
        nameView = (TextView) headerView.findViewById(R.id.index_tv_name);
        sellerLayout = (LinearLayout) headerView.findViewById(R.id.index_layout_seller);
        sellerCountView = (TextView) headerView.findViewById(R.id.index_tv_seller);
        storeLayout = (LinearLayout) headerView.findViewById(R.id.index_layout_store);
        storeCountView = (TextView) headerView.findViewById(R.id.index_tv_store);
        offLayout = (LinearLayout) headerView.findViewById(R.id.index_layout_off);
        offCountView = (TextView) headerView.findViewById(R.id.index_tv_off);
        orderMoreView = (TextView) headerView.findViewById(R.id.index_order_tv_more);
        paymentLayout = (RelativeLayout) headerView.findViewById(R.id.index_order_layout_payment);
        paymentCountView = (TextView) headerView.findViewById(R.id.index_order_tv_payment);
        deliveryLayout = (RelativeLayout) headerView.findViewById(R.id.index_order_layout_delivery);
        deliveryCountView = (TextView) headerView.findViewById(R.id.index_order_tv_delivery);
        shippedLayout = (RelativeLayout) headerView.findViewById(R.id.index_order_layout_shipped);
        shippedCountView = (TextView) headerView.findViewById(R.id.index_order_tv_shipped);
        completedLayout = (RelativeLayout) headerView.findViewById(R.id.index_order_layout_completed);
        completedCountView = (TextView) headerView.findViewById(R.id.index_order_tv_completed);
        cancelLayout = (RelativeLayout) headerView.findViewById(R.id.index_order_layout_cancel);
        cancelCountView = (TextView) headerView.findViewById(R.id.index_order_tv_cancel);
        statisticsMoreView = (TextView) headerView.findViewById(R.id.index_statistics_tv_more);
        storeSummarizeLayout = (RelativeLayout) headerView.findViewById(R.id.index_layout_store_summarize);
        goodsAnalysisLayout = (RelativeLayout) headerView.findViewById(R.id.index_layout_goods_analysis);
        storeFlowLayout = (RelativeLayout) headerView.findViewById(R.id.index_layout_store_flow);
        goodsFlowLayout = (RelativeLayout) headerView.findViewById(R.id.index_layout_goods_flow);
        saleRankLayout = (RelativeLayout) headerView.findViewById(R.id.index_layout_sale_rank);
        preMoneyLayout = (RelativeLayout) headerView.findViewById(R.id.index_layout_pre_money);
        preMoneyCountView = (TextView) headerView.findViewById(R.id.index_tv_pre_money);
        afterMoneyLayout = (RelativeLayout) headerView.findViewById(R.id.index_layout_after_money);
        afterMoneyCountView = (TextView) headerView.findViewById(R.id.index_tv_after_money);
        preGoodsLayout = (RelativeLayout) headerView.findViewById(R.id.index_layout_pre_goods);
        preGoodsCountView = (TextView) headerView.findViewById(R.id.index_tv_pre_goods);
        afterGoodsLayout = (RelativeLayout) headerView.findViewById(R.id.index_layout_after_goods);
        afterGoodsCountView = (TextView) headerView.findViewById(R.id.index_tv_after_goods);
    }

    @Override
    protected void initView() {
        // Four columns, so service tiles fill rows of four. A model with six services, for
        // example, gives one full row and one row of two.
        gridLayoutManager = new GridLayoutManager(d(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        // Every clickable header view shares this fragment's onClick. A view registered here needs
        // a matching case there, or its taps do nothing.
        refreshLayout.setOnRefreshListener(this);
        sellerLayout.setOnClickListener(this);
        storeLayout.setOnClickListener(this);
        offLayout.setOnClickListener(this);
        orderMoreView.setOnClickListener(this);
        paymentLayout.setOnClickListener(this);
        deliveryLayout.setOnClickListener(this);
        shippedLayout.setOnClickListener(this);
        completedLayout.setOnClickListener(this);
        cancelLayout.setOnClickListener(this);
        statisticsMoreView.setOnClickListener(this);
        storeSummarizeLayout.setOnClickListener(this);
        goodsAnalysisLayout.setOnClickListener(this);
        storeFlowLayout.setOnClickListener(this);
        goodsFlowLayout.setOnClickListener(this);
        saleRankLayout.setOnClickListener(this);
        preMoneyLayout.setOnClickListener(this);
        afterMoneyLayout.setOnClickListener(this);
        preGoodsLayout.setOnClickListener(this);
        afterGoodsLayout.setOnClickListener(this);
    }

    @Override
    protected void loadData() {
        // Shown on every call, which includes swipe refresh and onInvisible. In this class only
        // handleIndexResponse dismisses it.
        loadingDialog.show();
        requestParams.clear();
        // Falls back to an empty session id when none has been stored.
        requestParams.put("sessionid", PrefHelper.get(d(), "sessionid", ""));
        requestParams.put("channelid", JPushInterface.getRegistrationID(f()));
        // The request is tagged with this fragment. The callback routes each outcome, cached or
        // network, success or failure, to its own handler.
        OkGo.get("https://s.shop.example/mobile/index.php?act=seller_api&op=index").tag(this).params(requestParams).execute(new CommonCallback<IndexModel>() {
            @Override
            public void onCacheSuccess(IndexModel o) {
                // A cached copy is rendered exactly like a fresh one but leaves the refresh
                // spinner and the loading dialog as they are.
                handleCachedIndex(o);
            }

            @Override
            public void onSuccess(IndexModel o) {
                handleIndexResponse(o);
            }

            @Override
            public void onError(int state, String message) {
                // onRequestError belongs to the base class. The spinner is only stopped when
                // refreshLayout.b() holds, which is the same guard used on the success path.
                onRequestError(state, message);
                if (refreshLayout.b())
                    refreshLayout.setRefreshing(false);
            }

            @Override
            public void onCacheError(Call call, Exception ex) {
                // A failed cache read only shows the error view and does not touch the spinner.
                showErrorView();
            }
        });
    }

    @Override
    protected void onInvisible() {
        // Reloads through the same path as a swipe refresh, so the dialog and spinner rules of
        // loadData apply here too.
        loadData();
    }

    private void handleCachedIndex(IndexModel indexModel) {
        // Message.obtain reuses a pooled message, and the handler's dispatch returns it to the
        // pool after onMessage runs.
        Message message = Message.obtain();
        message.what = 1;
        message.obj = indexModel;
        messageHandler.sendMessage(message);
    }

    /**
     * The order of steps is: stop the spinner if refreshLayout.b() holds, post the model, then
     * dismiss the dialog. Because the model is posted rather than drawn directly, the dialog can
     * close before onMessage has run.
     */
    private void handleIndexResponse(IndexModel indexModel) {
        if (refreshLayout.b())
            refreshLayout.setRefreshing(false);
        Message message = Message.obtain();
        message.what = 1;
        message.obj = indexModel;
        messageHandler.sendMessage(message);
        loadingDialog.dismiss();
    }

    private void showIndex(final IndexModel index) {
        // The header is rebound on every reply, while the grid below depends on whether the
        // adapter already exists.
        bindData(index);
        if (adapter == null) {
            // The adapter is built on the first reply's service list, with one index_item view per
            // ServiceModel. Later replies take the else branch and only call adapter.c().
            adapter = new com.b.a.a.c.a(new com.b.a.a.a_2<ServiceModel>(f(), R.layout.index_item, index.getServices()) {
                @Override
                protected void a(com.b.a.a.a.c holder, final ServiceModel service, int position) {
                    // The icon is loaded through the application context and center-cropped. The
                    // tile's name comes from getTitle, and its tap opens getUrl through openUrl.
                    Glide.with(IndexFragment.this.f().getApplicationContext()).load(service.getImageurl()).centerCrop().into((ImageView) holder.c(R.id.index_item_icon));
                    holder.a(R.id.index_item_name, service.getTitle());
                    holder.a(R.id.index_item_layout, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openUrl(service.getUrl());
                        }
                    });
                }
            });
            // headerView and footerView are handed to the adapter before setAdapter, so the first
            // layout pass already has them.
            adapter.a(headerView);
            adapter.b(footerView);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.c();
        }
    }

    /**
     * 处理index数据
     */
    private void bindData(IndexModel index) {
        // Saves the name, the avatar address and the site id. SettingFragment later reads
        // "username" and "touxiang" back for its own header, so these keys must stay in step with
        // it.
        PrefHelper.put(f(), "username", index.getUsername());
        PrefHelper.put(f(), "touxiang", index.getTouxiang());
        PrefHelper.put(f(), "siteid", index.getStore_robot().getSite_id());
        // The placeholder and error drawable are both tx, so a missing or failing avatar still
        // shows a round default image.
        Glide.with(f().getApplicationContext()).load(index.getTouxiang())
                .centerCrop()
                .transform(new CircleTransform(f()))
                .placeholder(R.drawable.tx)
                .error(R.drawable.tx)
                .into(avatarView);
        nameView.setText(index.getUsername());
        // These three totals are always shown, even at zero. The badges below are hidden when
        // their count is zero.
        sellerCountView.setText(String.valueOf(index.getSell_count()));
        storeCountView.setText(String.valueOf(index.getStore_count()));
        offCountView.setText(String.valueOf(index.getOff_count()));

        // Each badge is shown only when its count is positive. A pay count of 3 shows "3", while
        // 0, or any negative value, hides the view with GONE so it takes no space.
        if (index.getPay_count() > 0) {
            paymentCountView.setVisibility(View.VISIBLE);
            paymentCountView.setText(String.valueOf(index.getPay_count()));
        } else {
            paymentCountView.setVisibility(View.GONE);
        }
        if (index.getDeliver_count() > 0) {
            deliveryCountView.setVisibility(View.VISIBLE);
            deliveryCountView.setText(String.valueOf(index.getDeliver_count()));
        } else {
            deliveryCountView.setVisibility(View.GONE);
        }
        if (index.getShipped_count() > 0) {
            shippedCountView.setVisibility(View.VISIBLE);
            shippedCountView.setText(String.valueOf(index.getShipped_count()));
        } else {
            shippedCountView.setVisibility(View.GONE);
        }
        if (index.getCompleted_count() > 0) {
            completedCountView.setVisibility(View.VISIBLE);
            completedCountView.setText(String.valueOf(index.getCompleted_count()));
        } else {
            completedCountView.setVisibility(View.GONE);
        }
        if (index.getCanceled_count() > 0) {
            cancelCountView.setVisibility(View.VISIBLE);
            cancelCountView.setText(String.valueOf(index.getCanceled_count()));
        } else {
            cancelCountView.setVisibility(View.GONE);
        }
        // The refund and return counts follow the same rule: shown with their number when positive
        // and hidden otherwise.
        if (index.getPremoney_count() > 0) {
            preMoneyCountView.setVisibility(View.VISIBLE);
            preMoneyCountView.setText(String.valueOf(index.getPremoney_count()));
        } else {
            preMoneyCountView.setVisibility(View.GONE);
        }
        if (index.getAftermoney_count() > 0) {
            afterMoneyCountView.setVisibility(View.VISIBLE);
            afterMoneyCountView.setText(String.valueOf(index.getAftermoney_count()));
        } else {
            afterMoneyCountView.setVisibility(View.GONE);
        }
        if (index.getPregoods_count() > 0) {
            preGoodsCountView.setVisibility(View.VISIBLE);
            preGoodsCountView.setText(String.valueOf(index.getPregoods_count()));
        } else {
            preGoodsCountView.setVisibility(View.GONE);
        }
        if (index.getAftergoods_count() > 0) {
            afterGoodsCountView.setVisibility(View.VISIBLE);
            afterGoodsCountView.setText(String.valueOf(index.getAftergoods_count()));
        } else {
            afterGoodsCountView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    /**
     * Both web activities receive the address under "webview_url". SettingFragment.openWebPage
     * uses the same key.
     */
    private void openUrl(String url) {
        Intent intent;
        // UrlUtils.hasSpecialKeyword decides the activity. Addresses it matches open in
        // FormWebActivity, and all others open in WebActivity.
        if (UrlUtils.hasSpecialKeyword(url)) {
            intent = new Intent(f(), FormWebActivity.class);
        } else {
            intent = new Intent(f(), WebActivity.class);
        }
        intent.putExtra("webview_url", url);
        a(intent);
    }

    @Override
    public void onClick(View view) {
        // Maps each header view id to a fixed page. An id with no case here falls through without
        // any action.
        switch (view.getId()) {
            case R.id.index_layout_seller:
                openUrl("https://s.shop.example/mobile/index.php?act=seller_center&op=seller_goods&state=online");
                break;
            case R.id.index_layout_store:
                openUrl("https://s.shop.example/mobile/index.php?act=seller_center&op=seller_goods&state=offline");
                break;
            case R.id.index_layout_off:
                openUrl("https://s.shop.example/mobile/index.php?act=seller_center&op=seller_goods&state=lockup");
                break;
            case R.id.index_order_tv_more:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_order_list&op=order_list&data_state=store_order");
                break;
            case R.id.index_order_layout_payment:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_order_list&op=order_list&data_state=state_new");
                break;
            case R.id.index_order_layout_delivery:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_order_list&op=order_list&data_state=state_pay");
                break;
            case R.id.index_order_layout_shipped:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_order_list&op=order_list&data_state=state_send");
                break;
            case R.id.index_order_layout_completed:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_order_list&op=order_list&data_state=state_success");
                break;
            case R.id.index_order_layout_cancel:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_order_list&op=order_list&data_state=state_cancel");
                break;
            // The statistics "more" link and the store summary row open the same page.
            case R.id.index_statistics_tv_more:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_statistics&op=general");
                break;
            case R.id.index_layout_store_summarize:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_statistics&op=general");
                break;
            case R.id.index_layout_goods_analysis:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_statistics_goods&op=goodslist");
                break;
            case R.id.index_layout_store_flow:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_statistics_flow&op=storeflow");
                break;
            case R.id.index_layout_goods_flow:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_statistics_flow&op=goodsflow");
                break;
            case R.id.index_layout_sale_rank:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_statistics_hot&op=goodshot");
                break;
            // The pre and after pairs differ only in the lock parameter. Pre rows pass lock=2 and
            // after rows pass lock=1, for both money and goods.
            case R.id.index_layout_pre_money:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_order_refund&op=refund&lock=2");
                break;
            case R.id.index_layout_after_money:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_order_refund&op=refund&lock=1");
                break;
            case R.id.index_layout_pre_goods:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_order_return&op=return&lock=2");
                break;
            case R.id.index_layout_after_goods:
                openUrl("https://s.shop.example/mobile/index.php?act=sellerwap_order_return&op=return&lock=1");
                break;
        }
    }

}
