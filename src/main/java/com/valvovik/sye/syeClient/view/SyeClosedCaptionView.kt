/*
 * Paints the latest closed captions over the video. render stores a caption object and posts an
 * invalidate; onDraw then paints it with the NTSC or DTVCC painter, chosen by caption type.
 * clearText drops the stored captions. render, clearText and onDraw all lock on the view itself,
 * so a caption swap cannot happen in the middle of a draw.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.CaptionPainter
import com.valvovik.sye.syeClient.closedCaptions.ClosedCaption
import com.valvovik.sye.syeClient.closedCaptions.ClosedCaptionRenderer
import com.valvovik.sye.syeClient.closedCaptions.ntsc.SyeClosedCaption608Painter
import com.valvovik.sye.syeClient.closedCaptions.dtvcc.Caption708Object
import com.valvovik.sye.syeClient.closedCaptions.dtvcc.FontTypefaces

open class SyeClosedCaptionView : View, ClosedCaptionRenderer
{
	private val logTag = SyeClosedCaptionView::class.java.simpleName

	private lateinit var painter608: CaptionPainter
	private lateinit var painter708: CaptionPainter
	private var currentCaptions: ClosedCaption? = null

	constructor(context: Context)
		: this(context, null)
	{
		initPainters()
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
	{
		initPainters()
	}

	private fun initPainters() {
		painter608 = SyeClosedCaption608Painter(this)
		painter708 = FontTypefaces(this)
		// Makes sure onDraw is called for this view.
		this.setWillNotDraw(false)
	}

	@Synchronized
	override fun clearText() {
		currentCaptions = null
		postInvalidate()
	}

	override fun onDraw(canvas: Canvas) {
		synchronized(this) {
			//draw the most recently received captions, if any
			if (currentCaptions != null) {
				// NTSC captions are painted line by line, in the order getLines returns them.
				if (currentCaptions!!.getCcType() == CCType.NTSCC) {
					for (l in currentCaptions!!.getLines()) {
						painter608.paint(l, canvas)
					}
				} else if (currentCaptions!!.getCcType() == CCType.DTVCC && videoClientView != null) {

					val captions = currentCaptions as Caption708Object
					for (service in captions.services) {
						// services laid out for another video size are skipped, unless they have no base width
						if (service.baseHeight != videoClientView!!.height || service.baseWidth != videoClientView!!.width)
							if(service.baseWidth != 0)
								continue

						(painter708 as FontTypefaces).draw (service.windows, canvas)
					}

				}
			}

		}
	}

	@Synchronized
	override fun render(syeCCObject: ClosedCaption) {
		if (syeCCObject.getCcType() == CCType.NTSCC || syeCCObject.getCcType() == CCType.DTVCC) {
			// An immediate caption is not kept, so it clears what is shown. Objects of any other
			// type are ignored and leave the current captions in place.
			currentCaptions = if(!syeCCObject.isImmediate()) syeCCObject else null
			postInvalidate()
		}

	}

	// DTVCC captions are not drawn while this is null.
	private var videoClientView: View? = null

	fun setVideoClientView(v: View) {
		videoClientView = v
	}

}
