/*
 * Validates export requests: it chooses the MIME type from the filename extension, builds a
 * sanitized picker title and bounds the total size.
 */
package com.melvivo.tts;

import java.util.Locale;

final class AudioExportPolicy {
    private AudioExportPolicy() {}

    /**
     * The 128 MiB total (134217728) still fits in an int.
     */
    static final int MAX_BYTES = 128 * 1024 * 1024;
    static final int CHUNK_BYTES = 256 * 1024;

    static String mimeType(String filename) {
        if (filename == null) throw new IllegalArgumentException("Choose an MP3 or AAC filename.");
        var lowercase = filename.toLowerCase(Locale.ROOT);
        if (lowercase.endsWith(".mp3")) return "audio/mpeg";
        if (lowercase.endsWith(".aac")) return "audio/aac";
        throw new IllegalArgumentException("Only MP3 and AAC audio can be exported.");
    }

    static String safeFilename(String filename) {
        // Called only so it throws for a null name or a non-MP3/AAC extension; after it passes,
        // the last four characters are the extension.
        mimeType(filename);
        final var extension = filename.substring(filename.length() - 4).toLowerCase(Locale.ROOT);
        // Disallowed characters become underscores, then leading dots and spaces go:
        // ../my:song.MP3 gives _my_song.mp3.
        var stem = filename.substring(0, filename.length() - 4)
            .replaceAll("[^\\p{L}\\p{M}\\p{N} ._-]", "_")
            .replaceFirst("^[. ]+", "")
            .trim();
        if (stem.isEmpty()) stem = "AllDoc-audio";
        final var maxCodePoints = 96;
        // Cuts by code points so a surrogate pair is never split.
        if (stem.codePointCount(0, stem.length()) > maxCodePoints) {
            stem = stem.substring(0, stem.offsetByCodePoints(0, maxCodePoints));
        }
        return stem + extension;
    }

    static boolean validSize(int bytes) {
        return bytes > 0 && bytes <= MAX_BYTES;
    }
}
