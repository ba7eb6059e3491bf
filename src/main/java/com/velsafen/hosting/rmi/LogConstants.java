/*
 * Numeric log codes that Client.out prints as eight-digit hexadecimal prefixes; OK is zero.
 */
package com.velsafen.hosting.rmi;

public interface LogConstants {
    int NO_DOCUMENT_ROOTS = 0x00000100;
    int IO_ERROR = 0x00000200;
    int CLAM_ERROR = 0x00000300;
    int UNKNOWN_START_ERROR = 0x00000400;
    int OK = 0x00000000;
    int UNSAFE_LINK = 0x00000010;
    int FAIL_INSECURE = 0x00000020;
}
