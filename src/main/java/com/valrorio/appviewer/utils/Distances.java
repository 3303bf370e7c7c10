/*
 * Converts meters to kilometers or miles rounded to two decimals, e.g. 1234 m gives 1.23 km.
 */
package com.valrorio.appviewer.utils;

public class Distances {

	public static double metersToKm(double meters){
		return Math.round(100*meters/1000.0)/100.0;
	}

	public static double metersToMiles(double meters){
		return Math.round(100*meters/Distances.METERS_IN_A_MILE)/100.0;
	}
	private static final double METERS_IN_A_MILE = 1609.344;
}
