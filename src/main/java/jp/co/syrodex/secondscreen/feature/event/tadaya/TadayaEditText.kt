/*
 * Adds an error look to an EditText. Setting hasError refreshes the drawable state, and
 * onCreateDrawableState then adds R.attr.state_error so that selectors can style the error case.
 */
package jp.co.syrodex.secondscreen.feature.event.tadaya

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText
import jp.co.syrodex.secondscreen.R

class TadayaEditText : EditText {

    var hasError: Boolean = false
        set(value) {
            field = value
            refreshDrawableState()
        }
    private val STATE_ERROR = intArrayOf(R.attr.state_error)

    constructor(context: Context) : super(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onCreateDrawableState(extraSpace: Int): IntArray {
        // Asks for one extra slot so the error state can be merged in without overflowing the
        // array.
        val drawableState = super.onCreateDrawableState(extraSpace + 1)
        if (hasError) EditText.mergeDrawableStates(drawableState, STATE_ERROR);
        return drawableState
    }

}
