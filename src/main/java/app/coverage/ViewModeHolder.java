/*
 * Holds the current view mode as a state flow that starts at none. Showing the card or hiding sets
 * the mode outright, while the two switches change it only from the matching mode.
 */
package app.coverage;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class ViewModeHolder {
    private final MutableStateFlow<ViewMode> modeState = StateFlowKt.MutableStateFlow(ViewMode.NONE);
    private final StateFlow<ViewMode> mode;

    public ViewModeHolder() {
        // Callers get a read-only view, so only these methods change the mode.
        this.mode = FlowKt.asStateFlow(modeState);
    }

    public final StateFlow<ViewMode> getMode() {
        return mode;
    }

    public final void showCard() {
        modeState.setValue(ViewMode.CARD);
    }

    // Only switches when the card is currently shown
    public final void switchToPill() {
        // The compare-and-set is atomic, so a concurrent hide stays hidden instead of becoming
        // pill.
        modeState.compareAndSet(ViewMode.CARD, ViewMode.PILL);
    }

    // Only switches when the pill is currently shown
    public final void switchToCard() {
        modeState.compareAndSet(ViewMode.PILL, ViewMode.CARD);
    }

    public final void hide() {
        modeState.setValue(ViewMode.NONE);
    }

    public enum ViewMode { NONE, CARD, PILL }
}
