/*
 * The start: plays the host's part under Robolectric (the Android host here). It starts the
 * server stand-in, grants the app's permissions as the user would, launches MainTabActivity, then
 * the page of its current tab (Robolectric's TabHost does not launch it), prints the texts on the
 * screen and writes a PNG of it to target/start.png.
 *   mvn -q test -Dtest=StartApp
 * With -Dinput=FILE (a file of commands, or /dev/tty to type them) it then does what each line
 * says and prints the screen after it; "help" lists the commands.
 */
package com.tortelix.dicall.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortelix.dicall.activity.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app in place of the Android system and its user. screens holds the
 * ActivityControllers of the open activities, with the current tab page at index 0, and
 * requestCodes holds each one's request code, -1 when no result is expected. After each command,
 * settle stands in for the system's switching between activities.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static final String HELP = "tab N | open ACTIVITY (as the system would) | tap ID | row ID N | longrow ID N | type ID TEXT | clear ID"
            + " | letter L | dialog ok|cancel | back | return (from a call) | png | quit";

    private MainTabActivity main;
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Map<Integer, ActivityController<? extends Activity>> tabPages = new HashMap<>();
    private Intent call;
    private Dialog shownDialog;
    private int pngCount;

    @Test
    public void start() throws Exception {
        Host.setUp();
        ContentResolver contacts = RuntimeEnvironment.getApplication().getContentResolver();
        ContactsProvider.add(contacts, "张三", "+86 138-0013-8001");
        ContactsProvider.add(contacts, "李四", "139 1234 5678", "010-62345678");
        ContactsProvider.add(contacts, "Alice", "13700137000");
        ContactsProvider.add(contacts, "bob", "13600136000");
        ContactsProvider.add(contacts, "110报警", "110");
        ContactsProvider.add(contacts, "王五");
        main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        showTab(main.getTabHost().getCurrentTab());
        printScreen();
        writePng("target/start.png");
        String input = System.getProperty("input");
        if (input == null) {
            return;
        }
        System.out.println(HELP);
        try (BufferedReader reader = new BufferedReader(new FileReader(input))) {
            String line;
            while (prompt() && (line = reader.readLine()) != null && !line.trim().equals("quit")) {
                try {
                    if (!line.trim().isEmpty() && !line.startsWith("#")) {
                        run(line.trim().split(" ", 3));
                    }
                } catch (Exception e) {
                    System.out.println("!! " + e);
                }
            }
        }
    }

    private static boolean prompt() {
        System.out.print("> ");
        System.out.flush();
        return true;
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    private View view(String name) {
        int id = main.getResources().getIdentifier(name, "id", main.getPackageName());
        View view = shownDialog != null && shownDialog.isShowing() ? shownDialog.findViewById(id) : null;
        if (view == null) {
            view = top().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name + " on this screen");
        }
        return view;
    }

    private void showTab(int index) throws Exception {
        if (!screens.isEmpty()) {
            screens.get(0).pause();
        }
        ActivityController<? extends Activity> page = tabPages.get(index);
        if (page == null) {
            page = Host.openCurrentTab(main);
            tabPages.put(index, page);
        } else {
            page.resume();
        }
        screens.clear();
        requestCodes.clear();
        screens.add(page);
        requestCodes.add(-1);
    }

    private void run(String[] cmd) throws Exception {
        switch (cmd[0]) {
            case "tab":
                main.findViewById(new int[]{com.tortelix.dicall.R.id.tab_dialpad, com.tortelix.dicall.R.id.tab_contacts,
                        com.tortelix.dicall.R.id.tab_me}[Integer.parseInt(cmd[1])]).performClick();
                showTab(main.getTabHost().getCurrentTab());
                break;
            case "open":
                screens.get(screens.size() - 1).pause();
                screens.add(Host.open(new Intent().setClassName(main, main.getPackageName() + ".activity." + cmd[1])));
                requestCodes.add(-1);
                break;
            case "tap":
                view(cmd[1]).performClick();
                break;
            case "row":
            case "longrow":
                AdapterView<?> list = (AdapterView<?>) view(cmd[1]);
                int position = Integer.parseInt(cmd[2]);
                if (cmd[0].equals("row")) {
                    list.performItemClick(null, position, position);
                } else {
                    list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
                }
                break;
            case "type":
                for (char c : cmd[2].toCharArray()) {
                    ((EditText) view(cmd[1])).getText().append(c);
                }
                break;
            case "clear":
                ((EditText) view(cmd[1])).setText("");
                break;
            case "letter":
                View bar = view("mlv");
                int index = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(cmd[1]);
                float y = (index + 0.5f) * bar.getHeight() / 27;
                long now = SystemClock.uptimeMillis();
                bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
                break;
            case "dialog":
                ((AlertDialog) shownDialog).getButton(cmd[1].equals("ok") ? DialogInterface.BUTTON_POSITIVE
                        : DialogInterface.BUTTON_NEGATIVE).performClick();
                break;
            // Back finishes the top activity directly instead of calling onBackPressed, as the
            // system's back key does, so an activity that overrides onBackPressed is not asked;
            // settle then pops it and hands any result to the activity below.
            case "back":
                top().finish();
                break;
            case "return":
                shadowOf(top()).receiveResult(call, Activity.RESULT_OK, null);
                call = null;
                break;
            case "png":
                writePng("target/screen-" + (++pngCount) + ".png");
                System.out.println("== target/screen-" + pngCount + ".png");
                return;
            default:
                System.out.println(HELP);
                return;
        }
        settle();
        printScreen();
    }

    /**
     * Lets the app's requests come back, then follows what the app started or finished.
     */
    private void settle() throws Exception {
        // Idles the main looper for a fixed 700 ms of wall-clock time so that replies arriving on
        // OkHttp's threads can be posted back; a slower reply is only seen after a later command.
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Activity top = top();
        if (top.isFinishing() && screens.size() > 1) {
            ActivityController<? extends Activity> done = screens.remove(screens.size() - 1);
            int requestCode = requestCodes.remove(requestCodes.size() - 1);
            done.pause().stop().destroy();
            if (requestCode >= 0) {
                shadowOf(top()).receiveResult(new Intent().setComponent(done.get().getComponentName()),
                        shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            screens.get(screens.size() - 1).resume();
            settle();
            return;
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        Intent intent = started.intent;
        // Only intents that name a component in the app's own package are opened; a call is kept
        // for "return", and any other intent is printed but never resolved or started, as the
        // system would do.
        if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(main.getPackageName())) {
            screens.get(screens.size() - 1).pause();
            screens.add(Host.open(intent));
            requestCodes.add(started.requestCode);
            settle();
        } else if (Intent.ACTION_CALL.equals(intent.getAction())) {
            call = intent;
            System.out.println("== the phone dials " + intent.getDataString() + " (\"return\" ends the call)");
        } else {
            System.out.println("== the system is asked to open " + intent);
        }
    }

    private void printScreen() {
        System.out.println("== " + top().getClass().getSimpleName()
                + (screens.size() == 1 ? " (tab " + main.getTabHost().getCurrentTab() + ")" : ""));
        printTexts(top().getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        Context owner = dialog == null ? null : dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
            owner = ((ContextWrapper) owner).getBaseContext();
        }
        shownDialog = owner == top() && dialog.isShowing() ? dialog : null;
        if (shownDialog != null) {
            System.out.println("== dialog (\"dialog ok\" / \"dialog cancel\"):");
            printTexts(shownDialog.getWindow().getDecorView(), "");
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
    }

    private void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() != null ? "(" + text.getHint() + ")" : "";
            if (!shown.isEmpty() || view instanceof EditText) {
                System.out.println(indent + (name.isEmpty() ? "" : "[" + name + "] ") + shown
                        + (view.isEnabled() ? "" : " (disabled)"));
            }
        } else if (!name.isEmpty() && view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int image = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println(indent + "[" + name + "] " + (image > 0 ? view.getResources().getResourceEntryName(image) : ""));
        } else if (!name.isEmpty() && view.isClickable()) {
            System.out.println(indent + "[" + name + "]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * Draws the window; a tab page is drawn into MainTabActivity's tab content, above the tab bar,
     * as the TabHost would show it.
     */
    private void writePng(String path) throws Exception {
        // The picture is always 1080 by 1920 pixels, whatever configuration Robolectric runs with,
        // and a screen above the tab page is drawn on a plain background without its window decor.
        int width = 1080, height = 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        View page = ((ViewGroup) top().findViewById(android.R.id.content)).getChildAt(0);
        if (screens.size() == 1) {
            View root = main.getWindow().getDecorView();
            layout(root, width, height);
            root.draw(canvas);
            View content = main.findViewById(android.R.id.tabcontent);
            int[] at = new int[2];
            content.getLocationInWindow(at);
            layout(page, content.getWidth(), content.getHeight());
            canvas.translate(at[0], at[1]);
        } else {
            canvas.drawColor(0xFFF2F2F2);
            layout(page, width, height);
        }
        page.draw(canvas);
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }
}
