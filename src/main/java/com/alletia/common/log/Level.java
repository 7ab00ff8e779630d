package com.alletia.common.log;

/** Log levels, lowest first; the ordinal is the level number Dart sends. */
public enum Level {
    VERBOSE, DEBUG, INFO, WARN, ERROR, FATAL
}
