/*
 * Lists every installed app by label, with one check box per row, and keeps the checked package
 * names as one comma-joined string under "wlist" in the "positions" preferences. onCreate sorts
 * the apps once, builds the labels in that same order and checks each row whose package is already
 * stored. The click listener then rereads the stored list, drops the tapped package and adds it
 * back only if its row is now checked. Row positions index straight into apps, so apps must keep
 * the order the adapter was given.
 */
package com.welledor.notificationanimations;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The white list: the installed apps, each with a check box. A checked app's package name is kept
 * in "wlist", and NotificationService plays no animation for it.
 */
public class AppListActivity extends AppCompatActivity {

    SharedPreferences prefs;
    List<ApplicationInfo> apps;
    ListView appList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);
        prefs = getSharedPreferences("positions", MODE_PRIVATE);

        final PackageManager pm = getPackageManager();
        apps = pm.getInstalledApplications(0);
        // Sorting before the labels are built keeps label i and apps.get(i) the same app, which
        // the click handler relies on when it maps a position to a package.
        Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(pm));
        List<String> labels = new ArrayList<>();
        for (ApplicationInfo app : apps) {
            labels.add(app.loadLabel(pm).toString());
        }

        appList = findViewById(R.id.appList);
        appList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        List<String> wlist = getWhiteList();
        for (int i = 0; i < apps.size(); i++) {
            appList.setItemChecked(i, wlist.contains(apps.get(i).packageName));
        }
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                List<String> wlist = getWhiteList();
                String packageName = apps.get(i).packageName;
                // Removing first, then adding back only when checked, keeps each package at most
                // once. A second check never duplicates it, and an uncheck drops it.
                wlist.remove(packageName);
                if (appList.isItemChecked(i)) {
                    wlist.add(packageName);
                }
                prefs.edit().putString("wlist", TextUtils.join(",", wlist)).commit();
            }
        });
    }

    private List<String> getWhiteList() {
        // When nothing is stored the split yields one empty entry, which the next line removes, so
        // the result is an empty list.
        List<String> wlist = new ArrayList<>(Arrays.asList(prefs.getString("wlist", "").split(",")));
        wlist.remove("");
        return wlist;
    }
}
