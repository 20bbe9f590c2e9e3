package com.mivavan.diary.core.util;

/**
 * The diary's logging calls, served by the keyboard library's Logging.
 */
public class Logging extends com.mivavan.keyboard.Util.Logging {
}
