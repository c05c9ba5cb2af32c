/*
 * Searches frame and track pairs backwards for the latest IDR frame whose local time is strictly
 * before timeMicros. It returns that frame's index, or null when no frame matches.
 */
package com.valvovik.sye.syeClient.video

import com.valvovik.sye.syeClient.generated.VideoFrame

internal fun List<Pair<VideoFrame, ISyeVideoTrack>>.getIndexOfLastIDRFrameBeforeTime(timeMicros: Long): Int? {
    val index =
        (size).let {
            // The iterator starts past the end, so previous() walks from the last element down to
            // index 0.
            val iterator = this.listIterator(size)
            var foundIndex = -1
            while (iterator.hasPrevious()) {
                val frameAndTrackPair = iterator.previous()
                if (frameAndTrackPair.first.localTimeMicros < timeMicros && frameAndTrackPair.first.isIDRFrame) {
                    // After previous(), nextIndex() is the index of the element just returned. For
                    // example, in a list of 5, stopping on the second-to-last element gives 3.
                    foundIndex = iterator.nextIndex()
                    break
                }
            }
            foundIndex
        }

    // Since -1 marks that no frame qualified, which includes an empty list, it is turned into
    // null.
    if (index >= 0)
        return index

    return null
}
