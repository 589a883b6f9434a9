/*
 * Builds its message from optional text, the parser's position description and the cause, leaving
 * out each null part.
 */
package unnamed;

public final class PositionalException extends Exception {
    public Throwable cause;

    public PositionalException(String message, MarkupParser location, Throwable cause) {
        super((message == null ? "" : message + " ") +
                (location == null ? "" : "(position:" + location.getPositionDescription() + ") ") +
                (cause == null ? "" : "caused by: " + cause));
        this.cause = cause;
    }

    /**
     * Prints this message and then the cause's trace while holding the System.err lock.
     */
    public final void printStackTrace() {
        if (cause == null)
            super.printStackTrace();
        else
            synchronized (System.err) {
                System.err.println(super.getMessage() + "; nested exception is:");
                cause.printStackTrace();
            }
    }
}
