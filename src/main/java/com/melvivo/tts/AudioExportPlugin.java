/*
 * Streams an audio file from the web layer, in base64 chunks, into a document the user picks with
 * the system create-document picker. The caller calls begin with a filename and total size. Once a
 * destination opens, the resolved token must accompany each append and the final finish, or an
 * abort. All methods share one export slot held in the fields below and synchronize on the plugin,
 * so only one export runs at a time. A validation or write failure closes the stream and deletes
 * the partial document.
 */
package com.melvivo.tts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

@CapacitorPlugin(name = "AudioExport")
public class AudioExportPlugin extends Plugin {
    /**
     * choosing is true while the picker is open; output, destination and token are set together
     * once a destination opens.
     */
    private boolean choosing;
    private String token;
    private OutputStream output;
    private Uri destination;
    private int expectedBytes;
    private int writtenBytes;

    @PluginMethod
    public synchronized void begin(PluginCall call) {
        // Refuses a second export while the picker is showing or a stream is still open.
        if (choosing || output != null) {
            call.reject("Finish the current audio export first.", "EXPORT_BUSY");
            return;
        }
        final String filename = call.getString("filename");
        // A missing size becomes 0, which validSize rejects.
        final int requestedBytes = call.getInt("size", 0);
        if (!AudioExportPolicy.validSize(requestedBytes)) {
            call.reject("Audio export supports files up to 128 MiB.", "INVALID_SIZE");
            return;
        }
        final Intent picker;
        // mimeType and safeFilename throw IllegalArgumentException for a null name or one not
        // ending in .mp3 or .aac, and that message goes back to the caller.
        try {
            picker = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(AudioExportPolicy.mimeType(filename))
                .putExtra(Intent.EXTRA_TITLE, AudioExportPolicy.safeFilename(filename));
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage(), "INVALID_AUDIO");
            return;
        }
        // Set before the lock is released, so a begin arriving before the picker returns is
        // rejected as busy.
        choosing = true;
        expectedBytes = requestedBytes;
        getBridge().executeOnMainThread(() -> {
            try {
                startActivityForResult(call, picker, "destinationChosen");
            } catch (ActivityNotFoundException error) {
                // This lambda runs outside the synchronized method, so it takes the plugin lock
                // itself before clearing the flag.
                synchronized (AudioExportPlugin.this) {
                    choosing = false;
                }
                call.reject("No file destination picker is available on this device.", "NO_FILE_PICKER");
            }
        });
    }

    @ActivityCallback
    private void destinationChosen(PluginCall call, ActivityResult result) {
        // The stream is opened on the bridge executor rather than on the thread that delivered the
        // result.
        getBridge().execute(() -> openDestination(call, result));
    }

    private synchronized void openDestination(PluginCall call, ActivityResult result) {
        choosing = false;
        // choosing is cleared first, so a lost call still frees the slot for a new begin.
        if (call == null) return;
        final Intent data = result.getResultCode() == Activity.RESULT_OK ? result.getData() : null;
        final Uri selected = data == null ? null : data.getData();
        if (selected == null) {
            call.reject("Audio export cancelled.", "EXPORT_CANCELLED");
            return;
        }
        destination = selected;
        // The size is read again from the original call and revalidated together with the URI
        // scheme.
        expectedBytes = call.getInt("size", 0);
        if (!"content".equals(destination.getScheme()) || !AudioExportPolicy.validSize(expectedBytes)) {
            discardPartial();
            call.reject("The selected file destination cannot be used.", "INVALID_DESTINATION");
            return;
        }
        try {
            // Mode wt opens for writing with truncation, so a document the user picked is
            // overwritten rather than appended to.
            output = getContext().getContentResolver().openOutputStream(destination, "wt");
            if (output == null) throw new IOException("Destination unavailable");
            writtenBytes = 0;
            // A fresh random token ties later append, finish and abort calls to this destination.
            token = UUID.randomUUID().toString();
            JSObject response = new JSObject();
            response.put("token", token);
            call.resolve(response);
        } catch (IOException | SecurityException error) {
            discardPartial();
            call.reject("Could not open the selected audio destination.", "EXPORT_IO");
        }
    }

    @PluginMethod
    public synchronized void append(PluginCall call) {
        if (!matches(call)) return;
        final String encoded = call.getString("data", "");
        final int offset = call.getInt("offset", -1);
        // Chunks must arrive in order: offset must equal the bytes already written, so the second
        // 262144-byte chunk needs offset 262144. A full 256 KiB chunk encodes to 349528
        // characters, under the 350000-character cap.
        if (offset != writtenBytes || encoded.isEmpty() || encoded.length() > 350_000) {
            discardPartial();
            call.reject("Audio export received an invalid chunk.", "INVALID_CHUNK");
            return;
        }
        try {
            final byte[] bytes = Base64.decode(encoded, Base64.NO_WRAP);
            // The last test avoids adding to writtenBytes: with 1000 expected, 900 written and a
            // 200-byte chunk, 900 > 800 rejects it. Malformed base64 also reaches the catch as
            // IllegalArgumentException.
            if (bytes.length == 0 || bytes.length > AudioExportPolicy.CHUNK_BYTES || writtenBytes > expectedBytes - bytes.length) {
                throw new IllegalArgumentException("Invalid chunk length");
            }
            output.write(bytes);
            writtenBytes += bytes.length;
            call.resolve();
        } catch (IOException | IllegalArgumentException error) {
            discardPartial();
            call.reject("Audio export could not be completed. Please retry.", "EXPORT_IO");
        }
    }

    @PluginMethod
    public synchronized void finish(PluginCall call) {
        if (!matches(call)) return;
        // A short total counts as failure, and the partial file is deleted.
        if (writtenBytes != expectedBytes) {
            discardPartial();
            call.reject("The audio export was incomplete. Please retry.", "INCOMPLETE_EXPORT");
            return;
        }
        try {
            // Success clears the slot without deleting the document, unlike discardPartial.
            output.flush();
            output.close();
            output = null;
            destination = null;
            token = null;
            JSObject response = new JSObject();
            response.put("saved", true);
            call.resolve(response);
        } catch (IOException error) {
            discardPartial();
            call.reject("Could not finish saving the audio file.", "EXPORT_IO");
        }
    }

    @PluginMethod
    public synchronized void abort(PluginCall call) {
        // Only the matching token discards the export; any other token still resolves without
        // effect.
        if (token != null && token.equals(call.getString("token"))) discardPartial();
        call.resolve();
    }

    private boolean matches(PluginCall call) {
        // Rejects the call itself when returning false, so callers only need to return.
        if (output == null || token == null || !token.equals(call.getString("token"))) {
            call.reject("This audio export is no longer active. Please retry.", "INVALID_EXPORT");
            return false;
        }
        return true;
    }

    /**
     * Close and delete errors are swallowed so the fields are always reset; deletion is limited to
     * content URIs.
     */
    private void discardPartial() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ignored) {
            }
        }
        if (destination != null && "content".equals(destination.getScheme())) {
            try {
                DocumentsContract.deleteDocument(getContext().getContentResolver(), destination);
            } catch (Exception ignored) {
            }
        }
        output = null;
        destination = null;
        token = null;
        writtenBytes = 0;
        expectedBytes = 0;
    }

    @Override
    protected synchronized void handleOnDestroy() {
        discardPartial();
        super.handleOnDestroy();
    }
}
