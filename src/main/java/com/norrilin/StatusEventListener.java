/*
 * Listener interface whose StatusCatch receives a status object of unspecified type.
 */
package com.norrilin;

import java.util.EventListener;

public interface StatusEventListener extends EventListener
{
    void StatusCatch(Object status);
}
