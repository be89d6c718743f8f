package com.belrenex.screenshort.mirror;

import android.app.Activity;
import android.app.Application;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaCrypto;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.belrenex.screenshort.R;
import com.google.common.util.concurrent.Uninterruptibles;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.belrenex.screenshort.Phone.captureGranted;
import static com.belrenex.screenshort.Phone.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mirror: discovery, the source's start rules, quality, the mirror end to end, the entry screen. */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {

    private Application app;

    @Before
    public void setUp() {
        // setUp runs before every test, so each test starts with the discovery address already
        // stored in the netty_config preferences.
        app = RuntimeEnvironment.getApplication();
        // discovery stays on this machine (DEVELOPERS.md: no broadcast from runs or tests)
        app.getSharedPreferences("netty_config", 0).edit().putString("broadcast_address", "127.0.0.1").commit();
    }

    /** A codec of the phone: passes each input buffer on as output, keeping a copy in seen. */
    private static CodecConfig codec(final List<byte[]> seen) {
        // Both buffers are 65536 bytes, so one queued input of up to that size fits in one output
        // buffer unchanged.
        return new CodecConfig(65536, 65536, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // The copy is taken before the bytes are written out, so seen holds each input
                // exactly as the code under test queued it.
                byte[] data = new byte[in.remaining()];
                in.get(data);
                seen.add(data);
                out.put(data);
            }
        });
    }

    @Test
    public void discoveryFillsTheDeviceGridAndAPickNamesTheButtons() throws Exception {
        // The service is created first so that something is there to answer the discovery the
        // source screen starts on setup.
        ServiceController<BackNettyService> service = Robolectric.buildService(BackNettyService.class).create();
        ActivityController<ClientStartActivity> controller = Robolectric.buildActivity(ClientStartActivity.class).setup();
        try {
            Activity activity = controller.get();
            final GridView grid = (GridView) activity.findViewById(R.id.mirrorDeviceList);
            // waitFor polls until the first device appears; the progress layout must be hidden by
            // then.
            waitFor(() -> grid.getAdapter().getCount() > 0);
            assertEquals(View.GONE, activity.findViewById(R.id.mirrorProgressLayout).getVisibility());
            Map<?, ?> device = (Map<?, ?>) grid.getAdapter().getItem(0);
            // The address is the loopback set in setUp, and the name is this device's own model,
            // because the answering service runs on the same machine.
            assertEquals("127.0.0.1", device.get("address"));
            assertEquals(Build.MODEL, device.get("name"));

            // Picking the first grid item copies its address into the IP field and appends its
            // name to both button labels.
            grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
            assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.targetIpText)).getText().toString());
            assertEquals(activity.getString(R.string.mirror_start) + Build.MODEL,
                    ((Button) activity.findViewById(R.id.nettyClientStart)).getText().toString());
            assertEquals(activity.getString(R.string.mirror_stop) + Build.MODEL,
                    ((Button) activity.findViewById(R.id.nettyClientEnd)).getText().toString());
        } finally {
            controller.destroy();
            service.destroy();
        }
    }

    @Test
    public void sourceStartNeedsAnIpAndASinkThatListens() {
        // No BackNettyService is built here, so nothing answers on the mirror port.
        ActivityController<ClientStartActivity> controller = Robolectric.buildActivity(ClientStartActivity.class).setup();
        try {
            Activity activity = controller.get();
            activity.findViewById(R.id.nettyClientStart).performClick();
            // With the IP field still empty, the start is refused with a toast and the screen
            // stays open.
            assertEquals(activity.getString(R.string.mirror_ip_tips), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.isFinishing());

            // nothing listens on port 7878 here
            ((TextView) activity.findViewById(R.id.targetIpText)).setText("127.0.0.1");
            activity.findViewById(R.id.nettyClientStart).performClick();
            // The failed connection reports back through the main looper, so it is idled before
            // the toast and finishing state are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(activity.getString(R.string.mirror_sink_tip), ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void qualityButtonsSetTheEncoderBitRate() {
        final List<Integer> bitRates = new ArrayList<>();
        // The codec does no work; only onConfigured matters, recording the bit rate of each format
        // the encoder is configured with.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(64, 64, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                bitRates.add(format.getInteger(MediaFormat.KEY_BIT_RATE));
            }
        }));
        ActivityController<ClientStartActivity> controller = Robolectric.buildActivity(ClientStartActivity.class).setup();
        try {
            Activity activity = controller.get();
            // Before any button is pressed, a 1280x720 encoder gets 1048576 bit/s.
            VideoRecordUtilHA2.getInstance().AvcEncoder(1280, 720);
            assertEquals(1048576, (int) bitRates.get(0));
            // Each row pairs a radio button with the divisor it stores under mirror_quality: super
            // 1 gives 4194304, high 2 gives 2097152 and normal 4 gives 1048576 bit/s.
            int[][] buttons = {{R.id.mirrorRadioSuper, 1}, {R.id.mirrorRadioHigh, 2}, {R.id.mirrorRadioNormal, 4}};
            for (int[] button : buttons) {
                activity.findViewById(button[0]).performClick();
                assertEquals(button[1], activity.getSharedPreferences("record", 0).getInt("mirror_quality", 0));
                VideoRecordUtilHA2.getInstance().AvcEncoder(1280, 720);
                // Only the latest configured format is checked, since each AvcEncoder call appends
                // one more bit rate to the list.
                assertEquals(4194304 / button[1], (int) bitRates.get(bitRates.size() - 1));
            }
        } finally {
            controller.destroy();
        }
    }

    @Test
    public void welcomeOpensSinkAndSourceAndKeepsTheVoiceSetting() {
        // Each click starts one screen, and getNextStartedActivity takes them off the queue in
        // order, so each assertion sees its own click.
        Activity activity = Robolectric.buildActivity(WelcomeNettyActivity.class).setup().get();
        activity.findViewById(R.id.nettyWelcomeSink).performClick();
        assertEquals(ServerShowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.nettyWelcomeSource).performClick();
        assertEquals(ClientStartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        CheckBox voice = (CheckBox) activity.findViewById(R.id.nettyWelcomeSinkVoice);
        assertFalse(voice.isChecked());
        assertFalse(HelloServerHandler.voice);
        voice.performClick();
        assertTrue(HelloServerHandler.voice);

        // The static flag is cleared by hand, so a fresh screen showing the box checked, and
        // setting the flag back to true, proves the setting is stored outside the static field.
        HelloServerHandler.voice = false;
        activity = Robolectric.buildActivity(WelcomeNettyActivity.class).setup().get();
        assertTrue(((CheckBox) activity.findViewById(R.id.nettyWelcomeSinkVoice)).isChecked());
        assertTrue(HelloServerHandler.voice);
    }

    @Test
    public void sinkVideoTimestampsKeepGrowingPastAMinute() throws Exception {
        // The handler is built with HelloServerHandler.surface as it stands, with no sink screen
        // behind it.
        HelloServerHandler handler = new HelloServerHandler(HelloServerHandler.surface, app);
        handler.initDecoder();
        byte[] frame = {0, 0, 0, 1, 0x65, 1};
        // Frames 0 to 2299 spaced 1/30 s apart put the last timestamp at 2299 * 1000000 / 30 =
        // 76633333 us, past one minute.
        for (int i = 0; i < 2300; i++) { // 76 s at 30 fps
            handler.onFrame(frame, 0, frame.length, 0);
        }
        // ShadowMediaCodec keeps its output buffer infos in a private field, read here by
        // reflection to find the largest presentation time the decoder was given.
        Field infos = ShadowMediaCodec.class.getDeclaredField("outputBufferInfos");
        infos.setAccessible(true);
        long last = 0;
        for (MediaCodec.BufferInfo info : (MediaCodec.BufferInfo[]) infos.get(org.robolectric.shadow.api.Shadow.extract(handler.mediaCodec))) {
            last = Math.max(last, info.presentationTimeUs);
        }
        // The decoder is released before the assertion, so it is not left open if the check fails.
        handler.mediaCodec.release();
        // The expected value is computed in long arithmetic; 2299 * 1000000 would overflow int.
        assertEquals(2299 * 1000000L / 30, last);
    }

    @Test
    public void mirrorsVideoAndVoiceToTheSinkUntilStop() throws Exception {
        List<byte[]> encoded = new CopyOnWriteArrayList<>();
        List<byte[]> videoDecoded = new CopyOnWriteArrayList<>(), voiceDecoded = new CopyOnWriteArrayList<>();
        // The same list collects both encoders' output, while the two decoders keep separate
        // lists, so video and voice can be checked apart.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec(encoded));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, codec(encoded));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec(videoDecoded));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, codec(voiceDecoded));
        // The voice flag is set before the connection, so the sink also plays the voice stream.
        HelloServerHandler.voice = true;
        // the microphone: a read gives its bytes (silence) once that much sound has passed, 44.1 kHz 16-bit stereo
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                // The read never returns more than the buffer has room for or the caller asked
                // for.
                int size = Math.min(buffer.remaining(), sizeInBytes);
                try {
                    // Each stereo 16-bit frame is 4 bytes, so the read sleeps as long as that
                    // sound would take: 17640 bytes at 44100 * 4 bytes per second is 100 ms.
                    Thread.sleep(size * 1000L / (44100 * 4));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });

        // started by the launcher screen and by the mirror entry screen
        ServiceController<BackNettyService> service = Robolectric.buildService(BackNettyService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        ActivityController<ClientStartActivity> source = Robolectric.buildActivity(ClientStartActivity.class).setup();
        ActivityController<ServerShowActivity> sink = null;
        try {
            ((TextView) source.get().findViewById(R.id.targetIpText)).setText("127.0.0.1");
            source.get().findViewById(R.id.nettyClientStart).performClick();

            // the connection opens the sink screen, which hands its surface to the handler
            Intent show = null;
            // The sink screen is started from the server thread, so the application's started
            // activities are polled every 20 ms for up to 5 s until one for ServerShowActivity
            // turns up.
            for (long end = System.currentTimeMillis() + 5000; show == null && System.currentTimeMillis() < end; Thread.sleep(20)) {
                Intent started = shadowOf(app).getNextStartedActivity();
                if (started != null && ServerShowActivity.class.getName().equals(started.getComponent().getClassName())) {
                    show = started;
                }
            }
            assertNotNull("no sink screen", show);
            // The sink screen is built from that very intent, so it gets the same extras the
            // handler set.
            sink = Robolectric.buildActivity(ServerShowActivity.class, show).setup();
            SurfaceView surfaceView = (SurfaceView) sink.get().findViewById(R.id.serverSurfaceView);
            // Robolectric's fake holder does not call its callbacks itself, so each registered one
            // is told the surface exists, which hands it to the handler.
            for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surfaceView.getHolder());
            }

            // the user grants capture; as on a phone for this app's target SDK 22, capture needs no
            // registered callback (compat change 269849258 is on from SDK 34; Robolectric turns all on)
            Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
            // Robolectric also lists plain starts here (request code -1), such as the sink screen's from the server thread
            ShadowActivity.IntentForResult request;
            do {
                // Entries with a request code below 0 are skipped until the capture request the
                // source screen made is found.
                request = shadowOf(source.get()).getNextStartedActivityForResult();
            } while (request.requestCode < 0);
            // Answering that request with RESULT_OK and the granted-capture intent lets the source
            // start encoding.
            shadowOf(source.get()).receiveResult(request.intent, Activity.RESULT_OK, captureGranted());

            // the screen's frames reach the encoder, as its input surface would give them
            Field field = VideoRecordUtilHA2.class.getDeclaredField("mediaCodec");
            field.setAccessible(true);
            MediaCodec encoder = (MediaCodec) field.get(VideoRecordUtilHA2.getInstance());
            byte[] frame = {0, 0, 0, 1, 0x65, 1, 2, 3};
            int index = encoder.dequeueInputBuffer(1000000);
            encoder.getInputBuffers()[index].put(frame);
            encoder.queueInputBuffer(index, 0, frame.length, 0, 0);

            final TextView fps = (TextView) sink.get().findViewById(R.id.serverFpsText);
            // The wait ends only when a video frame and a voice frame have both been decoded and
            // the sink's frame-rate label shows a whole number of fps.
            waitFor(() -> !videoDecoded.isEmpty() && !voiceDecoded.isEmpty() && fps.getText().toString().matches("\\d+ fps"));
            // The pass-through codecs leave the bytes unchanged, so the decoded video must equal
            // the frame queued into the encoder.
            assertArrayEquals(frame, videoDecoded.get(0));
            byte[] voice = voiceDecoded.get(0);
            assertEquals((byte) 0xFF, voice[0]); // ADTS header

            // Stopping from the source side must close the sink screen, checked by waiting for it
            // to start finishing.
            source.get().findViewById(R.id.nettyClientEnd).performClick();
            final Activity sinkActivity = sink.get();
            waitFor(sinkActivity::isFinishing);
        } finally {
            // The override is cleared first in teardown, so later tests run with Robolectric's
            // default compat changes.
            Compatibility.clearOverrides();
            source.destroy();
            if (sink != null) {
                sink.destroy();
            }
            service.destroy();
        }
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not at its superclasses, and
     * throws NoSuchFieldException when the name is not there.
     */
    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A turn of the screen rebuilds the encoder: the old drain thread has ended and the old display is gone. */
    @Test
    public void resetEndsTheOldDrainThreadAndDisplay() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, codec(new CopyOnWriteArrayList<byte[]>()));
        // The latch opens on the first write, proving the drain thread is inside a slow send when
        // the reset comes.
        final CountDownLatch writing = new CountDownLatch(1);
        // a slow network: each frame takes 500 ms to leave
        EmbeddedChannel ch = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                writing.countDown();
                // Sleeping uninterruptibly keeps the write busy for the full 500 ms even if the
                // drain thread is interrupted.
                Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
            }
        });
        ActivityController<ClientStartActivity> controller = Robolectric.buildActivity(ClientStartActivity.class).setup();
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
        try {
            VideoRecordUtilHA2 util = VideoRecordUtilHA2.getInstance();
            DisplayManager displays = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
            // The number of displays is taken before any virtual display exists, as the baseline
            // for the last check.
            int before = displays.getDisplays().length;
            util.AvcEncoder(1280, 720);
            // The channel and the stop flag are normally set by a connection; setting them here
            // lets the drain thread send without one.
            field(util, "ch").set(util, ch);
            field(util, "stop").set(util, false);
            util.setUpVirtualDisplay(((MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE))
                    .getMediaProjection(Activity.RESULT_OK, captureGranted()));
            MediaCodec encoder = (MediaCodec) field(util, "mediaCodec").get(util);
            int index = encoder.dequeueInputBuffer(1000000);
            encoder.getInputBuffers()[index].put(new byte[]{0, 0, 0, 1, 0x65});
            encoder.queueInputBuffer(index, 0, 5, 0, 0);
            // Waiting for the first write puts the reset in the middle of a send, not before the
            // drain thread has anything to do.
            assertTrue(writing.await(5, TimeUnit.SECONDS));

            Thread drain = (Thread) field(util, "scaptureThread").get(util);
            // The assertion runs right after resetScreenCapture returns, so the old drain thread
            // must have ended by then, not later.
            util.resetScreenCapture(0);
            assertFalse(drain.isAlive());
            // One display more than before means the rebuild leaves a single virtual display, not
            // the old one next to a new one.
            assertEquals(before + 1, displays.getDisplays().length);
        } finally {
            Compatibility.clearOverrides();
            controller.destroy();
        }
    }

    /** The voice: empty reads lose no encoder buffer, the codec config is not sent, a new start or a stop ends the last. */
    @Test
    public void voiceOutlivesEmptyReadsSendsNoConfigAndLetsGo() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, codec(new CopyOnWriteArrayList<byte[]>()));
        final AtomicInteger reads = new AtomicInteger();
        final Set<Thread> readers = ConcurrentHashMap.newKeySet();
        // the microphone gives nothing for its first 20 reads, then 10 ms of sound a read
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                readers.add(Thread.currentThread());
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The first 20 reads return 0 bytes, about 200 ms at 10 ms each; read 21 on gives
                // 1764 bytes, 10 ms of 44.1 kHz 16-bit stereo.
                return reads.incrementAndGet() <= 20 ? 0 : 1764;
            }
        });
        final List<byte[]> sent = new CopyOnWriteArrayList<>();
        EmbeddedChannel ch = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                // Every message written to the channel is expected to be a MuxerData, and its
                // bytes are kept in send order.
                sent.add(((MuxerData) msg).getData());
            }
        });
        VoiceRecordAndPlayUtil voice = VoiceRecordAndPlayUtil.getInstance();
        voice.startRecordAACVoice(ch);
        // The second start must end the reader the first one began.
        voice.startRecordAACVoice(ch);
        // Clearing after both starts means only threads that read later are counted, so one thread
        // at the end shows a single reader survived.
        readers.clear();
        MediaCodec encoder = (MediaCodec) field(voice, "mEnc").get(voice);
        try {
            // This wait passes only once reads return sound, after the 20 empty reads, so the
            // encoder kept working through them.
            waitFor(() -> sent.stream().anyMatch(data -> data.length == 1771));
            // the AAC encoder's first output is its config (2 bytes), as on a phone
            int index = encoder.dequeueInputBuffer(1000000);
            encoder.getInputBuffer(index).put(new byte[]{0x12, 0x10});
            encoder.queueInputBuffer(index, 0, 2, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            final int count = sent.size();
            // Waiting for more than two further packets gives the drain loop time to take the
            // config buffer before every sent packet is checked.
            waitFor(() -> sent.size() > count + 2);
            for (byte[] data : sent) {
                assertNotEquals(9, data.length);
            }
        } finally {
            voice.stopRecord();
        }
        // The check comes after stopRecord, so the one remaining reader must also have ended and
        // the recorder must be stopped.
        assertEquals(1, readers.size());
        assertFalse(readers.iterator().next().isAlive());
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, voice.mRecord.getRecordingState());
    }
}
