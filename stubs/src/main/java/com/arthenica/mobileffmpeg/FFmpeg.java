// Stand-in for MobileFFmpeg's FFmpeg: runs the system's ffmpeg with the given arguments (input from
// /dev/null, so it never waits on the keyboard), blocks until it ends, and can be cancelled from
// another thread.
package com.arthenica.mobileffmpeg;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static final String TAG = "mobile-ffmpeg";
    private static Process process;
    private static boolean cancelled;

    /** Returns RETURN_CODE_SUCCESS, RETURN_CODE_CANCEL after cancel(), or ffmpeg's exit code. */
    public static int execute(String[] arguments) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(arguments));
        Process p;
        try {
            synchronized (FFmpeg.class) {
                cancelled = false;
                p = process = new ProcessBuilder(command).redirectInput(new File("/dev/null"))
                        .redirectErrorStream(true).start();
            }
            try (BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = out.readLine()) != null; )
                    Log.d(TAG, line);
            }
            int rc = p.waitFor();
            synchronized (FFmpeg.class) {
                process = null;
                return cancelled ? Config.RETURN_CODE_CANCEL : rc;
            }
        } catch (Exception e) {
            // cancel() closes the output stream under the reading loop.
            synchronized (FFmpeg.class) {
                process = null;
                if (cancelled)
                    return Config.RETURN_CODE_CANCEL;
            }
            Log.e(TAG, "ffmpeg could not run", e);
            return 1;
        }
    }

    /** Stops the running execute, which then returns RETURN_CODE_CANCEL. */
    public static synchronized void cancel() {
        if (process != null) {
            cancelled = true;
            process.destroy();
        }
    }
}
