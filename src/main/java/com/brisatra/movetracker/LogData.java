/*
 * Holds one track sample for LogFile to write; copy builds a new instance with the same values and
 * shares the same Location object.
 */
package com.brisatra.movetracker;

import android.location.Location;

public class LogData implements Cloneable {
	Location location;
	int heartRate;
	double distance;
	double direction;
	float accX;
	float accY;
	float accZ;
	
	public LogData copy() {
		LogData cnew = new LogData();
		cnew.location = location; 
		cnew.heartRate = heartRate;
		cnew.distance = distance;
		cnew.direction = direction;
		cnew.accX = accX;
		cnew.accY = accY;
		cnew.accZ = accZ;
		
		return cnew;
	}
}
