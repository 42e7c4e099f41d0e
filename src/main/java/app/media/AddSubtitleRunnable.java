package app.media;

import android.net.Uri;

import com.norvovia.app.VlcActivity;

import java.io.File;

import org.videolan.libvlc.MediaPlayer;

/**
 * The UI-thread part of {@link BackgroundTask}: adds the downloaded file
 * to the running VLC player as a subtitle slave.
 */
public final class AddSubtitleRunnable implements Runnable {
  public final BackgroundTask task;
  public final File f;

  public AddSubtitleRunnable(BackgroundTask task, File f) {
    this.task = task;
    this.f = f;
  }

  @Override
  public final void run() {
    MediaPlayer player = ((VlcActivity) task.host).mediaPlayer;
    if (player == null) return;
    try {
      player.addSlave(MediaPlayer.Slave.Type.Subtitle, Uri.fromFile(f), true);
      VlcActivity host = (VlcActivity) task.host;
      host.subtitleUrl = (String) task.source;
      host.subtitleLang = (String) task.target;
      host.subtitleOff = false;
    } catch (Throwable ignored) {}
  }
}
