package com.norrilin;

import java.util.EventListener;

public interface DataEventListener extends EventListener
{
    void fireCusEvent(DataEvent e);
}
