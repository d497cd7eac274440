package com.norrilin;

/** What a lock command changes on a tag. */
public interface TagLockAction
{
}
