package com.obmevan.share.media.commons;

import javax.sound.sampled.AudioFormat;

/**
 * Plain holders of media data: arrays with their used length and a timestamp.
 */
public final class PrimitiveStruct {
    private PrimitiveStruct() {}

    public static final class Chunk {
        private Chunk() {}

        /** Bytes, of which the first length are used, stamped with elapsedNs. */
        public static class ByteArr {
            public byte[] data;
            public int length;
            public long elapsedNs;

            public ByteArr() {}

            public ByteArr(byte[] $data, int $length, long $elapsedNs) {
                data = $data;
                length = $length;
                elapsedNs = $elapsedNs;
            }

            /** Audio samples in the given format. */
            public static class WithAudioMetadata extends ByteArr {
                public AudioFormat fmt;

                public WithAudioMetadata() {}

                public WithAudioMetadata(byte[] $data, int $length, long $elapsedNs, AudioFormat $fmt) {
                    super($data, $length, $elapsedNs);
                    fmt = $fmt;
                }
            }
        }

        /** Ints, of which the first length are used, stamped with elapsedNs. */
        public static class IntArr {
            public int[] data;
            public int length;
            public long elapsedNs;

            public IntArr(int[] $data, int $length, long $elapsedNs) {
                data = $data;
                length = $length;
                elapsedNs = $elapsedNs;
            }

            /** Pixels of a BufferedImage of type imgType. */
            public static class AsBuffImg extends IntArr {
                public int imgType;

                public AsBuffImg(int[] $data, int $length, long $elapsedNs, int $imgType) {
                    super($data, $length, $elapsedNs);
                    imgType = $imgType;
                }

                /** A new holder of the same pixels, length, timestamp and type. */
                public AsBuffImg(AsBuffImg $other) {
                    this($other.data, $other.length, $other.elapsedNs, $other.imgType);
                }
            }
        }
    }
}
