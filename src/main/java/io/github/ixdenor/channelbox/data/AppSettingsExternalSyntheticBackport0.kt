/*
 * Declares an empty class in the data package, with no members or behaviour.
 */
package io.github.ixdenor.channelbox.data

class AppSettingsExternalSyntheticBackport0
