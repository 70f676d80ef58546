/*
 * Checked exception whose message joins optional text, the parser's position and the cause;
 * printStackTrace prints that message, then the cause's own trace.
 */
package unnamed;

public final class PositionedException extends Exception {
    public Throwable cause;

    public PositionedException(String s, PullParser parser, Throwable cause) {
        // Each null argument drops its part, so all-null arguments give an empty message.
        super(((s == null) ? "" : s + " ") +
                ((parser == null) ? "" : ("(position:" + parser.getPosition() + ") ")) +
                ((cause == null) ? "" : ("caused by: " + cause)));
        this.cause = cause;
    }

    public final void printStackTrace() {
        if(cause == null) {
            super.printStackTrace();
        }
        else {
            // Holding the System.err lock keeps other writers that lock it from splitting the
            // header from the cause's trace.
            synchronized(System.err) {
                System.err.println(super.getMessage()+"; nested exception is:");

                cause.printStackTrace();
            }
        }
    }
}
