/*
 * Plays a live video stream inside a Unity Android activity and passes the stream's embedded
 * messages to the Unity scene. startVideo sets up the video API, builds a credentials JSON for the
 * frontend, creates a player with error and notification listeners, posts the creation of a
 * rotated full-screen TextureView to the main thread and then starts live playback; the player
 * attaches to that view only when the posted task runs. stopVideo and resumeVideo act on the
 * player that startVideo stored and do nothing before it. Notification payloads are
 * Base64-decoded, wrapped in JSON with a presentation delay and sent through UnitySendMessage.
 */
package se.galvolin.vs;

import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.valvovik.sye.syeClient.ISyePlayer;
import com.valvovik.sye.syeClient.SyeAPI;
import com.valvovik.sye.syeClient.SyeAPIConfig;
import com.valvovik.sye.syeClient.SyeFrontend;
import com.valvovik.sye.syeClient.SyePlayRequest;
import com.valvovik.sye.syeClient.SyePlayerConfig;
import com.valvovik.sye.syeClient.SyeSystem;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError;
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState;
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage;
import com.valvovik.sye.syeClient.playerListeners.IErrorListener;
import com.valvovik.sye.syeClient.playerListeners.INotificationListener;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class VideoService implements TextureView.SurfaceTextureListener {
    private static String TAG = "VideoService";
    /**
     * Static, so every instance shares one view; it is assigned only inside the main-thread task
     * of CreateAndAttachView and stays null until that task first runs.
     */
    private static TextureView textureView;
    private ISyePlayer player;
    /**
     * Set to this in startVideo so the posted view-creation task can register this object as the
     * surface listener.
     */
    private TextureView.SurfaceTextureListener stListener;

    public boolean startVideo(String videoURL, String channelId, String syeUsername, String syePassword, String dimensionToken) {
        stListener = this;
        SyeAPIConfig apiConfig = new SyeAPIConfig();
        SyeAPI.setup(UnityPlayer.currentActivity.getApplicationContext(), apiConfig);
        // The JSON is assembled by hand, and JSONObject.quote escapes quotes and backslashes; a
        // null username or password becomes the string "null", not JSON null, so "ab" and null
        // give {"username":"ab","password":"null"}.
        String json = "{\"username\":" + (syeUsername == null ? "\"null\"" : JSONObject.quote(syeUsername))
                + ",\"password\":" + (syePassword == null ? "\"null\"" : JSONObject.quote(syePassword)) + "}";
        SyeFrontend frontend = new SyeFrontend(videoURL, json);
        // A player from an earlier startVideo is released before it is replaced.
        if (player != null) {
            player.teardown();
        }
        // This creation-time error listener only logs; retrying is handled by the second error
        // listener added below.
        player = SyeAPI.createPlayer(new SyeSystem(frontend), new SyePlayerConfig(), UnityPlayer.currentActivity, new IErrorListener() {
            @Override
            public void onError(SyePlayerError syePlayerError, String message) {
                Log.e(TAG, "onError" + message);
            }

            @Override
            public void onErrorRetry(SyePlayerError syePlayerError, String message, int retryInMillis) {
                Log.e(TAG, "onErrorRetry " + message);
            }
        });
        player.addListener(new INotificationListener() {
            @Override
            public void onNotificationMessage(ISyeNotificationMessage message) {
                VideoService.this.OnSYEMessage(message);
            }
        });
        player.addListener(new IErrorListener() {
            @Override
            public void onError(SyePlayerError syePlayerError, String message) {
                Log.e(TAG, "onError " + message);
            }

            @Override
            public void onErrorRetry(SyePlayerError syePlayerError, String message, int retryInMillis) {
                Log.e(TAG, "onErrorRetry " + message);
                // The retry runs on the main thread after the delay the player suggests, and it
                // resumes only if the player is still in Error then. It reads the player field
                // when it runs, so if startVideo has replaced the player by then, the new player
                // is the one checked.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (player.getPlayerState() == SyePlayerState.Error) {
                                    player.playResume();
                                }
                            }
                        }, retryInMillis);
            }
        });
        SyePlayRequest vidrequest = new SyePlayRequest(channelId, true);
        // The view is only posted here, so playFromLive is called before the view exists and the
        // player is attached later on the main thread.
        CreateAndAttachView(player);
        player.playFromLive(vidrequest);
        Log.d(TAG, "startVideo end");
        // Returns true on every path that finishes; playback errors arrive only through the
        // listeners.
        return true;
    }

    /**
     * The player is stopped but kept, so resumeVideo can restart it later.
     */
    public void stopVideo() {
        if (player != null) {
            player.stop();
            // Posted, not run at once, so the view exists and is touched on the UI thread only
            // after startVideo's view-creation task.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    textureView.setVisibility(View.INVISIBLE);
                    UnityPlayer.currentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
            Log.d(TAG, "stopVideo");
        }
    }

    /**
     * Does nothing before startVideo or while the player is already Playing.
     */
    public void resumeVideo() {
        if (player != null && player.getPlayerState() != SyePlayerState.Playing) {
            player.playResume();
            Log.d(TAG, "resumeVideo");
        }
    }

    private void CreateAndAttachView(final ISyePlayer player) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup contentView = UnityPlayer.currentActivity.findViewById(android.R.id.content);
                        // The first child of the activity's content view is taken as the container
                        // and must be a ViewGroup.
                        ViewGroup mainGroup = (ViewGroup) contentView.getChildAt(0);
                        // The view of an earlier startVideo is removed before its replacement is added.
                        mainGroup.removeView(textureView);
                        textureView = new TextureView(UnityPlayer.currentActivity.getApplicationContext());
                        Point size = new Point();
                        // getRealSize gives the full display size, including the system bars.
                        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealSize(size);
                        float width = size.x;
                        float height = size.y;
                        float fittedSide;
                        // Size the view to a 16:9 frame covering the screen; it is rotated by 90 degrees below
                        if (height / width > 16f / 9f) {
                            // For 1080x2340, 2340/1080 = 2.17 exceeds 1.78, so the view becomes
                            // 2340 wide and 2340/(16/9) = 1316.25 tall, which after rotation
                            // covers the 1080 width with spare.
                            fittedSide = height;
                            height = height / (16f/9f);
                            width = fittedSide;
                        } else {
                            // For 1080x1920 the ratio equals 16:9 and is not greater, so width
                            // becomes 1080*16/9 = 1920 and height 1080, exactly the screen once
                            // rotated.
                            fittedSide = width;
                            width = (width * (16f / 9f));
                            height = fittedSide;
                        }
                        textureView.setAlpha(1.0f);
                        textureView.setSurfaceTextureListener(stListener);
                        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        ConstraintLayout.LayoutParams cparams = new ConstraintLayout.LayoutParams((int)width, (int)height);
                        textureView.setLayoutParams(llparams);
                        // This second call replaces the LinearLayout params, so the view keeps the
                        // fitted pixel size.
                        textureView.setLayoutParams(cparams);
                        // The rotation turns about the view's centre, its default pivot, so the
                        // landscape frame is shown upright on a portrait screen.
                        textureView.setRotation(90);
                        // For a 1080x2340 screen, translationX is -511.875 - 118.125 = -630 and
                        // translationY is 511.875, which move the view's centre from (1170, 658.1)
                        // to (540, 1170), the screen centre.
                        float translationx = (height - width) / 2 - Math.abs(height - size.x) / 2;
                        float translationy = -(height - width) / 2;
                        textureView.setTranslationX(translationx);
                        textureView.setTranslationY(translationy);
                        textureView.setVisibility(View.VISIBLE);
                        mainGroup.addView(textureView);
                        player.attach(textureView);
                        // Keeps the screen awake while the video shows; stopVideo clears the flag.
                        UnityPlayer.currentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });
    }

    private void OnSYEMessage(final ISyeNotificationMessage message) {

        if (message == null) {
            return;
        }

        // Seconds from the synced clock to the message's presentation time, for example (5,500,000
        // - 5,000,000) / 1,000,000 = 0.5; a negative value means the moment has already passed.
        float dt = (message.getPresentationTimeMicros() - SyeAPI.getSyncTimeMicros()) / 1000000.f;
        String base64GameData = new String(message.getData(), StandardCharsets.UTF_8);
        // The decoded text is put into the JSON unquoted as the Data value, so it must be valid
        // JSON itself.
        String gameData = new String(Base64.decode(base64GameData, Base64.DEFAULT), StandardCharsets.UTF_8);
        // MessageID and PresentationDelay are sent as JSON strings, the delay as the float's text
        // form.
        String jsonData = "{\"MessageID\":\"" + message.getMessageId() + "\",\"PresentationDelay\":\"" + dt + "\",\"Data\":" + gameData + "}";

        // Failures when sending to Unity are logged and swallowed, so they do not propagate into
        // the player's notification callback.
        try {
            UnityPlayer.UnitySendMessage("VideoStreamMessageReceiver", "DidReceiveVideoStreamMessage", jsonData);
        } catch (Exception ex) {
            Log.i("SYE", ex.getMessage());
            ex.printStackTrace();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, "video: callback, SurfaceTexture Available!");
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        Log.i(TAG, "video: callback, SurfaceTexture Changed size!");

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.i(TAG, "video: callback, SurfaceTexture Destroyed!");
        // Returning false tells the TextureView not to release the SurfaceTexture itself after
        // this callback.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        Log.i(TAG, "video: callback, SurfaceTexture updated!");
    }
}
