/*
 * Runs each test once for each of the two activity classes, starting it through a launcher intent
 * with a chosen wired-headset state. Unity's side is watched through the "UnityPlayer" log tag,
 * and start() clears the log after setup, so only messages caused by a test's own actions are
 * counted from index 0. Headset broadcasts first move Robolectric's clock and then idle the main
 * looper, so the receiver has run before anything is checked. Methods that Unity calls are found
 * by name through reflection, so one test body serves both classes.
 */
package jp.co.cyroRia.FPTsukuren1413;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.co.melvinor.android.battlinker.AndroidInterfaceCapTsukuren1413;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Runs every job of both activities, started as Android starts them, with the Unity stand-in
 * logging what reaches "SoundEnvInterface". The activities' package is instrumented so that
 * their System.currentTimeMillis() follows Robolectric's clock.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(instrumentedPackages = {"jp.co.cyroRia.", "jp.co.melvinor."})
public class SoundEnvInterfaceTest
{
    // The "{0}" pattern names each run after the activity class it was given.
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> activities()
    {
        // Each row holds one constructor argument, so there are two runs of every test.
        return Arrays.asList(new Object[][] {
            {AndroidInterface1413.class}, {AndroidInterfaceCapTsukuren1413.class}});
    }

    private final Class<? extends Activity> activityClass;
    private AudioManager manager;
    private ShadowAudioManager audio;
    // Replaced by every start(), and kept so a test can later drive pause, resume and window focus
    // on the same activity.
    private ActivityController<? extends Activity> controller;

    public SoundEnvInterfaceTest(Class<? extends Activity> activityClass)
    {
        this.activityClass = activityClass;
    }

    @Before
    public void setUp()
    {
        manager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio = shadowOf(manager);
    }

