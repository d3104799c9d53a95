// Stand-in for Android's media framework under Robolectric: MediaMetadataRetriever reads a file's
// duration with Debian's ffprobe.
package stubs.host;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@Implements(MediaMetadataRetriever.class)
public class MediaDuration extends ShadowMediaMetadataRetriever {
    private String path;

    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        path = uri.getPath();
    }

    @Override
    @Implementation
    protected String extractMetadata(int keyCode) {
        if (keyCode != MediaMetadataRetriever.METADATA_KEY_DURATION || path == null) {
            return super.extractMetadata(keyCode);
        }
        return millis(path);
    }

    /** The length of an audio file in ms, as text; null if ffprobe can't read it. */
    static String millis(String path) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).start();
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            p.waitFor();
            return line == null || line.isEmpty() ? null : String.valueOf(Math.round(Double.parseDouble(line) * 1000));
        } catch (Exception e) {
            return null;
        }
    }
}
