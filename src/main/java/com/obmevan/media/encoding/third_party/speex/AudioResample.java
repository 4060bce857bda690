/*
 * Holds the sample rates and channel choices offered for Speex resampling, and filters them
 * against a requested minimum. The channel list pairs each count with a label. It is split into a
 * list of counts and a list of labels. Each filter walks its list in order and keeps the entries
 * for which the comparator, called with the requested value first, returns zero or less. The GtEq
 * helpers therefore return the entries at or above the request.
 */
package com.obmevan.media.encoding.third_party.speex;

import com.obmevan.share.utils.data_structures.Tuple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public interface AudioResample {
    static final class Capabilities {
        private Capabilities() {}
        public static int[] SAMPLE_RATES = new int[]{
                8000,
                22050,
                44100,
                48000
        };
        /**
         * Filled by an instance initializer of an anonymous ArrayList subclass, then wrapped
         * read-only. Static fields initialize in source order, so this list already exists when
         * the two lists below copy from it.
         */
        public static List<Tuple.TwoTuple<Integer, String>> CHANNELS = Collections.unmodifiableList(new ArrayList<Tuple.TwoTuple<Integer,String>>() {{
            add(Tuple.TwoTuple.make(1, "Mono"));
            add(Tuple.TwoTuple.make(2, "Stereo"));
        }});
        public static List<Integer> CHANNEL_INTS = Collections.unmodifiableList(new ArrayList<Integer>() {{
            for(Tuple.TwoTuple<Integer, String> channel: CHANNELS) {
                add(channel.first());
            }
        }});
        public static List<String> CHANNEL_DESCRIPTORS = Collections.unmodifiableList(new ArrayList<String>() {{
            for(Tuple.TwoTuple<Integer, String> channel: CHANNELS) {
                add(channel.second());
            }
        }});

        public static class GtEqIntComparator implements Comparator<Integer> {
            @Override public int compare(Integer o1, Integer o2) {
                // Orders by subtraction, so a result of zero or less means the first argument is
                // at most the second.
                return o1 - o2;
            }
        }

        public static List<Integer> gtOrEqSampleRate(int $sampleRate) {
            return filterSampleRate($sampleRate, new GtEqIntComparator());
        }

        public static List<Integer> filterSampleRate(int $sampleRate, Comparator<Integer> $comparator) {
            List<Integer> rates = new ArrayList<Integer>();
            for(Integer rate: SAMPLE_RATES) {
                // Keeps the rate when the request is at or below it. gtOrEqSampleRate(22050)
                // yields 22050, 44100 and 48000, and a request above 48000 yields an empty list.
                if($comparator.compare($sampleRate, rate) <= 0) {
                    rates.add(rate);
                }
            }

            return rates;
        }

        public static List<Tuple.TwoTuple<Integer, String>> gtOrEqChannel(int $numbChannels) {
            return filterChannel($numbChannels, new GtEqIntComparator());
        }

        public static List<Tuple.TwoTuple<Integer, String>> filterChannel(
            int $numbChannels,
            Comparator<Integer> $comparator
        ) {
            List<Tuple.TwoTuple<Integer, String>> channels = new ArrayList<Tuple.TwoTuple<Integer, String>>();
            for(Tuple.TwoTuple<Integer, String> channel: CHANNELS) {
                // Example: a request of 2 keeps only the stereo pair, while 1 or less keeps both
                // pairs in list order.
                if($comparator.compare($numbChannels, channel.first()) <= 0) {
                    channels.add(channel);
                }
            }

            return channels;
        }

        public static List<Integer> gtOrEqChannelOnlyInteger(int $numbChannels) {
            return filterChannelOnlyInteger($numbChannels, new GtEqIntComparator());
        }

        public static List<Integer> filterChannelOnlyInteger(
            int $numbChannels,
            Comparator<Integer> $comparator
        ) {
            List<Integer> channels = new ArrayList<Integer>();
            for(Tuple.TwoTuple<Integer, String> channel: CHANNELS) {
                if($comparator.compare($numbChannels, channel.first()) <= 0) {
                    channels.add(channel.first());
                }
            }

            return channels;
        }
    }
}
