/*
 * Shows three pages (dial pad, contacts, own account) in a TabHost, switched by clicks on three
 * tab views found in the activity layout. The index in currentTab ties the pages to those views.
 * onCreate restores it from the saved state. initTabViews highlights the matching tab view, and
 * initTabs adds the pages in dial, contacts, me order so the same index selects the page. onClick
 * then moves page and highlight together, and onSaveInstanceState stores the index under the same
 * key so a recreated activity reopens on the last tab.
 */
package com.tortelix.dicall.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.tortelix.dicall.R;
import com.githang.statusbar.StatusBarCompat;

public class MainTabActivity extends TabActivity implements View.OnClickListener {
    /**
     * Index of the shown page: 0 dial, 1 contacts, 2 me, matching the order in which initTabs adds
     * the pages.
     */
    private int currentTab = 0;
    private View dialTab, contactTab, myTab;
    private TabHost tabHost;

    private void addTabView(String tag, String title, Intent intent, int imgId) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the TabHost takes the view as the tab's indicator when
        // the tab is added.
        View view = inflater.inflate(R.layout.item_tab, null);
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(imgId);
        ((TextView) view.findViewById(R.id.tv_tag)).setText(title);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag)
                .setIndicator(view).setContent(intent);
        tabHost.addTab(tabSpec);
    }

    /**
     * Fills in the icon and label of each tab view and routes their clicks to onClick. It must run
     * before updateTabState, which uses all three views.
     */
    private void initTabViews() {
        dialTab = findViewById(R.id.tab_dialpad);
        contactTab = findViewById(R.id.tab_contacts);
        myTab = findViewById(R.id.tab_me);

        ((ImageView) dialTab.findViewById(R.id.iv_icon)).setImageResource(R.drawable.vc_tab_dial);
        ((TextView) dialTab.findViewById(R.id.tv_tag)).setText(R.string.tab_dialpad);

        ((ImageView) contactTab.findViewById(R.id.iv_icon)).setImageResource(R.drawable.vc_tab_contact);
        ((TextView) contactTab.findViewById(R.id.tv_tag)).setText(R.string.tab_contacts);

        ((ImageView) myTab.findViewById(R.id.iv_icon)).setImageResource(R.drawable.vc_tab_me);
        ((TextView) myTab.findViewById(R.id.tv_tag)).setText(R.string.tab_me);

        dialTab.setOnClickListener(this);
        contactTab.setOnClickListener(this);
        myTab.setOnClickListener(this);

        // Highlights the restored tab; on a fresh start currentTab is 0, so the dial tab is
        // highlighted.
        updateTabState(currentTab);
    }

    private void initTabs() {
        tabHost = getTabHost();

        // The add order fixes the tab indexes: "dial" is 0, "contact" is 1 and "my" is 2, the same
        // values onClick and updateTabState use.
        addTab("dial", R.string.tab_dialpad, new Intent().setClass(this, DialActivity.class), R.drawable.vc_tab_dial);
        addTab("contact", R.string.tab_contacts, new Intent().setClass(this, MailListActivity.class), R.drawable.vc_tab_contact);
        addTab("my", R.string.tab_me, new Intent().setClass(this, MyInfoActivity.class), R.drawable.vc_tab_me);

        // Shows the restored page; with no saved state this is the dial page.
        tabHost.setCurrentTab(currentTab);
    }

    // Highlights the selected tab and tints the status bar to match its page
    private void updateTabState(int index) {
        // Any index outside 0 to 2 changes neither the highlight nor the status bar.
        if (index == 0) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.global_background));
            dialTab.setSelected(true);
            contactTab.setSelected(false);
            myTab.setSelected(false);
        } else if (index == 1) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.global_background));
            dialTab.setSelected(false);
            contactTab.setSelected(true);
            myTab.setSelected(false);
        } else if (index == 2) {
            // Unlike the other two pages, the "me" page uses the window background colour and
            // passes the extra boolean flag as true.
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.window_background), true);
            dialTab.setSelected(false);
            contactTab.setSelected(false);
            myTab.setSelected(true);
        }
    }

    /**
     * Resolves the title string resource, then builds the tab with it.
     */
    private void addTab(String tag, int strId, Intent intent, int imgId) {
        String title = getResources().getString(strId);
        addTabView(tag, title, intent, imgId);
    }

    @Override
    public void onClick(View v) {
        // Each branch returns early when its tab is already current, so a repeated click neither
        // reselects the page nor resets the status bar. For example, on contacts (1), clicking
        // tab_me sets currentTab to 2, shows the third page, then highlights tab_me.
        switch (v.getId()) {
            case R.id.tab_dialpad:
                if (currentTab == 0) {
                    return;
                }
                currentTab = 0;
                tabHost.setCurrentTab(currentTab);
                updateTabState(currentTab);
                break;

            case R.id.tab_contacts:
                if (currentTab == 1) {
                    return;
                }
                currentTab = 1;
                tabHost.setCurrentTab(currentTab);
                updateTabState(currentTab);
                break;

            case R.id.tab_me:
                if (currentTab == 2) {
                    return;
                }
                currentTab = 2;
                tabHost.setCurrentTab(currentTab);
                updateTabState(currentTab);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_maintab);
        super.onCreate(savedInstanceState);

        // Restores the tab shown before recreation, falling back to 0 if the key is missing.
        if (null != savedInstanceState) {
            currentTab = savedInstanceState.getInt("currentTab", 0);
        }

        // Both init steps read currentTab, so it has to be restored before either runs.
        initTabViews();
        initTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written under the same key that onCreate reads back.
        outState.putInt("currentTab", currentTab);
    }
}
