/*
 * Feeds a ViewPager2 from three parallel lists: fragments, optional keys and tab titles. Each add
 * call appends to all three, so position i refers to the same tab in each list. createFragment
 * returns the stored instance rather than building a new one.
 */
package app.ui.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public class TabPagerAdapter extends FragmentStateAdapter {

  private final List fragments = new ArrayList<>();
  private final List keys = new ArrayList<>();
  private final List titles = new ArrayList<>();

  public TabPagerAdapter(FragmentActivity fm) {
    super(fm);
  }

  @Override
  public int getItemCount() {
    return fragments.size();
  }

  @Override
  public Fragment createFragment(int position) {
    return (Fragment) fragments.get(position);
  }

  public void addFragment(Fragment fragment, String title) {
    fragments.add(fragment);
    // A null placeholder keeps keys aligned with fragments, so getKey returns null for tabs added
    // this way.
    keys.add(null);
    titles.add(title);
  }

  public void addFragmentWithKey(Fragment fragment, String key, String title) {
    fragments.add(fragment);
    keys.add(key);
    titles.add(title);
  }

  public String getKey(int position) {
    return (String) keys.get(position);
  }

  public String getTitle(int position) {
    return (String) titles.get(position);
  }
}
