/*
 * Supplies one PhotoHistoryFragment per page, passing the page index as its tab position;
 * adapterSize sets the page count.
 */
package org.hr.verc.photohistory;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PhotoHistoryPagerAdapter extends FragmentStatePagerAdapter {

    public int adapterSize;

    public PhotoHistoryPagerAdapter(@NonNull FragmentManager fm, int size) {
        // Only the current page is resumed, so a page that is swiped away gets onPause, which
        // stops any video on it.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        adapterSize = size;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return PhotoHistoryFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return adapterSize;
    }

    // Forces the pages to be recreated whenever the data set changes.
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
