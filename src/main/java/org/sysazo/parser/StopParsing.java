/*
 * Unchecked exception with no fields or message of its own; as a RuntimeException it can leave
 * parser rule methods without a throws clause.
 */
package org.sysazo.parser;

public class StopParsing extends RuntimeException {

}
