// The start: runs the app in Robolectric, its host, on the server stand-in.
//   mvn -q test -Dtest=Start -Dstart="detail 1001 btn_read"
// opens the screen as the app's callers do, prints what it shows, then clicks each named view
// (id name, tag or text) and prints what follows: a dialog, a toast, what was posted or the next screen.
package com.book.search.stub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.book.search.goodsearchbook.detail.BookDetailActivity;
import com.mivaza.book.Book360DetailsActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startProxy();
    }

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("start", "").trim().split("\\s+");
        if (args.length < 2) {
            System.out.println("usage: -Dstart=\"detail <bookid> [view ...]\" or -Dstart=\"360 <bid> [view ...]\"");
            return;
        }
        AppHost.setUp();
        Activity activity;
        if (args[0].equals("detail")) {
            BookDetailActivity.launch(Robolectric.setupActivity(Activity.class), args[1], true);
            activity = AppHost.openNext();
        } else {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), Book360DetailsActivity.class).putExtra("bid", args[1]);
            activity = AppHost.open(Book360DetailsActivity.class, intent);
        }
        String toast = report(activity, null, null);
        for (int i = 2; i < args.length; i++) {
            View view = AppHost.find(activity, args[i]);
            System.out.println("\n>>> click " + args[i] + (view == null ? ": no such view" : ""));
            if (view != null) {
                Dialog before = AppHost.latestDialog();
                int posts = AppHost.server.posted.size();
                AppHost.click(view);
                Activity next = AppHost.openNext();
                activity = next != null ? next : activity;
                toast = report(activity, before, toast);
                for (String post : AppHost.server.posted.subList(posts, AppHost.server.posted.size())) {
                    System.out.println("--- posted: " + post);
                }
            }
        }
    }

    /** Prints the screen, a dialog that is new and a toast that is new; returns the latest toast. */
    private static String report(Activity activity, Dialog before, String toast) {
        System.out.println("=== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (closed)" : ""));
        AppHost.texts(activity.getWindow().getDecorView()).forEach(System.out::println);
        Dialog dialog = AppHost.latestDialog();
        if (dialog != null && dialog != before) {
            System.out.println("--- dialog ---");
            AppHost.texts(dialog.getWindow().getDecorView()).forEach(System.out::println);
        }
        String latest = AppHost.latestToast();
        if (latest != null && !latest.equals(toast)) {
            System.out.println("--- toast: " + latest);
        }
        return latest;
    }
}
