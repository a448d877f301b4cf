/*
 * Checks both video screens against the test server, starting from the main page's video link.
 * VideoPlayActivity (BDVideoView) and VideoActivity (VideoLayout) each load the link in their own
 * WebView, fetch the group's videos from videoGroup/queryVideoGroupVideo and play the first one.
 * They pause it at a trial limit, lift that limit when a payment event arrives, and switch videos
 * when the page calls javaVideo. ActivityController fields let the tests drive lifecycle, new
 * intents and rotation on the open screen. The share tests read ShareUtils' static fields and the
 * intents sent to WeChat.
 */
package com.ixrovex.rtaxhelp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.boredream.bdvideoplayer.BDVideoView;
import com.ixrovex.rtaxhelp.BaseClass.BaseActivity;
import com.ixrovex.rtaxhelp.BaseClass.SessionPrefs;
import com.ixrovex.rtaxhelp.CustomView.ShareDialog;
import com.ixrovex.rtaxhelp.CustomView.VideoLayout;
import com.ixrovex.rtaxhelp.JS.JsBridge;
import com.ixrovex.rtaxhelp.JS.MainActivity;
import com.ixrovex.rtaxhelp.JS.VideoActivity;
import com.ixrovex.rtaxhelp.JS.VideoPlayActivity;
import com.ixrovex.rtaxhelp.Model.EventBusModel;
import com.ixrovex.rtaxhelp.Utils.ShareUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video screens: VideoPlayActivity from the main page's video link, and VideoActivity with
 * VideoLayout, their trial limit, next video, watch history, share dialog and orientation.
 */
public class VideoTest extends AppTest {

    /**
     * Prompt text shown when playback reaches the trial limit; tests search the dialog's text for
     * it.
     */
    private static final String TRIAL_END = "试看结束，请您购买";

    /**
     * Account id of the logged-in user; it appears in the share scene as "_u<pkid>".
     */
    private String pkid;
    private String videoUrl;
    /**
     * Controllers for the screen under test, kept so tests can pause, stop, rotate or deliver
     * intents to it.
     */
    private ActivityController<VideoPlayActivity> play;
    private ActivityController<VideoActivity> video;

    /** Logs in, opens the main page and follows its link to video group 101; the intent it builds. */
    private Intent videoLink() {
        pkid = loggedIn("13800000008");
        MainActivity main = start(MainActivity.class);
        WebView page = (WebView) main.findViewById(R.id.webview);
        String link = "https://app.service.example/pages/video_detail.html?video_group_id=101&ckey=" + SessionPrefs.getInstance().getCkey();
        // The main page's client claims video detail links (returns true) and starts
        // VideoPlayActivity instead of loading them.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link));
        Intent intent = nextScreen();
        assertEquals(VideoPlayActivity.class.getName(), intent.getComponent().getClassName());
        // Kept because each video screen must load this same URL in its own WebView.
        videoUrl = link;
        return intent;
    }

    private VideoPlayActivity openPlay() {
        // setup runs create, start and resume; settle lets the group's video request complete
        // before the test looks at the player.
        play = Robolectric.buildActivity(VideoPlayActivity.class, videoLink()).setup();
        settle();
        return play.get();
    }

    private VideoActivity openVideo() {
        // Same intent and extras, retargeted to the other video screen.
        Intent intent = videoLink().setClass(app, VideoActivity.class);
        video = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        settle();
        return video.get();
    }

    /** The page's javaVideo for a video, delivered to the open screen as the system does (singleTop). */
    private void pageOpensVideo(WebView page, ActivityController<?> screen, String videoId, int playTime) {
        JsBridge bridge = bridge(page);
        // play_time sets the trial limit in seconds, as the 30 and 60 second tests show.
        bridge.javaVideo("{\"video_id\":\"" + videoId + "\",\"cloud_url\":\"" + videoFile(videoId)
                + "\",\"video_cover\":\"" + server.base() + "images/video-" + videoId + ".png\",\"play_time\":" + playTime + "}");
        Intent intent = nextScreen();
        assertEquals("20", intent.getStringExtra("type"));
        // newIntent hands the intent to the running screen instead of starting another one.
        screen.newIntent(intent);
        settle();
    }

