/*
 * Classifies a name or path as audio by the text after its last dot, lowercased, looked up in a
 * fixed extension set; a path is first cut to its last slash-separated segment.
 */
package com.example.medium;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells audio files apart by their extension, any case: the audio formats that Android's
 * MediaPlayer plays.
 */
public class MediaFile {
  private static final Set<String> AUDIO_TYPES = new HashSet<>(Arrays.asList(
          "3gp", "aac", "amr", "awb", "flac", "imy", "m4a", "mid", "midi", "mka", "mp3", "mxmf",
          "oga", "ogg", "opus", "ota", "rtttl", "rtx", "wav", "xmf"));

  public static boolean isAudioNameType(String name) {
    if (name == null) return false;
    // A name with no dot, such as "mp3", gives -1 and so false, while "beep.WAV" yields "wav" and
    // matches.
    int dot = name.lastIndexOf('.');
    return dot >= 0 && AUDIO_TYPES.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
  }

  public static boolean isAudioPathType(String path) {
    return path != null && isAudioNameType(path.substring(path.lastIndexOf('/') + 1));
  }
}
