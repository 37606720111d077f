/*
 * Queues RetryTask objects in a TreeMap keyed by a tag and posts them one at a time to a
 * main-thread handler, with the running one held in current. A tag packs the sequence into the
 * upper 48 bits and a task index into the lower 16, so key order is dispatch order: front
 * additions take an index below the lowest key, back additions one above the highest. clearTasks
 * bumps the sequence so checkId rejects earlier tags, and retry reposts current with a computed
 * delay.
 */
package app.browse.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import com.zalvavex.android.chcontrol.upnp.RetryTask;

/**
 * タスクをキューイングするスケジューラー.<br>
 * 'RetryTask'をキューに持つ.
 * 
 */
public class TaskScheduler {

	public static final String TAG = "t.y";
	// シーケンス（max 48bit）
	public long sequence;
	// タスク番号（max 16bit）
	public int taskIndex;
	/**
	 * From the start value 32767 there are 31743 steps each way before prevId or nextId stick at
	 * these limits.
	 */
	public static int maxId = 64510;
	public static int minId = 1024;
	// タスクを保持するキー＝シーケンス＋タスク番号をlongにエンコードしたもの
	public SortedMap tasks;
	// 実行中&保留中のタスク
	public RetryTask current;
	public Handler handler;

	/**
	 * コンストラクター.
	 */
	public TaskScheduler() {
		handler = new Handler(Looper.getMainLooper());
		tasks = new TreeMap();
		current = null;
		taskIndex = 32767;
		// Tags with sequence 0 pass checkId in any sequence, and both removal modes of removeTasks
		// skip them.
		sequence = 1L;
	}
	
	// コンテントリクエスト実行中か判定する
	public boolean hasCurrent() {
		return current != null;
	}

	// 現在のタスクと比較する
	public boolean isCurrent(RetryTask t) {
		if (current == null && t == null) {
			return true;
		}
		return current != null && current.equals(t);
	}
	
	// 次のタスクを実行する.
	public long dispatchNext() {
		return dispatch("next");
	}
	
	/*
	 * 次のタスクを実行する.
	 */
	public final long dispatch(String tag) {
		
		outer:
		while (true) {
			List list = null;
			while (list == null) {
				// すべてのタスクを取り出す
				if (tasks.isEmpty()) {
					// タスク終了
					current = null;
					return -1L;
				}
				Long k = (Long) tasks.firstKey();
				if (k == null) {
					// ここにはこない
					Log.e(TAG, "(next) A key cannot be null.");
					continue;
				}
				list = (List) tasks.get(k);
				if (list == null || list.isEmpty()) {
					// リストが空
					Log.w(TAG, "(next) Something went wrong with the task list");
					// リストの奇妙な状態を考慮
					tasks.remove(k);
					continue outer;
				}
				Pair<Long,Integer> id = checkId(k);
				// A key failing checkId is discarded with its tasks and the scan restarts.
				if (id == null) {
					// 不明なタスクは無視
					Log.i(TAG, "(next) Cleared out of order tasks list");
					tasks.remove(k);
					list.clear();
					continue outer;
				}
			}
			// 一つ取り出す
			current = ((RetryTask) list.remove(0)).setPaused(true);
			if (list.isEmpty()) {
				// 空になったら削除
				tasks.remove(current.getTag());
			}
			// 実行
			handler.post(current);
			// 実行中のタスクのタグを戻す
			return current.getTag();
		}
	}

