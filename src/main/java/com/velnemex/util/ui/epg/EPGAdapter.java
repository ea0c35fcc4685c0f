package com.velnemex.util.ui.epg;

import android.annotation.SuppressLint;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;
import java.util.List;

/**
 * Implementation of data class for {@link EPGView}
 */
public abstract class EPGAdapter {

    /**
     * Internal data used by {@link EPGView}.
     */
    public static class ProgramInfo {
        /** Channel Index */
        public int channel;
        /** Start Time in second */
        public long start;
        /** Duration in second */
        public long duration;
        /** True when this block holds no program */
        public boolean isEmpty;

        @SuppressLint("DefaultLocale")
        @Override
        public int hashCode() {
            // Built from the same four fields that equals compares, so equal blocks always hash
            // alike. For example, channel 2, start 3600, duration 1800 and not empty gives "2 3600
            // 1800 false".
            String hash = String.format("%d %d %d %b", channel, start, duration, isEmpty);
            return hash.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // instanceof is false for null, so a null argument returns false without a cast.
            if (!(o instanceof ProgramInfo)) return false;
            ProgramInfo pi = (ProgramInfo) o;
            return
                    this.channel == pi.channel &&
                            this.start == pi.start &&
                            this.duration == pi.duration &&
                            this.isEmpty == pi.isEmpty
                    ;
        }

        @Override
        public String toString() {
            // start and duration are in seconds, but Date takes milliseconds, hence the *1000 in
            // long arithmetic. The duration is shown in whole minutes, so 5400 s prints as 90 min
            // and 59 s prints as 0 min.
            return "{" +
                    "Channel: " + channel +
                    ", start:" + new Date(start * 1000) +
                    ", end:" + new Date((start + duration) * 1000) +
                    ", duration:" + (duration / 60) + " min" +
                    ", empty:" + isEmpty +
                    '}';
        }
    }

    /**
     * Holds the observers that EPGView registers. Every notify call below is forwarded to all of
     * them.
     */
    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    /**
     * Register a set of observers in {@link EPGView}
     * <p>
     * Not to be used by clients of the {@link EPGView}.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    /**
     * Unregister a set of observers in {@link EPGView}
     * <p>
     * Not to be used by clients of the {@link EPGView}.
     */
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Notifies the attached observers that the underlying data has been changed
     * and any View reflecting the data set should refresh itself.
     */
    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    /**
     * Notifies the attached observers that the underlying data is no longer valid
     * or available. Once invoked this adapter is no longer valid and should
     * not report further data set changes.
     */
    public void notifyDataSetInvalidated() {
        // After this call the adapter should not report further changes through
        // notifyDataSetChanged.
        mDataSetObservable.notifyInvalidated();
    }

    /**
     * @return {@link ProgramInfo} list for given channel index.
     */
    public abstract List<ProgramInfo> getProgramInfoList(int channelIndex, long epgStart, long epgEndTime);

    /**
     * @return duration of this {@link EPGView} in seconds.
     */
    public abstract long getDuration();

    /**
     * @return start time of this {@link EPGView}.
     */
    public abstract long getStart();

    /**
     * @return channel index size
     */
    public abstract int getChannelCount();

    /**
     * @return Number of seconds shown by one dp.
     */
    public abstract float getSecForOneDip();

    /**
     * @return placeholder View for the given position.
     */
    public abstract View getWaitView(int position, View convertView, ViewGroup parent);

    /**
     * @param convertView if null, constructing or inflate a view. if not null, reuse it
     * @return View for {@link ProgramInfo}. You could also use {@link ProgramInfo#isEmpty} to determine
     * if {@link ProgramInfo} is a empty block.
     */
    public abstract View getView(ProgramInfo info, View convertView, ViewGroup parent);

    /**
     * Channel View size in dp.
     *
     * @return Channel View size in dp
     */
    public abstract int getChannelSize(int channelIndex);

}
