/*
 * Unchecked exception for theme errors, so callers need not declare it.
 */
package com.mivavan.diary.theme;

public class ThemeException extends RuntimeException {
    public ThemeException() {
        super();
    }

    public ThemeException(String message) {
        super(message);
    }
}
