/*
 * Shows the debug preference screen in a DebugSettingsFragment and, while the activity is resumed,
 * turns the stored trace and route preferences into bit masks for TEDebug whenever any preference
 * changes. The menu key is captured by onKeyDown and onKeyUp. They share timing fields to
 * recognise two gestures that open DeveloperOptions. One is a fourth press held for a second. The
 * other is a timed pattern of short holds, long holds and pauses, matched against sequence, which
 * opens it with the super developer extra. The static helpers let other code compute the same
 * masks from any SharedPreferences.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MenuItem;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.CenTimer;
import com.dalnemex.tinyterm.Layout.Fragments.DebugSettingsFragment;
import com.dalnemex.tinyterm.te.TEDebug;

public class DebugSettings extends CenPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Trace string names
    public static final String kPref_TraceInternal = "com.dalnemex.traceInternal";
    public static final String kPref_TraceFonts = "com.dalnemex.traceFonts";
    public static final String kPref_TraceCom = "com.dalnemex.traceCommunications";
    public static final String kPref_TraceErrors = "com.dalnemex.traceErrors";
    public static final String kPref_TETraceFlags = "com.dalnemex.teTraceFlags";
    public static final String kPref_TraceKbd = "com.dalnemex.traceKbd";
    public static final String kPref_TraceGraphics = "com.dalnemex.traceGraphics";
    public static final String kPref_RouteDebugger = "com.dalnemex.routeDebugger";
    public static final String kPref_RouteFile = "com.dalnemex.routeFile";
    public static final String kPref_TERouteFlags = "com.dalnemex.teRouteFlags";

    // List of preferences that can turn on trace options.
    private static final String[] debugOptions = {
            kPref_TraceErrors,
            kPref_TraceCom,
            kPref_TraceKbd,
            kPref_TraceFonts,
            kPref_TraceInternal,
            kPref_TraceGraphics
    };

    /**
     * Parallel to debugOptions: the flag at each index is OR-ed in when the preference at the same
     * index is true, so both arrays must keep the same length and order.
     */
    private static final int[] debugFlags = {
            TEDebug.kTraceErrors,
            2051,     // TraceCom
            768,      // TraceKbd
            128,      // TraceFonts
            16,       // TraceInternal
            196608    // TraceGraphics
    };

    // List of preferences that enable routing
    private static final String[] routeOptions = {
            kPref_RouteFile,
            kPref_RouteDebugger
    };

    /**
     * Parallel to routeOptions by index, in the same way as debugFlags.
     */
    public static final int routeFlags[] = {
            4,
            24
    };

    private long menuDownTime = 0, menuUpTime = 0;
    /**
     * Pattern for the secret gesture: 0 is a release after a 10–200 ms hold, 1 a release after a
     * 201–600 ms hold, and 2 a 600–1500 ms gap between a release and the next press. Read as:
     * long, short, short, pause, short, pause, short, short, short, long.
     */
    private int sequence[] = new int[]{
            1,0,0,2,0,2,0,0,0,1
    };

    /**
     * Index of the next expected step in sequence; it drops to 0 on a mismatch and once the
     * pattern completes, so it never indexes past the end.
     */
    private int seq_i = 0;
    /**
     * Count of non-repeat menu presses since the last reset, used by the hold-to-open gesture.
     */
    private int counter = 0;
    private CenTimer timer = new CenTimer();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        counter = 0;
        seq_i = 0;


        getFragmentManager().beginTransaction().replace(android.R.id.content, new DebugSettingsFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Called right after finish so the exit uses the slide-to-right animation rather
                // than the default one.
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retVal;
        if (keyCode != KeyEvent.KEYCODE_MENU) {
            retVal = super.onKeyDown(keyCode, event);
        } else {
            boolean repeat = (event.getRepeatCount() != 0);
            if (!repeat) {
                menuDownTime = event.getEventTime();
                // menuUpTime is 0 until the first menu release, so the first press checks no gap.
                // Gaps under 600 ms or between 1500 and 2000 ms leave seq_i unchanged.
                if (menuUpTime != 0) {
                    long delta = menuDownTime - menuUpTime;
                    if (delta >= 600 && delta <= 1500) {
                        if (sequence[seq_i] == 2) {
                            seq_i++;
                        } else {
                            seq_i = 0;
                        }
                    } else if (delta >= 2000) {
                        seq_i = 0;
                    }
                }
            }

            // Time the key has been held so far; normally zero on the first down event, it grows
            // with each auto-repeat event of the same hold.
            long duration = event.getEventTime() - event.getDownTime();
            if (!repeat) {
                counter++;
            }

            // Developer options: fourth press held long enough.
            if (counter < 4 && duration >= 500) {
                // Holding any of the first three presses for 500 ms or more restarts the count, so
                // only quick taps lead up to the fourth press.
                counter = 0;
            } else if (counter == 4 && (event.getEventTime() - event.getDownTime() >= 1000L)) {
                // Reached on an auto-repeat event of the fourth press once it has been held 1000
                // ms; this path opens DeveloperOptions without the super developer extra.
                Intent intent = new Intent(this, DeveloperOptions.class);
                startActivity(intent);
                // Key repeats of the same hold must not open it again.
                counter = 0;
                overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
            }
            // Every menu key-down, repeats included, cancels and restarts the timer, so counter is
            // cleared only when no menu key-down arrives within the 3000 interval; a fifth or
            // later press matches neither branch above and just waits for this reset.
            timer.stop();
            timer.scheduleWithInterval(3000,0,new Runnable() {
                @Override
                public void run() {
                    counter = 0;
                    timer.stop();
                }
            });

            // Returning true marks the menu key as handled instead of passing it to the
            // superclass.
            retVal = true;
        }

        return retVal;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean retVal = true;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Kept for onKeyDown, which measures the gap from this release to the next press.
            menuUpTime = event.getEventTime();
            // Hold length of this press, since menuDownTime came from its first down event.
            // Example: down at 1000 and up at 1150 gives 150, a 0 step; up at 1400 gives 400, a 1
            // step.
            long delta = menuUpTime - menuDownTime;
            if (delta >= 10 && delta <= 200) {
                if (sequence[seq_i] == 0) {
                    seq_i++;
                } else {
                    seq_i = 0;
                }
            } else if (delta >= 200 && delta <= 600) {
                // A hold of exactly 200 ms already matched the branch above, so this branch covers
                // 201–600 ms.
                if (sequence[seq_i] == 1) {
                    seq_i++;
                } else {
                    seq_i = 0;
                }
            } else {
                // Holds under 10 ms or over 600 ms, and any release while the pattern expects a
                // pause (2), break the pattern.
                seq_i = 0;
            }

            if (seq_i == sequence.length) {
                // super secret developer mode
                seq_i = 0;
                Intent i = new Intent(this,DeveloperOptions.class);
                i.putExtra(DeveloperOptions.kSuperDeveloperMode,true);
                startActivity(i);
                overridePendingTransition(R.anim.slide_from_top, R.anim.slide_to_bottom);
            }
        } else {
            retVal = super.onKeyUp(keyCode, event);
        }

        return retVal;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed and removed in onPause, so the masks follow preference
        // edits made while this screen is showing.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels a pending counter reset so it does not run while the activity is paused.
        timer.stop();
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // The changed key is ignored; both masks are rebuilt from every trace and route
        // preference, so one toggle cannot leave them out of step.
        TEDebug.setMask(getTraceFlags(sp));
        TEDebug.setRoute(getTraceRouteFlags(sp));
    }

    /**
     * OR-s the debugFlags entry of each debugOptions preference that is true; missing preferences
     * read as false, so with none set the result is 0. Example: only traceErrors and traceKbd on
     * gives TEDebug.kTraceErrors | 768.
     */
    public static int getTraceFlags(SharedPreferences sp) {
        int flags = 0;

        // Loop thru our array of trace options.
        for (int i = 0; i < debugOptions.length; i++) {
            boolean enabled = sp.getBoolean(debugOptions[i], false);

            if (enabled) {
                flags |= debugFlags[i];
            }
        }

        return flags;
    }

    /**
     * Built the same way from routeOptions and routeFlags: both on gives 4 | 24 = 28, only
     * routeFile on gives 4.
     */
    public static int getTraceRouteFlags(SharedPreferences sp) {
        int flags = 0;

        // Loop thru our array of trace route options.
        for (int i = 0 ; i < routeOptions.length; i++) {
            boolean enabled = sp.getBoolean(routeOptions[i],false);

            if (enabled) {
                flags |= routeFlags[i];
            }
        }

        return flags;
    }
}
