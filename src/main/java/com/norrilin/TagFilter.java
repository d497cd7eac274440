package com.norrilin;

/** Selects the tag a tag command addresses. */
public interface TagFilter
{
}
