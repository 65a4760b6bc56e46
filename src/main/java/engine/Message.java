/*
 * Parses nothing up front: each getter searches the raw text. The command is everything before the
 * first &, and a value runs from just after &key= to the next & or the end. Integer.parseInt
 * throws NumberFormatException on a value that is not a number.
 */
package engine;

/**
 * One message in the text form "command&key=value&key=value", e.g. "367&daojutype=3".
 */
public class Message {
    private final String text;

    public Message(String text) {
        this.text = text;
    }

    public int getCommand() {
        int end = text.indexOf('&');
        return Integer.parseInt(end < 0 ? text : text.substring(0, end));
    }

    //没有该键时返回null
    public String getString(String key) {
        int start = text.indexOf("&" + key + "=");
        if (start < 0) return null;
        start += key.length() + 2;
        int end = text.indexOf('&', start);
        return end < 0 ? text.substring(start) : text.substring(start, end);
    }

    //没有该键时返回-1
    public int getInt(String key) {
        String value = getString(key);
        return value == null ? -1 : Integer.parseInt(value);
    }
}
