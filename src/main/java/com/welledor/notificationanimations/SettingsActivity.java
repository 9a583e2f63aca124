/*
 * Settings screen that reads and writes the shared "positions" preferences directly: two flags,
 * showTxt and openNotification, an animation speed kept as text, and a spinner index, also kept as
 * text. Every change is committed at once, so nothing needs saving on exit. The layout draws under
 * the status bar, and the app bar is padded by the status bar height to compensate. Back and the
 * toolbar's up arrow both finish with RESULT_CANCELED, and the whitelist text opens
 * AppListActivity.
 */
package com.welledor.notificationanimations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsActivity extends AppCompatActivity {

    SharedPreferences prefs;
    AppCompatSeekBar speedBar;
    AppCompatCheckBox showTextCheckBox, openNotificationCheckBox;
    TextView whiteListText;
    public Spinner spinner;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Looks the system status_bar_height dimension up by name and returns 0 when the platform
     * doesn't define it.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Same lookup for navigation_bar_height; it is static, so it needs only a Resources.
     */
    public static int getNavigationBarHeight(Resources resources) {
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    @Override
    public void onBackPressed() {
        // Reports cancel with an empty intent; the settings themselves were already committed as
        // they changed.
        setResult(Activity.RESULT_CANCELED, new Intent());
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so that the inflated layout gets the bold font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/font_bold.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.activity_anims_settings);

        // LAYOUT_FULLSCREEN lets content draw beneath the status bar; the app bar padding below
        // keeps the toolbar out from under it.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // setStatusBarColor exists from Lollipop on, so older versions keep their default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.parseColor("#20000000"));
        }

        setSupportActionBar(findViewById(R.id.MyToolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_toolbar_back);
        getSupportActionBar().setTitle("");

        AppBarLayout myAppBar = findViewById(R.id.MyAppbar);
        myAppBar.setPadding(0, getStatusBarHeight(), 0, 0);

        speedBar = findViewById(R.id.speedBar);
        showTextCheckBox = findViewById(R.id.showTxt);
        openNotificationCheckBox = findViewById(R.id.openNotification);
        whiteListText = findViewById(R.id.wlistTxt);
        whiteListText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(SettingsActivity.this, AppListActivity.class);
                startActivity(i);
            }
        });

        // Same preferences file that the adapter uses and PreferenceProvider shares, so these
        // values reach other processes.
        prefs = getSharedPreferences("positions", MODE_PRIVATE);

        // A click listener doesn't fire on setChecked, so restoring the boxes writes nothing back.
        if(prefs.getBoolean("showTxt", false)){
            showTextCheckBox.setChecked(true);
        }

        if(prefs.getBoolean("openNotification", false)){
            openNotificationCheckBox.setChecked(true);
        }

        showTextCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = prefs.edit();
                // isChecked already holds the new state when the click listener runs.
                if(showTextCheckBox.isChecked()){
                    editor.putBoolean("showTxt", true);
                    editor.commit();
                }else{
                    editor.putBoolean("showTxt", false);
                    editor.commit();
                }
            }
        });

        openNotificationCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = prefs.edit();
                if(openNotificationCheckBox.isChecked()){
                    editor.putBoolean("openNotification", true);
                    editor.commit();
                }else{
                    editor.putBoolean("openNotification", false);
                    editor.commit();
                }
            }
        });

        // Speed is stored as text. getSpeed writes values like "1.5" or "1.0", both of which
        // Float.parseFloat reads back, and a missing value means 1.
        float speed = Float.parseFloat(prefs.getString("anim_speed", "1"));
        // Progress is set before the listener is attached, so restoring it doesn't write the value
        // back.
        speedBar.setProgress(getProgress(speed));
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                SharedPreferences.Editor editor = prefs.edit();
                // Every step of the bar is committed immediately, e.g. progress 4 stores "2.5".
                editor.putString("anim_speed", "" + getSpeed(i));
                editor.commit();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        spinner = findViewById(R.id.spinner);

        String savedPos = prefs.getString("anim_pos", "0");
        // The saved index is restored first; the listener attached below then stores each
        // selection as text.
        spinner.setSelection(Integer.parseInt(savedPos));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("anim_pos", "" + i);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Maps speeds 0.5 to 3, in steps of 0.5, onto progress 0 to 5, e.g. 1.5 gives 2; any other
     * value falls back to 1. Exact comparison works because these halves are exact in a float.
     */
    private int getProgress(float speed) {
        int progress = 1;

        if (speed == 0.5) {
            progress = 0;
        } else if (speed == 1) {
            progress = 1;
        } else if (speed == 1.5) {
            progress = 2;
        } else if (speed == 2) {
            progress = 3;
        } else if (speed == 2.5) {
            progress = 4;
        } else if (speed == 3) {
            progress = 5;
        }

        return progress;
    }

    /**
     * Inverse of getProgress; a progress outside 0 to 5 gives speed 1.
     */
    private float getSpeed(int progress) {
        float speed = 1;

        if (progress == 0) {
            speed = 0.5f;
        } else if (progress == 1) {
            speed = 1;
        } else if (progress == 2) {
            speed = 1.5f;
        } else if (progress == 3) {
            speed = 2;
        } else if (progress == 4) {
            speed = 2.5f;
        } else if (progress == 5) {
            speed = 3;
        }

        return speed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow ends the screen the same way back does, and the call still goes on to
        // super.
        if (id == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED, new Intent());
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }

}