	/**
	 * タスクを登録する.
	 * 
	 * @param t RetryableTask
	 * @param front trueで先頭
	 * @return タスクタグ(エラーの場合-1)
	 */
	public long add(RetryTask t, boolean front) {
		
		// タグがない場合
		if (t.getTag() == null) {
			int idx = -1;
			// リストが空でなければタスクインデックスを設定する
			if (!tasks.isEmpty()) {
				if (front) {
					// 登録先の指定が先頭の場合
					for (Long k : (Set<Long>) tasks.keySet()) {
						Pair<Long,Integer> id = checkId(k);
						// タグチェック&先頭ではない
						if (id != null && id.second > 0) {
							// 一つ上の値を適用する
							Pair<Long,Integer> prev = prevId(k);
							if (prev != null) {
								idx = prev.second;
								taskIndex = idx;
								break;
							}
						}
					} // for
				} else {
					// +1の値を取得し、シーケンスの整合性を確認する
					Pair<Long,Integer> next = nextId((Long) tasks.lastKey());
					// The index one above the highest key, capped at maxId, is used only if that
					// key's sequence is positive and not behind the current one; 32767 gives
					// 32768.
					if (next != null && next.first > 0 && next.first >= sequence) {
						idx = next.second;
					}
					// 取得できたタスクインデックスを適用する
					if (idx > 0) {
						taskIndex = idx;
					}
				}
			}
			// With no usable key or an empty map, the index after current's tag is taken if
			// current has a valid tag with a positive sequence; otherwise taskIndex returns to
			// 32767.
			if (idx < 0) {
				// この場合は取り出した最初のタスクが整合性が無いので、currentを確認する
				Pair<Long,Integer> id = checkTask(current);
				if (id != null && id.first > 0) {
					// currentの値を適用する
					id = nextId(current.getTag());
					if (id != null && id.first > 0) {
						idx = id.second;
					}
				}
				// setできた場合
				if (idx > 0) {
					taskIndex = idx;
				} else {
					// 最大値を適用する
					taskIndex = 32767;
					// リセット
				}
			}
			// Example: sequence 1 and index 32767 encode to 65536 | 32767 = 98303.
			t.setTag(encodeId(new Pair<Long,Integer>(sequence, taskIndex)));
		} else if (t.getTag() == -1L) {
			Log.i(TAG, "(add) Invalid task");
			// エラーなので無効値を戻す
			return -1L;
		}
		// シーケンスチェック
		if (checkTask(t) == null) {
			// A tag set earlier under another sequence fails this check and the task is refused.
			Log.i(TAG, "(add) task: " + t + ", is out of range");
			// シーケンスチェックにかかったので無効値を戻す
			return -1L;
		}
		List list = (List) tasks.get(t.getTag());
		if (list == null) {
			list = new ArrayList();
			tasks.put(t.getTag(), list);
		}
		if (front) {
			list.add(0, t);
		} else {
			list.add(t);
		}
		return t.reset().getTag();
	}

	/**
	 * 指定したタスクをキャンセルする.
	 * 
	 * @param t タスク
	 * @return 処理結果
	 */
	public boolean cancelTask(RetryTask t) {
		return removeTasks(t, false);
	}

