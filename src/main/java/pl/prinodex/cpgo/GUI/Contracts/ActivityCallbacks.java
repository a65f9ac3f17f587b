package pl.prinodex.cpgo.GUI.Contracts;

/**
 * Callbacks a hosting screen (activity, or the search fragment for its child pages) offers to the
 * fragments and dialogs it shows.
 */
public interface ActivityCallbacks {

    /**
     * One callback: a child reports an event as (source screen or request code, event or result
     * code, optional data).
     * <p>
     * The hosts implement it under the names they were written with (onDialogClosed,
     * onFragmentEvent, onFlowEvent, onDialogResult, onEvent) and the children call it as
     * onDialogClosed or onFragmentResult. Each name forwards to the next one in that order, so a
     * call under any name reaches the one the host overrides.
     */
    interface ControllerCallbacks {

        default void onFragmentResult(int source, int code, Object data) {
            onDialogClosed(source, code, data);
        }

        default void onDialogClosed(int source, int code, Object data) {
            onFragmentEvent(source, code, data);
        }

        default void onFragmentEvent(int source, int code, Object data) {
            onFlowEvent(source, code, data);
        }

        default void onFlowEvent(int source, int code, Object data) {
            onDialogResult(source, code, data);
        }

        default void onDialogResult(int source, int code, Object data) {
            onEvent(source, code, data);
        }

        /**
         * This is the last link, so an event reaches nothing unless the host overrides one of the
         * names. If a host overrides two names, the later one runs only when the earlier one calls
         * super.
         */
        default void onEvent(int source, int code, Object data) {
        }
    }
}