    private String videoFile(String videoId) {
        return server.base() + "files/video-" + videoId + ".mp4";
    }

    /** The mini-program link the share pictures encode, and the scene it carries. */
    private String shareLink(String videoId) {
        // For example video 1011 gives ".../video?scene=v1011_u<pkid>"; ShareUtils splits this
        // into sharePage and sceneParam.
        return "/pages/video/video?scene=v" + videoId + "_u" + pkid;
    }

    private static WebView page(BaseActivity screen) {
        return (WebView) screen.findViewById(R.id.video_webview);
    }

    private static BDVideoView player(VideoPlayActivity screen) {
        return (BDVideoView) screen.findViewById(R.id.dbvideoview);
    }

    private static VideoView media(VideoPlayActivity screen) {
        // The playing VideoView is BDVideoView's first child.
        return (VideoView) player(screen).getChildAt(0);
    }

    private static VideoView media(VideoActivity screen) {
        return (VideoView) screen.findViewById(R.id.videoplayview);
    }

    private static int state(VideoView media) {
        return shadowOf(media).getCurrentVideoState();
    }

    /** Moves playback to the second and lets the players' 500 ms checks run. */
    private static void playTo(VideoView view, int seconds) {
        // seekTo takes milliseconds. Idling 600 ms, longer than the 500 ms check period, lets at
        // least one check see the new position.
        view.seekTo(seconds * 1000);
        idleFor(600);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Finds the control by its text in the view tree and fails with its name if it is missing.
     * Idling runs any work the click posted.
     */
    private static void tap(View root, String text) {
        View control = find(root, text);
        assertTrue("no control " + text, control != null);
        control.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts the bus event the screens treat as a finished payment: bus type 2, with "1" as the
     * bundle's type.
     */
    private static void payFinished() {
        Bundle data = new Bundle();
        data.putString("type", "1");
        EventBusModel event = new EventBusModel();
        event.setEvenBusType(2);
        event.setBundle(data);
        EventBus.getDefault().post(event);
    }

    /**
     * The qualifiers change first, so the Configuration built from the resources already carries
     * the new orientation when the screen receives it.
     */
    private static void rotate(ActivityController<?> screen, String qualifier) {
        RuntimeEnvironment.setQualifiers(qualifier);
        screen.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
    }

    private static boolean fullScreen(BaseActivity screen) {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    // ---- VideoPlayActivity ----

    @Test
    public void videoLinkLoadsThePageAndPlaysTheGroupsFirstVideoWithItsShareData() throws Exception {
        VideoPlayActivity screen = openPlay();
        VideoView media = media(screen);

        assertEquals(videoUrl, shadowOf(page(screen)).getLastLoadedUrl());
        Map<String, String> asked = server.lastParams("videoGroup/queryVideoGroupVideo");
        assertEquals("101", asked.get("video_group_id"));
        assertEquals(SessionPrefs.getInstance().getCkey(), asked.get("ckey"));
        // Group 101's first video is 1011, and it starts playing without a tap.
        assertEquals(videoFile("1011"), shadowOf(media).getVideoPath());
        assertEquals(ShadowVideoView.START, state(media));

        String share = shareLink("1011");
        // The loaded poster is 540 px wide and the shared thumbnail 200 px; both encode the same
        // share link.
        assertEquals(540, ShareUtils.loadedBitmap.getWidth());
        assertEquals(share, qr(ShareUtils.loadedBitmap));
        assertEquals(200, ShareUtils.sharedBitmap.getWidth());
        assertEquals(share, qr(ShareUtils.sharedBitmap));
        assertEquals("/pages/video/video", ShareUtils.sharePage);
        assertEquals("v1011_u" + pkid, ShareUtils.sceneParam);

        final Bitmap[] loaded = new Bitmap[2];
        // Type 1 with a video id builds the QR poster; type 9999 with a URL only downloads that
        // image. Both callbacks run during settle.
        ShareUtils.getInstance().loadImage(screen, 1, "1011", new ShareUtils.ImageCallback() {
            public void onLoaded(Bitmap bitmap) { loaded[0] = bitmap; }
        });
        ShareUtils.getInstance().loadImage(screen, 9999, server.base() + "images/video-1011.png", new ShareUtils.ImageCallback() {
            public void onLoaded(Bitmap bitmap) { loaded[1] = bitmap; }
        });
        settle();
        assertEquals(share, qr(loaded[0]));
        assertNotNull(loaded[1]);
    }

    @Test
    public void groupWithoutVideosLoadsItsPageAndPlaysNothing() {
        // For group 103 the page still loads, but no video path is ever set.
        Intent link = videoLink().putExtra("groupid", "103");
        VideoPlayActivity screen = Robolectric.buildActivity(VideoPlayActivity.class, link).setup().get();
        settle();
        assertEquals(videoUrl, shadowOf(page(screen)).getLastLoadedUrl());
        assertNull(shadowOf(media(screen)).getVideoPath());
    }

    @Test
    public void trialEndStopsThePlayerAndItsPromptPutsTheVideoBackToTheStart() {
        VideoPlayActivity screen = openPlay();
        VideoView media = media(screen);

        // 29 s is under the 30 s limit, and 30 s reaches it.
        playTo(media, 29);
        assertEquals(ShadowVideoView.START, state(media));
        playTo(media, 30);
        assertEquals(ShadowVideoView.PAUSE, state(media));
        Dialog prompt = latestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(texts(prompt.getWindow().getDecorView()).contains(TRIAL_END));

        // Confirming closes the prompt and moves the video back to 0, still paused.
        tapInDialog(prompt, "确定");
        assertFalse(prompt.isShowing());
        assertEquals(0, media.getCurrentPosition());
        assertEquals(ShadowVideoView.PAUSE, state(media));
    }

    @Test
    public void paymentLiftsTheTrialLimitAndReloadsThePage() {
        VideoPlayActivity screen = openPlay();
        VideoView media = media(screen);
        pageOpensVideo(page(screen), play, "1012", 30);
        playTo(media, 30);
        Dialog prompt = latestDialog();
        tapInDialog(prompt, "确定");

        // The pay screen covers the video while the user pays.
        play.pause().stop();
        // The event arrives while the screen is stopped; the page reload and restarted playback
        // are checked after it resumes.
        payFinished();
        play.restart().resume();
        settle();

        assertEquals(videoUrl, shadowOf(page(screen)).getLastLoadedUrl());
        assertEquals(ShadowVideoView.START, state(media));
        // 45 s is past the old 30 s limit, yet playback continues and no new prompt appears.
        playTo(media, 45);
        assertEquals(ShadowVideoView.START, state(media));
        assertSame(prompt, latestDialog());
    }

    @Test
    public void nextVideoFromThePagePlaysWithItsOwnTrialAndShareData() throws Exception {
        VideoPlayActivity screen = openPlay();
        VideoView media = media(screen);
        // Playback is at 10 s so the switch can be seen to reset the position to 0.
        playTo(media, 10);

        pageOpensVideo(page(screen), play, "1021", 60);

        // The page is told about the switch by loading ocCallJSFunction.
        assertEquals("javascript:ocCallJSFunction()", shadowOf(page(screen)).getLastLoadedUrl());
        assertEquals(videoFile("1021"), shadowOf(media).getVideoPath());
        assertEquals(0, media.getCurrentPosition());
        assertEquals("v1021_u" + pkid, ShareUtils.sceneParam);
        assertEquals(shareLink("1021"), qr(ShareUtils.loadedBitmap));
        assertEquals(shareLink("1021"), qr(ShareUtils.sharedBitmap));

        playTo(media, 30);
        assertEquals(ShadowVideoView.START, state(media));
        playTo(media, 60);
        assertEquals(ShadowVideoView.PAUSE, state(media));
        assertTrue(texts(latestDialog().getWindow().getDecorView()).contains(TRIAL_END));
    }

    @Test
    public void eachVideoThatStartsIsSavedToTheWatchHistory() {
        VideoPlayActivity screen = openPlay();
        WebView page = page(screen);
        assertEquals("javascript:saveVideoHistoryForApp()", shadowOf(page).getLastEvaluatedJavascript());
        // A new callback for each video shows the history save ran again rather than being reused.
        Object first = shadowOf(page).getLastEvaluatedJavascriptCallback();

        pageOpensVideo(page, play, "1012", 30);
        assertEquals("javascript:saveVideoHistoryForApp()", shadowOf(page).getLastEvaluatedJavascript());
        assertNotSame(first, shadowOf(page).getLastEvaluatedJavascriptCallback());
    }

    @Test
    public void shareLeavesFullScreenAndOpensTheDialogWithTheVideosPoster() throws Exception {
        VideoPlayActivity screen = openPlay();
        // Starting in landscape checks that sharing leaves full screen.
        rotate(play, "+land");

        tap(player(screen), "分享");
        // Share requests portrait first and opens the dialog only later; the 200 ms idle lets it
        // appear.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertFalse(latestDialog() instanceof ShareDialog);
        idleFor(200);

        ShareDialog dialog = (ShareDialog) latestDialog();
        assertTrue(dialog.isShowing());
        ImageView poster = (ImageView) dialog.findViewById(R.id.share_content_imageview);
        Bitmap shown = ((BitmapDrawable) poster.getDrawable()).getBitmap();
        assertEquals(shareLink("1011"), qr(shown));

        dialog.findViewById(R.id.share_close_imageview).performClick();
        assertFalse(dialog.isShowing());
    }

    private ShareDialog openShare(VideoPlayActivity screen) {
        // Installs WeChat so the dialog's buttons send their intents to it.
        installWeChat();
        tap(player(screen), "分享");
        idleFor(200);
        return (ShareDialog) latestDialog();
    }

    @Test
    public void momentsButtonSharesThePosterToWeChatMoments() throws Exception {
        VideoPlayActivity screen = openPlay();
        ShareDialog dialog = openShare(screen);

        tapInDialog(dialog, "朋友圈");
        Intent shared = nextScreen();
        // A moments share is an ACTION_SEND aimed at WeChat's package, carrying the QR poster
        // bitmap.
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.tencent.mm", shared.getPackage());
        assertEquals("WEIXIN_CIRCLE", shared.getStringExtra("platform"));
        assertEquals(shareLink("1011"), qr((Bitmap) shared.getParcelableExtra("image")));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void weChatButtonSharesTheMiniProgramCardWithTheVideosSceneAndPage() {
        VideoPlayActivity screen = openPlay();
        ShareDialog dialog = openShare(screen);
        tapInDialog(dialog, "微信好友");
        Intent shared = nextScreen();
        assertEquals("WEIXIN", shared.getStringExtra("platform"));
        // A friend share sends the mini-program card, whose path is the same share link.
        assertEquals(shareLink("1011"), shared.getStringExtra("path"));
        assertEquals(200, ShareUtils.sharedBitmap.getWidth());
        assertFalse(dialog.isShowing());

        // As on a share before the scene has arrived: the card waits for customer/share_v type=3.
        ShareUtils.sceneParam = "";
        dialog = openShare(screen);
        tapInDialog(dialog, "微信好友");
        // settle lets the customer/share_v request answer before the card's intent is sent.
        settle();
        shared = nextScreen();
        assertEquals("3", server.lastParams("customer/share_v").get("type"));
        assertEquals("1011", server.lastParams("customer/share_v").get("video_id"));
        assertEquals(shareLink("1011"), shared.getStringExtra("path"));
    }

    @Test
    public void backInLandscapeReturnsToPortraitUnlessLockedAndInPortraitCloses() {
        VideoPlayActivity screen = openPlay();
        BDVideoView player = player(screen);

        // The full screen button only requests landscape; rotate applies the actual configuration
        // change.
        tap(player, "全屏");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        rotate(play, "+land");
        assertTrue(fullScreen(screen));

        tap(player, "锁定");
        // While locked, back keeps landscape.
        screen.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        tap(player, "解锁");
        // Unlocked, back asks for portrait and keeps the screen open.
        screen.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertFalse(screen.isFinishing());

        rotate(play, "+port");
        assertFalse(fullScreen(screen));
        // In portrait the player's back control closes the screen.
        tap(player, "返回");
        assertTrue(screen.isFinishing());
    }

    // ---- VideoActivity ----

    @Test
    public void videoActivityPlaysTheFirstVideoOverItsCoverAndSavesHistoryOnceThePageIsLoaded() throws Exception {
        final VideoActivity screen = openVideo();
        WebView page = page(screen);
        VideoView media = media(screen);

        assertEquals(videoUrl, shadowOf(page).getLastLoadedUrl());
        assertEquals("101", server.lastParams("videoGroup/queryVideoGroupVideo").get("video_group_id"));
        // VideoActivity sets a URI rather than a path on its VideoView.
        assertEquals(videoFile("1011"), shadowOf(media).getVideoURIString());
        assertEquals(ShadowVideoView.START, state(media));
        // The cover loads in the background, so the test waits until it becomes the player's
        // background.
        waitFor(() -> media.getBackground() instanceof BitmapDrawable);
        assertEquals("video-1011.png", qr(((BitmapDrawable) media.getBackground()).getBitmap()));

        // History is saved only after onPageFinished, unlike VideoPlayActivity, which saves as
        // soon as playback starts.
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getWebViewClient().onPageFinished(page, videoUrl);
        assertEquals("javascript:saveVideoHistoryForApp()", shadowOf(page).getLastEvaluatedJavascript());
    }

    @Test
    public void videoActivityStopsAtTheTrialLimitUntilPaid() {
        VideoActivity screen = openVideo();
        VideoView media = media(screen);
        pageOpensVideo(page(screen), video, "1012", 30);
        playTo(media, 29);
        assertEquals(ShadowVideoView.START, state(media));
        playTo(media, 30);
        assertEquals(ShadowVideoView.PAUSE, state(media));

        video.pause().stop();
        payFinished();
        video.restart().resume();
        settle();

        assertEquals(videoUrl, shadowOf(page(screen)).getLastLoadedUrl());
        assertEquals(ShadowVideoView.START, state(media));
        playTo(media, 45);
        assertEquals(ShadowVideoView.START, state(media));
    }

    @Test
    public void videoActivityPlaysTheNextVideoWithItsOwnTrial() {
        VideoActivity screen = openVideo();
        VideoView media = media(screen);
        pageOpensVideo(page(screen), video, "1021", 60);

        assertEquals("javascript:ocCallJSFunction()", shadowOf(page(screen)).getLastLoadedUrl());
        assertEquals(videoFile("1021"), shadowOf(media).getVideoURIString());
        playTo(media, 30);
        assertEquals(ShadowVideoView.START, state(media));
        playTo(media, 60);
        assertEquals(ShadowVideoView.PAUSE, state(media));
    }

    private static void touch(View view, int action, long downTime, long time, float y) {
        // Touches land at the view's horizontal middle at height y.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, view.getWidth() / 2f, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void videoActivityGesturesChangeBrightnessAndVolumeOnTheOverlay() {
        // Brightness 102 of 255 is 0.4 as a window fraction; volume starts at a third of the
        // maximum.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
        VideoActivity screen = openVideo();
        VideoLayout layout = (VideoLayout) screen.findViewById(R.id.videolayout);
        View overlay = screen.findViewById(R.id.scl);
        ImageView icon = (ImageView) overlay.findViewById(R.id.iv_center);
        ProgressBar percent = (ProgressBar) overlay.findViewById(R.id.pb);
        int height = layout.getHeight();
        // Gestures are scaled by the player's height, so it must be laid out.
        assertTrue(height > 0);

        long t = SystemClock.uptimeMillis();
        // A press held for a second without moving must not show the overlay.
        touch(layout, MotionEvent.ACTION_DOWN, t, t, 100);
        idleFor(1000);
        touch(layout, MotionEvent.ACTION_UP, t, t + 1000, 100);
        assertEquals(View.GONE, overlay.getVisibility());

        // A slow upward drag by a quarter of the player's height: brightness 0.4 + 0.25.
        t = SystemClock.uptimeMillis();
        // An upward drag of a quarter of the height raises brightness by 0.25.
        float end = 150 - height / 4f;
        touch(layout, MotionEvent.ACTION_DOWN, t, t, 150);
        touch(layout, MotionEvent.ACTION_MOVE, t, t + 800, end);
        touch(layout, MotionEvent.ACTION_MOVE, t, t + 1400, end);
        touch(layout, MotionEvent.ACTION_UP, t, t + 2000, end);
        // 0.4 + 0.25 = 0.65, which the overlay shows as 65 percent.
        assertEquals(0.65f, screen.getWindow().getAttributes().screenBrightness, 0.01f);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(R.mipmap.brightness_w, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(65, percent.getProgress(), 1);
        // The overlay hides again a second after the gesture.
        idleFor(1000);
        assertEquals(View.GONE, overlay.getVisibility());

        // A quick upward fling over three volume steps.
        int step = height / max;
        t = SystemClock.uptimeMillis();
        touch(layout, MotionEvent.ACTION_DOWN, t, t, 150);
        touch(layout, MotionEvent.ACTION_MOVE, t, t + 10, 150 - step);
        touch(layout, MotionEvent.ACTION_MOVE, t, t + 20, 150 - 2 * step);
        touch(layout, MotionEvent.ACTION_UP, t, t + 30, 150 - 3 * step);
        // With a maximum of 15: 5 + 3 = 8, shown as 8 * 100 / 15 = 53 percent.
        int volume = max / 3 + 3;
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(volume * 100 / max, percent.getProgress());
        assertEquals(R.mipmap.volume_higher_w, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, overlay.getVisibility());
    }

    private static boolean back(VideoActivity screen) {
        // onKeyDown returns whether the screen handled the back key.
        return screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void videoActivityFullScreenInLandscapeAndBackReturnsToPortrait() {
        VideoActivity screen = openVideo();
        VideoLayout layout = (VideoLayout) screen.findViewById(R.id.videolayout);
        float density = screen.getResources().getDisplayMetrics().density;

        tap(layout, "全屏");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        rotate(video, "+land");
        assertTrue(fullScreen(screen));
        // In landscape the player takes the full screen height.
        assertEquals(screen.getResources().getDisplayMetrics().heightPixels, layout.getLayoutParams().height);
        assertTrue(find(layout, "退出全屏") != null);

        assertTrue(back(screen));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
        assertFalse(screen.isFinishing());
        rotate(video, "+port");
        assertFalse(fullScreen(screen));
        // Back in portrait the player returns to 230 dp.
        assertEquals(Math.round(230 * density), layout.getLayoutParams().height);
        assertTrue(find(layout, "全屏") != null);

        // A second back in portrait closes the screen.
        back(screen);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoActivityPausesResumesAndReleasesThePlayer() {
        VideoView media = media(openVideo());
        // Stop pauses the player, resume starts it again, and destroy stops it.
        video.pause().stop();
        assertEquals(ShadowVideoView.PAUSE, state(media));
        video.restart().resume();
        assertEquals(ShadowVideoView.START, state(media));
        video.pause().stop().destroy();
        assertEquals(ShadowVideoView.STOP, state(media));
    }
}