	/**
	 * タスクを削除する.
	 * 
	 * @param t タスク
	 * @param inclusive 同じシーケンスのリストから削除
	 * @return 処理結果
	 */
	public boolean removeTasks(RetryTask t, boolean inclusive) {
		
		if (tasks.isEmpty()) {
			return true;
		}
		
		// First pass: lists that are null or keyed by a tag failing checkId go; keys whose list
		// holds a task equal to t are collected.
		Iterator it = tasks.keySet().iterator();
		List delaySet = new ArrayList();
		while (it.hasNext()) {
			Long k = (Long) it.next();
			List l = (List) tasks.get(k);
			Pair<Long,Integer> id = checkId(k);
			// 不正なタスクは全て削除
			if (l == null || id == null) {
				if (l != null) {
					l.clear();
				}
				it.remove();
				continue;
			}
			// 削除対象
			if (containsTask(l, t)) {
				// 対象をキープする
				delaySet.add(k);
			}
		}
		
		// 削除起点の決定
		long start = Long.MAX_VALUE;
		// カレントリクエストがあれば
		Pair<Long,Integer> id = checkTask(current);
		// start is the lower of current's and t's tags, 0 if either has sequence 0 or neither has
		// a valid tag; keys below start survive.
		if (id != null) {
			if (id.first != 0) {
				// current参照
				start = current.getTag();
			} else {
				// 初めから消す
				start = 0;
			}
		}
		
		// 新しいtaskがあれば
		id = checkTask(t);
		if (id != null) {
			if (id.first != 0) {
				// 二つのタグの小さい方
				if (t.getTag() < start) {
					start = t.getTag();
				}
			} else {
				// 初めから消す
				start = 0;
			}
		}
		
		if (start == Long.MAX_VALUE) {
			// 対象がなければ最初から消す
			start = 0;
		}
		
		if (!inclusive) {
			// 選択的に削除する
			it = delaySet.iterator();
			// A matching key at or after start loses its whole list, other tasks under that tag
			// included.
			while (it.hasNext()) {
				Long k = (Long) it.next();
				Pair<Long,Integer> id2 = checkId(k);
				// 不正なタスクは既に削除済
				// 削除不能
				if (id2 == null || id2.first == 0) {
					continue;
				}
				// 開始位置からは参照する
				if (k >= start) {
					// カレントの開始位置から削除できるものだけ削除する
					List l = (List) tasks.get(k);
					if (l != null) {
						l.clear();
					}
					// マップからも削除する
					tasks.remove(k);
					it.remove();
				}
			}
		} else {
			// 同一シーケンスは全て消す
			it = tasks.keySet().iterator();
			// Inclusive mode removes every valid key from start on, whether or not it holds t.
			while (it.hasNext()) {
				Long k = (Long) it.next();
				Pair<Long,Integer> id2 = checkId(k);
				// 不正なタスクは既に削除済
				// 削除不能
				if (id2 == null || id2.first == 0) {
					continue;
				}
				// 開始位置未満は参照しない
				if (k >= start) {
					// カレントの開始位置から削除できるものだけ削除する
					List l = (List) tasks.get(k);
					if (l != null) {
						l.clear();
					}
					it.remove();
					// k is a Long, so this is remove(Object) and deletes the key rather than an
					// index.
					delaySet.remove(k);
				}
			}
		}
		return delaySet.isEmpty();
	}

	/**
	 * 全てのタスクを破棄する.
	 * 
	 * @return 現在実行中のタスクがあればtrue
	 */
	public boolean clearAll() {
		return clearTasks(true);
	}
	
	/**
	 * 全てのタスクを破棄する
	 * 
	 * @param inclusive カレントタスクを含む.
	 * @return 現在実行中のタスクがあればtrue
	 */
	public boolean clearTasks(boolean inclusive) {
		
		// Every tag with the old non-zero sequence now fails checkId, current's included.
		tasks.clear();
		// シーケンスを1足す
		sequence += 1L;
		
		// current and its pending posts stay, but retry then returns false because its tag is
		// stale.
		if (!inclusive) {
			return false;
		}
		
		boolean result = false;
		if (current != null) {
			// Cancels a pending post or delayed retry; true is returned only if current reports
			// isDone().
			handler.removeCallbacks(current);
			if (current.isDone()) {
				// 既に実行済で完了していないタスクがある
				Log.w(TAG, "(clear) task in progress: id: " + decodeId(current.getTag()) + ", task: " + current);
				result = true;
			}
			current = null;
		}
		return result;
	}

	/**
	 * タグのシーケンスをチェックする.<br>
	 * シーケンスの互換範囲をチェックして、範囲外の場合nullを返す.
	 *
	 * @param id タグ
	 * @return 分割されたタグ、null＝範囲外
	 */
	public final Pair<Long,Integer> checkId(long id) {
		
		if (id == -1L) {
			// 無効タグ
			return null;
		}
		Pair<Long,Integer> t = decodeId(id);
		// Sequence 0 is valid in every sequence; any other must equal the current one.
		if (t.first != 0 && t.first != sequence) {
			// 登録時のものと一致しない
			return null;
		}
		// 有効
		return t;
	}
	
