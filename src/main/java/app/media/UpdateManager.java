/*
 * Starts throttled update checks on a worker thread and shows a localized update dialog that
 * applies the force and snooze rules. It also installs a new APK through a PackageInstaller
 * session, whose result returns to MainActivity as an intent. startUpdate first checks that
 * installs from this app are allowed, then shows a 0–100 progress dialog and starts a
 * BackgroundTask thread. downloadAndInstall streams into the session and posts progress to the
 * main thread; handleInstallStatus launches the confirmation screen and reports failures. The
 * static installPending flag links the commit to status handling, and every HTTP request goes
 * through openConnection.
 */
package app.media;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norvovia.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

/**
 * In-app self-updater. It stores the player start URL ("start") and the
 * preferred orientation ("orient") from version.json, and offers to install
 * a newer APK.
 *
 * <p>Installing is self-contained: a PackageInstaller session plus one
 * system confirmation the user taps once.
 */
public final class UpdateManager {
  /**
   * volatile, so a value written on a worker thread is seen by the UI thread.
   */
  public static volatile JSONObject latestVersion;
  public static final String[] VERSION_URLS = {"https://tvbox.example/app/version.json",
      "https://mirror.tvbox.example/app/version.json"};
  /** Set once an install session was committed; install status intents are ignored until then. */
  public static volatile boolean installPending = false;
  /** Update waiting for the user to allow installs from this app. */
  public JSONObject pendingUpdate;
  /**
   * Bound to the main looper, so progress updates posted from the download thread reach the dialog
   * on the UI thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /** True while a download is running, so no further update dialog is shown. */
  public boolean updating = false;
  public final MainActivity activity;

