/*
 * Enum with four constants and no fields or methods of its own.
 */
package app.aac;

/**
 * Section types.
 */
public enum SectionType
{
	TYPE_ALL_0,
	TYPE_USED,
	TYPE_ALL_1,
	TYPE_RESERVED
}
