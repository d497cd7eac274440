/*
 * Empty marker type; Gen2.Select implements it to describe tag filters.
 */
package com.zenmelio;

public interface TagFilter
{
}
