/*
 * Runs a foreground media service that plays a list of surah:ayah audio clips, using a downloaded
 * file when one is ready and streaming otherwise. The static dispatch method turns caller actions
 * into service intents. onStartCommand, the MediaSession callbacks, the notification buttons, the
 * noisy-audio receiver and the audio-focus listener all lead into the same startRequest, pause,
 * resume, skip, seek and finish methods. Each clip is opened by loadCurrent, whose player
 * listeners advance the sequence, retry over the network or fail. Every state change ends in
 * publish, which rewrites the static JSON snapshot read by status(), the session state and, when
 * asked, the notification.
 */
package com.brinoria.rihlatalhadid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

public final class FreeListeningService extends Service implements AudioManager.OnAudioFocusChangeListener {
  private static final String CHANNEL = "quran_free_listening";
  /**
   * One notification id is shared by startForeground and notify, so each update replaces the
   * foreground notification in place.
   */
  private static final int NOTICE = 3501;
  /**
   * Set in onCreate and cleared in onDestroy only if it still points to this instance; dispatch
   * reads it to refuse non-play actions when no service exists. It is volatile so a caller on
   * another thread sees the latest value.
   */
  private static volatile FreeListeningService running;
  /**
   * Last published status JSON. It is static, so status() can still return it after the service is
   * gone; onDestroy rewrites it to a stopped state if the service dies while active.
   */
  private static volatile String snapshot = "{\"state\":\"idle\"}";
  private final Handler handler = new Handler(Looper.getMainLooper());
  private AudioManager audioManager;
  private AudioFocusRequest focus;
  private MediaSession session;
  private MediaPlayer player;
  private WifiManager.WifiLock wifiLock;
  private PowerManager.WakeLock wakeLock;
  private PlaybackSequence sequence;
  /**
   * Each entry is a {surah, ayah} pair; sequence.index selects the current one, so startRequest
   * always replaces refs and sequence together.
   */
  private int[][] refs;
  private String directory = "";
  private String reciter = "";
  private String label = "";
  private String state = "idle";
  private String error = "";
  /**
   * Offset in ms applied once the player is prepared; it is kept so a network retry or a reload in
   * resume restarts at the same place.
   */
  private int initialSeek;
  /**
   * elapsedRealtime deadline of the sleep timer, or 0 for no timer; checked on each ticker run and
   * at each clip completion.
   */
  private long sleepDeadline;
  /**
   * True only after a transient focus loss interrupted wanted playback; a later AUDIOFOCUS_GAIN
   * resumes only in that case.
   */
  private boolean resumeOnGain;
  /**
   * What the user asked for, kept apart from state, which can also be loading while this is true.
   */
  private boolean wantsPlayback;
  /**
   * Whether the current clip comes from the download cache; it decides whether an error retries
   * over the network and whether the Wi-Fi lock is needed.
   */
  private boolean usingLocal;
  /**
   * True from onPrepared until the next releasePlayer; guards every player call that needs a
   * prepared MediaPlayer.
   */
  private boolean prepared;

  public static String status() {return snapshot;}

  /**
   * Unknown actions return "error:action"; non-play actions with no running service return "idle";
   * otherwise "started", or "error:start" if starting throws. Play uses startForegroundService,
   * which is matched by the promote call in onStartCommand. A null payload is sent as an empty
   * string.
   */
  public static String dispatch(Context context, String action, String payload) {
    if (!Arrays.asList("play", "pause", "resume", "stop", "next", "previous", "seek").contains(action)) return "error:action";
    if (!"play".equals(action) && running == null) return "idle";
    try {
      Intent intent = new Intent(context, FreeListeningService.class).setAction(action);
      intent.putExtra("payload", payload == null ? "" : payload);
      if ("play".equals(action)) context.startForegroundService(intent); else context.startService(intent);
      return "started";
    } catch (Exception error) {return "error:start";}
  }

