/*
 * Signal event with no data, built with its public default constructor and posted through
 * BaseEvent.
 */
package com.valrorio.appviewer.events;

public class ExpandPickerEvent extends BaseEvent {
}
