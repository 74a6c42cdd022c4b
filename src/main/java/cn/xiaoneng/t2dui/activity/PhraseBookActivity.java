/*
 * Shows canned reply phrases in an expandable list, read from the logged-in user's XML file, and
 * on a tap puts the phrase into the chat input and closes. onCreate sets the layout and calls
 * releaseResources, which wires the views, fills phraseGroups through loadPhrases and then builds
 * the adapter on that same list. The child-click handler indexes phraseGroups by group and child
 * position, so the field and the adapter's data must stay the same list.
 */
package cn.xiaoneng.t2dui.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import cn.xiaoneng.AppResources;
import cn.xiaoneng.model.PhraseGroup;
import cn.xiaoneng.c.util.FileUtils;
import cn.xiaoneng.c.util.XmlListParser;
import cn.xiaoneng.t2d.config.GlobalParams;
import cn.xiaoneng.t2dui.adapter.PhraseBookAdapter;
import cn.xiaoneng.t2dui.view.XNExpandableListView;
import cn.xiaoneng.tchatui.chatlistener.ChatManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 常用用语界面
 * 主要功能：查看各种常用话术，可快捷发送给客户
 */
public class PhraseBookActivity extends BaseActivity {

    private RelativeLayout finishLayout;
    private Context context3;

    private PhraseBookAdapter adapter;
    private XNExpandableListView listView;

    List<PhraseGroup> phraseGroups;

    public View trad_nodata;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.layout.activity_phrasebook);

        context3=PhraseBookActivity.this;

        releaseResources();

	}

    /**
     * Finds the views, sets the handlers and binds the data; the list shows the empty-view layout
     * whenever the adapter has no groups.
     */
    private void releaseResources(){

        listView = (XNExpandableListView) findViewById(AppResources.id.phasebook_list);
        listView.setEmptyView(findViewById(AppResources.id.phrase_book_empty_list_layout));

        finishLayout=(RelativeLayout)findViewById(AppResources.id.rl_finish);
        finishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Must run before the adapter is built, because the adapter is constructed with whatever
        // phraseGroups holds at that moment.
        loadPhrases();

        adapter = new PhraseBookAdapter(phraseGroups, this);

        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

                try {

                    String content = phraseGroups.get(groupPosition).getLabels().get(childPosition).getResponse();
                    // Text up to and including the first 】 is dropped. The limit of 2 keeps any
                    // later 】 in the result, so "【Hi】thanks】" becomes "thanks】". Any exception,
                    // such as an index out of range, is caught and the activity stays open.
                    if (content.contains("】")) {
                        String[] strs = content.split("】", 2);
                        if (null != strs && strs.length > 0) {
                            content = strs[1];
                        }
                    }

                    ChatManager.getInstance().setMsgInEditText(content);

                    finish();

                } catch (Exception ex) {
                }

                return false;
            }
        });

        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {

                // Collapses every other group, so at most one group is open at a time.
                for(int i=0; i< adapter.getGroupCount(); i++){
                    if(groupPosition != i){
                        listView.collapseGroup(i);
                    }
                }
            }
        });
    }

    private void loadPhrases(){

        // The phrases come from storageRoot + "fastreply/" + currentUserInfo + ".xml" for the logged-in
        // user. The adapter is handed whatever parseGroups returns for the "replymessage" entries.
        String content = FileUtils.readFile(GlobalParams.storageRoot + "fastreply/", GlobalParams.loginUser.currentUserInfo + ".xml");
        phraseGroups = XmlListParser.parseGroups(content == null ? null : new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), "replymessage");
    }
}
