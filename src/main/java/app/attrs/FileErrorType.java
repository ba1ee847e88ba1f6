/*
 * Enumerates three reasons a file is refused: size, sending disabled, or type.
 */
package app.attrs;

public enum FileErrorType {
    FILE_SIZE_TOO_LARGE,
    FILE_SENDING_DISABLED,
    UNSUPPORTED_FILE_TYPE
}
