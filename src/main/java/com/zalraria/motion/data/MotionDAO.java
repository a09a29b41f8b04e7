/*
 * Storage contract for sensor readings: reads, single and batch inserts with or without a row cap,
 * deletes, and a CSV export returned as a StringBuilder.
 */
package com.zalraria.motion.data;

import java.util.Collection;

public interface MotionDAO {
	
	public Collection<BackgroundMotion> getAllMotions();
	
	public Collection<BackgroundMotion> getValidMotions();
	
	public StringBuilder getMotionsAsCsv();
	
	public long persistMotion(BackgroundMotion motion);
	
	public long persistMotion(BackgroundMotion motion, int maxRows);

	public long persistMotions(Collection<BackgroundMotion> motions);

	public long persistMotions(Collection<BackgroundMotion> motions, int maxRows);
	
	public void deleteMotionById(long motionId);

	public void deleteAllMotions();
	
}
