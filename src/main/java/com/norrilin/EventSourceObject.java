package com.norrilin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each event to its listeners, in the order they were added, on the caller's thread. */
public class EventSourceObject
{
    private final List<DataEventListener> dataListeners = new CopyOnWriteArrayList<DataEventListener>();
    private final List<StatusEventListener> statusListeners = new CopyOnWriteArrayList<StatusEventListener>();

    public void addDataEventListener(DataEventListener l) { dataListeners.add(l); }

    public void addStatusEventListener(StatusEventListener l) { statusListeners.add(l); }

    public void notifies(DataEvent e)
    {
        for (DataEventListener l : dataListeners)
            l.fireCusEvent(e);
    }
}
