/*
 * Gives Analytics a second name; calls through either name reach the same object.
 */
package analytics

typealias EventLogger = Analytics
