/*
 * Launches one activity of the app the way a launcher tap would, then reports what came up. It
 * prints the texts of visible views in the window and in any showing dialog, any activity it went
 * on to start, and the latest toast. It also saves a PNG of the dialog if one is showing, or else
 * of the window. The activity is the package's first launcher activity unless the start system
 * property names another. NATIVE graphics mode makes drawing into a Bitmap produce real pixels,
 * which the picture depends on.
 */
package com.dalnemex.tinyterm.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as Android would, under Robolectric: the application object from the manifest,
 * then the launcher activity (or the activity named by -Dstart=...), and prints what the screen
 * shows. Left out of the normal test run; README.md gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        String wanted = System.getProperty("start", "");
        // With no -Dstart the first launcher match is taken; if the manifest declares none, get(0)
        // throws.
        if (wanted.isEmpty())
        {
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            intent.setComponent(new ComponentName(packageName, launchers.get(0).activityInfo.name));
        }
        else
        {
            // A name without a dot is taken as a class in the Layout.Activities package, so
            // -Dstart=About becomes com.dalnemex.tinyterm.Layout.Activities.About. A dotted name
            // is used as the full class name.
            String name = wanted.contains(".") ? wanted : "com.dalnemex.tinyterm.Layout.Activities." + wanted;
            intent = new Intent().setComponent(new ComponentName(packageName, name));
        }

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible; idling
        // then runs whatever it posted to the main looper.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== started " + type.getName());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // Only a dialog that is still showing is printed and pictured; a dismissed latest dialog
        // is ignored.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("== dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null)
            System.out.println("== next activity: " + next.getComponent());
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("== toast: " + ShadowToast.getTextOfLatestToast());

        // The picture goes to target relative to the working directory, for example
        // target/start-About.png.
        File png = new File("target", "start-" + type.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        View shown = (dialog != null && dialog.isShowing()) ? dialog.getWindow().getDecorView() : root;
        // Bitmap.createBitmap rejects a zero size, so an unmeasured view still yields a 1 by 1
        // image.
        int width = Math.max(shown.getWidth(), 1), height = Math.max(shown.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The white fill shows wherever the view draws nothing.
        canvas.drawColor(Color.WHITE);
        shown.draw(canvas);
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view)
    {
        // INVISIBLE and GONE views are skipped together with their whole subtree, so hidden text
        // is never printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Every TextView subclass counts, so button labels and field contents are printed too;
        // empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
