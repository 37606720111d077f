/*
 * Bounded blocking deque of Runnable tasks in which add and both offer forms insert at the head
 * after removing one element equal to the task, so a resubmitted task moves to the front instead
 * of queuing twice.
 */
package app.browse.task;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * 優先度が付けられるタスクキュー.<br>
 * タスクの同一性は Runnableのequals(Object)メソッドで判定される.<br>
 */

public class PriorityTaskQueue extends LinkedBlockingDeque {

	public PriorityTaskQueue(int i) {
		super(i);
	}

	// 優先度が付けられる追加（上限を超えた際にIllegalStateException）

	public synchronized boolean addFront(Runnable e) {
		remove(e);
		addFirst(e);
		return true;
	}

	@Override
	public boolean add(Object e) {
		return addFront((Runnable) e);
	}


	// 優先度が付けられる追加（上限を超えたらfalse）
	public synchronized boolean offerFront(Runnable e) {
		remove(e);
		return offerFirst(e);
	}

	// 優先度が付けられる追加（待機時間内に空きができなければfalse）
	public boolean offerFrontTimed(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
		synchronized (this) {
			remove(e);
			if (offerFirst(e)) {
				return true;
			}
		}
		// Waits outside the monitor so the synchronized methods stay usable meanwhile; the removal
		// above stands even on timeout.
		return offerFirst(e, timeout, unit);
	}

	@Override
	public boolean offer(Object e) {
		return offerFront((Runnable) e);
	}

	@Override
	public boolean offer(Object e, long timeout, TimeUnit unit) throws InterruptedException {
		return offerFrontTimed((Runnable) e, timeout, unit);
	}
}
