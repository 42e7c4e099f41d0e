/*
 * Implements PlayerControl by branching on mode. For PlayerActivity only loadSubtitle acts, by
 * reloading the media and seeking back, while the other controls do nothing and readiness is
 * reported false. For VlcActivity, calls go to the activity or its libvlc MediaPlayer, and errors
 * from player calls are swallowed. publishLogo treats host as a Context and takes the logo from
 * the channel's stored logo, tried once, or else from its logoUri through the content resolver or
 * over the network with fetchLogo; it then stores it as PNG.
 */
package app.media;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.tv.TvContract;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import app.tv.PreviewChannelEntry;

import com.norvovia.app.PlayerActivity;
import com.norvovia.app.VlcActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.videolan.libvlc.MediaPlayer;

/**
 * Subtitle controls for the two player screens: {@code mode} 1 drives {@link PlayerActivity},
 * any other value {@link VlcActivity}. Also writes the logo of a published preview channel.
 */
public final class PlayerControl2 implements PlayerControl {
    /**
     * Chooses the backend for every control method: host is cast to PlayerActivity for 1 and to
     * VlcActivity for other values. publishLogo casts host to Context regardless of mode.
     */
    public final int mode;
    public final Object host;

    public PlayerControl2(Object host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    // No-op controls, never called.
    private final void playerAdjustTiming(long offsetMs) {}

    private final void playerSetStyle(String subtitleSize, String subtitleColor) {}

    private final void playerDisableSubtitles() {}

    @Override
    public boolean isPlayerReady() {
        // PlayerActivity reports not ready on every call; other hosts are always ready.
        switch (mode) {
            case 1: return false;
            default: return true;
        }
    }

    @Override
    public void loadSubtitle(String url, String lang) {
        switch (mode) {
            case 1:
                PlayerActivity player = (PlayerActivity) host;
                player.subtitleUrl = url;
                player.subtitleLanguage = lang;
                player.subtitlesDisabled = false;
                // The position is read before loadMedia(false) and restored with seekTo
                // afterwards. A position of 0 skips the seek, leaving playback wherever loadMedia
                // puts it.
                long position = player.player.getCurrentPosition();
                player.loadMedia(false);
                if (position > 0) player.player.seekTo(position);
                player.updateSubtitleButton();
                break;
            default:
                VlcActivity.loadSubtitle((VlcActivity) host, url, lang);
                break;
        }
    }

    @Override
    public void disableSubtitles() {
        switch (mode) {
            case 1:
                break;
            default:
                VlcActivity activity = (VlcActivity) host;
                // subtitleOff is set before the player call, so it stays set even if setSpuTrack
                // throws; in libvlc, track -1 turns subtitles off.
                activity.subtitleOff = true;
                try {
                    activity.mediaPlayer.setSpuTrack(-1);
                } catch (Throwable e) {}
                break;
        }
    }

    @Override
    public void setStyle(String subtitleSize, String subtitleColor) {
        switch (mode) {
            case 1:
                break;
            default:
                VlcActivity activity = (VlcActivity) host;
                // A null argument keeps the current value, and the toast confirms the change even
                // when both arguments are null.
                if (subtitleSize != null) activity.subtitleSize = subtitleSize;
                if (subtitleColor != null) activity.subtitleColor = subtitleColor;
                Toast.makeText(activity, "\u2713", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    @Override
    public void adjustTiming(long offsetMs) {
        switch (mode) {
            case 1:
                break;
            default:
                try {
                    MediaPlayer vc = ((VlcActivity) host).mediaPlayer;
                    // libvlc keeps the subtitle delay in microseconds, so milliseconds are
                    // multiplied by 1000 and added to the current delay: 500000 plus 250 ms gives
                    // 750000. Any Throwable, such as from a missing player, is ignored.
                    vc.setSpuDelay(vc.getSpuDelay() + offsetMs * 1000);
                } catch (Throwable e) {}
                break;
        }
    }

    /**
     * Writes the logo of {@code publishedChannel} to the published channel with the given ID.
     * @param channelId Preview channel ID
     * @param publishedChannel Preview channel instance
     * @return true if logo is successfully added to the preview channel
     */
    public boolean publishLogo(long channelId, PreviewChannelEntry publishedChannel) {
        // An unpublished channel returns false without reading or writing any logo.
        if (!publishedChannel.published) {
            return false;
        }
        Context context = (Context) host;
        // Get the logo for the given channel.
        if (!publishedChannel.logoTried && publishedChannel.logo == null) {
            InputStream logoIn = null;
            try {
                // A missing _id falls back to -1, both in the lookup and in the log message.
                Long storedChannelId = publishedChannel.values.getAsLong("_id");
                logoIn = context
                                .getContentResolver()
                                .openInputStream(
                                    TvContract
                                        .buildChannelLogoUri(
                                            storedChannelId != null ? storedChannelId : -1
                                        )
                                );
                publishedChannel.logo = BitmapFactory.decodeStream(logoIn);
            } catch (FileNotFoundException | SQLiteException e) {
                Long storedChannelId = publishedChannel.values.getAsLong("_id");
                Log.e("PreviewChannel", "Logo for preview channel (ID:"
                        + (storedChannelId != null ? storedChannelId : -1) + ") not found.",
                        e
                );
            } finally {
                if (logoIn != null) {
                    try {
                        logoIn.close();
                    } catch (IOException e) {}
                }
            }
            publishedChannel.logoTried = true; // Try to fetch only once even if failed to retrieve.
        }
        Bitmap icon = publishedChannel.logo;
        // Reached when the stored logo was not found or did not decode. logoUri is dereferenced
        // here without a null check, so it must be set for any channel reaching this point.
        if (icon == null) {
            Uri sourceUri = publishedChannel.logoUri;
            // normalizeScheme lowercases the scheme, so FILE and file both take the local branch.
            // android.resource, file and content go through the content resolver, and any other
            // scheme, such as http, goes through fetchLogo.
            String scheme = sourceUri.normalizeScheme().getScheme();
            InputStream is = null;
            try {
                if ("android.resource".equals(scheme) || "file".equals(scheme) || "content".equals(scheme)) {
                    is = context.getContentResolver().openInputStream(sourceUri);
                    icon = BitmapFactory.decodeStream(is);
                } else {
                    icon = fetchLogo(sourceUri);
                }
            } catch (IOException e) {
                Log.e("PreviewChannelHelper", "Failed to get logo from the URI: " + sourceUri, e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {}
                }
            }
        }

        boolean success = false;
        // The logo is written to channelId's logo URI, which need not match the _id read above.
        Uri logoUri = TvContract.buildChannelLogoUri(channelId);
        try (OutputStream os = context.getContentResolver().openOutputStream(logoUri)) {
            // A null icon makes compress throw NullPointerException, which is caught below, so
            // success stays false. Otherwise success is the result of compress, and
            // try-with-resources closes the stream.
            success = icon.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
        } catch (SQLiteException | IOException | NullPointerException e) {
            Log.i("PreviewChannelHelper", "Failed to add logo to the published channel (ID= "
                + channelId + ")", e);
        }
        return success;
    }

    /**
     * Downloads a logo bitmap from {@code uri} with short connect/read timeouts.
     */
    public Bitmap fetchLogo(Uri uri) throws IOException {
        InputStream is = null;
        URLConnection connection = null;
        try {
            connection = new URL(uri.toString()).openConnection();
            // Connecting may take up to 3 s and each read up to 10 s before a timeout exception
            // reaches the caller.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(10000);
            is = connection.getInputStream();
            // Returns null when the body cannot be decoded. IOExceptions propagate to the caller,
            // and publishLogo logs them.
            return BitmapFactory.decodeStream(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {}
            }
            // Only HTTP connections are disconnected; the stream is closed first for every scheme.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

}
