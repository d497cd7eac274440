/*
 * Tag air protocols, GEN2 and ISO180006B, as enum constants.
 */
package com.zenmelio;

public enum TagProtocol
{
	GEN2, ISO180006B
}