	/**
	 * タグのシーケンスをチェックする.<br>
	 * タグが無い場合nullを返す
	 *
	 * @param tt タスク
	 * @return タグ、または、null
	 */
	public final Pair<Long,Integer> checkTask(RetryTask tt) {
		
		if (tt == null || tt.getTag() == null) {
			return null;
		}
		return checkId(tt.getTag());
	}

	
	/**
	 * 指定したエンコード値からシーケンスとインデックスを取り出す.
	 */
	public static Pair<Long,Integer> decodeId(long tag) {
		Long seq = ((tag >> 16) & 0x0000ffffffffffffL);
		Integer idx = (int) (tag & 0x000000000000ffffL);
		return new Pair<Long,Integer>(seq, idx);
	}
	
	/*
	 * 指定したタスクIDをエンコードする.
	 */
	public static long encodeId(Pair<Long,Integer> id) {
		return (id.first << 16) | (id.second & 0x000000000000ffffL);
	}
	
	/**
	 * 指定のタスクの次の値を戻す.
	 */
	public static Pair<Long,Integer> nextId(long t) {
		
		if (t == -1L) {
			return null;
		}
		Pair<Long,Integer> id = decodeId(t);
		// Capped, so a key already at maxId yields the same index again.
		if (id.second + 1 > maxId) {
			// large
			Log.w(TAG, "(nextTaskId) High limit is reached. Really ??");
			id = new Pair<Long,Integer>(id.first, maxId);
		} else {
			id = new Pair<Long,Integer>(id.first, id.second + 1);
		}
		return id;
	}
	
	/**
	 * 指定のタスクの前の値を戻す.
	 */
	public static Pair<Long,Integer> prevId(long t) {
		
		if (t == -1L) {
			return null;
		}
		Pair<Long,Integer> id = decodeId(t);
		if (id.second - 1 < minId) {
			// small
			Log.w(TAG, "(prevTaskId) Low limit is reached. Really ??");
			id = new Pair<Long,Integer>(id.first, minId);
		} else {
			id = new Pair<Long,Integer>(id.first, id.second - 1);
		}
		return id;
	}

	public static boolean containsTask(List list, RetryTask t) {
		
		Iterator it = list.iterator();
		while (it.hasNext()) {
			RetryTask k = (RetryTask) it.next();
			if (k.equals(t)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * delay is handed to attempt, but the repost uses computeDelay. When attempt returns null,
	 * err, or else current's callback, is posted instead, and true means one was posted.
	 */
	public boolean retry(int delay, Runnable err) {

		if (current == null) {
			return false;
		}
		Pair<Long,Integer> id = checkTask(current);
		if (id == null) {
			// 既に削除されたタスク
			return false;
		}
		if (current.attempt(delay) == null) {
			Log.e(TAG, "(retry) Task: " + current + ", Too many retries: run error task instead");
			// 既定のエラータスクか、無ければカレントタスクのエラーを実行する
			Runnable t = err != null ? err : current.getCallback();
			if (t != null) {
				handler.post(t);
				return true;
			}
			return false;
		}
		delay = current.computeDelay();
		handler.postDelayed(current, delay);
		return true;
	}

	/**
	 * 最初のタスクを開始する.
	 * 
	 * @return 実行中のタスクのタグ、タスクが無い場合-1L
	 */
	public long dispatchStart() {
		// 実行中のタスクがあればそのタグを戻す
		if (current != null) {
			return current.getTag();
		}
		return dispatch("start");
	}
	
	/**
	 * 同じタスクを取り消して、登録できるか判定する.
	 *
	 * @param t タスク
	 * @return 同じタスクが残っていなければtrue
	 */
	public boolean enqueue(RetryTask t) {
		// Adds nothing: it cancels queued tasks equal to t and reports whether none remain.
		return cancelTask(t);
	}

	/**
	 * タスクを登録する (add と同じ).
	 */
	public long execute(RetryTask t, boolean front) {
		return add(t, front);
	}
	
}
