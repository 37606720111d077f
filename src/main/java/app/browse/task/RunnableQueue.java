package app.browse.task;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * タスクキュー.<br>
 * Runnableインターフェースの実装を対象としてハンドラーを使って単純にキューイングする.
 * 
 */
public class RunnableQueue {

	public Handler handler;
	public List queue;
	public DelayedTask current;

	/**
	 * コンストラクター.
	 */
	public RunnableQueue() {
		handler = new Handler(Looper.getMainLooper());
		queue = new ArrayList();
		current = null;
	}

	/**
	 * タスクをオファーする.
	 * 
	 * @param e タスク
	 * @return true 成功
	 */
	public boolean enqueue(Runnable e) {
		return enqueueDelayed(e, 0);
	}

	/**
	 * タスクを遅延付きでオファーする
	 * 
	 * @param e タスク
	 * @param waitTime 待ち時間
	 * @return true 成功
	 */
	public boolean enqueueDelayed(Runnable e, int waitTime) {
		return queue.add(new DelayedTask(e, waitTime));
	}

	/**
	 * タスクをキューから削除する
	 * 
	 * @param e タスク
	 * @param strict 一致しないタスクがあれば探索を打ち切る
	 */
	public void removeTask(Runnable e, boolean strict) {
		if (queue.isEmpty()) {
			return;
		}
		// Scans from the tail. With strict, removal stops at the first non-matching task, so only
		// a trailing run goes: removing A strictly from [A, B, A, A] leaves [A, B].
		for (int i = queue.size() - 1; i >= 0; i--) {
			// 末尾から比較していく
			boolean x = ((DelayedTask) queue.get(i)).getTask().equals(e);
			if (!x && strict) {
				break;
			}
			if (x) {
				queue.remove(i);
			}
		}
	}
	
	/**
	 * すべてのタスクを破棄する
	 */
	public void clear() {
		if (current != null) {
			handler.removeCallbacks(current.getTask());
		}
		queue.clear();
		current = null;
	}

	/**
	 * タスクを先頭に登録する.
	 * 
	 * @param e タスク
	 * @return true 成功
	 */
	public boolean enqueueFirst(Runnable e) {
		return enqueueFirstDelayed(e, 0);
	}

	/**
	 * タスクを遅延付きで先頭に登録する
	 * 
	 * @param e タスク
	 * @param waitTime 待ち時間
	 * @return true 成功
	 */
	public boolean enqueueFirstDelayed(Runnable e, int waitTime) {
		// min(0, size) is always 0, so the task always goes to the head, also on an empty list.
		int index = Math.min(0, queue.size());
		queue.add(index, new DelayedTask(e, waitTime));
		return true;
	}

	/**
	 * オブジェクトがCurrentタスクかどうかを判定する。
	 * 
	 * @param e オブジェクト
	 * @return true 等しい
	 */
	public boolean isCurrent(Runnable e) {
		if (current == null && e == null) {
			return true;
		}
		return current != null && current.getTask().equals(e);
	}

	/**
	 * キューから次のタスクを取り出して実行する.
	 * 
	 * @return true 取り出し成功
	 */
	public boolean runNext() {
		// current stays set after its task is posted until the next runNext or clear, so isCurrent
		// reports the last dispatched task.
		if (queue.isEmpty()) {
			current = null;
			return false;
		}
		// Run next
		current = (DelayedTask) queue.remove(0);
		// 指定があるかどうかで使い分け
		if (current.getDelay() == 0) {
			handler.post(current.getTask());
		} else {
			handler.postDelayed(current.getTask(), current.getDelay());
		}
		return true;
	}
	
	public boolean resume() {
		return resumeDelayed(500);
	}

	/**
	 * シーケンスを再開する
	 * 
	 * @param waitTime 待ち時間
	 */
	public boolean resumeDelayed(int waitTime) {
		// Reposts the current task without advancing the queue; nothing happens when no task was
		// dispatched.
		if (current == null) {
			return false;
		}
		handler.postDelayed(current.getTask(), waitTime);
		return true;
	}

	public boolean ensureRunning() {
		
		// Starts the head task only when nothing is current; an existing current is not reposted.
		if (current == null && queue.isEmpty()) {
			return false;
		} else if (current != null) {
			return true;
		}
		current = (DelayedTask) queue.remove(0);
		// 指定があるかどうかで使い分け
		if (current.getDelay() == 0) {
			handler.post(current.getTask());
		} else {
			handler.postDelayed(current.getTask(), current.getDelay());
		}
		return true;
	}
	
	/**
	 * 遅延設定付きタスク.
	 */
	public class DelayedTask {

		public Runnable task;
		public int delay;

		public DelayedTask(Runnable task, int delay) {
			this.task = task;
			this.delay = delay;
		}

		public int getDelay() {
			return delay;
		}

		public Runnable getTask() {
			return task;
		}
	}
}
