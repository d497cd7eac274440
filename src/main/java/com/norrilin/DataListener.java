package com.norrilin;

/** Receives the tags of an asynchronous reading session. */
public interface DataListener
{
    void ReadData(TagReadData[] tags);
}
