package com.obmevan.share.xuggler_commons;

import com.obmevan.share.media.commons.PrimitiveStruct.Chunk;

import java.util.Collections;
import java.util.List;

/**
 * One batch of media for a processor: PCM audio chunks (in their format) and video frames
 * (TYPE_INT_RGB pixels), each stamped with its elapsed time in nanoseconds.
 */
public final class Packets {
    public final List<Chunk.ByteArr.WithAudioMetadata> audio;
    public final List<Chunk.IntArr.AsBuffImg> video;

    /** A null list stands for none. */
    public Packets(List<Chunk.ByteArr.WithAudioMetadata> $audio, List<Chunk.IntArr.AsBuffImg> $video) {
        audio = $audio == null ? Collections.<Chunk.ByteArr.WithAudioMetadata>emptyList() : $audio;
        video = $video == null ? Collections.<Chunk.IntArr.AsBuffImg>emptyList() : $video;
    }
}
