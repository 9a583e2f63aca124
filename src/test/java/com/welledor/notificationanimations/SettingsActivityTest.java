package com.welledor.notificationanimations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("positions", Context.MODE_PRIVATE);
        NotificationServiceTest.install("com.example.chat");
        NotificationServiceTest.install("com.example.maps");
    }

    @Test
    public void settingsShowAndStoreTheChoices() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.settingsButton).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());

        prefs.edit().putBoolean("showTxt", true).putString("anim_speed", "2.5").putString("anim_pos", "3").commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(settings.getSupportActionBar());
        TextView label = settings.findViewById(R.id.wlistTxt);
        assertEquals("fonts/font_bold.otf", shadowOf(label.getTypeface()).getFontDescription().getFamilyName());
        AppCompatCheckBox showText = settings.findViewById(R.id.showTxt);
        AppCompatCheckBox openNotification = settings.findViewById(R.id.openNotification);
        AppCompatSeekBar speed = settings.findViewById(R.id.speedBar);
        Spinner position = settings.findViewById(R.id.spinner);
        assertTrue(showText.isChecked());
        assertFalse(openNotification.isChecked());
        assertEquals(4, speed.getProgress());
        assertEquals(3, position.getSelectedItemPosition());
        assertEquals(5, position.getCount());

        showText.performClick();
        openNotification.performClick();
        speed.setProgress(0);
        position.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("showTxt", true));
        assertTrue(prefs.getBoolean("openNotification", false));
        assertEquals("0.5", prefs.getString("anim_speed", null));
        assertEquals("1", prefs.getString("anim_pos", null));

        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        SettingsActivity again = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals(0, ((AppCompatSeekBar) again.findViewById(R.id.speedBar)).getProgress());
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void whiteListStoresTheCheckedAppsAndTheServiceSkipsThem() {
        prefs.edit().putString("wlist", "com.example.maps").putBoolean("active", true).commit();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        settings.findViewById(R.id.wlistTxt).performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        AppListActivity list = Robolectric.buildActivity(AppListActivity.class, opened).setup().get();
        ListView apps = list.findViewById(R.id.appList);
        int chat = -1, maps = -1;
        for (int i = 0; i < list.apps.size(); i++) {
            if (list.apps.get(i).packageName.equals("com.example.chat")) chat = i;
            if (list.apps.get(i).packageName.equals("com.example.maps")) maps = i;
        }
        assertTrue(apps.isItemChecked(maps));
        assertFalse(apps.isItemChecked(chat));

        apps.performItemClick(null, chat, chat);
        assertEquals("com.example.maps,com.example.chat", prefs.getString("wlist", null));
        apps.performItemClick(null, maps, maps);
        assertEquals("com.example.chat", prefs.getString("wlist", null));

        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onNotificationPosted(NotificationServiceTest.notification("com.example.chat", 1, "hi"));
        assertNull(service.words);
        service.onNotificationPosted(NotificationServiceTest.notification("com.example.maps", 1, "hi"));
        assertEquals(Arrays.asList("hi"), service.words);
    }
}
