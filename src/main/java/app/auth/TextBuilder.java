package app.auth;

public final class TextBuilder {
    /**
     * Returns a fresh builder starting with str; null appends the text null.
     */
    public static StringBuilder newBuilder(String str) {
        StringBuilder sb = new StringBuilder();
        sb.append(str);
        return sb;
    }
}
