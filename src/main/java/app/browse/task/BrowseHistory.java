/*
 * Keeps a navigation history of ValueNode entries for a UPnP media server and starts
 * ContentDirectory requests on the device that history records. Position 0 holds a nameless
 * placeholder after construction and after reset, position 1 is read as the root device, and index
 * marks the current entry; truncate and setIndex drop everything past it. browse, browseItems and
 * search find the ContentDirectory:1 service on that device and pass the request to a new
 * ServiceInvoker, whose tasks store results in container or pendingContainer.
 */
package app.browse.task;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;

import com.zalvavex.android.chcontrol.upnp.BrowseController;
import com.zalvavex.android.chcontrol.upnp.ContentItemList;
import com.zalvavex.android.chcontrol.upnp.DeviceEntry;
import com.zalvavex.android.chcontrol.upnp.DeviceList;

/**
 * ブラウズ履歴管理用クラス.
 * 
 */
public class BrowseHistory {

	public static final String TAG = "t.k";
	public List entries;
	/**
	 * Position of the current entry; 0 is the placeholder, so 1 or above counts as history.
	 */
	public int index;
	// ルートエントリ
	public ValueNode root = new RootEntry();
	// 取得結果
	public ContentItemList container;
	// 追加リストの取得結果
	public ContentItemList pendingContainer;
	/**
	 * Shared by every ServiceInvoker of this history, so a new request cancels retries still
	 * pending from earlier ones.
	 */
	public Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * コンストラクタ.
	 */
	public BrowseHistory() {
		entries = new ArrayList();
		// 初期値を挿入
		entries.add(new EmptyEntry());
		index = 0;
		container = null;
		pendingContainer = null;
	}

	/**
	 * 履歴をクリアする
	 */
	public void reset() {
		entries.clear();
		entries.add(new EmptyEntry());
		index = 0;
		container = null;
	}

	/**
	 * 指定したインデックス位置に移動する.<br>
	 * インデックスを移動して後方の履歴を削除する.
	 *
	 * @param position インデックス位置
	 * @return 正常に行われたらtrue
	 */
	public boolean truncate(int position) {
		if (position < 0) {
			position = 0;
		}
		index = position;
		int p = position + 1;
		int max = entries.size();
		// Removing at the fixed position p shifts the tail down on each pass: with 5 entries and
		// position 2, p is 3, two removals leave 3 entries, and index is 2.
		for (int i = p; i < max; i++) {
			entries.remove(p);
		}
		return true;
	}

	/**
	 * 新しいエントリに入れ替える.<br>
	 * 現在のエントリと同一の場合、そのエントリを返す.
	 *
	 * @param next エントリ
	 */
	public ValueNode push(ValueNode next) {
		ValueNode e = getCurrent();
		// Uses ValueNode.equals; a repeat of the current entry changes neither the list nor index.
		if (e.equals(next)) {
			// 同じ場合は入れ替えない
			return e;
		}
		// Forward entries are dropped so next lands right after the current one; index is not
		// advanced here.
		truncate(index);
		next.setParent(this);
		entries.add(next);
		return next;
	}

	/**
	 * 新しいエントリに入れ替える.
	 *
	 * @param name 名前
	 * @param value 値
	 */
	public ValueNode pushEntry(String name, Object value) {
		return push(new ValueNode(this, name, value));
	}

	/**
	 * コンテント情報を取得する.
	 *
	 * @param cp コントロールポイント
	 * @param listener リクエスト結果
	 * @param entry エントリ
	 * @param forceRefresh trueで強制更新
	 */
	public void browse(ControlPoint cp, BrowseController listener, ValueNode entry, boolean forceRefresh) {
		// The listener is also the controller that runs the request, so nothing happens without
		// it, nor without a ContentDirectory service.
		if (listener == null) {
			return;
		}
		Service service = getContentDirectory();
		if (service == null) {
			return;
		}
		// The invoker makes its first attempt at once on the calling thread, and the result lands
		// in container.
		ServiceInvoker invoker = new ServiceInvoker(listener, cp, service);
		invoker.browse(entry, forceRefresh);
	}

	/**
	 * コンテント情報の追加リストを取得する.
	 *
	 * @param cp コントロールポイント
	 * @param listener リクエスト結果
	 * @param container コンテナ
	 * @param items 追加するアイテムリスト
	 * @param request 開始インデックス
	 */
	public void browseItems(ControlPoint cp, BrowseController listener, ContentItemList container, List items, int request) {
		if (listener == null) {
			return;
		}
		Service service = getContentDirectory();
		if (service == null) {
			return;
		}
		ServiceInvoker invoker = new ServiceInvoker(listener, cp, service);
		invoker.listItems(container, items, request);
	}

	/**
	 * Search実行.
	 *
	 * @param cp コントロールポイント
	 * @param listener リクエスト結果
	 * @param entry 実行対象のエントリ
	 * @param query 検索条件 searchCriteria
	 */
	public void search(ControlPoint cp, BrowseController listener, ValueNode entry, String query) {
		if (listener == null) {
			return;
		}
		Service service = getContentDirectory();
		if (service == null) {
			return;
		}
		ServiceInvoker invoker = new ServiceInvoker(listener, cp, service);
		invoker.search(entry, query);
	}