  @Override public void onCreate() {
    super.onCreate();
    running = this;
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    AudioAttributes attrs = attributes();
    // With setWillPauseWhenDucked(true), duck requests reach onAudioFocusChange as
    // LOSS_TRANSIENT_CAN_DUCK, where the service pauses.
    focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(attrs).setWillPauseWhenDucked(true).setOnAudioFocusChangeListener(this, handler).build();
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RihlatQuran:Listening");
    // Not reference counted, so repeated acquire calls from acquireLocks are undone by a single
    // release.
    wakeLock.setReferenceCounted(false);
    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
    // The Wi-Fi lock stays null when no WifiManager is returned; acquireLocks and releaseLocks
    // check for that.
    if (wifi != null) {wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RihlatQuran:Streaming"); wifiLock.setReferenceCounted(false);}
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // Low importance and no sound keep the frequent notification updates silent.
    NotificationChannel channel = new NotificationChannel(CHANNEL, "الاستماع الحر للقرآن", NotificationManager.IMPORTANCE_LOW);
    channel.setSound(null, null);
    manager.createNotificationChannel(channel);
    session = new MediaSession(this, "RihlatQuranFreeListening");
    session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
    // The session callbacks call the same methods as the intent actions, so media buttons and
    // notification buttons behave alike.
    session.setCallback(new MediaSession.Callback() {
      @Override public void onPlay() {resume();}
      @Override public void onPause() {pause(false);}
      @Override public void onStop() {finish("stopped", "");}
      @Override public void onSkipToNext() {skip(1);}
      @Override public void onSkipToPrevious() {skip(-1);}
      @Override public void onSeekTo(long position) {seek(position);}
    }, handler);
    session.setActive(true);
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    // RECEIVER_NOT_EXPORTED is passed only on API 33 and up, where that flag exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(noisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else registerReceiver(noisyReceiver, filter);
  }

  private AudioAttributes attributes() {
    return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
  }

  /**
   * An audio-becoming-noisy broadcast pauses as a user pause would, giving up audio focus.
   */
  private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {@Override public void onReceive(Context context, Intent intent) {pause(false);}};

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent has no action to route, so the service stops itself.
    if (intent == null) {finish("stopped", ""); return START_NOT_STICKY;}
    String action = intent.getAction();
    if ("play".equals(action)) {
      // Promotion happens before the request is parsed so startForeground follows
      // startForegroundService even when the request then fails.
      promote();
      try {startRequest(intent.getStringExtra("payload"));}
      catch (Exception error) {fail("تعذر بدء الاستماع. راجع الآيات والقارئ.");}
    }
    else if ("pause".equals(action)) pause(false);
    else if ("resume".equals(action)) resume();
    else if ("stop".equals(action)) finish("stopped", "");
    else if ("next".equals(action)) skip(1);
    else if ("previous".equals(action)) skip(-1);
    else if ("seek".equals(action)) {try {seek(Long.parseLong(intent.getStringExtra("payload")));} catch (Exception ignored) {}}
    return START_NOT_STICKY;
  }

  /**
   * Every field is checked into locals before any state is touched, so a bad request throws
   * without disturbing current playback. Limits: text up to 100000 chars, 1 to 6236 references,
   * each checked by AudioCatalog.valid, repeatMode "ayah" or "range", sleepMinutes 0 to 1440.
   * Example: references "1:1,1:2" parse to {{1,1},{1,2}}.
   */
  private void startRequest(String requestText) throws Exception {
    if (requestText == null || requestText.length() > 100_000) throw new IllegalArgumentException();
    JSONObject request = new JSONObject(requestText);
    String requestedDirectory = request.getString("directory");
    if (!AudioCatalog.READERS.contains(requestedDirectory)) throw new IllegalArgumentException();
    // An empty references string splits to one empty item, which then fails the pair-length check.
    String[] encodedRefs = request.getString("references").split(",");
    if (encodedRefs.length < 1 || encodedRefs.length > 6236) throw new IllegalArgumentException();
    int[][] parsed = new int[encodedRefs.length][2];
    for (int index = 0; index < encodedRefs.length; index++) {
      String[] pair = encodedRefs[index].split(":");
      if (pair.length != 2) throw new IllegalArgumentException();
      int surah = Integer.parseInt(pair[0]);
      int ayah = Integer.parseInt(pair[1]);
      if (!AudioCatalog.valid(surah, ayah)) throw new IllegalArgumentException();
      parsed[index] = new int[] {surah, ayah};
    }
    String mode = request.getString("repeatMode");
    if (!"ayah".equals(mode) && !"range".equals(mode)) throw new IllegalArgumentException();
    int sleepMinutes = request.optInt("sleepMinutes", 0);
    if (sleepMinutes < 0 || sleepMinutes > 1440) throw new IllegalArgumentException();
    PlaybackSequence nextSequence = new PlaybackSequence(parsed.length, request.getInt("repeatCount"), "ayah".equals(mode));
    releasePlayer();
    handler.removeCallbacks(ticker);
    refs = parsed;
    sequence = nextSequence;
    directory = requestedDirectory;
    reciter = request.optString("reciterName", "");
    label = request.optString("label", "الاستماع الحر");
    // The product is taken in long; 30 minutes gives a deadline 1800000 ms after now.
    sleepDeadline = sleepMinutes == 0 ? 0L : SystemClock.elapsedRealtime() + sleepMinutes * 60_000L;
    error = "";
    resumeOnGain = false;
    wantsPlayback = true;
    // When focus is refused, gainFocus leaves the service paused with the new sequence; resume
    // later loads the clip because the player was released.
    if (!gainFocus()) return;
    loadCurrent(false, 0);
    // The ticker was removed above, so only one ticker chain runs after a new request.
    handler.post(ticker);
  }

