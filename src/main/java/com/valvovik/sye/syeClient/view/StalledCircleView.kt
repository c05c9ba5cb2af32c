/*
 * Shows a progress spinner while the player is stalled. As a state listener, it becomes visible on
 * entering Stalled and invisible on leaving it, and it ignores other transitions.
 */
package com.valvovik.sye.syeClient.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar

import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener

class StalledCircleView
	: ProgressBar, IStateChangeListener
{

	constructor(context: Context) : super(context)
	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
	constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Set visibility on UI thread.
     * @param visibility Visibility constant. Keep in mind that "VISIBLE" is defined in View class.
     */
    private fun setVisibilityOnUiThread(visibility: Int)
    {
        // The handler is null until the view is attached to a window, so a state change that
        // arrives before then is silently dropped.
        handler?.post{ this.visibility = visibility}
    }

    override fun onStateChange(from: SyePlayerState, to: SyePlayerState)
    {
        // For example, a change from any state to Stalled shows the spinner, Stalled to any other
        // state hides it, and a change between two other states leaves it as it is.
        if (to == SyePlayerState.Stalled)
        {
            setVisibilityOnUiThread(View.VISIBLE)
        }
        else if (from == SyePlayerState.Stalled)
        {
            setVisibilityOnUiThread(View.INVISIBLE)
        }
    }
}
