/*
 * Drives AudioExport through Capacitor's message handler. post sends a call with a fresh callback
 * id, and await waits for the JavaScript reply that carries that id. begin needs a picker answer
 * before it returns a token. pick supplies that answer by feeding the activity a result for the
 * captured picker intent. The append, finish and abort calls then use that token, and document()
 * reads the stub file that the plugin writes to.
 */
package com.melvivo.tts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Callable;

/** Calls AudioExport as the web layer does, through the bridge that MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioExportTest {
    /**
     * DocumentStorageStub maps this URI by its last segment to cacheDir/song.mp3, which document()
     * reads back.
     */
    private static final Uri DOCUMENT = Uri.parse("content://" + DocumentStorageStub.AUTHORITY + "/song.mp3");
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private Intent lastPicker;
    /**
     * Numbers the callback ids so each await matches only its own reply.
     */
    private int calls;

    @Before
    public void start() {
        // Registered before the activity starts, so the picked content URIs resolve to the stub
        // when the plugin opens or deletes them.
        Robolectric.setupContentProvider(DocumentStorageStub.class, DocumentStorageStub.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void startRegistersAudioExport() {
        assertNotNull(activity.getBridge().getPlugin("AudioExport"));
    }

    @Test
    public void exportSavesExactlyTheBytesSent() throws Exception {
        String token = begin("{filename:'My song?.MP3',size:5}");
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, lastPicker.getAction());
        assertEquals("audio/mpeg", lastPicker.getType());
        // The '?' becomes '_' and the extension is lowercased.
        assertEquals("My song_.mp3", lastPicker.getStringExtra(Intent.EXTRA_TITLE));
        // The offsets follow the bytes already written: 3 bytes at 0, then 2 at 3, for a total of
        // the declared size 5.
        assertTrue(reply("append", chunk(token, 0, 1, 2, 3)).getBoolean("success"));
        assertTrue(reply("append", chunk(token, 3, 4, 5)).getBoolean("success"));
        assertTrue(reply("finish", "{token:'" + token + "'}").getJSONObject("data").getBoolean("saved"));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(document().toPath()));
    }

    @Test
    public void abortWithTheLiveTokenDeletesThePartialFile() throws Exception {
        String token = begin("{filename:'a.aac',size:4}");
        reply("append", chunk(token, 0, 1));
        // A token that doesn't match still reports success but leaves the export alive, as the
        // next append at offset 1 shows.
        assertTrue(reply("abort", "{token:'other'}").getBoolean("success"));
        assertTrue(reply("append", chunk(token, 1, 2)).getBoolean("success"));
        assertTrue(reply("abort", "{token:'" + token + "'}").getBoolean("success"));
        assertFalse(document().exists());
        // After the abort the plugin takes a new begin instead of answering EXPORT_BUSY.
        assertNotNull(begin("{filename:'a.aac',size:4}"));
    }

    @Test
    public void teardownDeletesAnUnfinishedFile() throws Exception {
        reply("append", chunk(begin("{filename:'a.mp3',size:4}"), 0, 1));
        assertTrue(document().exists());
        // Destroying the activity tears the plugin down with the write still unfinished.
        controller.pause().stop().destroy();
        assertFalse(document().exists());
    }

    @Test
    public void beginRejectsBadRequestsABusyPluginAndUnusablePicks() throws Exception {
        assertEquals("INVALID_AUDIO", code(reply("begin", "{size:4}")));
        // Only some extensions are accepted; other tests use mp3 and aac.
        assertEquals("INVALID_AUDIO", code(reply("begin", "{filename:'a.wav',size:4}")));
        assertEquals("INVALID_SIZE", code(reply("begin", "{filename:'a.mp3',size:0}")));
        // 134217729 is 2^27 + 1, one byte past 128 MiB.
        assertEquals("INVALID_SIZE", code(reply("begin", "{filename:'a.mp3',size:134217729}")));
        // This begin is left pending with its picker open, and that alone makes the plugin busy.
        String first = post("begin", "{filename:'a.mp3',size:4}");
        lastPicker = picker();
        assertEquals("EXPORT_BUSY", code(reply("begin", "{filename:'b.mp3',size:4}")));
        // Cancelling the picker rejects the pending begin.
        shadowOf(activity).receiveResult(lastPicker, Activity.RESULT_CANCELED, null);
        assertEquals("EXPORT_CANCELLED", code(await(first)));
        String file = post("begin", "{filename:'a.mp3',size:4}");
        assertEquals("INVALID_DESTINATION", code(pick(file, Activity.RESULT_OK, Uri.parse("file:///sdcard/a.mp3"))));
        begin("{filename:'a.mp3',size:4}");
        assertEquals("EXPORT_BUSY", code(reply("begin", "{filename:'b.mp3',size:4}")));
    }

    /**
     * checkActivities(true) makes startActivity fail for intents that nothing resolves, so the
     * picker intent cannot start.
     */
    @Test
    public void noPickerOnTheDeviceRejectsBegin() throws Exception {
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals("NO_FILE_PICKER", code(reply("begin", "{filename:'a.mp3',size:4}")));
    }

    @Test
    public void writesRejectStaleTokensBadChunksAndShortExports() throws Exception {
        String token = begin("{filename:'a.mp3',size:2}");
        assertEquals("INVALID_EXPORT", code(reply("append", chunk("other", 0, 1))));
        // Offset 1 when nothing has been written yet is rejected, and the document is not left
        // behind.
        assertEquals("INVALID_CHUNK", code(reply("append", chunk(token, 1, 1))));
        assertFalse(document().exists());
        // The bad chunk ended the export, so its token is no longer known.
        assertEquals("INVALID_EXPORT", code(reply("finish", "{token:'" + token + "'}")));
        token = begin("{filename:'a.mp3',size:2}");
        // Writing 4 bytes past a declared size of 2 fails and deletes the document.
        assertEquals("EXPORT_IO", code(reply("append", chunk(token, 0, 1, 2, 3))));
        assertFalse(document().exists());
        token = begin("{filename:'a.mp3',size:2}");
        reply("append", chunk(token, 0, 1));
        // Finishing after 1 of 2 bytes fails and deletes the partial document.
        assertEquals("INCOMPLETE_EXPORT", code(reply("finish", "{token:'" + token + "'}")));
        assertFalse(document().exists());
    }

    @Test
    public void fileNamesAreMadeSafe() {
        assertEquals("\u00c7a_va_.aac", AudioExportPolicy.safeFilename("\u00c7a/va?.AAC"));
        // Leading spaces and dots are stripped.
        assertEquals("x.mp3", AudioExportPolicy.safeFilename(" . x.mp3"));
        // When no name remains, a default stem is used.
        assertEquals("AllDoc-audio.mp3", AudioExportPolicy.safeFilename(". .mp3"));
        String letter = "\uD840\uDC00";
        // Each letter is one code point made of two chars, so 97 of them are cut to 96 (192 chars)
        // with no pair split.
        assertEquals(letter.repeat(96) + ".mp3", AudioExportPolicy.safeFilename(letter.repeat(97) + ".mp3"));
    }

    private String begin(String options) throws Exception {
        // Posts begin, answers the picker with DOCUMENT, and returns the token from the resolved
        // reply.
        return pick(post("begin", options), Activity.RESULT_OK, DOCUMENT).getJSONObject("data").getString("token");
    }

    /** The user's pick is the result that the activity receives for the picker intent. */
    private JSONObject pick(String beginId, int resultCode, Uri picked) throws Exception {
        lastPicker = picker();
        // receiveResult matches the captured intent to the activity's pending request for it.
        shadowOf(activity).receiveResult(lastPicker, resultCode, new Intent().setData(picked));
        return await(beginId);
    }

    private Intent picker() throws Exception {
        return poll(() -> {
            // Taking the next started intent consumes it, so each picker is read only once.
            var started = shadowOf(activity).getNextStartedActivityForResult();
            return started == null ? null : started.intent;
        });
    }

    private static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }

    private File document() {
        return DocumentStorageStub.file(activity, DOCUMENT);
    }

    private static String chunk(String token, int offset, int... values) {
        byte[] bytes = new byte[values.length];
        // Values are cast to byte before base64 encoding them into the data option.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return "{token:'" + token + "',offset:" + offset + ",data:'" + Base64.getEncoder().encodeToString(bytes) + "'}";
    }

    private JSONObject reply(String method, String options) throws Exception {
        return await(post(method, options));
    }

    private String post(String method, String options) {
        // Pre-increment makes the first id call1.
        String id = "call" + ++calls;
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The message has the shape the web layer sends: callbackId, pluginId, methodName and
        // options.
        handler.postMessage("{callbackId:'" + id + "',pluginId:'AudioExport',methodName:'" + method + "',options:" + options + "}");
        return id;
    }

    private JSONObject await(String id) throws Exception {
        return poll(() -> {
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            // Only the latest evaluated script is checked, and it must contain the quoted callback
            // id.
            if (script == null || !script.contains("\"" + id + "\"")) return null;
            // The reply JSON sits between the first '(' and the last ')' of that script.
            return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        });
    }

    /** Plugin methods run on the bridge's own thread: polls the main looper until it answers. */
    private static <T> T poll(Callable<T> probe) throws Exception {
        // 1000 tries of about 10 ms each give the bridge roughly ten seconds.
        for (int i = 0; i < 1000; i++) {
            // Runs queued main-looper work, such as posting the bridge's JavaScript reply.
            idle();
            T value = probe.call();
            if (value != null) return value;
            Thread.sleep(10);
        }
        throw new AssertionError("The bridge did not answer");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
