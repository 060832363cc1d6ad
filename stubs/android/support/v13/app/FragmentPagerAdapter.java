/*
 * Stand-in for android.support.v13.app.FragmentPagerAdapter, which no package registry here
 * serves. It pages android.app.Fragment objects over support-v4's PagerAdapter: each page's
 * fragment is added to the pager through the activity's FragmentManager, and detached (kept)
 * when it leaves the pager's window.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager _manager;
	private FragmentTransaction _transaction = null;

	public FragmentPagerAdapter(FragmentManager fm) {
		_manager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (_transaction == null) { _transaction = _manager.beginTransaction(); }
		String _tag = "pager:" + container.getId() + ":" + position;
		Fragment _fragment = _manager.findFragmentByTag(_tag);
		if (_fragment != null) {
			_transaction.attach(_fragment);
		} else {
			_fragment = getItem(position);
			_transaction.add(container.getId(), _fragment, _tag);
		}
		return _fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (_transaction == null) { _transaction = _manager.beginTransaction(); }
		_transaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (_transaction != null) {
			_transaction.commitAllowingStateLoss();
			_transaction = null;
			_manager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
