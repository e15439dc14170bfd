/*
 * Starts whatever activity the package manager gives as the app's launcher, building it with that
 * launch intent, then prints the page its web view loaded. It also prints the action bar title,
 * whether the logo option is on, and each menu item's title, adding the checked state only for
 * checkable items.
 */
package com.jalrovan.phone.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Launches the app on Robolectric, the device's stand-in, and prints the screen: mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class is loaded by name, and asSubclass throws ClassCastException if it is
        // not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(type, launch).setup().get();

        WebView webview = (WebView) activity.findViewById(R.id.webview);
        System.out.println("Page: " + shadowOf(webview).getLastLoadedUrl());
        ActionBar bar = activity.getSupportActionBar();
        System.out.println("Action bar: " + bar.getTitle() + ", logo shown: "
                + ((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0));
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle()
                    + (menu.getItem(i).isCheckable() ? ", checked: " + menu.getItem(i).isChecked() : ""));
        }
    }
}
