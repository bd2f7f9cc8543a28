// Start command (not part of the test run): starts MainActivity through its launcher intent on
// the stand-in device, feeds one fix and a few satellites, lets the app run, writes the screen to
// target/screen.png and prints the texts it shows. Run it as the README says:
//   mvn test -Dtest=StartApp [-Dlat=..] [-Dlon=..] [-Dalt=..] [-Dspeed=..] [-Dbearing=..]
package stubs.device;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.mireno.gpsdude.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static double arg(String name, double value) {
        return Double.parseDouble(System.getProperty(name, String.valueOf(value)));
    }

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("de.mireno.gpsdude", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Device.feedSatellites(6, 9);
        Device.feedFix(Device.fix(arg("lat", 52.5163), arg("lon", 13.3777), arg("alt", 34),
                (float) arg("speed", 1.5), (float) arg("bearing", 90)));
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png; it shows:");
        print(screen);
    }

    // One line per text, the texts of a horizontal row on one line
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL
                && ((ViewGroup) view).getChildCount() > 0 && allTexts((ViewGroup) view)) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                line.append(i > 0 ? " | " : "").append(((TextView) ((ViewGroup) view).getChildAt(i)).getText());
            System.out.println(line);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }

    private static boolean allTexts(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++)
            if (!(group.getChildAt(i) instanceof TextView)) return false;
        return true;
    }
}
