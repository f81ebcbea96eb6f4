/*
 * Records one VAST error code reported by an adapter together with an absolute timestamp in
 * milliseconds. equals and hashCode use all three fields, so the HashSet in AdZoneLoaderTask keeps
 * identical reports once; the fields must not change while an instance is in such a set.
 */
package com.peltabex.mediation.ads.loading;

public class TimestampedVastError
{
    public long timestamp;
    public int adapterId;
    public int vastError;

    public TimestampedVastError(int adapterId, int vastError, long timestamp)
    {
        this.adapterId = adapterId;
        this.vastError = vastError;
        this.timestamp = timestamp;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimestampedVastError that = (TimestampedVastError) o;

        return adapterId == that.adapterId
                && vastError == that.vastError
                && timestamp == that.timestamp;
    }

    @Override
    public int hashCode()
    {
        int result = adapterId;
        result = 31 * result + vastError;
        // Folds the long timestamp into an int by XORing its high and low 32 bits, the same
        // formula as Long.hashCode.
        result = 31 * result + (int) (timestamp ^ (timestamp >>> 32));
        return result;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("TimestampedVastError{");
        sb.append("adapterId=").append(adapterId);
        sb.append(", vastError=").append(vastError);
        sb.append(", timestamp=").append(timestamp);
        sb.append('}');
        return sb.toString();
    }
}
