/*
 * Sums byte sizes and an optional event count over windows of at least the configured duration,
 * timed by caller-supplied millisecond timestamps. Each add call accumulates; once the time since
 * the window start reaches the duration, the totals are scaled to exactly one duration and stored
 * as the previous values, and the running sums restart. Getters return those stored values, and
 * clear returns everything to its initial state.
 */
package rtmp;

import java.util.concurrent.TimeUnit;

public final class BitrateCalculator
{
    private final long _compoundDurationMs;
    private final long _compoundDurationNs;
    private long _count = 0L;
    private long _sumB = 0L;
    private long _prevTimestampMs = 0L;
    private long _prevCount = 0L;
    private long _prevBitrateB = 0L;

    public BitrateCalculator(
        final long compoundDurationMs)
    {
        if (compoundDurationMs <= 0)
        {
            throw new RuntimeException("Compound duration must be > 0");
        }

        _compoundDurationMs = compoundDurationMs;
        _compoundDurationNs = compoundDurationMs * 1000000L;
    }

    /**
     * Add data
     *
     * @param sizeB            byte count.
     * @param timestampInMs    current timestamp in MILLI seconds
     * @param incrementCounter indicates you to increment counter.
     * @return true if interval switched.
     */
    public boolean add(final int sizeB,
        final long timestampInMs, final boolean incrementCounter)
    {
        _sumB += sizeB;

        if (incrementCounter)
        {
            ++_count;
        }

        // A previous timestamp of zero or less means no window has started, so this call only
        // records the start; its bytes still count toward the first window.
        if (_prevTimestampMs <= 0)
        {
            _prevTimestampMs = timestampInMs;
        }
        else
        {
            final long deltaTsInMs = (timestampInMs - _prevTimestampMs);

            if (deltaTsInMs >= _compoundDurationMs)
            {
                // Scale the accumulated values to exactly one compound duration
                final double durRatio = (double) _compoundDurationMs / deltaTsInMs;
                // Example: with a 1000 ms duration, a 1250 ms delta and 5000 summed bytes, the
                // ratio is 0.8 and 4000 is stored.
                _prevCount = (long) (_count * durRatio);
                _prevBitrateB = (long) (_sumB * durRatio);

                // Only the running sums are cleared here, so the values just stored survive.
                reset();
                // The next window starts at this timestamp, so any overshoot past the duration is
                // dropped rather than carried over.
                _prevTimestampMs = timestampInMs;
                return true;
            }
        }
        return false;
    }

    public void reset()
    {
        _sumB = 0L;
        _count = 0L;
    }

    /**
     * Clear all data
     */
    public void clear()
    {
        reset();
        _prevBitrateB = 0L;
        _prevCount = 0L;
        _prevTimestampMs = 0L;
    }

    /**
     * Get last calculated bit rate value
     */
    public long prevBitrateInBytes()
    {
        return _prevBitrateB;
    }

    public long prevCount()
    {
        return _prevCount;
    }

    public long compoundDuration(final TimeUnit timeUnit)
    {
        return timeUnit.convert(_compoundDurationMs, TimeUnit.MILLISECONDS);
    }

    public long compoundDurationInMs()
    {
        return _compoundDurationMs;
    }

    public long compoundDurationInNs()
    {
        return _compoundDurationNs;
    }
}
