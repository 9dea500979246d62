package com.onesignal.debug

/** Log levels, most severe first: a level logs its own messages and those above it. */
enum class LogLevel {
    ERROR,
    WARN,
    INFO,
    DEBUG,
}
