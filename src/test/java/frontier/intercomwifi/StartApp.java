/*
 * Starts the app with two discovered speakers and taps the first row's title. It then prints each
 * row with a mark that shows whether its icon is the checked drawable, and writes the whole window
 * to a PNG. NATIVE graphics mode lets window.draw render real pixels into the bitmap. host.close
 * runs inside the try block, so the app shuts down before try-with-resources closes the speakers.
 */
package frontier.intercomwifi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import frontier.intercomwifi.Activity.MainActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.host.Renderer;
import stubs.host.ZonePlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command (not part of the test run): the app as Android runs it, under
 * Robolectric, with a stand-in Sonos zone and a stand-in UPnP renderer on loopback. Prints the
 * Intercom screen's rows and writes a screenshot of the window to target/intercom.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws Exception {
        try (ZonePlayer zone = new ZonePlayer("Kitchen", "Sonos One");
             Renderer renderer = new Renderer("Living Room TV", "Renderer X1", true)) {
            Host.searchFor(zone, renderer);
            Host host = new Host(true);
            MainActivity activity = host.start();
            // The result is not asserted: after 15 s the run goes on with whatever was found.
            host.runUntil(() -> Utils.allSpeakers.size() == 2 && !Utils.discovering, 15000);
            RecyclerView list = activity.findViewById(R.id.speaker_list);
            list.getChildAt(0).findViewById(R.id.speaker_item_title).performClick();
            // Waits 1 s after the tap so the rows reflect it before they are read.
            host.run(1000);

            System.out.println("Intercom: " + Utils.allSpeakers.size() + " speakers");
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                ImageButton mark = row.findViewById(R.id.speaker_item_mark);
                // The checked state is read from the drawable resource the icon was created from,
                // as recorded by Robolectric's shadow.
                boolean checked = shadowOf(mark.getDrawable()).getCreatedFromResId() == R.mipmap.checked;
                System.out.println("  [" + (checked ? "x" : " ") + "] "
                        + ((TextView) row.findViewById(R.id.speaker_item_title)).getText() + " — "
                        + ((TextView) row.findViewById(R.id.speaker_item_model)).getText());
            }

            View window = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so it holds the whole window.
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/intercom.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/intercom.png");
            host.close();
        }
    }
}
