// Stand-in for the maker's absent common library, written from its callers in this project.
package cz.nn.common.spring.web.error;

/**
 * Builds one line of text from an exception and its causes.
 */
public final class ExceptionMessage {

    private ExceptionMessage() {
    }

    /**
     * Returns the prefix followed by the message of the exception and of each of its causes,
     * e.g. "prefix: outer; caused by: inner".
     */
    public static String getCombinedMessage(String prefix, Exception ex) {
        StringBuilder sb = new StringBuilder(prefix == null ? "" : prefix);
        Throwable t = ex;
        boolean first = true;
        while (t != null) {
            sb.append(first ? ": " : "; caused by: ");
            sb.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
            first = false;
            // stops on an exception that names itself as its cause
            t = t.getCause() == t ? null : t.getCause();
        }
        return sb.toString();
    }
}
