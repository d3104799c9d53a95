// Stand-in for the phone's own speaker under Robolectric: MediaPlayer takes a clip given by file
// descriptor (an asset), keeps its bytes and plays it for its real length, read with Debian's ffprobe.
package stubs.host;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaPlayer.class)
public class PhoneSpeaker extends ShadowMediaPlayer {
    private byte[] clip;

    @Override
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        FileInputStream in = new FileInputStream(fd); // not closed: the descriptor stays the caller's
        in.getChannel().position(offset);
        clip = in.readNBytes((int) length);
        File file = File.createTempFile("clip", null);
        try {
            Files.write(file.toPath(), clip);
            String millis = MediaDuration.millis(file.getPath());
            if (millis != null) addMediaInfo(DataSource.toDataSource(fd, offset, length), new MediaInfo(Integer.parseInt(millis), 0));
        } finally {
            file.delete();
        }
        super.setDataSource(fd, offset, length);
    }

    /** The bytes of the clip it was given. */
    public byte[] clip() {
        return clip;
    }
}
