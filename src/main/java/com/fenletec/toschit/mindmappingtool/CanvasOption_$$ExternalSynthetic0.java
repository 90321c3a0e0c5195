/*
 * Declares a public class with no fields or methods, only the default constructor.
 */
package com.fenletec.toschit.mindmappingtool;

public class CanvasOption_$$ExternalSynthetic0 {
}