	/**
	 * 履歴をすべて配列に取り出す
	 *
	 * @return Entry配列、0件の場合は0件の配列が返却される
	 */
	public ValueNode[] toArray() {
		int max = entries.size();
		ValueNode[] array = (ValueNode[]) entries.toArray(new ValueNode[max]);
		return array;
	}

	/**
	 * 受信したコンテントツリーを戻す.
	 *
	 * @return コンテントツリー
	 */
	public ContentItemList getContainer() {
		return container;
	}

	/**
	 * 現在のエントリを戻す.
	 *
	 * @return 現在のエントリ
	 */
	public ValueNode getCurrent() {
		return (ValueNode) entries.get(index);
	}

	/**
	 * 戻る履歴に対応するエントリを戻す.
	 *
	 * @return 履歴があれば直前のエントリ、無ければ先頭のエントリ
	 */
	public ValueNode getPrevious() {
		return peekEntry(1);
	}

	/**
	 * ルートDeviceEntryを戻す.<br>
	 *
	 * @return DeviceEntryオブジェクト、ルートが存在しない場合nullが返却される
	 */
	public DeviceEntry getRootDevice() {
		// ルートエントリの有無を確認する
		int max = entries.size() - 1;
		if (max <= 0) {
			return null;
		}
		ValueNode e = (ValueNode) entries.get(1);
		// Position 1 must hold a DeviceEntry value, since it is cast without a check.
		return (DeviceEntry) e.getValue();
	}

	/**
	 * 参照エントリを取得する.<br>
	 * typeが不明な場合は現在のエントリを返す.
	 * 
	 * @param type 1で後方参照、3で検索前のエントリを参照
	 * @return エントリ
	 */
	public ValueNode peekEntry(int type) {
		// For type 1 at index 0, dmax is -1 and is clamped to 0, so the placeholder is returned.
		int dmax = index - 1;
		switch (type) {
		case 1:
			// 通常の後方参照
			if (dmax < 0) {
				dmax = 0;
			}
			return (ValueNode) entries.get(dmax);
		case 3:
			// 検索前に戻る.
			boolean cont = dmax > 0;

			// dmax steps back while any entry from 0 to dmax is named SCH%RES_ROOT, ignoring case.
			// Example: with placeholder, device, folder, search root and result at index 4, dmax
			// starts at 3, drops to 2, and the folder is returned.
			while (cont) {
				boolean r = false;
				for (int i = 0; i <= dmax; i++) {
					if ("SCH%RES_ROOT".equalsIgnoreCase(((ValueNode) entries.get(i)).getName())) {
						r = true;
						break;
					}
				}
				if (r) {
					cont = --dmax > 0;
					continue;
				}
				// ここまでくれば脱出
				break;
			}
			if (dmax < 0) {
				dmax = 0;
			}
			return (ValueNode) entries.get(dmax);
		default:
			return getCurrent();
		}
	}

	/**
	 * ContentDirectoryサービスを戻す.<br>
	 *
	 * @return Serviceオブジェクト
	 */
	public Service getContentDirectory() {
		DeviceEntry d = getRootDevice();
		if (d == null) {
			return null;
		}
		// Only version 1 of the service type is looked up; findService's null for a missing
		// service is passed on.
		UDAServiceType t = new UDAServiceType("ContentDirectory", 1);
		return d.getDevice().findService(t);
	}

	/**
	 * ブラウズ可能かどうかを戻す.<br>
	 *
	 * @return trueでブラウズ可能
	 */
	public boolean canBrowse() {
		Service s = getContentDirectory();
		if (s == null) {
			return false;
		}
		return s.getAction("Browse") != null;
	}

	/**
	 * 検索可能かどうかを戻す.<br>
	 *
	 * @return trueで可能
	 */
	public boolean canSearch() {
		Service s = getContentDirectory();
		if (s == null) {
			return false;
		}
		return s.getAction("Search") != null;
	}

	/**
	 * dlにルートDeviceEntryが含まれているか確認する.<br>
	 * デバイス自体の変更も確認し、変更があったら履歴をアップデートする.
	 *
	 * @param dl デバイスリスト
	 * @return trueで既存のルートデバイスが含まれている
	 */
	public boolean checkRootDevice(DeviceList dl) {
		if (dl == null) {
			return false;
		}
		if (!hasHistory()) {
			return false;
		}
		// The name at position 1 serves as the device UDN.
		String key = ((ValueNode) entries.get(1)).getName();
		DeviceEntry e = dl.findByUdn(key);
		if (e != null) {
			// Same UDN but another DeviceEntry object: position 1 is replaced so getRootDevice
			// returns the current device.
			if (!e.equals(((ValueNode) entries.get(1)).getValue())) {
				// 入れ替える
				Log.i(TAG, "(checkRootDevice)Root device changed the object.");
				entries.set(1, new ValueNode(key, e));
			}
			return true;
		}
		return false;
	}

	/**
	 * 現在のエントリがルート = 0であるかを戻す.<br>
	 *
	 * @return trueでルート
	 */
	public boolean isAtRoot() {
		return index == 0;
	}

