/*
 * Listeners are kept per event type in lists sorted by descending priority, all under the map's
 * lock. triggerMonitor copies the list inside the lock and calls each listener outside it.
 */
package com.ixvatra.security.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 事件分发：按类型登记监听者，triggerMonitor 通知该类型的每一个监听者（priority 大的先通知，相同时按登记顺序）。
 * 可在多个线程中调用，也可在 monitorNotify 中再次 triggerMonitor / addMonitor：分发时先复制列表，不持锁调用。
 */
public class MonitorManager {
	public static final int TYPE_NETWORK_CONNECTIVITY = 1;
	public static final int TYPE_SCREEN_ON = 2;
	public static final int TYPE_SCREEN_OFF = 3;
	public static final int TYPE_UPDATE = 4;
	public static final int TYPE_CLOUD_DATA_VERSION_INDEX = 5;
	public static final int TYPE_MANUAL_UPDATE = 6;

	public interface IMonitor {
		/** 返回值仅供参考，不影响对其他监听者的通知 */
		int monitorNotify(int type, Object param1, Object param2);
	}

	private static class Entry {
		final IMonitor monitor;
		final int priority;

		Entry(IMonitor monitor, int priority) {
			this.monitor = monitor;
			this.priority = priority;
		}
	}

	private static final MonitorManager sInstance = new MonitorManager();
	private final HashMap<Integer, List<Entry>> mMonitors = new HashMap<Integer, List<Entry>>();

	public static MonitorManager getInstance() {
		return sInstance;
	}

	public void addMonitor(int type, IMonitor monitor, int priority) {
		synchronized (mMonitors) {
			List<Entry> list = mMonitors.get(type);
			if (list == null) {
				list = new ArrayList<Entry>();
				mMonitors.put(type, list);
			}
			int pos = 0;
			// Skipping every entry whose priority is >= the new one places it after its equals.
			// With [5,3,3], priority 3 goes to index 3 and priority 4 to index 1. Adding the same
			// monitor twice makes it notified twice.
			while (pos < list.size() && list.get(pos).priority >= priority) {
				pos++;
			}
			list.add(pos, new Entry(monitor, priority));
		}
	}

	public void triggerMonitor(int type, Object param1, Object param2) {
		Entry[] entries;
		synchronized (mMonitors) {
			List<Entry> list = mMonitors.get(type);
			if (list == null) {
				return;
			}
			entries = list.toArray(new Entry[list.size()]);
		}
		for (Entry entry : entries) {
			// A listener added during dispatch waits for the next trigger. An exception from one
			// listener is not caught and ends this round.
			entry.monitor.monitorNotify(type, param1, param2);
		}
	}
}
