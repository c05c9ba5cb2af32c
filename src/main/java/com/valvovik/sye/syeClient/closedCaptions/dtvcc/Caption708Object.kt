/*
 * Parses a JSON array of CEA-708 service objects into a tree of services, windows, rows and styled
 * tokens, each level built by its constructor from the matching JSON node. Construction goes
 * top-down: the outer init makes one Cea708Service per array element, and that service builds its
 * SafeArea and Windows, which build Rows, which build Token708s. A missing key or wrong type makes
 * an org.json get call throw JSONException and aborts the whole parse. Display time and immediacy
 * come from the first service only, and the caption content lives in services rather than in the
 * ClosedCaption line list.
 */
package com.valvovik.sye.syeClient.closedCaptions.dtvcc

import com.valvovik.sye.syeClient.logging.Logger
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.Caption608Element
import com.valvovik.sye.syeClient.closedCaptions.ClosedCaption
import com.valvovik.sye.syeClient.generated.enums.cEA708.EdgeStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.FontStyle
import com.valvovik.sye.syeClient.generated.enums.cEA708.Justification
import com.valvovik.sye.syeClient.generated.enums.cEA708.Opacity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements ClosedCaption as CCType.DTVCC; the services list is public and mutable, so callers
 * read caption content from it directly.
 */
internal class Caption708Object(jsonStr: String) : ClosedCaption {
    private val tag = "SyeClosedCaption708Object"
    private val logger = Logger.create()
    // Never filled: 708 caption data is kept in services instead
    private val tokens = arrayListOf<Caption608Element>()
    val services = arrayListOf<Cea708Service>()

    init {
        val array = JSONArray(jsonStr)
        for (i in 0 until array.length()) {
            // Every array element must be a JSON object, since this cast throws ClassCastException
            // otherwise.
            val obj = array.get(i) as JSONObject
            services.add(Cea708Service(obj))
        }
    }

    /**
     * Uses only the first service's localDisplayTime, so the input array must hold at least one
     * service; with an empty array services[0] throws IndexOutOfBoundsException.
     */
    override fun getTimeMicros(): Long {
        return services[0].localDisplayTime
    }

    override fun getCcType(): CCType {
        return CCType.DTVCC
    }

    override fun getLines(): List<Caption608Element> {
        return tokens
    }

    /**
     * True when the first service has no windows, e.g. a service with "windows": []; the windows
     * of later services are not checked.
     */
    override fun isImmediate(): Boolean {
        return services[0].windows.isEmpty()
    }

    /**
     * Built per service object; baseHeight, baseWidth and localDisplayTime are copied straight
     * from the JSON, while safeArea and service are read but kept private.
     */
    class Cea708Service(obj: JSONObject) {
        private val tag = "CEA708Data"
        private val logger = Logger.create()

        val windows = arrayListOf<Window>()
        var baseHeight: Int = 0
        var baseWidth: Int = 0
        val localDisplayTime: Long
        private val safeArea: SafeArea
        private val service: Int

        init {
            baseHeight = obj.getInt("baseHeight")
            baseWidth = obj.getInt("baseWidth")
            localDisplayTime = obj.getLong("localDisplayTime")
            val safeAreaObject = obj.getJSONObject("safeArea")
            safeArea = SafeArea(safeAreaObject)
            service = obj.getInt("service")

            val windowsArray = obj.getJSONArray("windows")
            for (i in 0 until windowsArray.length()) {
                val o = windowsArray.get(i) as JSONObject
                windows.add(Window(o))
            }
        }

        /**
         * Maps the short keys w, h, x and y to width, height, offsetX and offsetY; used both for a
         * service's safe area and for each window's area.
         */
        class SafeArea(obj: JSONObject) {
            var width: Int
            var height: Int
            var offsetX: Int
            var offsetY: Int

            init {
                width = obj.getInt("w")
                height = obj.getInt("h")
                offsetX = obj.getInt("x")
                offsetY = obj.getInt("y")
            }
        }

        /**
         * Reads the window's area, geometry and style fields, then builds one Row per inner array
         * of "rows"; rowCount comes from "ch" and columnCount from "cw".
         */
        class Window(obj: JSONObject) {
            val rows = mutableListOf<Row>()
            var area: SafeArea
            private var anchorX: Int
            private var anchorY: Int
            var borderColor: Int
            var borderStyle: EdgeStyle
            var rowCount: Int
            var columnCount: Int
            var fillColor: Int
            var fillOpacity: Opacity
            var fontHeight: Int
            var justification: Justification

            init {
                val areaObject = obj.getJSONObject("area")
                this.area = SafeArea(areaObject)

                anchorX = obj.getInt("ax")
                anchorY = obj.getInt("ay")
                borderColor = obj.getInt("borderColor")
                borderStyle = EdgeStyle.fromValue(obj.getInt("borderStyle"))
                rowCount = obj.getInt("ch")
                columnCount = obj.getInt("cw")
                fillColor = obj.getInt("fillColor")
                fillOpacity = Opacity.fromValue(obj.getInt("fillOpacity"))
                fontHeight = obj.getInt("fontHeight")
                justification = Justification.fromValue(obj.getInt("justification"))

                val rowsArray = obj.getJSONArray("rows")

                for (i in 0 until rowsArray.length()) {
                    // "rows" is an array of arrays, where each inner array lists one row's token
                    // objects; for example, [[t1,t2],[t3]] yields two rows holding 2 and 1 tokens.
                    val rowArray = rowsArray.getJSONArray(i)
                    val row = Row(rowArray)
                    rows.add(row)
                }
            }
        }

        class Row(arr: JSONArray) {
            val tokens = ArrayList<Token708>()

            init {
                for (i in 0 until arr.length()) {
                    val jsonObject = arr.getJSONObject(i)
                    tokens.add(Token708(jsonObject))
                }
            }
        }

        /**
         * One styled text span; position and end come from "pos" and "end", text comes from
         * "rowSubString", and the opacity and style ints go through the enums' fromValue.
         */
        class Token708(obj: JSONObject) {
            var bgColor: Int
            var bgOpacity: Opacity
            var end: Int
            var fontStyle: FontStyle
            var position: Int
            var text: String
            var textColor: Int
            var textEdgeColor: Int
            var textEdgeStyle: EdgeStyle
            var textItalics: Boolean
            var textOpacity: Opacity
            var textUnderline: Boolean

            init {
                bgColor = obj.getInt("bgColor")
                bgOpacity = Opacity.fromValue(obj.getInt("bgOpacity"))
                end = obj.getInt("end")
                fontStyle = FontStyle.fromValue(obj.getInt("fontStyle"))
                position = obj.getInt("pos")
                text = obj.getString("rowSubString")
                textColor = obj.getInt("textColor")
                textEdgeColor = obj.getInt("textEdgeColor")
                textEdgeStyle = EdgeStyle.fromValue(obj.getInt("textEdgeStyle"))
                textItalics = obj.getBoolean("textItalics")
                textOpacity = Opacity.fromValue(obj.getInt("textOpacity"))
                textUnderline = obj.getBoolean("textUnderline")
            }
        }
    }
}
