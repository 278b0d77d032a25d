/*
 * Parses a SHOUTcast status page into listener counts, bitrate and song title, falling back to one
 * shared empty instance whenever the page lacks a full, numeric status line.
 */
package com.mivorio.dev546104.app960961;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a SHOUTcast server's status page says about its stream. The screens compare a result with
 * {@link #empty()} by reference, so "no info" is always that one shared instance.
 */
final class ShoutcastInfo {
    /**
     * Every count is zero and the title is empty, so getSongTitle stays non-null even when there
     * is no info.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    // The status line sits in the page's body; the head may hold other markup.
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    final int currentListeners;
    // Non-zero while the source is connected (online).
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    // In kbit/s.
    final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the stream announces no title.
     */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses a SHOUTcast v1 {@code /7.html} page, whose body is one line
     * "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE". The title comes last and may itself hold
     * commas, so only the first six commas split. A page without that line gives {@link #empty()}.
     */
    static ShoutcastInfo parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return EMPTY;
        }
        // The greedy group runs from the first <body> to the last </body>. The limit of 7 keeps
        // commas inside the title: 12,1,40,500,9,128,Song, Part 2 gives fields[6] = Song, Part 2,
        // while a body such as It works! gives one field and so EMPTY.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        try {
            // Each number is trimmed, so " 1" parses, but the title keeps its own spacing; a field
            // that is not an int, such as 128k, turns the whole page into EMPTY.
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }
}
