// The host side of running the app in Robolectric: binds DownloadBookService as Android would,
// lets the network and the main thread settle, and reads or clicks what a screen shows.
package com.book.search.stub;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.book.search.goodsearchbook.download.DownloadBookService;
import com.book.search.goodsearchbook.util.PreferenceStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class AppHost {

    public static StubServer server;

    /** Per test: the server, a fresh preference store and the download service bound. */
    public static void setUp() throws Exception {
        server = StubServer.startProxy();
        Field field = PreferenceStore.class.getDeclaredField("preferenceStore");
        field.setAccessible(true);
        field.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadBookService.class),
                Robolectric.setupService(DownloadBookService.class).onBind(null));
        settle();
    }

    /** Runs the main thread until no request is open and none has come for a while. */
    public static void settle() throws InterruptedException {
        int seen = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
            if (server.requests.get() != seen || server.inFlight.get() > 0) {
                seen = server.requests.get();
                quietSince = System.currentTimeMillis();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The next screen the app started, opened, or null. */
    public static Activity openNext() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Visible texts, buttons with their state (", on" for a checked switch), of a view tree. */
    public static List<String> texts(View view) {
        List<String> lines = new ArrayList<>();
        collect(view, lines);
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            lines.add("[" + ((Button) view).getText() + "] " + (view.isEnabled() ? "enabled" : "disabled")
                    + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? ", on" : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    /** Clicks a view as a finger would: a row of a list through the list. */
    public static void click(View view) throws InterruptedException {
        while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        settle();
    }

    public static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Finds a view by id name, by tag, or by its text, in the open dialog first. */
    public static View find(Activity activity, String name) {
        Dialog dialog = latestDialog();
        View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), name, activity);
        return found != null ? found : find(activity.getWindow().getDecorView(), name, activity);
    }

    private static View find(View root, String name, Activity activity) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : root.findViewById(id);
        if (view == null) {
            view = root.findViewWithTag(name);
        }
        ArrayList<View> matches = new ArrayList<>();
        if (view == null) {
            root.findViewsWithText(matches, name, View.FIND_VIEWS_WITH_TEXT);
        }
        return view != null ? view : matches.isEmpty() ? null : matches.get(matches.size() - 1);
    }
}
