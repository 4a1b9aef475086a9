/*
 * The start: plays the host's part under Robolectric (the Android host here). It launches
 * MainTabActivity, then the page of its current tab (Robolectric's TabHost does not launch it),
 * prints the texts on the screen and writes a PNG of it to target/.
 * Run: mvn -q test -Dtest=StartApp
 */
package com.tortelix.dicall.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tortelix.dicall.activity.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.setUp();
        MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
        Activity page = Host.openCurrentTab(main);
        System.out.println("== " + page.getClass().getSimpleName());
        printTexts(page.getWindow().getDecorView());
        printTexts(main.findViewById(com.tortelix.dicall.R.id.tab_dialpad).getRootView());
        writePng(main, page, "target/start.png");
        System.out.println("== screenshot: target/start.png");
    }

    static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                System.out.println(text);
            } else if (hint != null) {
                System.out.println("(" + hint + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    /**
     * Puts the page's views into the tab content, as the host would, and draws the whole window.
     */
    static void writePng(MainTabActivity main, Activity page, String path) throws Exception {
        FrameLayout content = (FrameLayout) main.findViewById(android.R.id.tabcontent);
        View pageRoot = ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) pageRoot.getParent()).removeView(pageRoot);
        content.removeAllViews();
        content.addView(pageRoot);
        View root = main.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
