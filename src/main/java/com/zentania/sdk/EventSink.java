package com.zentania.sdk;

/**
 * A {@link Runnable} that is given one argument or several before it is run.
 * <p/>
 * Subclass this and override {@link #run()} to handle the call.
 * The payload is available via {@link #argument} (set by {@link #runWithArgument}) or
 * {@link #arguments} (set by {@link #runWithArguments}).
 */
abstract class EventSink implements Runnable {

    /** Single event payload (may be null). */
    public Object argument;

    /** Multiple event payloads (may be null). */
    public Object[] arguments;

    /** Convenience: sets {@link #argument} and invokes {@link #run()}. */
    public void runWithArgument(Object arg) {
        // Both fields persist after run. This sets only argument and leaves arguments from any
        // earlier call.
        argument = arg;
        run();
    }

    /** Convenience: sets {@link #arguments} and invokes {@link #run()}. */
    public void runWithArguments(Object... arguments) {
        // A call with no values sets an empty array, not null.
        this.arguments = arguments;
        run();
    }

}
