/*
 * A WireParseException subtype with no added fields or behavior.
 */
package com.quatalor.core.utilities.dns;

public class NameTooLongException extends WireParseException {}
