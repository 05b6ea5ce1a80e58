/*
 * The start: does the Android host's part and no more. It registers the calendar stand-in,
 * launches the launcher activity that the manifest names as Android does, prints what the main
 * screen shows and saves a screenshot to target/main-screen.png. Run: mvn test -Dtest=Launcher
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    @Test
    public void launch() throws Exception {
        CalendarStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launch intent is read only for its class name and passed to Robolectric, which
        // creates and resumes the activity on this thread rather than through the system's
        // activity manager as a device does.
        android.app.Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch).setup().get();

        // Each row: the day, then its visible buttons (on/off toggle, alarm time).
        ViewGroup rows = (ViewGroup) activity.findViewById(0).getParent().getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            View child = rows.getChildAt(i);
            StringBuilder line = new StringBuilder();
            ViewGroup row = child instanceof ViewGroup ? (ViewGroup) child : null;
            for (int j = 0; row != null && j < row.getChildCount(); j++) {
                if (row.getChildAt(j).getVisibility() == View.VISIBLE)
                    line.append(((TextView) row.getChildAt(j)).getText()).append("  ");
            }
            System.out.println(row != null ? line.toString().trim() : "[" + ((TextView) child).getText() + "]");
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
