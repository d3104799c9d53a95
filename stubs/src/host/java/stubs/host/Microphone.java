// Stand-in for the phone's microphone under Robolectric: while MediaRecorder records, time passes;
// stop() writes a real AAC clip of that length (a spoken-pitch tone made with Debian's ffmpeg) to
// the path the app gave MediaRecorder. As on a phone, stop() right after start() has captured no
// audio: it throws and writes nothing.
package stubs.host;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    private long startedAt;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startedAt = System.currentTimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        super.stop();
        long ms = System.currentTimeMillis() - startedAt;
        if (ms < 250) throw new RuntimeException("stop failed: no audio captured");
        double seconds = Math.max(1.0, ms / 1000.0);
        try {
            Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi",
                    "-i", "sine=frequency=220:duration=" + seconds, "-ac", "1", "-c:a", "aac",
                    "-f", "mp4", getOutputPath()).inheritIO().start();
            p.waitFor();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
