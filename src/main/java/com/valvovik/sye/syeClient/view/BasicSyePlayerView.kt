/*
 * Hosts a video view, a closed-caption overlay and a stall spinner, all inflated from one layout,
 * and connects them to a player. Each constructor inflates the layout and then makes the
 * SurfaceView the active video view, hiding the TextureView; setTextureView swaps that choice.
 * attachTo and detachFrom register the spinner as a listener and hand the player the caption view
 * and whichever video view is active, so that choice should not change between the two calls.
 * onLayout keeps the caption overlay over the video.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.widget.RelativeLayout

import com.valvovik.sye.syeClient.ISyePlayer
import com.valvovik.sye.syeClient.R

class BasicSyePlayerView : RelativeLayout, ISyePlayerView{
	constructor(context: Context) : super(context) {
		View.inflate(context, R.layout.view_basic_sye_player, this)
		setSurfaceView()
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
		View.inflate(context, R.layout.view_basic_sye_player, this)
		setSurfaceView()
	}

	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
		View.inflate(context, R.layout.view_basic_sye_player, this)
		setSurfaceView()
	}

	/**
	 * Holds whichever video view is visible. Every constructor sets it through setSurfaceView, so
	 * it is set before any other member reads it.
	 */
	lateinit var view: View
		private set
	private val logTag = BasicSyePlayerView::class.java.simpleName

	override fun attachTo(player: ISyePlayer)
	{
		player.addListener(findViewById<StalledCircleView>(R.id.spinner))
		player.attach(findViewById<SyeClosedCaptionView>(R.id.ccView))
		// The type check picks the player overload that matches the active view; any view that is
		// not a TextureView is cast to SurfaceView.
		if(view is TextureView)
			player.attach(view as TextureView)
		else
			player.attach(view as SurfaceView)
	}
	override fun detachFrom(player : ISyePlayer)
	{
		// This mirrors attachTo, so it undoes that call only if the active view has not been
		// switched since.
		player.removeListener(findViewById<StalledCircleView>(R.id.spinner))
		player.detach(findViewById<SyeClosedCaptionView>(R.id.ccView))
		if(view is TextureView)
			player.detach(view as TextureView)
		else
			player.detach(view as SurfaceView)
	}

	public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int)
	{
		super.onLayout(changed, left, top, right, bottom)

		// Only a SurfaceView is re-laid out, and only when this container's bounds changed. It is
		// stretched to fill the container and centered.
		if(changed && (view is SurfaceView)) {

			Log.v(logTag, "onLayout: width=$left-$right height=$top-$bottom")

			view.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT).apply {
				addRule(RelativeLayout.CENTER_IN_PARENT)
			}
		}

		// Copies the video view's position and size onto the caption view so that captions line up
		// with the picture. The size changes only the layout params, which are read the next time
		// the caption view is measured.
		findViewById<View>(R.id.ccView).apply {
			x = (view.x)
			y = (view.y)
			layoutParams.width = (view.width)
			layoutParams.height = (view.height)
		}
	}

	fun setSurfaceView()
	{
		view = findViewById(R.id.videoSurfaceView)
		view.visibility = View.VISIBLE
		// The caption view gets the video view so it can compare caption base sizes against the
		// video's real size.
		findViewById<SyeClosedCaptionView>(R.id.ccView).setVideoClientView(view)
		findViewById<View>(R.id.videoTextureView).visibility = View.GONE
	}

	/**
	 * Call this before attachTo, or after detachFrom, because both methods use the view chosen
	 * here.
	 */
	@Suppress("unused")
	fun setTextureView()
	{
		view = findViewById(R.id.videoTextureView)
		view.visibility = View.VISIBLE
		findViewById<SyeClosedCaptionView>(R.id.ccView).setVideoClientView(view)
		findViewById<View>(R.id.videoSurfaceView).visibility = View.GONE
	}

}
