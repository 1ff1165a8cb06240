package com.wd.keydriver;

/**
 * Stand-in for the host bank app's driver interface, which the app hands in and which can't be
 * had here. It holds only what the driver uses: the unchecked error its calls throw.
 */
public interface KeyDriver {

    class KeyCodeException extends RuntimeException {
        private final int code;

        public KeyCodeException(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getErrorCode() {
            return code;
        }
    }
}
