package com.norrilin;

import java.util.EventObject;

/** An event whose source is its payload: tags read, a state text or a progress value. */
public class DataEvent extends EventObject
{
    public DataEvent(Object source) { super(source); }
}
