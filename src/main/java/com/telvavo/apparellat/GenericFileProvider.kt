/*
 * Extends FileProvider without changes, giving it its own class name.
 */
package com.telvavo.apparellat

import androidx.core.content.FileProvider

class GenericFileProvider: FileProvider()
