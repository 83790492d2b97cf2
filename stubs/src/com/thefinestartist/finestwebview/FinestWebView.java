// Stand-in for the FinestWebView library (not served): the builder keeps the title and opens
// FinestWebViewActivity on the page; the look settings are taken and not used.
package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Intent;

public class FinestWebView {

    public static class Builder {
        private final Activity activity;
        private String title;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder titleDefault(String title) {
            this.title = title;
            return this;
        }

        public Builder a(int value) {
            return this;
        }

        public Builder a(boolean value) {
            return this;
        }

        public Builder b(int value) {
            return this;
        }

        public Builder b(boolean value) {
            return this;
        }

        public Builder c(int value) {
            return this;
        }

        public Builder c(boolean value) {
            return this;
        }

        public Builder d(int value) {
            return this;
        }

        public Builder d(boolean value) {
            return this;
        }

        public Builder e(boolean value) {
            return this;
        }

        public Builder f(boolean value) {
            return this;
        }

        public Builder g(boolean value) {
            return this;
        }

        /** Shows the page at url. */
        public void show(String url) {
            activity.startActivity(new Intent(activity, FinestWebViewActivity.class)
                    .putExtra("url", url).putExtra("title", title));
        }
    }
}
