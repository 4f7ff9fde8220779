// The start, not a test: Robolectric is the host. It runs the stand-in server, signs in, launches
// MainActivity (or the activity that -Dstart names as `am start` would: -n .activity.X --es k v
// --ei k 1 --ez k true), writes target/screen.png and prints the screen's texts.
package com.valvivo.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, so the saved PNG shows the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        System.out.println("stand-in server: " + SignedIn.begin(app).url());
        SignedIn.startServices(RuntimeEnvironment.getApplication());
        // The start property holds am-start-style arguments; unset or blank means the app's
        // launcher activity.
        Intent intent = intent(app, System.getProperty("start", "").trim());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // visible() attaches the activity's window, so its views are laid out as they would be on
        // screen.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
        for (int i = 0; i < 150; i++) { // the screen's requests answer while the main thread runs
            // 150 rounds with 20 ms sleeps give the server's answers about three seconds to
            // arrive.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View decor = activity.getWindow().getDecorView();
        // The decor is measured and laid out at exactly the display size so that it fills the
        // bitmap of the same size.
        int w = app.getResources().getDisplayMetrics().widthPixels;
        int h = app.getResources().getDisplayMetrics().heightPixels;
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap)); // the first frame starts the screen's fade-ins; the one a second later is kept
        // idleFor moves the main looper's clock on by a second, running the animation frames due
        // in that time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if target
        // does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png, " + cls.getName());
        printTexts(decor);
    }

    /**
     * Turns am-start-style tokens into an intent. Each option takes the tokens after it through
     * ++i, so a missing value throws ArrayIndexOutOfBoundsException. For example, "-n
     * x/.activity.Main --ei cid 11" gives the component <app package>.activity.Main and an int
     * extra cid = 11.
     */
    private static Intent intent(Context app, String args) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // Tokens split on whitespace, so a value cannot contain a space. The isEmpty check keeps
        // an empty string from becoming one empty token, which would reach the default case and
        // throw.
        String[] a = args.isEmpty() ? new String[0] : args.split("\\s+");
        for (int i = 0; i < a.length; i++) {
            switch (a[i]) {
                case "-n":
                    // Text up to the slash is dropped, and a leading dot is completed with the
                    // app's own package, not with the package named before the slash.
                    String n = a[++i].contains("/") ? a[i].substring(a[i].indexOf('/') + 1) : a[i];
                    intent.setClassName(app, n.startsWith(".") ? app.getPackageName() + n : n);
                    break;
                case "--es":
                    intent.putExtra(a[++i], a[++i]);
                    break;
                case "--ei":
                    // A value that is not a number throws NumberFormatException.
                    intent.putExtra(a[++i], Integer.parseInt(a[++i]));
                    break;
                case "--ez":
                    // parseBoolean gives false, with no error, for anything but "true" in any
                    // case.
                    intent.putExtra(a[++i], Boolean.parseBoolean(a[++i]));
                    break;
                default:
                    throw new IllegalArgumentException("am start: " + a[i]);
            }
        }
        // Without -n, the intent is narrowed to the app's own launcher activities and the first
        // match is taken; an app with none makes get(0) throw.
        if (intent.getComponent() == null) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
            intent.setClassName(app, launcher.activityInfo.name);
        }
        return intent;
    }

    /**
     * Walks depth first in child order. A view that is GONE or INVISIBLE hides its whole subtree,
     * and only non-empty texts print, each indented by two spaces.
     */
    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
