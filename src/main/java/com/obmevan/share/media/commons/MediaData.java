package com.obmevan.share.media.commons;

import javax.sound.sampled.AudioFormat;

/**
 * Helpers over media formats.
 */
public final class MediaData {
    private MediaData() {}

    public static final class Utils {
        private Utils() {}

        public static final class Audio {
            private Audio() {}

            /**
             * The same encoding, sample size and byte order at another sample rate and channel
             * count; the frame size follows the channel count.
             */
            public static AudioFormat update(AudioFormat $format, int $sampleRate, int $numbChannels) {
                int bytesPerSample = ($format.getSampleSizeInBits() + 7) / 8;
                return new AudioFormat(
                    $format.getEncoding(),
                    $sampleRate,
                    $format.getSampleSizeInBits(),
                    $numbChannels,
                    bytesPerSample * $numbChannels,
                    $sampleRate,
                    $format.isBigEndian());
            }
        }
    }
}