    private static Intent launcher()
    {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private Activity start(boolean headsetOn)
    {
        // Set before setup() so that the create and resume steps already see this headset state.
        manager.setWiredHeadsetOn(headsetOn);
        // The explicit component plus MAIN/LAUNCHER matches what the home screen sends, and
        // setup() runs create, start, resume and visible in order.
        controller = Robolectric.buildActivity(activityClass,
                launcher().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), activityClass))).setup();
        // Startup messages are dropped here, which is why tests index unity() from 0 for their own
        // broadcasts and calls.
        ShadowLog.clear();
        return controller.get();
    }

    private static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    private List<String> unity()
    {
        return logs("UnityPlayer");
    }

    private void plug(Duration after, int state)
    {
        // The clock moves before the broadcast, because the activities time the gap between
        // broadcasts with the instrumented System.currentTimeMillis().
        ShadowSystemClock.advanceBy(after);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        // The broadcast is only queued until the main looper is idled, so without this no receiver
        // would run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void call(Activity activity, String method) throws Exception
    {
        // getMethod finds only public methods with no parameters, and a missing one throws
        // NoSuchMethodException, which fails the test.
        activityClass.getMethod(method).invoke(activity);
    }

    @Test
    public void startsFromLauncherAndReadsHeadset()
    {
        Context app = RuntimeEnvironment.getApplication();
        List<String> launchers = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                launcher().setPackage(app.getPackageName()), 0)) {
            launchers.add(info.activityInfo.name);
        }
        // This proves that the merged manifest lists the class under MAIN/LAUNCHER, not just that
        // it can be built.
        assertTrue(launchers.contains(activityClass.getName()));

        // This drops log lines from the package query, so only the lifecycle below is counted.
        ShadowLog.clear();
        manager.setWiredHeadsetOn(false);
        controller = Robolectric.buildActivity(activityClass).setup();
        assertEquals("jp.co.cyroRia.FPTsukuren1413", controller.get().getPackageName());
        // The receiver must be registered by setup() itself, since no broadcast has been sent yet.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(Intent.ACTION_HEADSET_PLUG)));
        manager.setWiredHeadsetOn(true);
        controller.pause().resume();
        // Only AndroidInterface1413 writes to the "AndroidInterface" tag: three lines across
        // create/resume and the later pause/resume. The other class must write none.
        assertEquals(activityClass == AndroidInterface1413.class
                ? Arrays.asList("first true", "first true", "first false") : List.of(), logs("AndroidInterface"));
    }

    @Test
    public void headsetPlugTellsUnityOnlyWithFocus()
    {
        start(true);
        controller.windowFocusChanged(true);
        plug(Duration.ofMillis(50), 0);
        plug(Duration.ofMillis(50), 1);
        assertEquals(Arrays.asList("SoundEnvInterface.OnHeadPhonePluggedOut()",
                "SoundEnvInterface.OnHeadPhonePluggedIn()"), unity());

        // under 50 ms after the previous broadcast: dropped, belief unchanged
        plug(Duration.ofMillis(49), 0);
        // Only 49 ms have passed since the previous broadcast, so the count stays at the two
        // messages above.
        assertEquals(2, unity().size());
        plug(Duration.ofMillis(50), 0);
        assertEquals("SoundEnvInterface.OnHeadPhonePluggedOut()", unity().get(2));

        // without focus nothing is sent and the belief only follows the broadcast
        controller.windowFocusChanged(false);
        plug(Duration.ofMillis(50), 1);
        // The state 1 sent without focus adds no message, but the belief is now "in".
        assertEquals(3, unity().size());
        controller.windowFocusChanged(true);
        plug(Duration.ofMillis(50), 0);
        // PluggedOut is sent because the unfocused broadcast left the belief at "in".
        assertEquals("SoundEnvInterface.OnHeadPhonePluggedOut()", unity().get(3));

        // a resume sets the belief again from the headset, which is still in
        controller.pause().resume().windowFocusChanged(true);
        plug(Duration.ofMillis(50), 0);
        assertEquals("SoundEnvInterface.OnHeadPhonePluggedOut()", unity().get(4));

        // a broadcast of the state already held, like the sticky one, changes nothing
        plug(Duration.ofMillis(50), 0);
        plug(Duration.ofMillis(50), 1);
        // Trace: the belief is "out" after index 4, so the next 0 is dropped and the 1 gives
        // PluggedIn at index 5.
        assertEquals(Arrays.asList("SoundEnvInterface.OnHeadPhonePluggedOut()",
                "SoundEnvInterface.OnHeadPhonePluggedIn()"), unity().subList(4, unity().size()));
    }

    @Test
    public void audioFocusIsRequestedAndAbandoned() throws Exception
    {
        Activity activity = start(false);
        call(activity, "setAudioFocus");
        ShadowAudioManager.AudioFocusRequest request = audio.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
        call(activity, "restoreAudioFocus");
        // Robolectric records the listener passed to abandonAudioFocus, and this expects null
        // there.
        assertNull(audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void setMuteOffUnmutesMusic() throws Exception
    {
        Activity activity = start(false);
        // The mute is set through the shadow so that SetMuteOFF starts from a muted music stream.
        audio.setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        call(activity, "SetMuteOFF");
        assertFalse(manager.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void volumeKeysSetAlarmAndTellUnity()
    {
        Activity activity = start(false);
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Volume up with music at 3 must leave the alarm stream at 4.
        assertEquals(4, manager.getStreamVolume(AudioManager.STREAM_ALARM));
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Volume down with music at 1 must leave the alarm stream at 2.
        assertEquals(2, manager.getStreamVolume(AudioManager.STREAM_ALARM));
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // KEYCODE_A sends nothing, so only the two volume keys reach Unity.
        assertEquals(Arrays.asList("SoundEnvInterface.OnVolumeButtonPressed()",
                "SoundEnvInterface.OnVolumeButtonPressed()"), unity());
        assertEquals(activityClass == AndroidInterface1413.class ? 3 : 0, logs("AndroidInterface").size());
    }

    @Test
    public void dialogSendsTheChosenButton() throws Exception
    {
        Activity activity = start(false);
        String[] buttons = {"yes", "no", "next"};
        // The second label ("no") belongs to the neutral button and the third ("next") to the
        // negative one, so index i maps yes→0, no→1, next→2.
        int[] which = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE};
        for (int i = 0; i < which.length; i++) {
            activityClass.getMethod("GeneratePop", String.class, String.class, String.class, String.class, String.class)
                    .invoke(activity, "title", "message", "yes", "no", "next");
            // The looper is idled so that a dialog posted to the main thread is shown before
            // getLatestAlertDialog() reads it.
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("title", shadowOf(dialog).getTitle().toString());
            assertEquals("message", shadowOf(dialog).getMessage().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
            assertEquals(buttons[i], dialog.getButton(which[i]).getText().toString());
            dialog.getButton(which[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The log is never cleared in the loop, and each click adds exactly one message, so
            // message i is SetResult(i).
            assertEquals("SoundEnvInterface.SetResult(" + i + ")", unity().get(i));
        }
    }
}
