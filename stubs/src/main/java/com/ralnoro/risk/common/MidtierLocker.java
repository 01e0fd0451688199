/* Stand-in for the risk-common locker: named locks shared by every request of this server. */
package com.ralnoro.risk.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public class MidtierLocker
{
	private final ConcurrentMap<String, ReentrantLock> locks = new ConcurrentHashMap<String, ReentrantLock>();

	public void lock(String name)
	{
		ReentrantLock lock = locks.get(name);
		if (lock == null)
		{
			locks.putIfAbsent(name, new ReentrantLock());
			lock = locks.get(name);
		}
		lock.lock();
	}

	public void unlock(String name)
	{
		locks.get(name).unlock();
	}
}