  /**
   * On refusal, marks the service paused with a message, drops the locks and publishes with the
   * notification.
   */
  private boolean gainFocus() {
    if (audioManager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return true;
    wantsPlayback = false;
    state = "paused";
    error = "الصوت مشغول حاليًا. اضغط متابعة عندما يصبح متاحًا.";
    releaseLocks();
    publish(true);
    return false;
  }

  /**
   * Surah and ayah are padded to three digits: surah 2, ayah 255 gives "002255.mp3", cached under
   * downloaded-audio/<directory>/002/ and streamed from audioHost +
   * "/data/<directory>/002255.mp3". The old player is released first, and no new one is made once
   * the sequence is finished.
   */
  private void loadCurrent(boolean forceRemote, int seekTo) {
    releasePlayer();
    if (sequence == null || sequence.finished) return;
    initialSeek = seekTo;
    int[] ref = refs[sequence.index];
    String chapter = String.format(Locale.US, "%03d", ref[0]);
    String file = chapter + String.format(Locale.US, "%03d", ref[1]) + ".mp3";
    File cached = new File(getFilesDir(), "downloaded-audio/" + directory + "/" + chapter + "/" + file);
    usingLocal = !forceRemote && AudioFileCache.ready(cached);
    prepared = false;
    state = wantsPlayback ? "loading" : "paused";
    error = "";
    // Locks are taken only when playback is wanted, with the Wi-Fi lock only while streaming.
    if (wantsPlayback) acquireLocks(!usingLocal);

    player = new MediaPlayer();
    player.setAudioAttributes(attributes());
    player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {@Override public void onPrepared(MediaPlayer ready) {
      // Events from any player other than the current one are ignored.
      if (ready != player) return;
      handler.removeCallbacks(prepareTimeout);
      prepared = true;
      // The offset is clamped to just before the end: an offset of 9000 on a 5000 ms clip seeks to
      // 4999.
      if (initialSeek > 0) ready.seekTo(Math.min(initialSeek, Math.max(0, ready.getDuration() - 1)));
      if (wantsPlayback) {ready.start(); state = "playing";} else state = "paused";
      publish(true);
    }});
    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {@Override public void onCompletion(MediaPlayer done) {
      if (done != player || sequence == null) return;
      if (sleepDeadline > 0 && SystemClock.elapsedRealtime() >= sleepDeadline) {finish("stopped", "انتهى مؤقت الاستماع"); return;}
      // When advance returns false the sequence is done and the service finishes as completed.
      if (sequence.advance()) loadCurrent(false, 0); else finish("completed", "اكتمل عدد التكرار المحدد");
    }});
    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {@Override public boolean onError(MediaPlayer failed, int what, int extra) {
      if (failed != player) return true;
      // A local failure retries the same clip over the network at the same offset; forceRemote
      // keeps that retry from looping back to the cache, and a network failure ends the service.
      if (usingLocal) loadCurrent(true, initialSeek); else fail("تعذر تشغيل هذه الآية. تحقق من الاتصال أو نزّل الآيات ثم أعد المحاولة.");
      return true;
    }});
    try {
      player.setDataSource(usingLocal ? cached.getAbsolutePath() : AudioCatalog.audioHost() + "/data/" + directory + "/" + file);
      player.prepareAsync();
      // The timeout is removed by onPrepared and by releasePlayer.
      handler.postDelayed(prepareTimeout, 30_000L);
      publish(true);
    } catch (Exception error) {fail("تعذر تحميل الآية المختارة.");}
  }

  /**
   * Three cases: with no player the current clip is loaded at the saved offset; a prepared player
   * starts at once; a player still preparing is marked loading and onPrepared starts it because
   * wantsPlayback is now true.
   */
  private void resume() {
    if (sequence == null || sequence.finished) return;
    promote();
    if (!gainFocus()) return;
    resumeOnGain = false;
    wantsPlayback = true;
    error = "";
    acquireLocks(!usingLocal);
    if (player == null) loadCurrent(false, initialSeek);
    else if (prepared) {try {player.start(); state = "playing";} catch (Exception ex) {fail("تعذر استئناف الصوت."); return;}}
    else state = "loading";
    // Removed before posting so only one ticker chain runs.
    handler.removeCallbacks(ticker);
    handler.post(ticker);
    publish(true);
  }

  /**
   * A transient loss keeps the focus request and remembers to resume. Example: LOSS_TRANSIENT
   * while playing sets resumeOnGain true; a following LOSS_TRANSIENT_CAN_DUCK keeps it true
   * through the second operand; a user pause clears it. The ticker keeps running, so the snapshot
   * and sleep timer still update while paused.
   */
  private void pause(boolean transientLoss) {
    resumeOnGain = transientLoss && (wantsPlayback || resumeOnGain);
    wantsPlayback = false;
    if (player != null && prepared) {try {player.pause();} catch (Exception ignored) {}}
    state = "paused";
    releaseLocks();
    if (!transientLoss && audioManager != null) audioManager.abandonAudioFocusRequest(focus);
    publish(true);
  }

  /**
   * The sequence moves its own index; the new clip loads from 0 and stays paused if playback is
   * not wanted.
   */
  private void skip(int delta) {
    if (sequence == null) return;
    sequence.skip(delta);
    loadCurrent(false, 0);
  }

  private void seek(long position) {
    if (player == null || !prepared) return;
    // The position is clamped to 0..duration; the notification is left unchanged.
    try {player.seekTo((int) Math.max(0, Math.min(position, player.getDuration()))); publish(false);} catch (Exception ignored) {}
  }

  @Override public void onAudioFocusChange(int change) {
    // Gain resumes only after a transient loss; a permanent loss pauses and gives up focus.
    if (change == AudioManager.AUDIOFOCUS_GAIN) {if (resumeOnGain) resume();}
    else if (change == AudioManager.AUDIOFOCUS_LOSS) pause(false);
    else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) pause(true);
  }

  private final Runnable prepareTimeout = new Runnable() {@Override public void run() {
    if (!prepared && player != null) fail("تعذر تحميل الآية. تحقق من الاتصال أو نزّل الآيات أولًا.");
  }};

  /**
   * Every 750 ms refreshes the snapshot and session position without rebuilding the notification,
   * and stops the service once the sleep deadline passes.
   */
  private final Runnable ticker = new Runnable() {@Override public void run() {
    if (sleepDeadline > 0 && SystemClock.elapsedRealtime() >= sleepDeadline) {finish("stopped", "انتهى مؤقت الاستماع"); return;}
    publish(false);
    handler.postDelayed(this, 750L);
  }};

  private void fail(String message) {finish("error", message);}

  /**
   * publish runs before stopSelf so the snapshot keeps the final state and message; onDestroy does
   * not overwrite it because that state is no longer playing, loading or paused.
   */
  private void finish(String finalState, String message) {
    state = finalState;
    error = message;
    wantsPlayback = false;
    resumeOnGain = false;
    handler.removeCallbacks(ticker);
    releasePlayer();
    releaseLocks();
    if (audioManager != null) audioManager.abandonAudioFocusRequest(focus);
    publish(false);
    stopForeground(true);
    stopSelf();
  }

  /**
   * The field is cleared and the listeners detached before release, so the old player cannot call
   * back into the service.
   */
  private void releasePlayer() {
    handler.removeCallbacks(prepareTimeout);
    prepared = false;
    if (player != null) {
      MediaPlayer old = player;
      player = null;
      old.setOnCompletionListener(null);
      old.setOnErrorListener(null);
      old.setOnPreparedListener(null);
      old.release();
    }
  }

  private void acquireLocks(boolean streaming) {
    if (!wakeLock.isHeld()) wakeLock.acquire();
    if (wifiLock != null) {
      if (streaming && !wifiLock.isHeld()) wifiLock.acquire();
      else if (!streaming && wifiLock.isHeld()) wifiLock.release();
    }
  }

  private void releaseLocks() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
  }

  /**
   * NAMES is indexed from zero, so surah 1 uses NAMES[0].
   */
  private String currentTitle() {
    if (sequence == null || refs == null) return "الاستماع الحر";
    int[] current = refs[sequence.index];
    return AudioCatalog.NAMES[current[0] - 1] + " — الآية " + current[1];
  }

  /**
   * Both return 0 while no player is prepared or when the player throws.
   */
  private int position() {try {return player == null || !prepared ? 0 : player.getCurrentPosition();} catch (Exception ex) {return 0;}}
  private int duration() {try {return player == null || !prepared ? 0 : player.getDuration();} catch (Exception ex) {return 0;}}

  /**
   * Any exception is caught, so a failed publish does not interrupt the playback control that
   * called it. remainingMs is 0 with no timer; a deadline 1800000 ms away gives 1800000.
   */
  private void publish(boolean updateNotification) {
    try {
      JSONObject status = new JSONObject();
      status.put("state", state).put("message", error).put("label", label).put("title", currentTitle()).put("reciter", reciter)
        .put("position", position()).put("duration", duration()).put("local", usingLocal).put("directory", directory);
      if (sequence != null) {
        status.put("index", sequence.index).put("total", sequence.size).put("iteration", sequence.iteration)
          .put("repeatCount", sequence.repeats).put("repeatMode", sequence.repeatEachAyah ? "ayah" : "range")
          .put("surahNo", refs[sequence.index][0]).put("ayahNo", refs[sequence.index][1]);
      }
      status.put("remainingMs", sleepDeadline == 0 ? 0 : Math.max(0, sleepDeadline - SystemClock.elapsedRealtime()));
      snapshot = status.toString();
      // Any other state, such as stopped or completed, maps to STATE_STOPPED.
      int stateCode = "playing".equals(state) ? PlaybackState.STATE_PLAYING : "loading".equals(state) ? PlaybackState.STATE_BUFFERING : "paused".equals(state) ? PlaybackState.STATE_PAUSED : "error".equals(state) ? PlaybackState.STATE_ERROR : PlaybackState.STATE_STOPPED;
      if (session != null) {
        // Speed 1 only while playing, so controllers move the position forward only then.
        PlaybackState.Builder playback = new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SEEK_TO).setState(stateCode, position(), "playing".equals(state) ? 1f : 0f, SystemClock.elapsedRealtime());
        session.setPlaybackState(playback.build());
        if (updateNotification) session.setMetadata(new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, currentTitle()).putString(MediaMetadata.METADATA_KEY_ARTIST, reciter).putString(MediaMetadata.METADATA_KEY_ALBUM, label).putLong(MediaMetadata.METADATA_KEY_DURATION, duration()).build());
      }
      if (updateNotification) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTICE, notification());
    } catch (Exception ignored) {}
  }

  /**
   * Each action has its own request code so the PendingIntents do not replace each other; the stop
   * button and the delete intent share code 4.
   */
  private PendingIntent action(String action, int code) {
    Intent intent = new Intent(this, FreeListeningService.class).setAction(action);
    return PendingIntent.getService(this, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private Notification notification() {
    PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("free_listen", true), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // The notification is ongoing only while playback is wanted, so a paused one can be swiped
    // away, which sends stop through the delete intent.
    boolean playing = wantsPlayback;
    String repeatText = sequence == null ? "" : " • " + (sequence.repeatEachAyah ? "تكرار الآية " : "الدورة ") + sequence.iteration + (sequence.repeats == 0 ? " / ∞" : " / " + sequence.repeats);
    return new Notification.Builder(this, CHANNEL)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(currentTitle())
      .setContentText(reciter + repeatText)
      .setContentIntent(open)
      .setOnlyAlertOnce(true)
      .setOngoing(playing)
      .setShowWhen(false)
      .setVisibility(Notification.VISIBILITY_PUBLIC)
      .setCategory(Notification.CATEGORY_TRANSPORT)
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_previous, "السابقة", action("previous", 1)).build())
      .addAction(new Notification.Action.Builder(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, playing ? "إيقاف مؤقت" : "متابعة", action(playing ? "pause" : "resume", 2)).build())
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_next, "التالية", action("next", 3)).build())
      .addAction(new Notification.Action.Builder(android.R.drawable.ic_menu_close_clear_cancel, "إنهاء", action("stop", 4)).build())
      .setDeleteIntent(action("stop", 4))
      .setStyle(new Notification.MediaStyle().setMediaSession(session.getSessionToken()).setShowActionsInCompactView(0, 1, 2))
      .build();
  }

  private void promote() {
    // The media-playback service type is passed on API 29 and up.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTICE, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    else startForeground(NOTICE, notification());
  }

  @Override public IBinder onBind(Intent intent) {return null;}

  /**
   * All handler callbacks are dropped first so no ticker or timeout runs against released objects.
   */
  @Override public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    releasePlayer();
    releaseLocks();
    if (audioManager != null) audioManager.abandonAudioFocusRequest(focus);
    try {unregisterReceiver(noisyReceiver);} catch (Exception ignored) {}
    if (session != null) {session.setActive(false); session.release();}
    if (running == this) running = null;
    // A service that dies while still active reports stopped, so status() does not keep returning
    // a live state.
    if ("playing".equals(state) || "loading".equals(state) || "paused".equals(state)) snapshot = "{\"state\":\"stopped\",\"message\":\"توقف الاستماع\"}";
    super.onDestroy();
  }
}