	/**
	 * 履歴があるかどうかを戻す.<br>
	 *
	 * @return trueで履歴あり
	 */
	public boolean hasHistory() {
		return index >= 1;
	}

	/**
	 * 指定のエントリが履歴に含まれているかを確認する.
	 *
	 * @param e Entry
	 * @return 含まれていればtrue
	 */
	public boolean contains(ValueNode e) {
		// Greater than 0, so a match at the placeholder position is never reported.
		return entries.indexOf(e) > 0;
	}

	/**
	 * 現在検索結果のエントリかどうかを確認する.
	 *
	 * @return trueで検索関連
	 */
	public boolean containsSearchRoot() {
		// Only entries up to the current one are scanned; a search root in forward history does
		// not count.
		for (int i = 0; i <= index; i++) {
			if ("SCH%RES_ROOT".equalsIgnoreCase(((ValueNode) entries.get(i)).getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Negative values are ignored; larger ones clamp to the last entry, e.g. 9 with 4 entries
	 * becomes 3; later entries are then dropped.
	 */
	public void setIndex(int index) {
		if (index >= 0) {
			if (index >= entries.size()) {
				index = entries.size() - 1;
			}
			this.index = index;
			// 今の位置より後ろの履歴を削除
			truncate(index);
		}
	}

	public void setCurrent(ValueNode cur) {
		if (cur == null) {
			setIndex(0);
			return;
		}
		// indexOf gives -1 for an unknown node and setIndex ignores it, so nothing changes.
		setIndex(entries.indexOf(cur));
	}

	/**
	 * ルートエントリ.
	 */
	public final class RootEntry extends ValueNode {
		public RootEntry() {
			// Held in root and passed to list requests; this class does not put it into entries.
			super(BrowseHistory.this, "LST%RES_ROOT", null);
		}

	}

	/**
	 * 初期値を持つクラス.
	 */
	public final class EmptyEntry extends ValueNode {
		public EmptyEntry() {
			super(BrowseHistory.this, null, null);
		}
	}

	/**
	 * Serviceアクションのインボーカー.<br>
	 * ブラウズリクエスト又はサーチリクエストを
	 * キューイングせずにすぐ実行する.
	 */
	public class ServiceInvoker {

		public ValueNode entry;
		public boolean forceRefresh;
		public String query;
		/**
		 * Shadows BrowseHistory.container: listTask reads this argument, while results are written
		 * through BrowseHistory.this.
		 */
		public ContentItemList container;
		public List items;
		public int startIndex;
		// ブラウズ実行タスク
		public Runnable browseTask = new Runnable() {

			@Override
			public void run() {
				// UPnPデバイス側の状態をチェックする.
				if (!device.isIdle()) {
					// A busy controller is interrupted and the task is reposted every 10 ms until
					// it is idle; the first run is on the caller's thread, reposts run on the main
					// thread.
					device.interrupt();
					// 再試行
					handler.postDelayed(browseTask, 10);
					return;
				}
				// 実行
				BrowseHistory.this.container = device.browse(controlPoint, service, entry, forceRefresh);
			}
		};
		// サーチ実行タスク
		public Runnable searchTask = new Runnable() {

			@Override
			public void run() {
				// UPnPデバイス側の状態をチェックする.
				if (!device.isIdle()) {
					device.interrupt();
					// 再試行
					handler.postDelayed(searchTask, 10);
					return;
				}
				// 実行
				BrowseHistory.this.container = device.search(controlPoint, service, entry, query);
			}
		};
		public Runnable listTask = new Runnable() {

			@Override
			public void run() {
				// UPnPデバイス側の状態をチェックする.
				if (!device.isIdle()) {
					device.interrupt();
					// 再試行
					handler.postDelayed(listTask, 10);
					return;
				}
				// 実行
				BrowseHistory.this.pendingContainer = device.list(controlPoint, service, root, container, items, startIndex);
			}
		};
		public ControlPoint controlPoint;
		public BrowseController device;
		public Service service;

		public ServiceInvoker(BrowseController c, ControlPoint p, Service s) {
			controlPoint = p;
			device = c;
			service = s;
		}

		/**
		 * Clearing every callback on the shared handler drops retries of earlier requests before
		 * this one runs synchronously.
		 */
		public void browse(ValueNode entry, boolean forceRefresh) {
			this.entry = entry;
			this.forceRefresh = forceRefresh;
			// 廃棄
			handler.removeCallbacksAndMessages(null);
			// すぐ実行
			browseTask.run();
		}

		/**
		 * index is the start position within the container, not the history index; the result goes
		 * to pendingContainer.
		 */
		public void listItems(ContentItemList container, List items, int index) {
			this.container = container;
			this.items = items;
			startIndex = index;
			// 廃棄
			handler.removeCallbacksAndMessages(null);
			// すぐ実行
			listTask.run();
		}

		public void search(ValueNode entry, String query) {
			this.entry = entry;
			this.query = query;
			// 廃棄
			handler.removeCallbacksAndMessages(null);
			// すぐ実行
			searchTask.run();
		}
	}
}
