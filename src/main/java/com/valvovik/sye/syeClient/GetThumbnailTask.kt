/*
 * Task looking up a thumbnail near a UTC time within a tolerance, passing the search predicate's
 * value to the native call, which returns JSON plus byte arrays.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.generated.ImageFrame
import com.valvovik.sye.syeClient.generated.enums.SearchPredicate
import com.valvovik.sye.syeClient.internal.DatafulJsonString
import com.valvovik.sye.syeClient.timeshift.ISyeThumbnail
import com.valvovik.sye.syeClient.timeshift.ThumbnailImpl

class GetThumbnailTask(
    private val syePlayer: SyePlayerImpl,
    private val utcTimeMillis: Long,
    private val toleranceMillis: Int,
    private val searchPredicate: SearchPredicate,
    name: String
) : ValueTask<ISyeThumbnail?>(name) {

    override fun execute(): ISyeThumbnail? {
        val thumbnail: DatafulJsonString = syePlayer.nativeSyePlayer!!.run { getThumbnail(nativeRef, utcTimeMillis, toleranceMillis, searchPredicate.value) }
        // ImageFrame.fromJson combines the JSON and byte arrays; if it yields null, the elvis
        // return exits with null before ThumbnailImpl is built.
        return ThumbnailImpl(ImageFrame.fromJson(thumbnail.jsonString, thumbnail.byteArrays) ?: return null)
    }


}
