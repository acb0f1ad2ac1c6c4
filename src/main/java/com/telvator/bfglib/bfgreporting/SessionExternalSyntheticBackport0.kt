/*
 * Declares an empty class with no members in this package.
 */
package com.telvator.bfglib.bfgreporting

class `Session$$ExternalSyntheticBackport0`
