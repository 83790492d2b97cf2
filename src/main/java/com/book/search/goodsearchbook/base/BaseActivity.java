/*
 * Empty AppCompatActivity subclass that serves as the shared base of the app's screens.
 */
package com.book.search.goodsearchbook.base;

import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
