/*
 * Keeps a list of tabs and, index for index, the fragment built for each, null where none is built
 * yet. ViewPager calls instantiateItem and destroyItem, which gather fragment adds and removes
 * into one transaction that finishUpdate commits. addItem, updateItem and removeItem change both
 * lists together; after updateItem or removeItem the old fragment has no index, so getItemPosition
 * gives POSITION_NONE for it. setPrimaryItem keeps only the current page's options menu visible.
 */
package pager;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import tabs.TabItem;

/**
 * Pager adapter over a list of tabs. Each position holds the fragment createPage built from its
 * tab. A tab replaced or removed leaves its fragment without a position, so the next
 * notifyDataSetChanged destroys it and builds the new one. The mutators do not notify.
 */
public abstract class PagerBase extends PagerAdapter {

    public final FragmentManager fragmentManager;
    public final List<TabItem> tabs = new ArrayList<>();
    /**
     * Parallel to tabs: pages.get(i) is the fragment for tabs.get(i), or null while none is built.
     */
    public final List<Fragment> pages = new ArrayList<>();
    /**
     * Opened lazily by instantiateItem or destroyItem, then committed and cleared by finishUpdate.
     */
    public FragmentTransaction transaction;
    /**
     * The page whose options menu is visible; null when none is current or it was destroyed.
     */
    public Fragment primary;

    public PagerBase(FragmentManager fm, List<TabItem> initial) {
        fragmentManager = fm;
        if (initial != null) {
            for (TabItem item : initial) {
                addItem(item);
            }
        }
    }

    public abstract Fragment createPage(TabItem item);

    @Override
    public int getCount() {
        return tabs.size();
    }

    public void addItem(TabItem item) {
        tabs.add(item);
        pages.add(null);
    }

    public void updateItem(TabItem item, int position) {
        tabs.set(position, item);
        pages.set(position, null);
    }

    public void removeItem(int position) {
        tabs.remove(position);
        pages.remove(position);
    }

    /**
     * Tabs are matched by key, so a rebuilt tab with the same key stands at the same index.
     */
    public int indexOfItem(TabItem item) {
        for (int i = 0; i < tabs.size(); i++) {
            String key = tabs.get(i).getKey();
            if (key == null ? item.getKey() == null : key.equals(item.getKey())) {
                return i;
            }
        }
        return -1;
    }

    public Fragment currentFragment() {
        return primary;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).getTitle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = pages.get(position);
        if (page != null) {
            return page;
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // A new page keeps its menu hidden until setPrimaryItem makes it current.
        page = createPage(tabs.get(position));
        page.setMenuVisibility(false);
        pages.set(position, page);
        transaction.add(container.getId(), page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        // Found by the fragment itself rather than by position, since removeItem may have shifted
        // or dropped its slot; a missing fragment leaves pages unchanged.
        int index = pages.indexOf(page);
        if (index >= 0) {
            pages.set(index, null);
        }
        if (page == primary) {
            primary = null;
        }
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.remove(page);
    }

    @Override
    public int getItemPosition(Object object) {
        // With tabs A, B and C built, removeItem(1) leaves pages [a, c], so b gets POSITION_NONE
        // and is destroyed while c reports 1.
        int index = pages.indexOf(object);
        return index >= 0 ? index : POSITION_NONE;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (page != primary) {
            if (primary != null) {
                primary.setMenuVisibility(false);
            }
            if (page != null) {
                page.setMenuVisibility(true);
            }
            primary = page;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Runs the gathered adds and removes at once, even after the activity has saved its
            // state.
            transaction.commitNowAllowingStateLoss();
            transaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // No adapter state is saved for the pager to restore.
        return null;
    }
}
