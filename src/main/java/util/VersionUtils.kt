package util

/** The SDK check (isAtLeast) of BuildInfo. */
typealias VersionUtils = unnamed.BuildInfo
