/*
 * Exercises the contacts tab under Robolectric against the local test server started by
 * Host.setUp, which each test's tearDown stops. setUp seeds the content resolver with five
 * contacts, one with two numbers and one with none. Each test opens MainTabActivity, switches to
 * the contacts tab and reads the hosted MailListActivity through openContacts. Loading is
 * asynchronous, so the tests wait with Host.await before they check the list, the search box, the
 * letter bar or the call flow.
 */
package com.tortelix.dicall;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortelix.dicall.activity.DialActivity;
import com.tortelix.dicall.activity.MailListActivity;
import com.tortelix.dicall.activity.MainTabActivity;
import com.tortelix.dicall.bean.ContactMember;
import com.tortelix.dicall.host.AppServer;
import com.tortelix.dicall.host.ContactsProvider;
import com.tortelix.dicall.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    private AppServer server;
    private MainTabActivity main;
    private MailListActivity page;

    @Before
    public void setUp() throws Exception {
        server = Host.setUp();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContactsProvider.add(resolver, "张三", "+86 138-0013-8001");
        // This contact has two numbers and shows up as two rows, both under the same letter.
        ContactsProvider.add(resolver, "李四", "139 1234 5678", "010-62345678");
        ContactsProvider.add(resolver, "Alice", "13700137000");
        ContactsProvider.add(resolver, "110报警", "110");
        // A contact with no number produces no row: the five expected rows in the first test leave
        // it out.
        ContactsProvider.add(resolver, "王五");
    }

    @After
    public void tearDown() {
        // Stopping the server here lets the next setUp start a fresh one with empty bindings.
        server.stop();
    }

    private void openContacts() throws Exception {
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        main.findViewById(R.id.tab_contacts).performClick();
        // Host.openCurrentTab returns a controller for the activity shown in the selected tab, so
        // the click must come first.
        page = (MailListActivity) Host.openCurrentTab(main).get();
    }

    private ListView list() {
        return (ListView) page.findViewById(R.id.lv_contact);
    }

    /**
     * Skips the header rows, so the list's count is always one more than the size of this list, as
     * the single header shows: 6 rows counted against 5 returned.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = list().getHeaderViewsCount(); i < list().getCount(); i++) {
            ContactMember member = (ContactMember) list().getItemAtPosition(i);
            // The expected strings show numbers stored in normalized form, e.g. "+86
            // 138-0013-8001" is read back as 13800138001 and "010-62345678" as 01062345678.
            rows.add(member.getFirstLetter() + " " + member.getContactName() + " " + member.getPhoneNum());
        }
        return rows;
    }

    /**
     * Touches the letter bar at x 5, at the vertical middle of slot index when the bar's height is
     * split into 27 equal slots; for index 26 that is 26.5/27 of the height. The assertions below
     * map slot 26 to Z and 24 to X.
     */
    private void touchLetter(int index) {
        View bar = page.findViewById(R.id.mlv);
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5,
                (index + 0.5f) * bar.getHeight() / 27, 0));
        // Runs the work the touch posted to the main looper, so the overlay text and selection are
        // set before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void contactsLoadGroupedByInitialWithHashFirst() throws Exception {
        openContacts();
        Host.await(() -> page.findViewById(R.id.tv_loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ll_content).getVisibility());
        // Rows go under the '#' group first, then by letter; the two-number contact fills both L
        // rows.
        assertEquals("[# 110报警 110, A Alice 13700137000, L 李四 13912345678, L 李四 01062345678, Z 张三 13800138001]",
                rows().toString());
        // Adapter position 4 counts the header: 0 header, 1 '#', 2 A, 3 first L, 4 second L.
        // Because the second L row has the same letter as the row above it, its letter label is
        // hidden.
        View second = list().getAdapter().getView(4, null, list());
        assertEquals(View.GONE, second.findViewById(R.id.tv_letter).getVisibility());

        touchLetter(26);
        assertEquals("Z", ((TextView) page.findViewById(R.id.tv_overlay)).getText().toString());
        assertEquals("张三", ((ContactMember) list().getSelectedItem()).getContactName());
        // X has no contacts, yet the overlay still shows the letter, and the selected row is still
        // the Z contact.
        touchLetter(24);
        assertEquals("X", ((TextView) page.findViewById(R.id.tv_overlay)).getText().toString());
        assertEquals("张三", ((ContactMember) list().getSelectedItem()).getContactName());
    }

    @Test
    public void searchFiltersByNameOrNumberAndClearShowsAll() throws Exception {
        openContacts();
        // Six is the header plus the five contact rows.
        Host.await(() -> list().getCount() == 6);
        EditText search = (EditText) page.findViewById(R.id.et_search);
        search.setText("李");
        // A name match keeps both rows of the two-number contact: header plus two.
        Host.await(() -> list().getCount() == 3);
        assertEquals(View.VISIBLE, page.findViewById(R.id.ib_clear).getVisibility());
        search.setText("1370");
        // A number prefix also matches, leaving only the A row.
        Host.await(() -> rows().toString().equals("[A Alice 13700137000]"));
        page.findViewById(R.id.ib_clear).performClick();
        Host.await(() -> list().getCount() == 6);
        assertEquals("", search.getText().toString());
        // Clearing hides the button as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.ib_clear).getVisibility());
    }

    @Test
    public void callingAContactDialsTheMiddleNumberAndLogsTheContact() throws Exception {
        Flows.login("13800138000");
        // The dial screen is built first so that its call log can be checked after the call is
        // placed from contacts.
        DialActivity dial = Robolectric.buildActivity(DialActivity.class).setup().get();
        openContacts();
        Host.await(() -> list().getCount() == 6);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        // Position 3 is the first L row (header, '#', A, L), whose number is the one the binding
        // must carry.
        list().performItemClick(null, 3, 3);
        // The confirm dialog appears only after the server answers, so the wait is for any dialog
        // other than the one shown before.
        Host.await(() -> ShadowDialog.getLatestDialog() != before);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("将拨打中间号 17100000001，由它接通对方。", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.await(() -> shadowOf(page).peekNextStartedActivity() != null);

        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals("tel:17100000001", call.getDataString());
        // Bindings are keyed by the middle number; element 1 is the number actually called.
        assertEquals("13912345678", server.bindings.get("17100000001")[1]);
        try (Cursor saved = page.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, "display_name = ?", new String[]{"Dicall"}, null)) {
            assertTrue(saved.moveToFirst());
            // "data1" is the Phone.NUMBER column, so this reads the middle number saved under the
            // "Dicall" contact.
            assertEquals("17100000001", saved.getString(saved.getColumnIndex("data1")));
        }
        ListView callLog = (ListView) dial.findViewById(R.id.callLogList);
        // The log entry holds the called contact's number, not the middle number.
        assertEquals("13912345678", ((com.tortelix.dicall.bean.CallLogInfo) callLog.getItemAtPosition(0)).getNumber());

        // Returning from the call activity makes the app release the binding on the server.
        shadowOf(page).receiveResult(call, android.app.Activity.RESULT_OK, null);
        Host.await(server.bindings::isEmpty);
    }

    @Test
    public void deniedContactsShowTheLoadingText() throws Exception {
        // Denied before the page opens, so the contacts are never loaded and the loading text
        // stays in place.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        openContacts();
        assertEquals(View.GONE, page.findViewById(R.id.ll_content).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_loading).getVisibility());
    }
}
