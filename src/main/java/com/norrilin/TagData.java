package com.norrilin;

/** Data a tag is initialised with. */
public interface TagData
{
}
