/*
 * Two transport kinds, walking and accessible, as plain constants.
 */
package com.valrorio.meridian.maps.directions;

public enum TransportType { WALKING, ACCESSIBLE }
