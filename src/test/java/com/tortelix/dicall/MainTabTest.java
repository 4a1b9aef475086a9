/*
 * Drives the main tab screen under Robolectric. It checks the three tab labels and that each tab
 * index points its content intent at the matching page activity. It checks that clicking a tab
 * view selects it and moves the TabHost. Finally it checks that the chosen tab and its selected
 * view survive the activity being recreated.
 */
package com.tortelix.dicall;

import android.widget.TabHost;
import android.widget.TextView;

import com.tortelix.dicall.activity.DialActivity;
import com.tortelix.dicall.activity.MailListActivity;
import com.tortelix.dicall.activity.MainTabActivity;
import com.tortelix.dicall.activity.MyInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTabTest {

    /**
     * Finds the tab's view by id, then the tv_tag text view inside it, so each tab view is
     * expected to carry its own tv_tag label.
     */
    private static String tabText(MainTabActivity main, int id) {
        return ((TextView) main.findViewById(id).findViewById(R.id.tv_tag)).getText().toString();
    }

    @Test
    public void threeTabsSwitchAndSurviveRecreate() {
        ActivityController<MainTabActivity> controller = Robolectric.buildActivity(MainTabActivity.class).setup();
        MainTabActivity main = controller.get();
        TabHost tabHost = main.getTabHost();

        assertEquals("拨号", tabText(main, R.id.tab_dialpad));
        assertEquals("通讯录", tabText(main, R.id.tab_contacts));
        assertEquals("我的", tabText(main, R.id.tab_me));
        Class<?>[] pages = {DialActivity.class, MailListActivity.class, MyInfoActivity.class};
        for (int i = 0; i < pages.length; i++) {
            tabHost.setCurrentTab(i);
            // Reads the intent of the current tab spec through the Robolectric shadows and
            // compares its component class, so indexes 0, 1 and 2 must map to the dial, contact
            // list and my info pages in that order.
            assertEquals(pages[i].getName(), shadowOf(shadowOf(tabHost).getCurrentTabSpec()).getContentAsIntent()
                    .getComponent().getClassName());
        }
        // Going back to tab 0 makes the click below a real change from dialpad to contacts, so
        // both the selected and the unselected state get checked.
        tabHost.setCurrentTab(0);
        assertTrue(main.findViewById(R.id.tab_dialpad).isSelected());

        main.findViewById(R.id.tab_contacts).performClick();
        assertEquals(1, tabHost.getCurrentTab());
        assertTrue(main.findViewById(R.id.tab_contacts).isSelected());
        assertFalse(main.findViewById(R.id.tab_dialpad).isSelected());

        // recreate() saves and restores instance state, so the new activity must bring back tab 1
        // and the contacts view's selected state.
        main = controller.recreate().get();
        assertEquals(1, main.getTabHost().getCurrentTab());
        assertTrue(main.findViewById(R.id.tab_contacts).isSelected());
    }
}
