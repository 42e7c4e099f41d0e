// Stand-in for LibVLC's MediaPlayer. It decodes nothing: it opens the media's address on a
// thread, reports Playing when it answers and EncounteredError when it does not, keeps the
// time by the clock while playing and reports EndReached once the input is read to its end
// and, for a WAV file (whose header gives the length), once that length has played.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Buffering = 0x103, Playing = 0x104, Paused = 0x105, Stopped = 0x106,
                EndReached = 0x109, EncounteredError = 0x10a;
        public final float buffering;

        public Event(int type, float buffering) {
            super(type);
            this.buffering = buffering;
        }

        public float getBuffering() {
            return buffering;
        }
    }

    public interface EventListener {
        void onEvent(AbstractVLCEvent event);
    }

    public static class Slave {
        public static class Type {
            public static final int Subtitle = 0, Audio = 1;
        }
    }

    public final LibVLC libVlc;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<Uri> slaves = new ArrayList<>();
    public EventListener listener;
    public Media media;
    public VLCVideoLayout layout;
    public boolean playing;
    public boolean inputEnded, opened;
    public long length = -1, timeBase, startedAt;
    public long spuDelay;
    public int spuTrack;
    public int session;

    public MediaPlayer(LibVLC libVlc) {
        this.libVlc = libVlc;
    }

    /**
     * Only the layout is kept; the other arguments are ignored and nothing is drawn, where LibVLC
     * attaches its video and subtitle output here.
     */
    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        this.layout = layout;
    }

    public void detachViews() {
        layout = null;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
        timeBase = 0;
        length = -1;
        inputEnded = false;
        opened = false;
    }

    public void play() {
        if (media == null || playing) return;
        if (opened) {
            startedAt = System.currentTimeMillis();
            playing = true;
            fire(Event.Playing, session);
            scheduleEnd(session);
            return;
        }
        final int id = ++session;
        fire(Event.Buffering, id, 0f);
        new Thread(new Runnable() {
            @Override
            public void run() {
                open(id);
            }
        }).start();
    }

    /**
     * Only file and HTTP addresses open, and :http-user-agent is the only media option read; any
     * other scheme fails in new URL or the cast and is reported as EncounteredError, where LibVLC
     * opens many more.
     */
    void open(final int id) {
        String agent = null;
        for (String o : media.options) if (o.startsWith(":http-user-agent=")) agent = o.substring(17);
        try {
            InputStream in;
            if ("file".equals(media.uri.getScheme())) {
                in = new FileInputStream(media.uri.getPath());
            } else {
                HttpURLConnection c = (HttpURLConnection) new URL(media.uri.toString()).openConnection();
                if (agent != null) c.setRequestProperty("User-Agent", agent);
                if (c.getResponseCode() >= 400) throw new Exception("HTTP " + c.getResponseCode());
                in = c.getInputStream();
            }
            DataInputStream data = new DataInputStream(in);
            byte[] head = new byte[44];
            int got = 0, r;
            while (got < 44 && (r = data.read(head, got, 44 - got)) > 0) got += r;
            long wavLength = got == 44 && new String(head, 0, 4, "US-ASCII").equals("RIFF")
                    && new String(head, 8, 4, "US-ASCII").equals("WAVE") ? waveLength(head) : -1;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (id != session) return;
                    length = wavLength;
                    opened = true;
                    startedAt = System.currentTimeMillis();
                    playing = true;
                    fire(Event.Buffering, id, 100f);
                    fire(Event.Playing, id);
                }
            });
            byte[] buf = new byte[16384];
            while (id == session && data.read(buf) > 0) {
                // the input is consumed as a player would
            }
            data.close();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (id != session) return;
                    inputEnded = true;
                    scheduleEnd(id);
                }
            });
        } catch (Exception e) {
            fire(Event.EncounteredError, id);
        }
    }

    static long waveLength(byte[] h) {
        long byteRate = (h[28] & 0xFF) | (h[29] & 0xFF) << 8 | (h[30] & 0xFF) << 16 | (long) (h[31] & 0xFF) << 24;
        long dataSize = (h[40] & 0xFF) | (h[41] & 0xFF) << 8 | (h[42] & 0xFF) << 16 | (long) (h[43] & 0xFF) << 24;
        return byteRate > 0 ? dataSize * 1000 / byteRate : -1;
    }

    void scheduleEnd(final int id) {
        if (!inputEnded || !playing) return;
        long left = length > 0 ? length - getTime() : 0;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (id != session || !playing) return;
                if (length > 0 && getTime() < length) {
                    scheduleEnd(id);
                    return;
                }
                timeBase = getTime();
                playing = false;
                opened = false;
                session++;
                fire(Event.EndReached, -1);
            }
        }, Math.max(0, left));
    }

    void fire(int type, int id) {
        fire(type, id, 0f);
    }

    void fire(final int type, final int id, final float buffering) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if ((id < 0 || id == session || type == Event.EndReached) && listener != null)
                    listener.onEvent(new Event(type, buffering));
            }
        });
    }

    public void pause() {
        if (!playing) return;
        timeBase = getTime();
        playing = false;
        startedAt = 0;
        fire(Event.Paused, session);
    }

    /**
     * Unlike LibVLC, stop sends no Stopped event; raising session only silences the events still
     * queued for the old run.
     */
    public void stop() {
        if (media == null) return;
        playing = false;
        opened = false;
        session++;
        timeBase = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        long t = timeBase + (playing ? System.currentTimeMillis() - startedAt : 0);
        return length > 0 ? Math.min(t, length) : t;
    }

    public void setTime(long time) {
        timeBase = Math.max(0, time);
        if (!playing) return;
        startedAt = System.currentTimeMillis();
        scheduleEnd(session);
    }

    /**
     * Stays -1 unless a WAV header gave the length, where LibVLC reports the decoded media's
     * length.
     */
    public long getLength() {
        return length;
    }

    /**
     * Only stored; LibVLC switches the shown subtitle track.
     */
    public void setSpuTrack(int track) {
        spuTrack = track;
    }

    public long getSpuDelay() {
        return spuDelay;
    }

    public void setSpuDelay(long delay) {
        spuDelay = delay;
    }

    /**
     * Always true, and the type is ignored, where LibVLC returns false when the slave cannot be
     * added.
     */
    public boolean addSlave(int type, Uri uri, boolean select) {
        slaves.add(uri);
        if (select) spuTrack = slaves.size();
        return true;
    }

    /**
     * Only stops and drops the listener, where LibVLC frees the native player.
     */
    public void release() {
        stop();
        listener = null;
    }
}
