package com.valvovik.sye.syeClient.util

import org.json.JSONArray

internal class JsonStringList {

    companion object {
        /**
         * Parse a json array of strings
         * @param json usually something like "["abc","def"]"
         * @param container where to put the resulting strings (usually ArrayList<String>())
         * @return a reference to container (for chaining)
         */
        @JvmStatic
        fun <T : MutableCollection<String>> parseStringArray(json: String, container : T) : T
        {
            // Malformed JSON throws JSONException here. Kotlin callers are not forced to catch it.
            val result = JSONArray(json)

            // An empty array leaves container unchanged. If an element fails, the strings added
            // before it stay in container.
            for (i in 0 until result.length())
            {
                container.add(result.getString(i))
            }
            return container
        }
    }

}
