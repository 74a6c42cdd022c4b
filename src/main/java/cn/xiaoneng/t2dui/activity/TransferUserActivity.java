/*
 * Lists the agents of one reception group and lets the user transfer the current session to one of
 * them. The agents arrive as a serialized list together with the group name. onCreate reads the
 * extras, sets the title and binds UserAdapter; the search box drives the adapter's filter, which
 * swaps the adapter's list for the matching users. Tapping a row takes the agent from the
 * adapter's current list and asks for confirmation. On confirm it requests the transfer through
 * ChatManager and opens ChatActivity.
 */
package cn.xiaoneng.t2dui.activity;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.log.Logger;
import cn.xiaoneng.model.TransferUser;
import cn.xiaoneng.tchatui.activity.ChatActivity;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;
import cn.xiaoneng.tchatui.uiview.ConfirmDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * 转接客服界面
 * 功能：对指定接待组内客服进行转接操作
 */
public class TransferUserActivity extends ListActivity {

    private SearchView searchView = null;
    private TextView titleText = null;
    private ImageView backImage = null;

    private UserAdapter adapter = null;
    /**
     * Starts empty, so the adapter still gets a list when no user extra was sent; replaced by the
     * extra's value when the key is present.
     */
    private ArrayList<TransferUser> users = new ArrayList<TransferUser>();

    String groupName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.xn_activity_transferuser);

        backImage = (ImageView)findViewById(AppResources.id.back_img);
        titleText = (TextView)findViewById(AppResources.id.title_text);
        searchView = (SearchView) findViewById(AppResources.id.transfer_user_search_view);

        // The extras bundle must be present; this screen reads the two keys that
        // TransferAdministrationFragment puts into it.
        final Bundle bd = getIntent().getExtras();

        if (bd.containsKey("transferuserlist")) {
            users = (ArrayList<TransferUser>) bd.getSerializable("transferuserlist");
        }
        if (bd.containsKey("transfergroupname")) {
            // If the key is present but holds null, the title becomes the empty string; if the key
            // is absent, groupName stays null.
            groupName = bd.getString("transfergroupname", "");
        }
        titleText.setText(groupName);
        adapter = new UserAdapter(getApplicationContext(), users);
        setListAdapter(adapter);

        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                adapter.getFilter().filter(s);
                return true;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Logger.debug("TransferUserActivity # onListItemClick # listView: " + l + "; view: " + v
                + "; position: " + position + "; id: " + id);

        // Checks the activity's own list, which filtering never changes; the row itself comes from
        // the adapter.
        if (null == users || users.isEmpty()) {
            return;
        }

        // 位置对应适配器当前(可能已过滤)的列表
        final TransferUser user = adapter.getUser(position);

        Resources res = getResources();

        String tipContent = String.format(res.getString(AppResources.string.xncustomerui_transfer_reception_tip_2),
                user.getUserName());
        // The tip is the resource format with the agent's name in its placeholder.
        ConfirmDialog transferdialog = new ConfirmDialog(this, AppResources.style.XNDialog,
                tipContent,
                res.getString(AppResources.string.xnchatui_ok_tip),
                res.getString(AppResources.string.xnchatui_cancel_tip),
                new ConfirmDialog.ChatDialogListener() {

                    @Override
                    public void onCancel(String text) {

                    }

                    @Override
                    public void onConfirm(String text) {

                        // Confirm requests the transfer and then starts ChatActivity without
                        // finishing this screen; cancel does nothing.
                        ChatManager.getInstance().requestTransferSession(0, user.getUserId(), user.getUserName(), "");

                        Intent intent = new Intent(TransferUserActivity.this, ChatActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });

        transferdialog.show();
    }

    private static class UserAdapter extends BaseAdapter {

        private Context context = null;
        private ArrayList<TransferUser> users = null;
        /**
         * The full, unfiltered list, captured from users on the first filter pass. Every later
         * search matches against it, so widening or clearing the query brings rows back. Example:
         * with Alice and Bob, "li" leaves only Alice, and "" then matches both, since every name
         * contains the empty string.
         */
        private ArrayList<TransferUser> filteredUsers = null;

        class ViewHolder {

            private TextView nameView = null;
            private TextView loadView = null;
        }

        public UserAdapter(Context context, ArrayList<TransferUser> users) {
            this.context = context;
            this.users = users;
        }

        @Override
        public int getCount() {
            // Counts the current list, which may be filtered; the count is zero when that list is
            // null.
            return users != null ? users.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getUser(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public TransferUser getUser(int position) {
            return users != null ? users.get(position) : null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(AppResources.layout.transfer_user_item, null);

                holder = new ViewHolder();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The child views are looked up on every call, whether the row is new or recycled, and
            // stored in the holder.
            holder.nameView = (TextView) convertView.findViewById(AppResources.id.transfer_user_name);
            holder.loadView = (TextView) convertView.findViewById(AppResources.id.transfer_user_load);

            String userName = users.get(position).getUserName();

            String maxConn = users.get(position).getUserTotalRate();
            String nowConn = users.get(position).getUserLoad();

            String loadText = buildSubtitle(context, maxConn, nowConn);

            holder.nameView.setText(userName);
            holder.loadView.setText(loadText);

            return convertView;
        }

        /**
         * 构建客服负载字符串
         *
         * @param maxConnStr
         * @param nowConnStr
         * @return
         */
        private String buildSubtitle(Context context, String maxConnStr, String nowConnStr) {
            String content = "";

            try {
                Resources res = context.getResources();
                String format = res.getString(AppResources.string.xn_transfer_load_format);

                // The total-rate value wins, and the current load is used only when the total is
                // null or empty. With a total of "5" and a load of "2", only "5" is formatted. If
                // both are empty, or the resource lookup or format fails, the result is "".
                if (null != maxConnStr && !maxConnStr.isEmpty()) {
                    content = String.format(format, maxConnStr);

                } else if (null != nowConnStr && !nowConnStr.isEmpty()) {
                    content = String.format(format, nowConnStr);
                }
            } catch (Exception ex) {
            }

            return content;
        }

        public Filter getFilter() {

            return new Filter() {

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the adapter's list with the matches, so getView, getCount and
                    // getUser all see the filtered rows.
                    users = (ArrayList<TransferUser>) results.values;
                    notifyDataSetChanged();
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Filter runs this step on a worker thread and publishResults on the UI
                    // thread.
                    FilterResults results = new FilterResults();
                    ArrayList<TransferUser> newUsers = new ArrayList<TransferUser>();

                    if (filteredUsers == null) {
                        filteredUsers = users;
                    }

                    if (constraint == null) {
                        return results;
                    }

                    if (filteredUsers != null && filteredUsers.size() > 0) {
                        for (TransferUser user : filteredUsers) {
                            // Matching is a case-insensitive substring test under the default
                            // locale, so "AL" matches "Alice".
                            if (user.getUserName().toLowerCase(Locale.getDefault())
                                    .contains(constraint.toString().toLowerCase(Locale.getDefault()))) {
                                newUsers.add(user);
                            }
                        }
                    }

                    results.values = newUsers;
                    return results;
                }
            };
        }
    }
}
