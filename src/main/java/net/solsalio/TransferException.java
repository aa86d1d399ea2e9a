/*
 * Unchecked exception that keeps a message for display apart from its plain message.
 * getLocalizedMessage returns the display text, and toString uses the plain message, where
 * Throwable's default toString would use the localized one.
 */
package net.solsalio;

/**
 * Defines a localized error.
 */
final class TransferException extends RuntimeException {
    private String localizedMessage;

    public TransferException(String message, String localizedMessage) {
        this(message, localizedMessage, null);
    }

    public TransferException(String message, String localizedMessage, Throwable throwable) {
        super(message, throwable);
        this.localizedMessage = localizedMessage;
    }

    @Override public String getLocalizedMessage() {
        return this.localizedMessage;
    }

    @Override public String toString() {
        String message = getMessage();
        String name = TransferException.class.getName();
        return (null != message) ? name + ": " + message : name;
    }
}
