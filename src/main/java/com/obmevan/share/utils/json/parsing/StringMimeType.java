package com.obmevan.share.utils.json.parsing;

import java.util.regex.Pattern;

/**
 * A string with the mime type of its content, e.g. JSON text with "application/json".
 */
public final class StringMimeType {
    public static final String JSON = "application/json";
    public static final String TEXT = "text/plain";

    /** type/subtype, optionally followed by parameters. */
    private static final Pattern MIME_TYPE = Pattern.compile("[\\w.+-]+/[\\w.+-]+(\\s*;.*)?");

    private final String _content;
    private final String _mimeType;

    public StringMimeType(String $content, String $mimeType) {
        _content = $content;
        _mimeType = $mimeType;
    }

    public String getContent() { return _content; }
    public String getMimeType() { return _mimeType; }

    /** True when there is content and the mime type reads as type/subtype. */
    public boolean isValid() {
        return _content != null && _mimeType != null && MIME_TYPE.matcher(_mimeType.trim()).matches();
    }
}
