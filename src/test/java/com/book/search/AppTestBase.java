package com.book.search;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.book.search.stub.AppHost;
import com.book.search.stub.StubServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every test runs the app in Robolectric on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startProxy();
    }

    @Before
    public void setUpHost() throws Exception {
        AppHost.setUp();
    }

    protected static Activity caller() {
        return Robolectric.setupActivity(Activity.class);
    }

    protected static <T extends Activity> T open(Class<T> type, String key, String value) throws Exception {
        return AppHost.open(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra(key, value));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    protected static String screen(android.view.View view) {
        return String.join("\n", AppHost.texts(view));
    }

    protected static void click(Activity activity, String name) throws Exception {
        AppHost.click(AppHost.find(activity, name));
    }

    protected static String posted(String path) {
        String last = null;
        for (String line : AppHost.server.posted) {
            if (line.startsWith(path + " ")) {
                last = line.substring(path.length() + 1);
            }
        }
        return last;
    }
}
