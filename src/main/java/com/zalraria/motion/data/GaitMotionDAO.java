/*
 * Storage contract for gait samples: read all or only valid ones, insert one or many, and delete
 * by id or all at once.
 */
package com.zalraria.motion.data;

import java.util.Collection;

public interface GaitMotionDAO {
	
	public Collection<BackgroundGaitMotion> getAllMotions();
	
	public Collection<BackgroundGaitMotion> getValidMotions();
	
	public long persistMotion(BackgroundGaitMotion motion);
	
	/**
	 * maxRows bounds the stored row count; the SQLite version prunes the oldest rows first.
	 */
	public long persistMotion(BackgroundGaitMotion motion, int maxRows);

	public long persistMotions(Collection<BackgroundGaitMotion> motions);

	public long persistMotions(Collection<BackgroundGaitMotion> motions, int maxRows);
	
	public void deleteMotionById(long motionId);

	public void deleteAllMotions();

}
