package pip

/** Receives the drag deltas of a CoverView, in raw pixels since the previous event. */
interface OnPositionUpdateListener {
    fun onPositionUpdate(dx: Float, dy: Float)
}
