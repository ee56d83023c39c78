/*
 * Shows the developer options layout, adds a super dev mode title when started with
 * kSuperDeveloperMode set to true, and offers two crash triggers, one thrown in Java and one
 * through TEApplication.
 */
package com.dalnemex.tinyterm.Layout.Activities;

import android.os.Bundle;
import android.view.View;

import com.dalnemex.libtt.R;
import com.dalnemex.tinyterm.te.TEApplication;

public class DeveloperOptions extends CenActivity {
    public static final String kSuperDeveloperMode = "SuperDeveloperMode";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_options);

        if (isSuperDeveloper()) {
            getActionBar().setTitle("Developer Options (Super Dev Mode)");
        }
    }

    private boolean isSuperDeveloper() {
        // An absent extra reads as false, as when DebugSettings opens this through the held fourth
        // press.
        return getIntent().getBooleanExtra(kSuperDeveloperMode,false);
    }

    /**
     * The View parameter fits the signature Android requires for a layout onClick handler.
     */
    public void crashTest(View view) {
        // Generate an Exception.
        throw new NullPointerException();
    }

    public void nativeCrashTest(View view) {
        TEApplication.crashTest();
    }
}
