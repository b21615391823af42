/*
 * Names the log levels passed to logging calls, such as WARNING in AdModel.
 */
package net.lordevan.mobile.ads.miscellaneous

enum class LogLevel {
    ALL, DEFAULT, ERROR, WARNING, NONE
}
