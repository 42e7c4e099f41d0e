// Stand-in for LibVLC (org.videolan.libvlc), whose native engine does not load off Android.
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Holds the options the player was created with; plays through {@link MediaPlayer}. */
public class LibVLC {
    public final Context context;
    public final List<String> options;

    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = new ArrayList<>(options);
    }

    public void release() {
    }
}