  public UpdateManager(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * A null config is ignored. A start value that isn't http or https, including an absent one
   * (optString then gives ""), removes the stored URL rather than keeping an old one. orient falls
   * back to "landscape", and apply writes asynchronously.
   */
  public static void applyConfig(UpdateManager manager, JSONObject config) {
    if (config == null) {
      return;
    }
    SharedPreferences.Editor editor = prefs(manager.activity).edit();
    String start = config.optString("start", "");
    if (!start.startsWith("http://") && !start.startsWith("https://")) {
      editor.remove("start");
    } else {
      editor.putString("start", start);
    }
    editor.putString("orient", config.optString("orient", "landscape"));
    editor.apply();
  }

  /**
   * Blocks on the network, so it must run off the UI thread. The session is created and opened
   * first, filled, then committed. Any exception abandons the session and is rethrown, and close
   * and disconnect run in both cases.
   */
  public static void downloadAndInstall(UpdateManager manager, String url, ProgressDialog dialog)
      throws Exception {
    PackageInstaller installer = manager.activity.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    params.setAppPackageName(manager.activity.getPackageName());
    int sessionId = installer.createSession(params);
    PackageInstaller.Session session = installer.openSession(sessionId);
    HttpURLConnection connection = null;
    try {
      connection = openConnection(url);
      // getContentLength gives -1 for an unknown length; the session is then told -1, and no
      // progress is posted.
      long total = connection.getContentLength();
      InputStream in = connection.getInputStream();
      long done = 0L;
      OutputStream out = session.openWrite("tvbox.apk", 0L, total > 0L ? total : -1L);
      byte[] buffer = new byte[65536];
      int lastPercent = -1;
      while (true) {
        int read = in.read(buffer);
        if (read <= 0) {
          break;
        }
        out.write(buffer, 0, read);
        done += read;
        if (total > 0L) {
          // Multiplying before dividing keeps whole percents, and long math avoids overflow:
          // 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25.
          int percent = (int) (100L * done / total);
          // Posting only when the percent changes limits updates to at most 101 per download,
          // instead of one per 64 KB read.
          if (percent != lastPercent) {
            manager.mainHandler.post(new UpdateTask(manager, dialog, percent, 2));
            lastPercent = percent;
          }
        }
      }
      // fsync flushes the written bytes to storage before the stream is closed and the session
      // committed.
      session.fsync(out);
      out.close();
      in.close();
      // The installer reports its result back to MainActivity
      Intent intent = new Intent(manager.activity, MainActivity.class)
          .setAction("com.norvovia.app.INSTALL_STATUS")
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // From API 31 a PendingIntent must state its mutability; it is mutable because the installer
      // adds status extras to it.
      int flags = PendingIntent.FLAG_UPDATE_CURRENT
          | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
      // Using sessionId as the request code keeps each session's PendingIntent distinct.
      PendingIntent pending = PendingIntent.getActivity(manager.activity, sessionId, intent, flags);
      // Set before commit so that a status intent arriving right after the commit isn't dropped by
      // handleInstallStatus.
      installPending = true;
      session.commit(pending.getIntentSender());
    } catch (Exception e) {
      session.abandon();
      throw e;
    } finally {
      session.close();
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * The size is checked after each write: a body of exactly maxBytes is returned, and one byte
   * more throws "too big".
   */
  public static byte[] downloadBytes(int maxBytes, String url) throws Exception {
    HttpURLConnection connection = openConnection(url);
    try {
      InputStream in = connection.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      do {
        int read = in.read(buffer);
        if (read <= 0) {
          return out.toByteArray();
        }
        out.write(buffer, 0, read);
      } while (out.size() <= maxBytes);
      throw new Exception("too big");
    } finally {
      connection.disconnect();
    }
  }

  /** Opens a GET connection, following at most five redirects by hand, none from HTTPS to HTTP; anything but 200 throws. */
  public static HttpURLConnection openConnection(String url) throws Exception {
    int redirects = 0;
    while (redirects < 5) {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(30000);
      // Automatic following is off so that each hop can be checked for a switch from HTTPS to
      // HTTP.
      connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("User-Agent", "tvbox-app");
      connection.setRequestProperty("Cache-Control", "no-cache");
      int responseCode = connection.getResponseCode();
      // A 3xx response without a Location header falls through to the non-200 check and throws.
      if (responseCode >= 300 && responseCode < 400 && connection.getHeaderField("Location") != null) {
        boolean secure = url.startsWith("https:");
        // A relative Location resolves against the current URL; secure was taken from the URL
        // before it was replaced.
        url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
        connection.disconnect();
        if (secure && !url.startsWith("https:")) throw new Exception("insecure redirect");
        redirects++;
        continue;
      }
      if (responseCode != 200) {
        connection.disconnect();
        throw new Exception("HTTP " + responseCode);
      }
      return connection;
    }
    throw new Exception("too many redirects");
  }

  public static SharedPreferences prefs(Context context) {
    // Mode 0 is MODE_PRIVATE; showUpdateDialog opens the same file directly by name.
    return context.getSharedPreferences("vzp_app", 0);
  }

  /** Picks the German or French text for those system languages, else the English one. */
  public static String localized(String english, String german, String french) {
    String language = Locale.getDefault().getLanguage();
    if ("de".equals(language)) {
      english = german;
    } else if ("fr".equals(language)) {
      english = french;
    }
    return english;
  }

  /**
   * force skips the 20-minute throttle, and manual is only passed on to the worker.
   */
  public final void checkForUpdate(boolean force, boolean manual) {
    SharedPreferences preferences = prefs(activity);
    long now = System.currentTimeMillis();
    // Unless forced, check at most every 20 minutes
    if (!force && now - preferences.getLong("checked", 0L) < 1200000L) {
      return;
    }
    // The timestamp is stored before the thread starts, so a check that fails also waits 20
    // minutes before the next one unless forced.
    preferences.edit().putLong("checked", now).apply();
    new Thread(new UpdateRunnable(1, this, manual)).start();
  }

  /**
   * Does nothing while the activity is finishing or a download is running. An unforced update that
   * the user put off for this versionCode stays hidden for 24 hours (86,400,000 ms) after
   * later_at. Forced updates can't be dismissed and get no Later button.
   */
  public final void showUpdateDialog(JSONObject update, int versionCode) {
    MainActivity activity = this.activity;
    if (!activity.isFinishing() && !updating) {
      SharedPreferences sharedPreferences = activity.getSharedPreferences("vzp_app", 0);
      boolean force = update.optBoolean("force", false);
      if (!force && sharedPreferences.getInt("later_code", 0) == versionCode
          && System.currentTimeMillis() - sharedPreferences.getLong("later_at", 0L) < 86400000L) {
        return;
      }
      String notes = update.optString("notes", "");
      AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle(localized("Update available", "Update verf\u00fcgbar", "Mise \u00e0 jour disponible") + " \u2014 "
              + update.optString("name", ""))
          .setMessage(new StringBuilder().append(!notes.isEmpty() ? notes.concat("\n\n") : "")
              .append(localized("Your lines and favorites are kept.",
                  "Deine Zug\u00e4nge und Favoriten bleiben erhalten.",
                  "Vos acc\u00e8s et favoris sont conserv\u00e9s.")).toString())
          .setCancelable(!force)
          .setPositiveButton(localized("Update now", "Jetzt aktualisieren", "Mettre \u00e0 jour"),
              new DialogClickAdapter(this, update, 0));
      if (!force) {
        builder.setNegativeButton(localized("Later", "Sp\u00e4ter", "Plus tard"),
            new LaterClickListener(sharedPreferences, versionCode));
      }
      builder.show();
    }
  }

  /**
   * Status intents that arrive before a commit are ignored, and a missing EXTRA_STATUS counts as
   * failure. A pending user action keeps installPending set because a final status still follows;
   * every other status clears it.
   */
  public final void handleInstallStatus(Intent intent) {
    if (!installPending) {
      return;
    }
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      // Show the system confirmation screen, but only for package installer actions
      Intent confirm = (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // The action prefix check limits what may be launched from an intent that arrived as an
      // extra.
      if (confirm != null && confirm.getAction() != null
          && confirm.getAction().startsWith("android.content.pm.action.")) {
        try {
          activity.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {
        }
      }
    } else {
      installPending = false;
      if (status == PackageInstaller.STATUS_SUCCESS) {
        return;
      }
      String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
      // A user abort shows nothing; other failures show a toast with the installer's message when
      // there is one.
      if (status != PackageInstaller.STATUS_FAILURE_ABORTED) {
        Toast.makeText(activity,
            new StringBuilder()
                .append(localized("Update failed", "Update fehlgeschlagen", "\u00c9chec de la mise \u00e0 jour"))
                .append(message != null ? ": ".concat(message) : "").toString(), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * On API 26 and up without install permission, the update is held in pendingUpdate and the user
   * is asked to turn on installs, with the buttons routed to ButtonClickListener actions 0 and 1.
   */
  public final void startUpdate(JSONObject update) {
    Context context = this.activity;
    if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
      pendingUpdate = update;
      new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Dialog_Alert)
          .setTitle(localized("One-time permission", "Einmalige Erlaubnis", "Autorisation unique"))
          .setMessage(localized("Android asks you to allow tvbox to install its updates. Turn on \"Allow from this source\", then press Back.",
              "Android fragt, ob tvbox seine Updates installieren darf. Schalte \u201eAus dieser Quelle zulassen\u201c ein und dr\u00fccke dann Zur\u00fcck.",
              "Android demande d'autoriser tvbox \u00e0 installer ses mises \u00e0 jour. Activez \u00ab Autoriser cette source \u00bb, puis appuyez sur Retour."))
          .setPositiveButton("OK", new ButtonClickListener(this, 0))
          .setNegativeButton(localized("Later", "Sp\u00e4ter", "Plus tard"), new ButtonClickListener(this, 1))
          .show();
      return;
    }
    // Set before the dialog opens, so showUpdateDialog shows no second update prompt while this
    // download runs.
    updating = true;
    ProgressDialog dialog = new ProgressDialog(context, android.R.style.Theme_DeviceDefault_Dialog_Alert);
    dialog.setTitle(localized("Downloading update\u2026", "Update wird geladen\u2026", "T\u00e9l\u00e9chargement\u2026"));
    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dialog.setMax(100);
    dialog.setCancelable(false);
    dialog.show();
    new Thread(new BackgroundTask(this, update, dialog, 4)).start();
  }
}
