package support.text.builder.util;

public class AgentLog {

    /**
     * A builder for a log line that starts with the given text.
     */
    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }
}
