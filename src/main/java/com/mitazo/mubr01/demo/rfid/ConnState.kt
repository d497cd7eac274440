/*
 * Connection states, from DISCONNECTED through CONNECTING to CONNECTED.
 */
package com.mitazo.mubr01.demo.rfid

enum class ConnState { DISCONNECTED, CONNECTING, CONNECTED }
