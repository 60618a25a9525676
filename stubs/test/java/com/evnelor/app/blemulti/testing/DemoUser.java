/*
 * Drives the app from a script. The constructor grants permissions, powers one SensorStandIn on
 * and starts BledemoActivity, and main runs each argument through step between two screen
 * printouts. Each action ends in idle, which advances the main looper, adopts activities the app
 * started, drops finished ones from the activities stack and prints new toasts and dialogs.
 */
package com.evnelor.app.blemulti.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.evnelor.app.blemulti.activity.BledemoActivity;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Start harness that plays the Android user of the demo app, not a test: opens BledemoActivity
 * with a sensor stand-in in range and carries out a script of user actions, printing what the
 * screen shows, each toast and each dialog. Steps: {@code tap:TEXT} (a view showing the text or
 * described by it), {@code type:TEXT} (into the field of the dialog on top, else of the screen),
 * {@code tab:TEXT}, {@code menu:TITLE}, {@code back}, {@code wait:MS}, {@code screen},
 * {@code png:FILE} and {@code sensor:MAC,NAME,PRODUCT} (another sensor powered on).
 */
public class DemoUser {
    public static final String SENSOR = "4E:23:00:00:00:01";
    public final Application app;
    public final List<Activity> activities = new ArrayList<>();
    public final SensorStandIn sensor;
    private int toasts;
    private Dialog lastDialog;

    public DemoUser() {
        app = RuntimeEnvironment.getApplication();
        BleHost.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        sensor = SensorStandIn.advertise(app, SENSOR, "XMG-01", "SU100A");
        activities.add(Robolectric.buildActivity(BledemoActivity.class).setup().get());
        idle(700);
    }

    public static void main(String[] args) throws Exception {
        DemoUser user = new DemoUser();
        user.printScreen();
        for (String step : args) {
            System.out.println("> " + step);
            user.step(step);
        }
        user.printScreen();
    }

    public Activity top() {
        return activities.get(activities.size() - 1);
    }

    public void step(String step) throws Exception {
        String[] s = step.split(":", 2);
        String arg = s.length > 1 ? s[1] : "";
        switch (s[0]) {
            case "tap": tap(arg); break;
            case "type": type(arg); break;
            case "tab": tab(arg); break;
            case "menu": menu(arg); break;
            case "back": back(); break;
            case "wait": idle(Integer.parseInt(arg)); break;
            case "screen": printScreen(); break;
            case "png": png(arg); break;
            case "sensor": String[] p = arg.split(","); SensorStandIn.advertise(app, p[0], p[1], p[2]); break;
            default: throw new IllegalArgumentException("unknown step " + step);
        }
    }

    /** Lets the screen and the sensors run for ms milliseconds, then follows what opened or closed. */
    public void idle(int ms) {
        // Each 10 ms slice advances the looper clock and also sleeps in real time, so the sensor's
        // reply thread can post back; wait:250 runs 25 slices.
        for (int t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(cls, intent).setup().get());
                System.out.println("  [opened " + cls.getSimpleName() + "]");
            } catch (Exception e) {
                System.out.println("  [intent " + intent + "]");
            }
        }
        // The first activity is never removed, so top() always has one.
        while (activities.size() > 1 && top().isFinishing()) {
            System.out.println("  [closed " + activities.remove(activities.size() - 1).getClass().getSimpleName() + "]");
        }
        // Only the count is compared, so when several toasts appear in one idle just the latest is
        // printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = dialog();
        if (dialog != null && dialog != lastDialog) {
            System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        lastDialog = dialog;
    }

    /** Lets the app run until the condition holds, for at most ms milliseconds, as a user waits. */
    public void waitFor(java.util.function.BooleanSupplier condition, int ms) {
        for (int t = 0; t < ms && !condition.getAsBoolean(); t += 100) {
            idle(100);
        }
    }

    /** The dialog on top, if one is showing. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View root() {
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    /** The back key: closes the dialog on top, else goes back on the screen. */
    public void back() {
        if (dialog() != null) dialog().onBackPressed();
        else top().onBackPressed();
        idle(400);
    }

    /** Taps what shows the text, waiting up to 3 s for it to appear. */
    public void tap(String text) {
        View v = null;
        // At most 30 tries, 100 ms apart; while a dialog shows, the screen behind it is searched
        // too.
        for (int i = 0; i < 30 && v == null; i++) {
            if (i > 0) idle(100);
            v = find(root(), text);
            if (v == null && dialog() != null) v = find(top().getWindow().getDecorView(), text);
        }
        if (v == null) throw new IllegalArgumentException("nothing shows " + text);
        // Climbs to the nearest ancestor with a click listener, stopping at a CompoundButton or
        // the root, so tapping a row's label clicks the row.
        while (!v.hasOnClickListeners() && v.getParent() instanceof View && !(v instanceof android.widget.CompoundButton)) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(400);
    }

    public void type(String text) {
        EditText field = first(root(), EditText.class);
        field.setText(text);
        idle(100);
    }

    public void tab(String text) {
        for (TabLayout tabs : all(top().getWindow().getDecorView(), TabLayout.class)) {
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (text.equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                    tabs.getTabAt(i).select();
                    idle(400);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no tab " + text);
    }

    public void menu(String title) {
        MenuBuilder menu = new MenuBuilder(top());
        top().onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.equals(String.valueOf(item.getTitle()))) {
                menu.performItemAction(item, 0);
                idle(400);
                return;
            }
        }
        throw new IllegalArgumentException("no menu item " + title);
    }

    /** The texts the screen shows, dialog on top included, one line. */
    public String screen() {
        String s = top().getClass().getSimpleName() + ": " + texts(top().getWindow().getDecorView());
        return dialog() == null ? s : s + " | dialog: " + texts(dialog().getWindow().getDecorView());
    }

    public void printScreen() {
        System.out.println("  screen " + screen());
    }

    public void png(String file) throws Exception {
        View v = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        v.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [saved " + file + "]");
    }

    public static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : all(root, TextView.class)) {
            CharSequence text = t instanceof EditText ? "[" + t.getText() + "]" : t.getText();
            if (text.length() > 0) sb.append(sb.length() == 0 ? "" : " · ").append(text);
        }
        for (View v : all(root, View.class)) {
            if (!(v instanceof TextView) && v.getContentDescription() != null && v.isShown()) {
                sb.append(" · <").append(v.getContentDescription()).append('>');
            }
        }
        return sb.toString();
    }

    private static View find(View root, String text) {
        for (View v : all(root, View.class)) {
            if (!v.isShown()) continue;
            if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) return v;
            if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        }
        return null;
    }

    private static <T extends View> T first(View root, Class<T> type) {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }
}
