/*
 * Holds no fields, so an instance carries no data beyond its type.
 */
package com.evnelor.app.blemulti.custom;

public class Event_ConnSucess {

    public Event_ConnSucess() {
    }
}
