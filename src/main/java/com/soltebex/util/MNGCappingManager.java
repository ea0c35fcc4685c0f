package com.soltebex.util;

import com.soltebex.SolteBexFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * This is a utility class to check and change the capping of a placement
 *
 */
public class MNGCappingManager {

    private static final String TAG = MNGCappingManager.class.getSimpleName();

    // Max capping of a placement without capping
    private static final int DEFAULT_CAPP_VALUE = -1;

    /**
     * The map belongs to this instance, so separate managers keep separate capping state.
     */
    private HashMap<String, Capping> mMNGCappingMap;

    /**
     * @return instance of the capping map
     */
    private HashMap<String, Capping> getInstance() {
        // The map is created on first use; before any setMaxCapping call, every lookup misses.
        if (mMNGCappingMap == null) {
            mMNGCappingMap = new HashMap<String, Capping>();
        }

        return mMNGCappingMap;
    }

    /**
     * @param placmentId, placment Id
     * @return Max capping corresponding to the current placement, -1 if none
     */
    public int getMaxCapping(String placmentId) {
        Capping capping = getInstance().get(placmentId);
        if (capping != null) {
            return capping.getMaxCapping();
        }
        return DEFAULT_CAPP_VALUE;
    }

    /**
     * @param placmentId, placment Id
     * @return Current capping index corresponding to the current placement
     */
    public int getCurrentCappingIndex(String placmentId) {
        Capping capping = getInstance().get(placmentId);
        if (capping != null) {
            return capping.getCurrentCappingIndex();
        }
        // A placement with no entry reports a current index of 1.
        return 1;
    }

    /**
     * This method decreases the current capping index
     * @param placmentId, placment Id
     */
    public void decreaseCurrentCappingIndex(String placmentId) {
        Capping capping = getInstance().get(placmentId);
        if (capping != null) {
            // There is no lower bound here, so the index can go negative; MNGEvent reports a
            // negative index as 0.
            capping.setCurrentCappingIndex(capping.getCurrentCappingIndex() - 1);
        }
    }

    /**
     * @param placmentId, placment Id
     * @param currentCapping, current capping
     */
    public void setCurrentCappingIndex(String placmentId, int currentCapping) {
        // Only setMaxCapping creates entries. For an unknown placement this call does nothing.
        Capping capping = getInstance().get(placmentId);
        if (capping != null) {
            capping.setCurrentCappingIndex(currentCapping);
        }
    }

    /**
     * @param placmentId, placment Id
     * @param maxCapping,
     * @param cappingShift,
     */
    public void setMaxCapping(String placmentId, int maxCapping, int cappingShift) {

        Capping capping = getInstance().get(placmentId);

        // An existing entry keeps its current index and lock holder; only the maximum changes.
        if (capping != null) {
            capping.setMaxCapping(maxCapping);
        } else {
            // A new entry starts at index 0 when the shift is 0, and at 1 for any other shift,
            // such as 3.
            capping = new Capping(maxCapping, cappingShift == 0 ? 0 : 1);
            // getInstance ran above, so the map is non-null here.
            mMNGCappingMap.put(placmentId, capping);
        }
    }

    /**
     * @param placmentId, placment Id
     * @param mngAd, ad factory asking for the placement
     */
    public boolean isLock(String placmentId, SolteBexFactory mngAd) {
        Capping capping = getInstance().get(placmentId);

        if (capping == null)
            return false;

        // A negative maximum, such as the default -1, never locks the placement.
        if (capping.getMaxCapping() < 0) {
            // unlimited capping
            return false;
        } else {
            // Any exception in this check is logged, and the placement then counts as unlocked.
            try {
                // Once the holding factory has been garbage collected, the lock is released.
                if (capping.getmMNGAdWeakReference().get() == null)
                    return false;

                // The placement is locked only when a different factory holds it and is busy, so a
                // factory never locks itself out.
                if (mngAd.equals(capping.getmMNGAdWeakReference().get()) == false && capping.getmMNGAdWeakReference().get().isBusy()) {
                    // another Ad for the same placment is busy
                    return true;
                }
            }catch (Exception e) {
                MNGDebugLog.w(TAG, e.toString());
            }

        }

        return false;
    }

    /**
     * @param placmentId, placment Id
     * @param solteBex, ad factory locking the placement
     */
    public void Lock(String placmentId, SolteBexFactory solteBex) {
        Capping capping = getInstance().get(placmentId);
        if (capping != null) {
            // The weak reference lets the holder be collected. A new call replaces the previous
            // holder, and an unknown placement is ignored.
            capping.setmMNGAdWeakReference(new WeakReference<SolteBexFactory>(solteBex));
        }
    }

    /**
     * Capping state of a placement
     */
    private class Capping {

        private WeakReference<SolteBexFactory> mMNGAdWeakReference;

        /**
         * The constructor always overwrites this initial value.
         */
        private int mMaxCapping = DEFAULT_CAPP_VALUE;
        private int mCurrentCappingIndex;

        public Capping(int capping, int currentCappingIndex) {
            this.mMaxCapping = capping;
            this.mCurrentCappingIndex= currentCappingIndex;
        }

        public int getMaxCapping() {
            return mMaxCapping;
        }

        public void setMaxCapping(int capping) {
            this.mMaxCapping = capping;
        }

        public int getCurrentCappingIndex() {
            return mCurrentCappingIndex;
        }

        public void setCurrentCappingIndex(int currentCappingIndex) {
            this.mCurrentCappingIndex = currentCappingIndex;
        }

        public WeakReference<SolteBexFactory> getmMNGAdWeakReference() {
            return mMNGAdWeakReference;
        }

        public void setmMNGAdWeakReference(WeakReference<SolteBexFactory> mMNGAdWeakReference) {
            this.mMNGAdWeakReference = mMNGAdWeakReference;
        }
    }
}
